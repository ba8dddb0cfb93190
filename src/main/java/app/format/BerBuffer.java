/*
 * Builds and parses BER/DER tag-length-value data. For writing, each writer appends a complete
 * element to output through writeTlv. beginConstructed and endConstructed bracket nested elements:
 * offsetStack holds the start offsets of open headers, which are closed innermost first. encode
 * then optionally wraps the result in tagNumber. For reading, data is consumed from pos up to end.
 * readHeader leaves tag, length, indefinite and eocFlag in fields that the caller reads straight
 * afterwards. seekTo indexes sibling elements through mark and markDepth, and parseChildren and
 * scanTlvIn split a constructed element into child buffers.
 */
package app.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BerBuffer {

   /**
    * pos and end bound reads, mark is the offset where element number markDepth starts, and tag
    * and length hold the last header read; tagNumber is the outer tag used by encode and
    * writeChild.
    */
   public int pos, mark, markDepth, end, tag, length, tagNumber;
   public boolean indefinite, constructedFlag, eocFlag, definite = true;

   public byte[] data = Environment2.EMPTY_BYTES;
   public ByteArrayOutputStream output;
   public BerBuffer parent;
   /**
    * Set by writeEncoded from a slice with a non-zero offset; a positive value makes encode switch
    * to the indefinite-length form.
    */
   public int headerSize;
   /**
    * offsetStack holds Integer start offsets of unclosed constructed headers; children is filled
    * only by parseChildren.
    */
   public Vector offsetStack = new Vector(), children;

   public BerBuffer () {
      data = Environment2.EMPTY_BYTES;
      pos = mark = markDepth = end = tag = length = 0;
      indefinite = constructedFlag = eocFlag = false;
      tagNumber = 0;
      output = null;
      parent = null;
      definite = true;
      headerSize = 0;
      offsetStack = new Vector();
      children = null;
      output = new ByteArrayOutputStream();
   }

   /**
    * Clears read and write state for reuse; headerSize, definite, the flag fields and children
    * keep their values.
    */
   public void reset () {
      output = new ByteArrayOutputStream();
      data = Environment2.EMPTY_BYTES;
      pos = mark = markDepth = end = tag = length = tagNumber = 0;
      parent = null;
      offsetStack.clear();
   }

   /**
    * A slice offset is relative to its own bytes, so adding the current output size turns it into
    * a position within this buffer's output.
    */
   public void writeEncoded (ByteSlice encoded) {
      if (encoded.offset > 0) {
         headerSize = output.size() + encoded.offset;
      }
      try {
         output.write(encoded.data);
      } catch (IOException ex) {
         throw new CryptoException(ex);
      }
   }

   public byte[] getEncoded () {
      return encode().data;
   }

   /**
    * True when isAvailable finds no further element: the end is reached, an end-of-contents pair
    * is next, or the next element is cut short.
    */
   public boolean hasMore () {
      return !isAvailable();
   }

   /**
    * Splits on any run of non-digits, so "1.2.840" gives {1, 2, 840}; an empty string gives an
    * empty array, at most 255 arcs fit, and each arc is parsed as a long and then narrowed to int.
    */
   public static int[] parseOid (String oid) {
      int[] result = new int[0xFF];
      int idx = 0, len = oid.length();
      for (int pos = 0; pos < len;) {
         while (pos < len && !Character.isDigit(oid.charAt(pos))) {
            ++pos;
         }
         int start = pos;
         while (pos < len && Character.isDigit(oid.charAt(pos))) {
            ++pos;
         }
         if (start != pos) {
            result[idx++] = (int)Long.parseLong(oid.substring(start, pos));
         }
      }
      int[] trimmed = new int[idx];
      System.arraycopy(result, 0, trimmed, 0, idx);
      return trimmed;
   }

   public void setSequenceTag () {
      tagNumber = 48;
   }

   public void endSequence () {
      endConstructed (false);
   }

   public void endSequenceCall () {
      endConstructed (false);
   }

   /**
    * Reads the tag byte and one length byte; short form gives the length directly, and long form
    * reads up to four more bytes, so 0x82 0x01 0x00 gives 256.
    */
   public void readHeader () {
      tag = readByte();
      if ((tag & 0x1F) == 0x1f) {
         throw new CryptoException (305, IntFormatter.formatTripleB (252, 20, 59));
      }
      int b = readByte();
      // A pair of zero bytes, ignoring the constructed bit 0x20 in each, is an end-of-contents
      // marker and carries no length.
      eocFlag = (tag & ~0x20) == 0 && (b & ~0x20) == 0;
      if (eocFlag) return;
      if ((b & 0x80) > 0) {
         b &= ~0x80;
         indefinite = (b == 0);
         if (indefinite) return;
         // More than four length bytes cannot fit in an int; with four, a top bit that is set
         // yields the negative length rejected below.
         if (b > 4) {
            throw new CryptoException (446, IntFormatter.formatTripleB (272, 15, 89));
         }
         length = 0;
         int i = 0;
         while (i < b) {
            length = (length << 8) | readByte();
            i++;
         }
      }
      else {
         indefinite = false;
         length = b;
      }
      if (length < 0) {
         throw new CryptoException (446, IntFormatter.formatTripleB (287, 15, 46));
      }
   }

   /**
    * Bounded by end rather than by data.length; code 447 marks running out of input, which
    * isAvailable treats as no more elements.
    */
   public int readByte () {
      if (pos >= end) {
         throw new CryptoException (447, IntFormatter.formatTripleB (315, 13, 14));
      }
      return data[pos++] & 0xFF;
   }

   /**
    * Decodes base-128 arcs into result starting at index 1, leaving slot 0 free so the first
    * encoded arc can be split into two; an empty value returns {0}.
    */
   public int[] readOidArray () {
      readHeader();
      int[] result = new int[0xFF];
      if (length == 0) return new int[] { 0 };
      int len = length;
      int pos = 1, cur = 0;
      while (len > 0) {
         cur = 0;
         int b;
         do {
            b = readByte();
            // If any of the top seven bits is already set, the next shift by seven would lose
            // them.
            if ((cur & 0xFE000000) != 0) {
               throw new CryptoException (446, IntFormatter.formatTripleB (131, 39, 8));
            }
            --len;
            cur = (cur << 7) + (b & ~0x80);
         } while ((b & 0x80) != 0);
         // Slot 0 is reserved, so at most 254 encoded arcs fit in the 255-slot array.
         if (pos == 0xFF) {
            throw new CryptoException (446, IntFormatter.formatTripleB (170, 32, 118) + "255" + IntFormatter.formatTripleB (202, 19, 77));
         }
         result[pos++] = cur;
      }
      // Example: content 2A 86 48 gives arcs 42 and (6 << 7) + 0x48 = 840; 42 then splits into 42
      // / 40 = 1 and 42 % 40 = 2, giving {1, 2, 840}.
      int[] trimmed = new int[pos];
      System.arraycopy (result, 0, trimmed, 0, pos);
      // the first encoded value packs the first two arcs
      int left = trimmed[1] / 40;
      int right = trimmed[1] % 40;
      trimmed[0] = left;
      trimmed[1] = right;
      return trimmed;
   }

   public void writeObjectId (String oid) {
      writeOid (oid);
   }

   public void writeOid (String oid) {
      int[] array = parseOid (oid);
      writeOidTagged (array, 6);
   }

   /**
    * The first byte is the unused-bits count of a bit string and must be at most 7; the data, that
    * byte included, is then written as it is.
    */
   public void writeCheckedBytes (byte[] data, int expectedTag) {
      if (data == null || data.length == 0 || data[0] > 7) {
         throw new CryptoException (445, IntFormatter.formatTripleB (373, 15, 47));
      }
      writeRaw (data, expectedTag);
   }

   public void writeTaggedBytes (byte[] data, int tagNumber) {
      if (data == null) {
         throw new CryptoException (445, IntFormatter.formatTripleB (343, 15, 4));
      }
      // A 0x00 is put in front so a high first byte is not read as a negative INTEGER.
      boolean needsPad = data.length > 0 && (data[0] & 0xFF) >= 0x80;
      try {
         // The length written covers the pad byte, so 0x80 0x01 as data becomes 02 03 00 80 01.
         writeTlv (output, tagNumber, needsPad ? (1 + data.length) : data.length);
         if (needsPad) {
            output.write (0);
         }
         output.write (data);
      }
      catch (IOException ex) {
         throw new CryptoException (ex);
      }
   }

   /**
    * Writes value as a minimal two's-complement integer; 128 stops at two bytes (00 80), because
    * 0x800000 has only the sign bit of the top nine set, while 127 shrinks to 7F and -1 to FF.
    */
   public void writeLengthPrefixed (int value, int tagNumber) {
      int len = 4;
      int test = value & ~0x7fffff;
      // drop redundant leading sign bytes, keeping at least one byte
      while ((test == 0 || test == -0x800000) && len > 1) {
         --len;
         value <<= 8;
         test = value & ~0x7fffff;
      }
      writeTlv (output, tagNumber, len);
      // Each pass emits the current top byte and shifts the next one into place.
      while (len > 0) {
         output.write ((byte)((value & 0xFF000000) >>> 24));
         value = value << 8;
         len--;
      }
   }

   public void writeLengthByte (int value) {
      writeLengthPrefixed (value, 2);
   }

   public void writeInteger (byte[] value) {
      writeTaggedBytes (value, 2);
   }

   /**
    * Prepends a zero unused-bits byte; unlike writeRaw, it rejects empty input as well as null.
    */
   public void writeBitString (byte[] data, int tagNumber) {
      if (data == null || data.length == 0) {
         throw new CryptoException (445, IntFormatter.formatTripleB (358, 15, 85));
      }
      byte[] padded = new byte[data.length + 1];
      padded[0] = 0;
      System.arraycopy (data, 0, padded, 1, data.length);
      writeRaw (padded, tagNumber);
   }

   public void writeOctetString (byte[] data) {
      writeRaw (data, 4);
   }

   /**
    * An empty array is allowed and produces a zero-length element.
    */
   public void writeRaw (byte[] data, int tagNumber) {
      if (data == null) {
         throw new CryptoException (445, IntFormatter.formatTripleB (328, 15, 71));
      }
      try {
         writeTlv (output, tagNumber, data.length);
         output.write (data);
      }
      catch (IOException ex) {
         throw new CryptoException (ex);
      }
   }

   /**
    * In definite form, copies the next element's content and moves pos past it. The bounds check
    * is against data.length, not end.
    */
   public byte[] readContent () {
      readHeader();
      if (!indefinite) {
         if (length > data.length - pos) {
            throw new CryptoException (447, IntFormatter.formatTripleB (73, 13, 92));
         }
         byte[] result = new byte[length];
         System.arraycopy (data, pos, result, 0, length);
         pos += length;
         return result;
      }
      else {
         // Indefinite length is only accepted on a constructed element, whose content is a series
         // of nested elements.
         if ((tag & 0x20) == 0) {
            throw new CryptoException (446, IntFormatter.formatTripleB (86, 15, 1));
         }
         // An indefinite header is always the tag byte plus 0x80, so stepping back two bytes
         // rereads it and leaves pos at the first nested element.
         pos -= 2;
         readHeader();
         BerBuffer subReader = new BerBuffer (data, tag, this);
         subReader.pos = pos;
         if (!indefinite) {
            subReader.end = pos + length;
         }
         ByteBuilder builder = new ByteBuilder();
         // Concatenates the content of each nested element until the sub-reader reports no further
         // element, which includes reaching an end-of-contents pair.
         while (!subReader.hasMore()) {
            byte[] content = subReader.readContent();
            builder.append (content);
         }
         if (!subReader.hasMore()) {
            throw new CryptoException (446, IntFormatter.formatTripleB (58, 15, 45));
         }
         else {
            // constructedFlag was copied from this reader's indefinite flag, so the two
            // end-of-contents bytes are skipped, and the parent's pos then continues after the
            // whole element.
            if (subReader.constructedFlag) {
               subReader.pos += 2;
            }
            if (subReader.parent != null) {
               subReader.parent.pos = subReader.pos;
            }
            byte[] result = builder.toByteArray();
            return result;
         }
      }
   }

   public void writeBytes (byte[] data) {
      try {
         output.write (data);
      }
      catch (IOException ex) {
         throw new CryptoException (ex);
      }
   }

   /**
    * Strips the unused-bits byte from a bit string's content; a content of only that byte gives an
    * empty array.
    */
   public byte[] readBitStringContent () {
      byte[] data = readContent();
      if (length == 0 || data[0] > 7) {
         throw new CryptoException (446, IntFormatter.formatTripleB (116, 15, 70));
      }
      if (data.length == 1) return Environment2.EMPTY_BYTES;
      byte[] result = new byte[data.length - 1];
      System.arraycopy (data, 1, result, 0, result.length);
      return result;
   }

   /**
    * Narrows this reader to the content of the next element, so later offsets, mark and seekTo
    * indexes are relative to that content.
    */
   public void truncateToContent () {
      readHeader();
      byte[] content;
      if (length <= data.length - pos) {
         content = new byte[length];
         System.arraycopy(data, pos, content, 0, length);
      } else {
         throw new CryptoException(447, IntFormatter.formatTripleB(0, 13, 40));
      }
      data = content;
      pos = mark = markDepth = 0;
      end = length;
   }

   /**
    * Arcs are appended as unsigned 32-bit values, so an arc stored as -1 prints as 4294967295.
    */
   public String readOid () {
      int[] array = readOidArray();
      StringBuffer buffer = new StringBuffer();
      boolean first = true;
      for (int value : array) {
         if (first) {
            first = false;;
         }
         else {
            buffer.append('.');
         }
         buffer.append(value & 0xFFFFFFFFL);
      }
      return buffer.toString();
   }

   public void beginSequence () {
      beginConstructed (48);
   }

   /**
    * The tag is written as a single byte with 0x80 as a placeholder length; endConstructed finds
    * the header through the offset pushed here.
    */
   public void beginConstructed (int tagNumber) {
      int start = output.size();
      offsetStack.add(Integer.valueOf(start));
      try {
         // length byte is patched in endConstructed
         output.write (new byte[] { (byte)tagNumber, (byte)0x80 });
      }
      catch (Exception ex) {
         throw new CryptoException (ex);
      }
   }

   /**
    * Closes the most recently opened header; with no open header it throws. With packIntoSequence
    * the placeholder stays as an indefinite length and the end-of-contents bytes 00 00 are
    * appended.
    */
   public void endConstructed (boolean packIntoSequence) {
      if (offsetStack.size() > 0) {
         int startOffset = ((Integer)offsetStack.lastElement()).intValue();
         offsetStack.removeElementAt(offsetStack.size() - 1);
         byte[] original = null;
         if (packIntoSequence) {
            try {
               output.write(new byte[] {0, 0});
            }
            catch (Exception ex) {
               throw new CryptoException(ex);
            }
         } else {
            // Content length is everything written after the two header bytes; below 128 it
            // replaces the placeholder byte in place.
            int diff = startOffset + 2;
            int len = output.size() - diff;
            original = output.toByteArray();
            if (len < 0x80) {
               original[startOffset + 1] = (byte)len;
            } else {
               // Long form: for example, 300 content bytes give count 2, so the header becomes 30
               // 82 and the bytes 01 2C are inserted after it. The whole stream is rebuilt because
               // the content shifts right.
               int count = 0;
               byte[] bytes = new byte[4];
               while (len > 0) {
                  bytes[3 - count] = (byte)(len & 0xFF);
                  len >>= 8;
                  count++;
               }
               original[startOffset + 1] = (byte)(0x80 | count);
               byte[] updated = new byte[original.length + count];
               System.arraycopy(original, 0, updated, 0, diff);
               System.arraycopy(bytes, 4 - count, updated, diff, count);
               System.arraycopy(original, diff, updated, diff + count, original.length - startOffset - 2);
               original = updated;
            }
            // Offsets of any still-open outer headers lie before startOffset, so the insertion
            // leaves them valid.
            output.reset();
            try {
               output.write(original);
            }
            catch (Exception ex) {
               throw new CryptoException(ex);
            }
         }
      } else {
         throw new CryptoException(445, IntFormatter.formatTripleB(494, 19, 52));
      }
   }

   /**
    * A child with tagNumber 0 is appended as raw bytes; otherwise its output is wrapped in a
    * definite-length header with that tag.
    */
   public void writeChild (BerBuffer child) {
      try {
         if (child.tagNumber != 0) {
            writeTlv (output, child.tagNumber, child.output.size());
         }
         output.write (child.output.toByteArray());
      }
      catch (IOException ex) {
         throw new CryptoException (ex);
      }
   }

   /**
    * With tagNumber 0, returns output as it is, with headerSize as the offset. Otherwise it wraps
    * output either in a definite TLV with offset 0, or in tag 0x80 … 00 00 with offset 2 +
    * headerSize, which is what writeEncoded on the receiving buffer picks up.
    */
   public ByteSlice encode () {
      ByteSlice result = new ByteSlice();
      if (tagNumber != 0) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         try {
            if (headerSize > 0 || !definite) {
               stream.write (tagNumber);
               stream.write (0x80);
               result.offset = 2 + headerSize;
            } else {
               writeTlv (stream, tagNumber, output.size());
            }
            stream.write (output.toByteArray());
            if (result.offset != 0) {
               stream.write (new byte[2]);
            }
            result.data = stream.toByteArray();
         }
         catch (IOException ex) {
            throw new CryptoException (ex);
         }
      } else {
         result.data = output.toByteArray();
         result.offset = headerSize;
      }
      return result;
   }

   /**
    * Moves to sibling element number pos, then returns a buffer over that element's content that
    * carries the element's tag.
    */
   public BerBuffer subReaderAt (int pos) {
      seekTo (pos);
      return new BerBuffer (readContent(), tag);
   }

   public BerBuffer subReader () {
      return new BerBuffer (readContent(), tag);
   }

   /**
    * The argument is an element index, not a byte offset. Moving forward continues from the cached
    * mark; moving back restarts at offset 0. seekTo(2) from a fresh reader skips elements 0 and 1,
    * each header plus length, and leaves mark at element 2.
    */
   public void seekTo (int markDepth) {
      if (markDepth < this.markDepth) {
         mark = this.markDepth = 0;
      }
      pos = mark;
      while (this.markDepth < markDepth) {
         readHeader();
         pos += length;
         this.markDepth++;
      }
      mark = pos;
   }

   public byte[] readBytesAt (int pos) {
      seekTo (pos);
      return readContent();
   }

   /**
    * Peeks at the next header without consuming it; only pos, length and tag are restored, so
    * indefinite and eocFlag keep the values from the peek.
    */
   public boolean isAvailable () {
      int oldPos = pos;
      int oldLength = length;
      int oldTag = tag;
      boolean available = true;
      try {
         if (pos < end) {
            readHeader();
            if (eocFlag) {
               available = false;
            }
            else if (!constructedFlag && length > data.length - pos) {
               available = false;
            }
         }
         else {
            available = false;
         }
      }
      catch (CryptoException ex) {
         // Only the out-of-input code means no element; any other decoding error propagates.
         if (ex.errorCode != 447) throw ex;
         available = false;
      }
      pos = oldPos;
      length = oldLength;
      tag = oldTag;
      return available;
   }

   /**
    * Decodes an INTEGER into an int. Bytes beyond the last four must be zero, and the sign comes
    * from the first remaining byte: content 00 FF gives 255, while FF gives -1.
    */
   public int readByteArray () {
      readHeader();
      if (length > 4) {
         int offset = length - 4;
         int idx = 0;
         while (idx < offset) {
            if (readByte() != 0) {
               throw new CryptoException (446, IntFormatter.formatTripleB(13, 15, 97));
            }
            idx++;
         }
      }
      if (pos >= end) {
         throw new CryptoException(447, IntFormatter.formatTripleB(302, 13, 75));
      }
      int value = ((data[pos] & 0xFF & 0x80) != 0) ? -1 : 0;
      int i = 0;
      while (i < Math.min(length, 4)) {
         value = (value << 8) | readByte();
         i++;
      }
      return value;
   }

   /**
    * Returns the first child whose tag matches, or null; children exist only after parseChildren
    * or resolveAll.
    */
   public BerBuffer findChildByTag (int tagNumber) {
      for (int i = 0; i < childCount(); i++) {
         if (getChild(i).tag == tagNumber) return getChild(i);
      }
      return null;
   }

   public BerBuffer getChild (int idx) {
      return (BerBuffer)children.get(idx);
   }

   public int childCount () {
      return children == null ? 0 : children.size();
   }

   /**
    * Parses depth-first; a primitive child gets no children list, so the recursion stops there.
    */
   public void resolveAll () {
      parseChildren();
      for (int i = 0; i < childCount(); i++) {
         getChild(i).resolveAll();
      }
   }

   /**
    * The range from pos to end must hold exactly one element with no bytes after it. If that
    * element is constructed, each nested element is copied into its own reader with its tag set,
    * and a primitive one leaves children as it was.
    */
   public void parseChildren () {
      int[] outTag = { 0 };
      int[] outValStart = { 0 };
      int[] outValEnd = { 0 };
      int[] outTlvStart = { 0 };
      int[] outTlvEnd = { 0 };

      if (!scanTlvIn(pos, end, outTag, outValStart, outValEnd, outTlvStart, outTlvEnd)) {
         throw new CryptoException(446, IntFormatter.formatTripleB(424, 13, 23));
      }
      if (outTlvEnd[0] != end) {
         throw new CryptoException(446, IntFormatter.formatTripleB(437, 14, 67));
      }
      tag = outTag[0];
      if ((tag & 0x20) == 32) {
         children = new Vector();
         int childPos = outValStart[0];
         int childEnd = outValEnd[0];
         while (childPos < childEnd) {
            if (!scanTlvIn(childPos, childEnd, outTag, outValStart, outValEnd, outTlvStart, outTlvEnd)) {
               throw new CryptoException(446, IntFormatter.formatTripleB(451, 13, 93));
            }
            byte[] childTlv = ByteUtil.copyRange(data, outTlvStart[0], outTlvEnd[0] - outTlvStart[0]);
            BerBuffer childReader = new BerBuffer(childTlv);
            childReader.tag = outTag[0];
            children.add(childReader);
            childPos = outTlvEnd[0];
         }
      }
   }

   /**
    * Locates one element inside [position, end) and reports its tag and boundaries through the
    * first slot of each array. It returns false when the element runs past end, and throws for
    * more than four length bytes or a negative length.
    */
   public final boolean scanTlvIn (int position, int end, int[] tagOut, int[] valueStartOut, int[] valueEndOut, int[] tlvStartOut, int[] tlvEndOut) {
      tlvStartOut[0] = position;
      int pos = position;
      if (position < 0 || end > data.length || position > end - 2) {
         return false;
      }
      tagOut[0] = data[pos++] & 0xff;

      int headerLen = data[pos++] & 0xff;
      // Two zero bytes form a complete end-of-contents element of length two with empty content.
      if (tagOut[0] == 0 && headerLen == 0) {
         valueStartOut[0] = pos;
         valueEndOut[0] = pos;
         tlvEndOut[0] = pos;
         return true;
      }
      boolean padded = false;
      if ((headerLen & 0x80) > 0) {
         headerLen &= (byte) ~0x80;
         if (headerLen > 4) {
            throw new CryptoException(446, IntFormatter.formatTripleB(464, 15, 69));
         }
         if (headerLen == 0) {
            padded = true;
            headerLen = 0;
         } else {
            if (headerLen > end - pos) {
               return false;
            }
            int value = 0;
            int idx = 0;
            while (idx < headerLen) {
               value = (value << 8) | (data[pos] & 0xff);
               idx++;
               pos++;
            }
            headerLen = value;
         }
      }
      if (headerLen < 0) {
         throw new CryptoException(446, IntFormatter.formatTripleB(479, 15, 39));
      }
      valueStartOut[0] = pos;
      // Indefinite constructed content runs up to a nested zero-tag element of exactly two bytes.
      // For 30 80 02 01 05 00 00, the value spans offsets 2 to 5 and the element ends at 7.
      if (padded) {
         if ((tagOut[0] & 0x20) == 32) {
            int[] innerTag = { 0 };
            int[] innerStart = { 0 };
            int[] innerEnd = { 0 };
            int[] innerTlvStart = { 0 };
            int[] innerTlvEnd = { 0 };

            while (pos < end && scanTlvIn(pos, end, innerTag, innerStart, innerEnd, innerTlvStart, innerTlvEnd)) {
               if (innerTag[0] == 0 && innerTlvEnd[0] - innerTlvStart[0] == 2) {
                  valueEndOut[0] = innerTlvEnd[0] - 2;
                  tlvEndOut[0] = innerTlvEnd[0];
                  return true;
               }
               pos = innerTlvEnd[0];
            }
            return false;
         }
         // Indefinite primitive content has no nested structure, so the scan looks for the first
         // byte pair that is zero when bit 0x20 is ignored.
         while (pos < end - 1) {
            if ((data[pos] & ~0x20) == 0 && (data[pos + 1] & ~0x20) == 0) {
               valueEndOut[0] = pos;
               tlvEndOut[0] = pos + 2;
               return true;
            }
            pos++;
         }
         return false;
      } else {
         if (headerLen <= end - pos) {
            pos += headerLen;
            valueEndOut[0] = pos;
            tlvEndOut[0] = pos;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Short form below 128. Otherwise byteCount is the number of significant bytes, so 300 is
    * written as 82 01 2C. The >>> shift makes a negative length count as four bytes.
    */
   public static void writeTlv (ByteArrayOutputStream stream, int tagNumber, int headerLen) {
      int byteCount = 0;
      stream.write (tagNumber);
      if (headerLen < 0x80) {
         stream.write (headerLen);
      }
      else {
         for (int i = 0; i < 4; i++) {
            if ((headerLen >>> i * 8) != 0) {
               byteCount = i + 1;
            }
         }
         stream.write (byteCount | 0x80);
         for (int i = byteCount; i > 0; --i) {
            stream.write ((headerLen >>> i * 8 - 8) & 0xFF);
         }
      }
   }

   /**
    * The first two arcs are combined as 40 × first + second into one byte, only its low eight bits
    * being written; fewer than two arcs give a single 0. Each later arc is written in base-128,
    * big-endian, with 0x80 on every byte but the last.
    */
   public final void writeOidTagged (int[] values, int tagNumber) {
      int valueLength = values.length;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      int pos = 1;
      if (valueLength < 2) {
         stream.write (0);
      }
      else {
         stream.write (values[0] * 40 + values[1]);
         pos = 2;
      }
      while (pos < valueLength) {
         int value = values[pos++];
         if (value < 0 || value >= 0x7f) {
            // locate the highest non-zero 7-bit group
            int mask = 0x7f;
            int shift = 0;
            int highMask = 0x7f;
            int highShift = 0;
            while (mask != 0) {
               if ((value & mask) != 0) {
                  highMask = mask;
                  highShift = shift;
               }
               mask <<= 7;
               shift += 7;
            }
            while (highMask != 0x7f) {
               // The top group's mask is 0xF0000000, and shifting it right by seven gives
               // 0x01E00000, which misses three bits of the next group; it is widened to the full
               // 0x0FE00000.
               if (highMask == 0x01e00000) {
                  highMask = 0x0fe00000;
               }
               stream.write (((value & highMask) >>> highShift) | 0x80);
               highMask >>>= 7;
               highShift -= 7;
            }
            value &= highMask;
         }
         stream.write (value);
      }
      byte[] valueBytes = stream.toByteArray();
      try {
         writeTlv (output, tagNumber, valueBytes.length);
         output.write (valueBytes);
      }
      catch (IOException ex) {
         throw new CryptoException (ex);
      }
   }

   /**
    * A strict check accepts trailing bytes after the first element; a non-strict one requires the
    * element to end exactly at the array's end.
    */
   public static boolean checkStructure (byte[] tlv, boolean strict) {
      int wireLen = tlv.length;
      int[] outTag = { 0 };
      int[] outValStart = { 0 };
      int[] outValEnd = { 0 };
      int[] outTlvStart = { 0 };
      int[] outTlvEnd = { 0 };
      if (!scanTlvHeader(tlv, 0, wireLen, outTag, outValStart, outValEnd, outTlvStart, outTlvEnd)) {
         return false;
      }
      if (strict) {
         return outTlvStart[0] == 0 && outTlvEnd[0] <= wireLen;
      } else {
         return outTlvStart[0] == 0 && outTlvEnd[0] == wireLen;
      }
   }

   /**
    * Same scan as scanTlvIn, but over a given array, and it returns false instead of throwing for
    * a length field over four bytes or a negative length.
    */
   public static boolean scanTlvHeader (byte[] input, int position, int end, int[] tagOut, int[] valueStartOut, int[] valueEndOut, int[] tlvStartOut, int[] tlvEndOut) {
      tlvStartOut[0] = position;
      int pos = position;
      if (position < 0 || end > input.length || position > end - 2) return false;

      tagOut[0] = input[pos++] & 0xff;
      int headerLen = input[pos++] & 0xff;
      if (tagOut[0] == 0 && headerLen == 0) {
         valueStartOut[0] = pos;
         valueEndOut[0] = pos;
         tlvEndOut[0] = pos;
         return true;
      }
      boolean padded = false;
      if ((headerLen & 0x80) > 0) {
         headerLen &= (byte) ~0x80;
         if (headerLen > 4) return false;
         if (headerLen == 0) {
            padded = true;
            headerLen = 0;
         } else {
            if (headerLen > end - pos) return false;
            int value = 0;
            int idx = 0;
            while (idx < headerLen) {
               value = (value << 8) | (input[pos] & 0xff);
               idx++;
               pos++;
            }
            headerLen = value;
         }
      }
      if (headerLen < 0) return false;
      valueStartOut[0] = pos;
      if (padded) {
         if ((tagOut[0] & 0x20) == 32) {
            int[] innerTag = { 0 };
            int[] innerStart = { 0 };
            int[] innerEnd = { 0 };
            int[] innerTlvStart = { 0 };
            int[] innerTlvEnd = { 0 };
            while (pos < end && scanTlvHeader(input, pos, end, innerTag, innerStart, innerEnd, innerTlvStart, innerTlvEnd)) {
               if (innerTag[0] == 0 && innerTlvEnd[0] - innerTlvStart[0] == 2) {
                  valueEndOut[0] = innerTlvEnd[0] - 2;
                  tlvEndOut[0] = innerTlvEnd[0];
                  return true;
               }
               pos = innerTlvEnd[0];
            }
            return false;
         }
         while (pos < end - 1) {
            if (((input[pos] & ~0x20) == 0) && (input[pos + 1] & ~0x20) == 0) {
               valueEndOut[0] = pos;
               tlvEndOut[0] = pos + 2;
               return true;
            }
            pos++;
         }
         return false;
      }
      if (headerLen <= end - pos) {
         pos += headerLen;
         valueEndOut[0] = pos;
         tlvEndOut[0] = pos;
         return true;
      }
   
      return false;
   }

   /**
    * A truncated element fails too, because the scan returns false when its stated length runs
    * past the array.
    */
   public static boolean isWellFormed (byte[] input) {
      // check if there are any extra bytes
      return checkStructure (input, false);
   }

   /**
    * The reading constructors leave output null, so a buffer built this way is only read from.
    */
   public BerBuffer (byte[] data) {
      this.data = data;
      end = data.length;
   }

   public BerBuffer (byte[] data, int tagNumber) {
      this.data = data;
      this.tagNumber = tagNumber;
      end = data.length;
   }

   /**
    * constructedFlag mirrors the parent's indefinite flag; readContent relies on it to step over
    * the end-of-contents bytes.
    */
   public BerBuffer (byte[] data, int tagNumber, BerBuffer parent) {
      this.data = data;
      this.tagNumber = tagNumber;
      end = data.length;
      constructedFlag = parent.indefinite;
      this.parent = parent;
   }
}

/*
 * Reads and writes one tagged name entry whose tag's low four bits pick its form: 0 wraps a
 * BlockPacketCodec, 1, 2 and 6 hold text, and 7 holds four address bytes. parse picks a child
 * reader from the tag byte, lets it consume the element and turns its value into text. encodeTo
 * does the reverse, building the element from text in a fresh BerBuffer. The parsed tag is kept in
 * expectedTag so that encoding reuses it.
 */
package app.format;

public class ResourceRecord extends TlvReader {
    public String text = "";
    public int recordType = 0;

    public ResourceRecord() {
        this.expectedTag = 160;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        BerBuffer berBuffer2 = new BerBuffer();
        berBuffer2.tagNumber = this.expectedTag;
        // The low four bits select the form. The default 160 leaves 0, which this method rejects,
        // so encoding needs an expectedTag ending in 1, 2, 6 or 7.
        int i = berBuffer2.tagNumber & 15;
        this.recordType = i;
        byte[] bytes;
        if (i == 1) {
            bytes = this.text.getBytes();
        } else if (i != 2) {
            if (i == 6) {
                bytes = this.text.getBytes();
            } else if (i != 7) {
                throw new CryptoException(ResourceResolver.decode(815, 15, 96) + this.expectedTag + ResourceResolver.decode(830, 15, 50));
            } else {
                // Each of the four dotted parts is parsed as a decimal number and masked to 8
                // bits, so 256 is written as 0.
                String[] parts = ByteUtil.splitOnChars(this.text, ".");
                if (parts.length != 4) {
                    throw new CryptoException(this.text + ResourceResolver.decode(801, 14, 69));
                }
                bytes = new byte[4];
                bytes[0] = (byte) (Integer.parseInt(parts[0]) & 255);
                bytes[1] = (byte) (Integer.parseInt(parts[1]) & 255);
                bytes[2] = (byte) (Integer.parseInt(parts[2]) & 255);
                bytes[3] = (byte) (Integer.parseInt(parts[3]) & 255);
            }
        } else {
            bytes = this.text.getBytes();
        }
        berBuffer2.writeBytes(bytes);
        berBuffer.writeEncoded(berBuffer2.encode());
    }

    @Override
    public int parse(byte[] bArr, int i) {
        // At or past the end of the buffer nothing is consumed, and the position comes back
        // unchanged.
        if (i >= bArr.length) {
            return i;
        }
        int i3 = bArr[i] & 255;
        int i4 = i3 & 15;
        this.recordType = i4;
        TlvReader tlvReader = null;
        if (i4 == 0) {
            tlvReader = new BlockPacketCodec();
        } else if (i4 != 1) {
            if (i4 != 2) {
                if (i4 != 6) {
                    if (i4 == 7) {
                        tlvReader = new Int32Node();
                    }
                } else {
                    tlvReader = new Cipher22Spec();
                }
            } else {
                tlvReader = new Cipher22Spec();
            }
        } else {
            tlvReader = new Cipher22Spec();
        }
        // Only the low four bits are kept, with 0x80 set: a tag byte of 0xA0 becomes 0x80, and
        // 0x87 stays 0x87.
        this.expectedTag = i4 | 0x80;
        // The child's expected tag is set to the actual tag byte so that it matches the element.
        tlvReader.expectedTag = bArr[i] & 255;
        int parse = tlvReader.parse(bArr, i);
        // If the child did not finish, the original position is returned, signalling that nothing
        // was consumed.
        if (!tlvReader.done) {
            return i;
        }
        // For form 0 with the fixed OID, the text is the payload up to its first zero byte, so the
        // bytes a, b, 0, c give ab.
        if (this.recordType == 0 && ((BlockPacketCodec) tlvReader).header.oidString.equals(Constants.FIXED12_OID)) {
            byte[] bArr2 = ((BlockPacketCodec) tlvReader).payloadStage.inner.value;
            int i5 = 0;
            while (true) {
                if (i5 >= bArr2.length) {
                    i5 = bArr2.length;
                    break;
                } else if (bArr2[i5] == 0) {
                    break;
                } else {
                    i5++;
                }
            }
            this.text = ByteUtil.bytesToStringCharset(bArr2, 0, i5);
        } else if (this.recordType == 7) {
            if (tlvReader.value.length != 4) {
                throw new CryptoException(446, ResourceResolver.decode(845, 15, 78));
            }
            // Bytes are masked to unsigned values, so -64 prints as 192.
            this.text = (tlvReader.value[0] & 255) + "." + (tlvReader.value[1] & 255) + "." + (tlvReader.value[2] & 255) + "." + (tlvReader.value[3] & 255);
        } else {
            this.text = ByteUtil.bytesToRawString(tlvReader.value);
        }
        // Length details are copied from the child, and reading continues from the position where
        // the child stopped.
        this.lengthBytes = tlvReader.lengthBytes;
        this.length = tlvReader.length;
        return readEndOfContents(bArr, parse);
    }
}

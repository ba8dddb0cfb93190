/*
 * Holds the parts of a request as TextBuffers and renders them through toString, either as the
 * body as given or as a JSON object. Rendering gathers CompoundKey entries in a fixed order:
 * subclass fields from collectFields, then each non-empty text part, then the encoded iv and
 * payload, then extraFields. JsonWriter writes the entries in that order, with each entry's level
 * passed along. reset clears the state for reuse and also runs from the constructor.
 */
package app.format;

import java.util.Vector;

import app.format2.AddressUtils;

public abstract class MessageBuilder extends Base {
   public TextBuffer host = new TextBuffer();
   public TextBuffer path = new TextBuffer();
   public TextBuffer query = new TextBuffer();
   public TextBuffer method = new TextBuffer();
   public TextBuffer version = new TextBuffer();
   public TextBuffer contentType = new TextBuffer();
   public TextBuffer userAgent = new TextBuffer();
   public TextBuffer accept = new TextBuffer();
   public TextBuffer language = new TextBuffer();
   public TextBuffer encoding = new TextBuffer();
   public TextBuffer iv = new TextBuffer();
   public TextBuffer payload = new TextBuffer();
   public TextBuffer body = new TextBuffer();
   /**
    * CompoundKey entries added by addField; they are copied into the output after the standard
    * parts.
    */
   public Vector extraFields = new Vector();
   public StringList requiredTokens = new StringList();
   public StringList availableTokens = new StringList();
   public StringList flags = new StringList();
   /**
    * reset does not clear rawHeaders, so entries added with addRawHeader persist across resets.
    */
   public Vector rawHeaders = new Vector();
   public Credential pendingEntry = null;

   public MessageBuilder() {
      // reset is final, so calling it here cannot run a subclass override before the subclass
      // fields exist.
      this.reset();
   }

   /**
    * toString calls this before adding anything else, so subclass entries lead the JSON object.
    */
   public abstract void collectFields(Vector fields);

   /**
    * flags is stored as the entry's level, which toString later passes to JsonWriter.nameValue.
    */
   public static void addEntry(Vector fields, String key, String value, int flags) {
      CompoundKey entry = new CompoundKey();
      entry.first.assign(key);
      entry.second.assign(value);
      entry.level = flags;
      fields.add(entry);
   }

   public final void reset() {
      this.host.reset();
      this.path.reset();
      this.query.reset();
      this.method.reset();
      this.version.reset();
      this.contentType.reset();
      this.userAgent.reset();
      this.accept.reset();
      this.language.reset();
      this.encoding.reset();
      this.iv.reset();
      this.payload.reset();
      this.body.reset();
      this.extraFields.clear();
      this.flags.clear();
      this.requiredTokens.clear();
      this.availableTokens.clear();
      this.pendingEntry = null;
   }

   public void setContentType(String value) {
      this.contentType.assign(value);
   }

   public void setHost(String value) {
      this.host.assign(value);
   }

   public void setPath(String value) {
      this.path.assign(value);
   }

   public void setQuery(String value) {
      this.query.assign(value);
   }

   public void setMethod(String value) {
      this.method.assign(value);
   }

   public void setVersion(String value) {
      this.version.assign(value);
   }

   public void setEncoding(String value) {
      this.encoding.assign(value);
   }

   public void setAccept(String value) {
      this.accept.assign(value);
   }

   public void setLanguage(String value) {
      this.language.assign(value);
   }

   public void setUserAgent(String value) {
      this.userAgent.assign(value);
   }

   /**
    * iv and payload hold raw bytes; toString encodes them with AddressUtils.encodeBytes before
    * output.
    */
   public void setIv(byte[] value) {
      this.iv.setBytes(value);
   }

   public void setPayload(byte[] value) {
      this.payload.setBytes(value);
   }

   public void setBody(String value) {
      this.body.assign(value);
   }

   public void addRawHeader(String header) {
      Credential entry = new Credential(9, header, "", "*");
      this.rawHeaders.add(entry);
   }

   public void addField(String key, String value, int flags) {
      addEntry(this.extraFields, key, value, flags);
   }

   public String getVersion() {
      return this.version.asString();
   }

   /**
    * Returns true when nothing is required. Otherwise every required token must appear in
    * availableTokens, and the first miss returns false.
    */
   public boolean hasAllRequired() {
      if(this.requiredTokens.size() > 0) {
         for(int i = 0; i < this.requiredTokens.size(); ++i) {
            if(this.availableTokens.items.indexOf(this.requiredTokens.getItem(i)) < 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * encoded is reset first, so afterwards it holds only the encoding of src.
    */
   public final void transformInto(String src, TextBuffer encoded) {
      TextBuffer temp = new TextBuffer();
      encoded.reset();
      temp.setBytes(ByteUtil.toBytes(src));
      byte[] bytes = temp.toBytes();
      AddressUtils.encodeBytes(bytes, 0, temp.length(), 14, encoded);
   }

   /**
    * A non-empty body is appended as it is; only the JSON form produced by toString goes through
    * encodeBytes.
    */
   public void encodeInto(TextBuffer out) {
      if(this.body.length() > 0) {
         out.appendPrefix(this.body.asString(), this.body.length());
      } else {
         byte[] bytes = ByteUtil.toBytes(this.toString());
         AddressUtils.encodeBytes(bytes, 0, bytes.length, 14, out);
      }
   }

   @Override
   public String toString() {
      TextBuffer result = new TextBuffer();
      // A non-empty body overrides every field: collectFields is not called and the body is
      // streamed into the result.
      if(this.body.length() > 0) {
         AddressUtils.streamStringBytes(this.body.asString(), result);
      } else {
         // The order of entries in this Vector becomes the field order of the JSON object.
         Vector fields = new Vector();
         this.collectFields(fields);
         if(this.contentType.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(24, 3, 108), this.contentType.asString(), 2);
         }

         if(this.host.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(27, 3, 101), this.host.asString(), 2);
         }

         if(this.path.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(30, 4, 72), this.path.asString(), 1);
         }

         if(this.version.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(34, 3, 23), this.version.asString(), 2);
         }

         if(this.method.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(37, 3, 95), this.method.asString(), 2);
         }

         if(this.query.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(40, 3, 30), this.query.asString(), 2);
         }

         if(this.encoding.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(43, 3, 90), this.encoding.asString(), 2);
         }

         if(this.accept.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(46, 3, 20), this.accept.asString(), 2);
         }

         if(this.language.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(49, 8, 41), this.language.asString(), 2);
         }

         if(this.userAgent.length() > 0) {
            addEntry(fields, TextFormatter.formatTripleB(57, 3, 77), this.userAgent.asString(), 1);
         }

         TextBuffer encoded;
         // Unlike the other parts, iv uses a literal key.
         if(this.iv.length() > 0) {
            encoded = new TextBuffer();
            AddressUtils.encodeBytes(this.iv.toBytes(), 0, this.iv.length(), 14, encoded);
            addEntry(fields, "iv", encoded.asString(), 2);
         }

         if(this.payload.length() > 0) {
            encoded = new TextBuffer();
            AddressUtils.encodeBytes(this.payload.toBytes(), 0, this.payload.length(), 14, encoded);
            addEntry(fields, TextFormatter.formatTripleB(60, 3, 2), encoded.asString(), 2);
         }

         // Entries are copied into the local Vector, so rendering never changes extraFields.
         for(int i = 0; i < this.extraFields.size(); ++i) {
            CompoundKey entry = (CompoundKey)this.extraFields.get(i);
            addEntry(fields, entry.first.asString(), entry.second.asString(), entry.level);
         }

         JsonWriter jsonWriter = new JsonWriter(this, this);
         jsonWriter.beginObject();

         for(int i = 0; i < fields.size(); ++i) {
            CompoundKey entry = (CompoundKey)fields.get(i);
            jsonWriter.nameValue(entry.first.asString(), entry.second.asString(), entry.level);
         }

         jsonWriter.endObject();
         result.assign(jsonWriter.getOutput());
      }

      return result.asString();
   }
}

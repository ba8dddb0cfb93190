/*
 * Builds the client side of a challenge–response authorization exchange. parseChallenge fills
 * realm, qop, nonce, opaque and algorithm from a server header, setCredentials and setRequest
 * supply the user and request data, and buildAuthorizationHeader assembles the header and its
 * computed response from all of them. Every value lives in public fields shared by these methods;
 * reset and clearChallenge return them to empty values, and clearChallenge also loads a default
 * algorithm name. Each header built raises nonceCount, and parseChallenge sets it back to 0 when
 * it derives a new client nonce. digestHex is the one hashing step used for every derived value.
 */
package app.format;


public class AuthHeaderBuilder {
   public String realm;
   public String qop;
   public String nonce;
   public String opaque;
   public String algorithm;
   public String clientNonce;
   public int nonceCount;
   public String userName;
   public String password;
   public String uri;
   public String method;
   public byte[] entityBody;

   /**
    * Sets every field to an empty value first; reset() then installs the default algorithm through
    * clearChallenge.
    */
   public AuthHeaderBuilder() {
      this.realm = "";
      this.qop = "";
      this.nonce = "";
      this.opaque = "";
      this.algorithm = "";
      this.clientNonce = "";
      this.nonceCount = 0;
      this.userName = "";
      this.password = "";
      this.uri = "";
      this.method = "";
      this.entityBody = new byte[0];
      this.reset();
   }

   public void clearChallenge() {
      this.realm = "";
      this.qop = "";
      this.nonce = "";
      this.opaque = "";
      // Unlike the other challenge fields, algorithm is not left empty but set to a formatted
      // default name.
      this.algorithm = TextTable.format(4578, 3, 44);
      this.clientNonce = "";
      this.nonceCount = 0;
   }

   /**
    * Converts the text to bytes, applies transform type, applies transform 8 to that result, and
    * returns the bytes as a raw character string; buildAuthorizationHeader passes 6 or -1 as type.
    */
   public static String digestHex(int type, String text) {
      byte[] bytes = ByteUtil.toBytes(text);
      bytes = ByteUtil.transformBytes(type, bytes);
      bytes = ByteUtil.transformBytes(8, bytes);
      return ByteUtil.bytesToRawString(bytes);
   }

   // Returns the value that follows "name=" in the header, without its surrounding quotes.
   public static String extractParam(String header, String name) {
      // Only the first occurrence of name= is used, and a missing name yields an empty string; if
      // name= ends the header, charAt(start) throws StringIndexOutOfBoundsException.
      int position = header.indexOf(name + "=");
      if (position == -1) {
         return "";
      } else {
         int start = position + name.length() + 1;
         int quoteDepth = 0;
         // A leading quote is skipped and quoteDepth becomes 1, so commas inside the quoted value
         // do not end it until a closing quote brings the depth to 0.
         if (header.charAt(start) == '"') {
            ++start;
            quoteDepth = 1;
         }

         int end = -1;
         for(int index = start; end == -1 && index < header.length(); ++index) {
            char current = header.charAt(index);
            if (current == '"') {
               --quoteDepth;
            } else if (current == ',') {
               if (quoteDepth == 0) {
                  end = index;
               }

               if (end > 0 && header.charAt(end - 1) == '"') {
                  --end;
               }
            }
         }

         // With no terminating comma the value runs to the end of the header, minus one character
         // when the header ends with a quote.
         int stop = end == -1 ? (header.endsWith("\"") ? header.length() - 1 : header.length()) : end;
         return header.substring(start, stop);
      }
   }

   public String buildAuthorizationHeader() {
      // A user name and a nonce are both required; otherwise an empty string is returned and
      // nonceCount is left unchanged.
      if (this.userName.length() != 0 && this.nonce.length() != 0) {
         StringBuffer header = new StringBuffer(ConfigLoader.concat(new StringBuilder().append(TextTable.format(4643, 17, 25)), this.userName, "\""));
         header.append(TextTable.format(4660, 9, 92) + this.realm + "\"");
         if (this.qop.length() > 0) {
            header.append(TextTable.format(4669, 7, 123) + this.qop + "\"");
         }

         header.append(TextTable.format(4676, 13, 41) + this.algorithm + "\"");
         header.append(TextTable.format(4689, 7, 109) + this.uri + "\"");
         header.append(TextTable.format(4696, 9, 31) + this.nonce + "\"");
         // nonceCount is incremented before use, so the first header after a new client nonce
         // carries count 1; the count is packed into 4 bytes and passed through transform 8 before
         // it is appended.
         byte[] countBytes = ByteUtil.intToBytes(++this.nonceCount, 4);
         countBytes = ByteUtil.transformWithFlags(8, countBytes, 0, countBytes.length, false);
         header.append(TextTable.format(4705, 5, 97) + ByteUtil.bytesToRawString(countBytes));
         String cnonce = this.clientNonce;
         // A leading asterisk on the client nonce is removed, both here for the header field and
         // again below for the response input.
         if (cnonce.startsWith("*")) {
            cnonce = cnonce.substring(1);
         }

         header.append(TextTable.format(4710, 10, 64) + cnonce + "\"");
         StringBuilder responseBuilder = new StringBuilder().append(TextTable.format(4720, 12, 114));
         int digestType = -1;
         String a1 = "";
         cnonce = this.clientNonce;
         if (cnonce.startsWith("*")) {
            cnonce = cnonce.substring(1);
         }

         // digestType stays -1 and a1 stays empty unless the algorithm starts with the first
         // recognised prefix. In that case a1 is user:realm:password, and when the algorithm
         // equals the second name exactly, a1 becomes the hash of that value joined with the nonce
         // and the client nonce.
         if (this.algorithm.startsWith(TextTable.format(4624, 3, 77))) {
            digestType = 6;
            a1 = this.userName + ":" + this.realm + ":" + this.password;
            if (this.algorithm.equals(TextTable.format(4627, 8, 81))) {
               a1 = digestHex(6, a1) + ":" + this.nonce + ":" + cnonce;
            }
         }

         String a2 = this.method + ":" + this.uri;
         // When qop equals one specific option, a2 gains the hash of the entity body as a third
         // colon-separated part.
         if (this.qop.equalsIgnoreCase(TextTable.format(4635, 8, 3))) {
            String bodyText = ByteUtil.bytesToRawString(this.entityBody);
            a2 = ConfigLoader.concatToBuilder(a2, ":").append(digestHex(digestType, bodyText)).toString();
         }

         String responseTail = ConfigLoader.concat(new StringBuilder(), this.nonce, ":");
         // With a qop the tail is nonce:count:cnonce:qop:, using the count already incremented
         // above so that the header's count field and the hashed value agree; without a qop the
         // tail is just nonce:.
         if (this.qop.length() > 0) {
            byte[] countField = ByteUtil.intToBytes(this.nonceCount, 4);
            String countText = ByteUtil.bytesToRawString(ByteUtil.transformWithFlags(8, countField, 0, countField.length, false));
            responseTail = ConfigLoader.concat(new StringBuilder().append(responseTail).append(countText).append(":").append(cnonce).append(":"), this.qop, ":");
         }

         responseTail = ConfigLoader.newBuilder(responseTail).append(digestHex(digestType, a2)).toString();
         // The response is hash(hash(a1) + ":" + tail + hash(a2)), followed by a closing quote.
         header.append(responseBuilder.append(digestHex(digestType, digestHex(digestType, a1) + ":" + responseTail)).append("\"").toString());
         // The opaque field is sent back only when the challenge supplied one.
         if (this.opaque.length() > 0) {
            header.append(TextTable.format(4732, 10, 59) + this.opaque + "\"");
         }

         return header.toString();
      } else {
         return "";
      }
   }

   public void parseChallenge(String challenge) {
      // All challenge fields are cleared first, so a value missing from the new challenge does not
      // carry over from an earlier one.
      this.clearChallenge();
      this.qop = extractParam(challenge, TextTable.format(4581, 3, 80));
      this.algorithm = extractParam(challenge, TextTable.format(4584, 9, 4));
      // A missing algorithm parameter falls back to a formatted default name.
      if (this.algorithm.length() == 0) {
         this.algorithm = TextTable.format(4593, 3, 35);
      }

      this.realm = extractParam(challenge, TextTable.format(4596, 5, 0));
      this.nonce = extractParam(challenge, TextTable.format(4601, 5, 108));
      this.opaque = extractParam(challenge, TextTable.format(4606, 6, 71));
      int index;
      if (this.qop.length() > 0) {
         // The offered qop list is split on commas, and the first entry matching either accepted
         // option is kept. If none match, qop ends up empty, which later drops the qop parts from
         // both the header and the response.
         String[] options = ByteUtil.splitString(this.qop, ",", true);
         this.qop = "";

         for(index = 0; index < options.length; ++index) {
            if (options[index].equals(TextTable.format(4612, 4, 107)) || options[index].equals(TextTable.format(4616, 8, 81))) {
               this.qop = options[index];
               break;
            }
         }
      }

      if (this.qop.length() > 0 && !this.clientNonce.startsWith("*")) {
         // The new client nonce is the hash of the challenge fields joined with the current time
         // in milliseconds; the counter restarts at 0, so the next header sends 1.
         this.clientNonce = this.qop + this.algorithm + this.realm + this.nonce + this.opaque + System.currentTimeMillis();
         this.clientNonce = digestHex(6, this.clientNonce);
         this.nonceCount = 0;
      }

   }

   public void setCredentials(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   public void setRequest(String method, String uri, byte[] entityBody) {
      this.method = method;
      this.uri = uri;
      this.entityBody = entityBody;
      // A null body is replaced by an empty array so that bytesToRawString in
      // buildAuthorizationHeader has an array to convert.
      if (entityBody == null) {
         this.entityBody = new byte[0];
      }

   }

   /**
    * Clears the challenge state together with the credentials and request data.
    */
   public void reset() {
      this.clearChallenge();
      this.userName = "";
      this.password = "";
      this.uri = "";
      this.method = "";
      this.entityBody = new byte[0];
   }
}

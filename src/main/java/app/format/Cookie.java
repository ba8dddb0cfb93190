/*
 * Parses a semicolon-separated header string into a Cookie. The first name=value pair supplies
 * name and value, and the full pair list is searched for path, domain, expiry and a secure marker.
 * Parsing makes three passes over a Vector of NameValuePair: split the input into pairs, merge
 * continued and extended parameters, then percent-decode the extended values. equals accepts
 * either a String, compared with name, or another Cookie.
 */
package app.format;

import java.util.Vector;

public class Cookie extends Base {
   public String name;
   public String value;
   public String path;
   public String domain;
   public String expires;
   public boolean secure;
   public boolean enabled;

   public Cookie() {
      this("", "", "", "", "", false, true);
   }

   public Cookie(String name, String value, String path, String domain, String expires, boolean secure, boolean enabled) {
      this.name = name;
      this.value = value;
      this.path = path;
      this.domain = domain;
      this.expires = expires;
      this.secure = secure;
      this.enabled = enabled;
   }

   public static Cookie parse(String input) {
      // Raw Vector whose elements are all NameValuePair objects.
      Vector pairs = new Vector();
      char[] chars = new char[0];
      if(input != null && input.length() > 0) {
         chars = input.toCharArray();
      }

      // mode 0 scans a name and mode 1 scans a value; lastEnd marks where the current segment
      // starts.
      int mode = 0;
      int lastEnd = 0;
      int index = 0;
      String varName = "";

      boolean quote;
      for(quote = false; index < chars.length; ++index) {
         char ch = chars[index];
         switch (mode) {
            case 0:
               // A segment that ends before any '=' yields no pair, so bare words are skipped.
               if (ch == ';') {
                  lastEnd = index + 1;
               } else if (ch == '=') {
                  varName = NameValuePair.extractValue(chars, lastEnd, index, true, false);
                  lastEnd = index + 1;
                  mode = 1;
               }
               break;
            case 1:
               // Quote state is tracked only in value mode, so a ';' inside quotes stays part of
               // the value.
               if (ch == '"') {
                  quote = !quote;
               } else if (ch == ';' && !quote) {
                  String commitValue = NameValuePair.extractValue(chars, lastEnd, index, true, true);
                  pairs.addElement(new NameValuePair(varName, commitValue));
                  lastEnd = index + 1;
                  mode = 0;
               }
               break;
         }
      }

      // A value that runs to the end of the input has no closing ';', so it is committed here.
      if(mode == 1) {
         String value = NameValuePair.extractValue(chars, lastEnd, index, true, true);
         pairs.addElement(new NameValuePair(varName, value));
      }

      // Join continued parameters (name*0, name*1, ...) and split charset'language'value forms
      NameValuePair mergePair = null;
      String mergeName = "";

      String encoding;
      for(int i = 0; i < pairs.size(); ++i) {
         NameValuePair pair = (NameValuePair)pairs.elementAt(i);
         String thisName = pair.name;
         encoding = pair.value;
         // Example: for the name "t*0*", starterPos is 1, mergeName becomes "t*" and the pair is
         // renamed "t". Later pairs whose names start with "t*", such as "t*1", are appended to
         // it. starterPos > 0 requires at least one character before "*0".
         int starterPos = thisName.indexOf("*0");
         if(starterPos > 0) {
            mergeName = thisName.substring(0, starterPos + 1);
            pair.name = thisName.substring(0, starterPos);
            mergePair = pair;
         }

         if(thisName.endsWith("*")) {
            if(starterPos < 0) {
               pair.name = thisName.substring(0, thisName.length() - 1);
            }

            // 39 is the apostrophe. pos1 > 0 requires a non-empty first part; without two
            // apostrophes in that shape the whole value is kept.
            int pos1 = encoding.indexOf(39, 0);
            int pos2 = encoding.indexOf(39, pos1 + 1);
            if(pos1 > 0 && pos2 > pos1) {
               String extract1 = encoding.substring(0, pos1);
               String extract2 = encoding.substring(pos1 + 1, pos2);
               String part2 = encoding.substring(pos2 + 1);
               pair.label = extract1;
               pair.hint = extract2;
               encoding = part2;
            }

            // quoted marks the pair for the decoding pass below, whether or not a prefix was split
            // off.
            pair.quoted = true;
            pair.value = encoding;
         }

         if(mergePair != null && starterPos < 0) {
            if(thisName.startsWith(mergeName)) {
               mergePair.value = mergePair.value + encoding;
               pairs.removeElementAt(i);
            } else {
               mergePair = null;
               mergeName = "";
            }

            // Stepping back makes the loop look at this index again. After a removal the index
            // holds the next pair; otherwise it holds the same pair, now handled with merging
            // ended.
            --i;
         }
      }

      // Percent-decode extended values in their declared charset
      for(int i = 0; i < pairs.size(); ++i) {
         NameValuePair pair = (NameValuePair)pairs.elementAt(i);
         if(pair.quoted) {
            boolean hasUtf8;
            hasUtf8 = pair.quoted;
            if(hasUtf8) {
               encoding = pair.value;
               String encoding2 = pair.label;
               byte[] bytes = ByteUtil.stringToBytes(encoding);
               ByteBuilder result = new ByteBuilder();
               result.charset = encoding2;
               int pos = 0;

               while(pos < bytes.length) {
                  byte ch = bytes[pos++];
                  // 37 is '%'. The next two hex digits become one byte. With fewer than two
                  // characters left the '%' is kept as it is.
                  if(ch == 37 && pos + 1 < bytes.length) {
                     byte[] nums = new byte[1];
                     nums[0] = (byte) ((Character.digit(bytes[pos], 16) << 4) | Character.digit(bytes[pos + 1], 16));
                     pos += 2;
                     ch = nums[0];
                  }

                  result.appendInt(ch);
               }

               pair.value = result.toText();
            }
         }
      }

      // With no pairs, as for null, empty or '='-free input, parse returns null.
      if(pairs.size() > 0) {
         NameValuePair first = (NameValuePair)pairs.elementAt(0);
         String name = first.name;
         String value = first.value;
         String path = NameValuePair.findValue(pairs, IntFormatter.buildStringFromInts(0, 7, 62));
         String domain = NameValuePair.findValue(pairs, IntFormatter.buildStringFromInts(7, 6, 77));
         String expires = NameValuePair.findValue(pairs, IntFormatter.buildStringFromInts(13, 4, 113));
         String targetKey = IntFormatter.buildStringFromInts(17, 6, 124);
         boolean secure = false;

         for(int i = 0; i < pairs.size(); ++i) {
            NameValuePair pair = (NameValuePair)pairs.elementAt(i);
            // Any pair whose name matches the key, ignoring case, sets secure; the pair's value is
            // not read.
            if(targetKey.equalsIgnoreCase(pair.name)) {
               secure = true;
               break;
            }
         }

         // Parsed cookies start with enabled false, unlike the no-argument constructor, which sets
         // it true.
         return new Cookie(name, value, path, domain, expires, secure, false);
      } else {
         return null;
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      if(obj instanceof String) {
         return this.name.equals(obj);
      } else {
         if(obj instanceof Cookie) {
            Cookie c = (Cookie)obj;
            // value, path and secure play no part in equality between cookies.
            return this.name.equals(c.name) && this.domain.equals(c.domain) && this.expires.equals(c.expires);
         }

         return super.equals(obj);
      }
   }

   @Override
   public int hashCode() {
      // Hashes by name, so equal cookies hash the same.
      return this.name.hashCode();
   }

   @Override
   public String toString() {
      return this.name + "=" + this.value;
   }
}

/*
 * Parses one configuration line of the form key[index] = value into its parts, then converts the
 * value on demand to a long, an int or a boolean. Conversion errors raise CryptoException with
 * code 202, naming the key and the value. A line with no equals sign is kept as a bare key with an
 * empty value.
 */
package app.format;

public class IniEntry {
    public int cachedIndex = -1;
    public boolean bare = false;
    public String key = "";
    public String value = "";
    public String index = "";

    public IniEntry(String str) {
        // A null or empty line leaves every field at its default: an empty key, value and index,
        // and not bare.
        if (str != null && str.length() != 0) {
            int indexOf = str.indexOf("=");
            if (indexOf == -1) {
                this.bare = true;
                this.key = str.trim();
            } else {
                this.key = str.substring(0, indexOf).trim();
                // An equals sign as the last character leaves the value empty.
                if (indexOf < str.length() - 1) {
                    this.value = str.substring(indexOf + 1).trim();
                }
                // One leading quote is removed, and a trailing quote is removed only if the value
                // is longer than one character, so "abc" and "abc both give abc, and a lone quote
                // gives an empty value.
                if (this.value.startsWith("\"")) {
                    String str2 = this.value;
                    int length = str2.length();
                    if (length > 1 && this.value.charAt(length - 1) == '\"') {
                        length--;
                    }
                    this.value = str2.substring(1, length);
                }
            }
            // An index in brackets is cut out of the key: name[ 2 ]x gives index 2 and key namex,
            // and a missing closing bracket takes the index to the end of the key, so a[3 gives
            // key a and index 3.
            int indexOf2 = this.key.indexOf("[");
            if (indexOf2 != -1) {
                int indexOf3 = this.key.indexOf("]", indexOf2);
                if (indexOf3 < 0) {
                    indexOf3 = this.key.length();
                }
                if (indexOf3 != indexOf2) {
                    this.index = this.key.substring(indexOf2 + 1, indexOf3).trim();
                }
                this.key = this.key.substring(0, indexOf2) + (indexOf3 != this.key.length() ? this.key.substring(indexOf3 + 1) : "");
            }
        }
    }

    public String getValue() {
        return this.value;
    }

    public long asLong() {
        String trim = this.value.toLowerCase().trim();
        try {
            // Lowercasing first lets a 0X prefix parse as hex too; anything else is parsed as
            // decimal.
            return trim.startsWith("0x") ? ByteUtil.parseHexLong(trim.substring(2)) : Long.parseLong(trim);
        } catch (Exception unused) {
            throw new CryptoException(202, StringTable.decode(90, 26, 84) + this.key + StringTable.decode(116, 4, 30) + this.value + "]");
        }
    }

    public String getRawValue() {
        return this.value;
    }

    public int getIndexValue() {
        // -1 marks an unparsed index. A failed parse leaves it at -1, so the parse is retried on
        // every call and -1 is returned.
        if (this.cachedIndex < 0) {
            try {
                this.cachedIndex = Integer.parseInt(this.index);
            } catch (Exception unused) {
            }
        }
        return this.cachedIndex;
    }

    public boolean matchesKey(String str) {
        return ByteUtil.equalsIgnoreCaseText(this.key, str);
    }

    public int asInt() {
        String trim = this.value.toLowerCase().trim();
        // Besides 1 and 0, two further words are accepted on each side; any other text falls
        // through to number parsing below.
        if (trim.equals("1") || trim.equals(StringTable.decode(45, 3, 28)) || trim.equals(StringTable.decode(48, 4, 94))) {
            return 1;
        }
        if (trim.equals("0") || trim.equals("no") || trim.equals(StringTable.decode(52, 5, 25))) {
            return 0;
        }
        try {
            return trim.startsWith("0x") ? (int) ByteUtil.parseHexInt(trim.substring(2)) : Integer.parseInt(trim);
        } catch (Exception unused) {
            throw new CryptoException(202, StringTable.decode(57, 29, 4) + this.key + StringTable.decode(86, 4, 96) + this.value + "]");
        }
    }

    public String getKey() {
        return this.key;
    }

    public boolean asBoolean() {
        String trim = this.value.toLowerCase().trim();
        // Unlike asInt, there is no numeric fallback, so any unrecognised word throws.
        if (trim.equals("1") || trim.equals(StringTable.decode(0, 3, 25)) || trim.equals(StringTable.decode(3, 4, 73))) {
            return true;
        }
        if (trim.equals("0") || trim.equals("no") || trim.equals(StringTable.decode(7, 5, 73))) {
            return false;
        }
        throw new CryptoException(202, StringTable.decode(12, 29, 120) + this.key + StringTable.decode(41, 4, 25) + this.value + "]");
    }

    public boolean isBare() {
        return this.bare;
    }
}

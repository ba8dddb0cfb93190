/*
 * Models an attribute made of a name, a domain, a prefix and a value, each starting as an empty
 * string. It can be compared with a plain or prefixed string or with another attribute, and it
 * renders itself as name=value text.
 */
package app.format;

public class Attribute extends Base {
    public String name = "";
    public String domain = "";
    public String prefix = "";
    public String value = "";

    public Attribute() {
    }

    public Attribute(String name, String domain, String prefix, String value) {
        this.name = name;
        this.domain = domain;
        this.prefix = prefix;
        this.value = value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof String) {
            String text = (String)object;
            String expected;
            // A qualified string is compared with "prefix:name", otherwise with the bare name.
            if (text.indexOf(":") > 0) {
                expected = this.prefix + ":" + this.name;
            } else {
                expected = this.name;
            }

            return text.equals(expected);
        } else if (object instanceof Attribute) {
            Attribute other = (Attribute)object;
            return this.domain.equals(other.domain) && this.name.equals(other.name);
        } else {
            return super.equals(object);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Example: prefix "x", name "id" and value a"b give x:id='a"b'. With an empty prefix, the
        // "x:" part is left out.
        StringBuffer buffer = new StringBuffer();
        if (this.prefix.length() > 0) {
            buffer.append(this.prefix + ":");
        }

        // Values containing a double quote are wrapped in single quotes.
        char quote = (char)(this.value.indexOf("\"") >= 0 ? 39 : 34);
        buffer.append(this.name + "=" + quote + this.value + quote);
        return buffer.toString();
    }
}

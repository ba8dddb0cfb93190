/*
 * Holds four name strings, and the shorter constructors set any part they don't take to the empty
 * string.
 */
package app.format;

public class NameRecord
{
    public String name;
    public String prefix;
    public String suffix;
    public String fullName;

    public NameRecord() {
        prefix = name = suffix = fullName = "";
    }

    /**
     * fullName and name both take the given value.
     */
    public NameRecord(String name) {
        prefix = suffix = "";
        fullName = name;
        this.name = name;
    }

    /**
     * The arguments are stored as given, nulls included.
     */
    public NameRecord(String prefix, String name, String suffix, String fullName) {
        this.name = name;
        this.prefix = prefix;
        this.suffix = suffix;
        this.fullName = fullName;
    }
}

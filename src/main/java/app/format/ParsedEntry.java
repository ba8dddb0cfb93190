/*
 * Holds a name and a value that start empty, plus attribute and detail objects that start null.
 */
package app.format;

public class ParsedEntry
{
    public String name;
    public String value;
    public CompositeBlock attribute;
    public ConfigDefaults detail;

    public ParsedEntry() {
        attribute = null;
        detail = null;
        name = value = "";
    }
}

/*
 * Groups one EcKeyRecord and four TextBuffer fields, each created empty along with the object.
 */
package app.format;

public class ContextState {
    public EcKeyRecord primary = new EcKeyRecord();
    public TextBuffer first = new TextBuffer();
    public TextBuffer second = new TextBuffer();
    public TextBuffer third = new TextBuffer();
    public TextBuffer fourth = new TextBuffer();
}

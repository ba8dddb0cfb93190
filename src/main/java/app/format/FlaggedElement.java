/*
 * Element that skips tag checking and adopts the tag it read on completion.
 */
package app.format;

public class FlaggedElement extends TlvReader {
    public FlaggedElement() {
        this.checkTag = false;
    }

    @Override // app.format.TlvReader
    public void onComplete() {
        adoptTag();
    }
}

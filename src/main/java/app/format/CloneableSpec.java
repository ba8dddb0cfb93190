/*
 * Sets tag 224 and rate 144 before reset; clone builds a new instance and fills it through copyTo.
 */
package app.format;

public class CloneableSpec extends KeccakDigest2
{
    public CloneableSpec() {
        tag = 224;
        rate = 144;
        reset();
    }

    @Override
    public Object clone() {
        CloneableSpec cloned = new CloneableSpec();
        copyTo(cloned);
        return cloned;
    }
}

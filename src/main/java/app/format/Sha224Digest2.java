/*
 * A HashBase variant tagged 224 whose reset reloads eight fixed 64-bit starting words into
 * hashState; clone makes a new instance and copies the running state into it through copyTo.
 */
package app.format;

public class Sha224Digest2 extends HashBase {

    public Sha224Digest2() {
        tag = 224;
        reset();
    }

    @Override
    public Object clone() {
        Sha224Digest2 out = new Sha224Digest2();
        copyTo(out);
        return out;
    }

    @Override
    public void reset() {
        // The base reset runs first, so these words overwrite whatever it leaves in hashState.
        super.reset();
        hashState[0] = -8341449602262348382L;
        hashState[1] = 8350123849800275158L;
        hashState[2] = 2160240930085379202L;
        hashState[3] = 7466358040605728719L;
        hashState[4] = 1111592415079452072L;
        hashState[5] = 8638871050018654530L;
        hashState[6] = 4583966954114332360L;
        hashState[7] = 1230299281376055969L;
    }
}

/*
 * Hash state tagged 256 whose initState runs the base reset and then loads eight fixed 64-bit
 * starting words. clone builds a fresh instance and copies the running state into it, so the copy
 * continues from the same point.
 */
package app.format;

public class HashState extends HashBase {
    public HashState() {
        this.tag = 256;
        initState();
    }

    @Override // app.format.HashBase, java.lang.Object
    public Object clone() {
        HashState hashState = new HashState();
        copyTo(hashState);
        return hashState;
    }

    @Override // app.format.HashBase
    public void initState() {
        super.initState();
        this.hashState[0] = 2463787394917988140L;
        this.hashState[1] = -6965556091613846334L;
        this.hashState[2] = 2563595384472711505L;
        this.hashState[3] = -7622211418569250115L;
        this.hashState[4] = -7626776825740460061L;
        this.hashState[5] = -4729309413028513390L;
        this.hashState[6] = 3098927326965381290L;
        this.hashState[7] = 1060366662362279074L;
    }
}

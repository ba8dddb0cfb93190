package app.format;

public class HashState extends HashBase {
    public HashState() {
        this.outputBits = 256;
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
        this.words[0] = 2463787394917988140L;
        this.words[1] = -6965556091613846334L;
        this.words[2] = 2563595384472711505L;
        this.words[3] = -7622211418569250115L;
        this.words[4] = -7626776825740460061L;
        this.words[5] = -4729309413028513390L;
        this.words[6] = 3098927326965381290L;
        this.words[7] = 1060366662362279074L;
    }
}

package app.format;

public class ByteStringBuffer {
    public ByteBuilder buffer = new ByteBuilder();

    public int length() {
        return this.buffer.position;
    }

    public int truncate(int len) {
        this.buffer.set(this.buffer.copyFrom(len > this.buffer.position ? this.buffer.position : len));
        return 0;
    }

    public char charAt(int pos) {
        if (pos >= this.buffer.position) {
            return '\u0000';
        } else
            return (char) this.buffer.buffer[pos];
    }

    public int append(byte[] s) {
        if (s != null)
            this.buffer.append(s);
        return 0;
    }

    public int appendBytes(byte[] s, int bytes) {
        if (bytes > 0)
            this.buffer.appendRange(s, 0, bytes);
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            String s = (String) obj;
            if (s == null)
                s = "";
            return this.asString().equals(s);
        } else
            return super.equals(obj);
    }

    public String asString() {
        String s = ByteUtil.bytesToRawString(this.buffer.toByteArray());
        return s;
    }

    public int assign(byte[] s) { // byte array or null
        if (s == null)
            this.clear();
        else
            this.buffer.set(s);
        return 0;
    }

    public int assignBytes(byte[] s, int bytes) { // byte array or null
        if (s == null)
            this.clear();
        else if (bytes >= 0) {
            this.buffer.setRange(s, 0, bytes);
        }
        return 0;
    }

    public byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    public byte[] substring(int from) {
        if (from < 0 || from >= this.length())
            return null;
        return this.buffer.copyRange(from, this.buffer.position);
    }

    public int clear() {
        this.buffer.clear();
        return 0;
    }
}

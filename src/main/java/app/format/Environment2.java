package app.format;

import java.io.File;
import java.security.Security;
import java.util.Locale;


public class Environment2 {
    public boolean closed = false;
    public FileNameCodec session = new FileNameCodec(false);
    public static boolean strictMode = true;
    public static boolean debugMode = false;
    public static boolean japaneseLocale;
    public static boolean featureW;
    public static boolean featureX;
    public static final String LINE_SEPARATOR;
    public static final char[] EMPTY_CHARS;
    public static final byte[] EMPTY_BYTES;
    public static final byte[] LF_BYTE;
    public static final byte[] CR_BYTE;
    public static final byte[] CRLF_BYTES;
    public static final byte[] CRLF_DOUBLE;
    public static final byte[] defaultBytes;
    public static final String FILE_SEPARATOR;

    static {
        EMPTY_CHARS = new char[0];
        EMPTY_BYTES = new byte[0];
        LF_BYTE = new byte[1];
        CR_BYTE = new byte[1];
        CRLF_BYTES = new byte[2];
        CRLF_DOUBLE = new byte[4];
        CR_BYTE[0] = '\r';
        LF_BYTE[0] = '\n';
        CRLF_BYTES[0] = '\r';
        CRLF_BYTES[1] = '\n';
        CRLF_DOUBLE[0] = '\r';
        CRLF_DOUBLE[1] = '\n';
        CRLF_DOUBLE[2] = '\r';
        CRLF_DOUBLE[3] = '\n';
        String cstring;
        LINE_SEPARATOR = ((cstring = System.getProperty(IntFormatter2.formatTripleThree(78, 14, 93))) != null) ? cstring : "\r\n";
        defaultBytes = ByteUtil.toBytes(Environment2.LINE_SEPARATOR);

        FILE_SEPARATOR = File.separator;
        cstring = System.getProperty(IntFormatter2.formatTripleThree(92, 12, 106));
        if (cstring != null && cstring.equalsIgnoreCase(IntFormatter2.formatTripleThree(104, 6, 58))) {
            Environment2.debugMode = true;
            setStrictMode(false);
        }

        Environment2.japaneseLocale = false;
        Environment2.featureW = true;
        Environment2.featureX = true;
    }


    public static void setStrictMode(boolean mode) {
        if (mode && Environment2.debugMode)
            throw new CryptoException(702, IntFormatter2.formatTripleThree(0, 78, 60));
        Environment2.strictMode = mode;
    }

    public CryptoException pendingError = null;
    public CryptoException lastError = null;
    public boolean busy = false;
    public Object lock = null;
    public int flags = 0;

    public void rethrowPending() {
        synchronized(this.lock) {
            if (this.pendingError != null) {
                try {
                    throw this.pendingError;
                } finally {
                    this.pendingError = null;
                }
            } else if (this.lastError != null) {
                try {
                    throw this.lastError;
                } finally {
                    this.lastError = null;
                }
            }
        }
    }

    public Environment2(Object lock) {
        this.setSession(lock);
        Locale loc = Locale.getDefault();
        int subpath = (loc.equals(Locale.JAPAN) || loc.equals(Locale.JAPANESE)) ? 1 : 0;
        this.session.setMode(subpath);
    }

    public void setDirectory(String directory) {
        this.session.setEncodingSpec(directory);
    }

    public void onClosed(boolean busy) {

    }

    public void markClosed() {
        try {
            this.onClosed(!this.busy);
        } finally {
            this.busy = true;
        }
    }

    public String runCommand(IniEntry cmd) {

        if (cmd.matchesKey(IntFormatter2.formatTripleThree(148, 22, 120))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(Environment2.strictMode).toString();
            }
            setStrictMode(cmd.asBoolean());
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(170, 22, 94)) ||
                cmd.matchesKey(IntFormatter2.formatTripleThree(192, 21, 83))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(!Environment2.strictMode).toString();
            }
            setStrictMode(!cmd.asBoolean());
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(213, 19, 6))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(Environment2.japaneseLocale).toString();
            } else {
                int nflags;
                if (cmd.asBoolean()) {
                    if (Security.getProvider(IntFormatter2.formatTripleThree(232, 6, 16)) == null) {
                        throw new CryptoException(IntFormatter2.formatTripleThree(238, 64, 123));
                    }
                    try {
                        Class clazz = Class.forName(IntFormatter2.formatTripleThree(302, 47, 37));
                        java.lang.reflect.Method m = clazz.getDeclaredMethod(IntFormatter2.formatTripleThree(349, 20, 20));
                        Boolean bret = (Boolean) m.invoke(clazz);
                        if (!bret.booleanValue())
                            throw new CryptoException(IntFormatter2.formatTripleThree(369, 204, 0));
                    } catch (Exception ex) {
                        throw new CryptoException(702, IntFormatter2.formatTripleThree(573, 74, 106) +
                                ex.getMessage());
                    }
                    nflags = this.flags | 0x40000000;
                } else
                    nflags = this.flags & 0xBFFFFFFF;
                this.flags = nflags;
                Environment2.japaneseLocale = cmd.asBoolean();
                CryptoProvider.setCurrent(CryptoProvider.forVersion(Environment2.japaneseLocale ? 2 : 1));
                return "";
            }
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(647, 14, 15))) {
            if (cmd.bare) {
                return CryptoProvider.current.getName();
            }
            CryptoProvider.setCurrent(cmd.value);
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(661, 7, 81)) ||
                cmd.matchesKey(IntFormatter2.formatTripleThree(668, 8, 19))) {
            if (cmd.bare) {
                return currentDirectory();
            } else {
                setDirectory(cmd.value);
                return "";
            }
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(676, 11, 60))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(session.mode).toString();
            }
            int order = cmd.asInt();
            this.session.setMode(order);
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(687, 19, 33))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(Environment2.featureW).toString();
            }
            Environment2.featureW = cmd.asBoolean();
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(706, 19, 120))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(Environment2.featureX).toString();
            }
            Environment2.featureX = cmd.asBoolean();
            return "";
        } else
            throw new CryptoException(202,
                    ConfigLoader.appendAndBuild(new StringBuilder().append(IntFormatter2.formatTripleThree(725, 30, 40)), cmd.key, "\"."));
    }

    public void reportError(CryptoException e) {
        if (e != null)
            this.notify(e.errorCode, e.getMessage());
        else
            this.notify(0, "");
    }

    public String runScript(String cmd) {
        IniEntry entry = new IniEntry(cmd);
        return runCommand(entry);
    }

    public void recordError(Exception e) {
        synchronized(this.lock) {
            if (e == null)
                this.pendingError = null;
            else if (this.pendingError == null) {
                if (e instanceof CryptoException)
                    this.pendingError = (CryptoException) e;
                else
                    this.pendingError = new CryptoException(e);
            }
        }
    }

    public boolean isStrict() {
        return this.flags != 0 || !Environment2.strictMode && !Environment2.debugMode;
    }

    public int compareIgnoreCase(String a, String b) {
        return a.toLowerCase().compareTo(b.toLowerCase());
    }

    public void setSession(Object session) {
        if (session == null)
            throw new CryptoException(202, IntFormatter2.formatTripleThree(110, 38, 33));
        this.lock = session;
    }

    public String currentDirectory() {
        FileNameCodec st = this.session;
        String retval;
        String enc = st.encoding;
        if (enc == null)
            enc = "";
        retval = enc;
        String sub = st.subPath;
        if (sub != null && sub.length() > 0 && !enc.equals(st.subPath)) {
            if (enc.length() > 0)
                enc = ConfigLoader.concat(enc, "/");
            retval = ConfigLoader.newBuilder(enc).append(st.subPath).toString();
        }

        return retval;
    }

    public void notify(int msg, String text) {

    }

    public void setFlag(boolean value) {
        if (value)
            this.flags |= 0x00000001;
        else
            this.flags &= 0xFFFFFFFE;
    }
}

/*
 * Holds process-wide settings (line-break byte constants, strict and debug modes, the
 * japaneseLocale switch, two feature switches and a socket helper chosen by Java version) and, per
 * instance, a session codec, error slots, flag bits and a timeout for blocking waits. The
 * constructor needs a non-null lock object, because rethrowPending, recordError and waitFor
 * synchronize on it. runCommand is the text interface: an entry with only a key reads a setting
 * back as text, an entry with a value changes it, and an unknown key raises error 202. recordError
 * parks an error that rethrowPending throws later.
 */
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
    // Runtime facts the network components read: the VM version on Android ("" elsewhere), the
    // Java specification version as a number ("1.5" gives 5, "17" gives 17) and the socket-option
    // helper for that runtime.
    public static final String runtimeVersion = androidVersion();
    /**
     * Must stay declared after runtimeVersion: static fields are initialized in text order, and
     * javaVersion calls runtimeVersion.length(), which would fail on a field that is still null.
     */
    public static final double numericVersion = javaVersion();
    /**
     * Chosen once when the class loads: version 5 or higher gives SocketFactory, 4 gives
     * SocketFactoryImpl, and anything lower, including 0 for an unreadable version, gives
     * PlainLogger.
     */
    public static SocketOperations logger = numericVersion >= 5 ? new SocketFactory()
            : numericVersion >= 4 ? new SocketFactoryImpl() : new PlainLogger();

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
        // Uses the system property's value when it is set, otherwise CR LF; defaultBytes on the
        // next line is derived from it, so this assignment has to come first.
        LINE_SEPARATOR = ((cstring = System.getProperty(IntFormatter2.formatTripleThree(78, 14, 93))) != null) ? cstring : "\r\n";
        defaultBytes = ByteUtil.toBytes(Environment2.LINE_SEPARATOR);

        FILE_SEPARATOR = File.separator;
        cstring = System.getProperty(IntFormatter2.formatTripleThree(92, 12, 106));
        // Turns debug mode on and strict mode off when the property matches, ignoring case; from
        // then on setStrictMode(true) throws 702.
        if (cstring != null && cstring.equalsIgnoreCase(IntFormatter2.formatTripleThree(104, 6, 58))) {
            Environment2.debugMode = true;
            setStrictMode(false);
        }

        Environment2.japaneseLocale = false;
        Environment2.featureW = true;
        Environment2.featureX = true;
    }


    static String androidVersion() {
        String vm = System.getProperty("java.vm.name");
        String version = System.getProperty("java.vm.version");
        return vm != null && vm.equals("Dalvik") && version != null ? version : "";
    }

    // Android's runtime offers the Java 7 class library while reporting "0.9".
    static double javaVersion() {
        if (runtimeVersion.length() > 0) return 7;
        String spec = System.getProperty("java.specification.version");
        if (spec == null) return 0;
        if (spec.startsWith("1.")) spec = spec.substring(2);
        // Only the leading digits count, so "9-ea" gives 9, and a value with no leading digit
        // gives 0.
        int end = 0;
        while (end < spec.length() && Character.isDigit(spec.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(spec.substring(0, end));
    }

    // Whether the os.name system property starts with the given name, ignoring case.
    public static boolean propertyMatches(String name) {
        String os = System.getProperty("os.name");
        // A null os.name, or one shorter than name, gives false.
        return os != null && os.regionMatches(true, 0, name, 0, name.length());
    }

    public static void setStrictMode(boolean mode) {
        // Strict mode cannot be turned on while debug mode is set; the call throws 702 and
        // strictMode keeps its old value.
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
        // Needs a non-null lock, which the constructor ensures through setSession.
        synchronized(this.lock) {
            // Throws at most one error per call, pendingError before lastError; the finally clears
            // the one thrown, so each is reported only once.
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
        // Mode 1 for the Japan or Japanese default locale, 0 otherwise; Locale.US, for example,
        // gives 0.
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
            // onClosed gets true only on the first call, while busy is still false; busy is set in
            // finally, so it is set even when onClosed throws.
            this.onClosed(!this.busy);
        } finally {
            this.busy = true;
        }
    }

    public String runCommand(IniEntry cmd) {

        // Each branch follows one pattern: an entry with only a key returns the current value as
        // text, and an entry with a value sets it and returns an empty string.
        if (cmd.matchesKey(IntFormatter2.formatTripleThree(148, 22, 120))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(Environment2.strictMode).toString();
            }
            // In debug mode, turning strict mode on throws 702 from setStrictMode.
            setStrictMode(cmd.asBoolean());
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(170, 22, 94)) ||
                cmd.matchesKey(IntFormatter2.formatTripleThree(192, 21, 83))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(!Environment2.strictMode).toString();
            }
            // These two keys store the inverse, so a true value turns strict mode off.
            setStrictMode(!cmd.asBoolean());
            return "";
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(213, 19, 6))) {
            if (cmd.bare) {
                return ConfigLoader.newBuilder("").append(Environment2.japaneseLocale).toString();
            } else {
                int nflags;
                if (cmd.asBoolean()) {
                    // Turning the switch on needs a registered security provider and a method
                    // found by reflection that returns true; any failure inside the try, including
                    // that method's false result, is rewrapped as 702 with the cause's message.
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
                    // Bit 0x40000000 records the switch; 0xBFFFFFFF clears only that bit, so bit 0
                    // from setFlag is kept. Any set bit makes isStrict true.
                    nflags = this.flags | 0x40000000;
                } else
                    nflags = this.flags & 0xBFFFFFFF;
                this.flags = nflags;
                Environment2.japaneseLocale = cmd.asBoolean();
                // Provider version 2 goes with the switch on and version 1 with it off.
                CryptoProvider.setCurrent(CryptoProvider.forVersion(Environment2.japaneseLocale ? 2 : 1));
                return "";
            }
        } else if (cmd.matchesKey(IntFormatter2.formatTripleThree(647, 14, 15))) {
            if (cmd.bare) {
                return CryptoProvider.current.getName();
            }
            // A value replaces the current provider by name.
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
                // Reads or writes the session codec's mode, the same value the constructor sets
                // from the locale.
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
        // A null error is reported as code 0 with empty text.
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
            // Keeps only the first error until rethrowPending or a null argument clears it; later
            // errors are dropped, and those that are not CryptoExceptions are wrapped first.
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
        // && binds tighter than ||, so this is true when any flag bit is set, or when strict and
        // debug modes are both off; flags of 1, for example, give true whatever the modes are.
        return this.flags != 0 || !Environment2.strictMode && !Environment2.debugMode;
    }

    public int compareIgnoreCase(String a, String b) {
        // Lowercases both strings with the default locale before comparing; the sign of the result
        // follows String.compareTo.
        return a.toLowerCase().compareTo(b.toLowerCase());
    }

    public void setSession(Object session) {
        // A null lock raises 202 here instead of failing later, when a method synchronizes on it.
        if (session == null)
            throw new CryptoException(202, IntFormatter2.formatTripleThree(110, 38, 33));
        this.lock = session;
    }

    /**
     * Returns the encoding alone (empty when null) unless subPath is non-empty and differs from
     * it; in that case subPath is added after a slash, or stands alone when the encoding is empty.
     */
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
        // Works on bit 0 only; 0xFFFFFFFE clears it and keeps every other bit, including
        // 0x40000000.
        if (value)
            this.flags |= 0x00000001;
        else
            this.flags &= 0xFFFFFFFE;
    }

    // Blocking calls of the socket components: a timeout in seconds counted from startTimer, the
    // thread that runs callbacks while such a call waits, and waits on the lock.
    public int timeout = 0;
    public int timeUnit = 1000;
    public long timerStart = 0L;
    public boolean timerRestore = false;
    public boolean daemon = false;
    public boolean disposed = false;
    public boolean shuttingDown = false;
    public Thread eventThread = null;
    public java.util.Vector threadStack = new java.util.Vector();
    public boolean threadPushed = false;
    public int idleTimeout = 0;
    public long lastActivity = 0L;

    public void applyInterval(int value) {
        this.timeout = value;
    }

    public void startTimer() {
        this.timerStart = System.currentTimeMillis();
        // The previous event thread is saved on threadStack before the current thread takes its
        // place.
        this.threadStack.addElement(this.eventThread);
        this.eventThread = Thread.currentThread();
        this.threadPushed = true;
    }

    public void cancelTimer() {
        // A zero start makes waitFor skip the timeout check; threadStack and eventThread are left
        // unchanged.
        this.timerStart = 0L;
    }

    // Waits on the lock for at most millis; once the timeout has run out it fails with code 301.
    public void waitFor(int millis) {
        synchronized (this.lock) {
            if (this.timerStart != 0L && this.timeout > 0) {
                // The long cast keeps timeout * timeUnit from overflowing an int; for example,
                // timeout 30 with unit 1000 and 29,990 ms already gone leaves 10 ms, so the wait
                // is cut to 10.
                long left = this.timerStart + (long) this.timeout * this.timeUnit - System.currentTimeMillis();
                if (left <= 0) {
                    // The timer is cleared before throwing, so a later wait with no new startTimer
                    // does not throw again.
                    this.timerStart = 0L;
                    throw new CryptoException(301);
                }
                // A millis of 0 or less means waiting out the whole remaining time.
                if (millis <= 0 || millis > left)
                    millis = (int) left;
            }
            // With no timer running, a millis of 0 or less returns at once. The wait releases the
            // lock and can end early on a notify; an interrupt simply ends it.
            if (millis > 0) {
                try {
                    this.lock.wait(millis);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void doEvents() {
        // Pauses for up to 20 ms, less when the timeout is nearly spent, and can throw 301 just
        // like waitFor.
        waitFor(20);
    }

    public void markActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    public void logEvent(int level, String message) {

    }

    public void cancel() {

    }

    public void dispose(boolean disposing) {
        // Only marks the object as disposed; the argument is not read.
        this.disposed = true;
    }
}

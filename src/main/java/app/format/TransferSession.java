/*
 * Runs signature verification over a stream, and offers a line-based command interface for its
 * settings. runCommand reads or stores fields such as the key, data, path and mode values.
 * sendCommand, sendRequest and sendData move key material from the Credential tokens or the three
 * SessionState queues into session4, whose level then decides how execute verifies. execute opens
 * streams through prepareStreams, reports progress through reportProgress, and releases streams
 * with closeStreams in finally blocks. inputOpened and closeOutput track which streams belong to
 * this object, so a caller-supplied stream is closed only when autoMode or verbose allow it.
 */
package app.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import app.format2.AddressUtils;

public class TransferSession extends Environment2 {

  public static final String defaultCommand;
  public static final String typeNameA;
  public static final String typeNameB;
  public static final String typeNameC;
  public static final String typeNameD;
  public static final String typeNameE;
  public static final String typeNameF;
  public static final String typeNameG;
  public static final String typeNameH;
  public static final String typeNameI;

  static {
    // Every name constant is computed once at class load by IntFormatter.formatTripleD, so reading
    // one later costs nothing.
    IntFormatter.formatTripleD(0, 4, 66);
    defaultCommand = IntFormatter.formatTripleD(4, 4, 86);
    typeNameA = IntFormatter.formatTripleD(8, 9, 80);
    typeNameB = IntFormatter.formatTripleD(17, 9, 49);
    typeNameC = IntFormatter.formatTripleD(26, 9, 93);
    typeNameD = IntFormatter.formatTripleD(35, 9, 89);
    typeNameE = IntFormatter.formatTripleD(44, 9, 28);
    typeNameF = IntFormatter.formatTripleD(53, 9, 68);
    typeNameG = IntFormatter.formatTripleD(62, 9, 109);
    IntFormatter.formatTripleD(71, 7, 33);
    IntFormatter.formatTripleD(78, 5, 38);
    IntFormatter.formatTripleD(83, 6, 94);
    IntFormatter.formatTripleD(89, 4, 28);
    typeNameH = IntFormatter.formatTripleD(93, 10, 121);
    typeNameI = IntFormatter.formatTripleD(103, 8, 100);
  }

  /**
   * The three key queues: primaryQueue feeds sendRequest, secondaryQueue feeds sendData in normal
   * use, and tertiaryQueue feeds sendData when forVerification is true. sendCommand fills the
   * headers of all three.
   */
  public SessionState primaryQueue;
  public SessionState secondaryQueue;
  public SessionState tertiaryQueue;
  public TextBuffer dataBuffer;
  public TextBuffer outBuffer;
  public TextBuffer scratch;
  public TextBuffer tmpBuffer;
  public TextBuffer logBuffer;
  public TextBuffer resultBuffer;
  public TextBuffer outputPath;
  public EventHandler listener;
  /**
   * Either stream may be supplied by the caller or opened by prepareStreams; inputOpened and
   * closeOutput record whether closeStreams may close it.
   */
  public InputStream inputStream;
  public OutputStream outputStream;
  public boolean closeOutput;
  public TextBuffer inputFile;
  public TextBuffer inputBuffer;
  public Credential primaryToken;
  public Credential secondaryToken;
  public boolean inputOpened;
  public TextBuffer headerBuffer;
  public TextBuffer nameBuffer;
  public TextBuffer valueBuffer;
  public TextBuffer mimeBuffer;
  public TextBuffer keyBuffer;
  public TextBuffer tempBuffer;
  public TextBuffer pathBuffer;
  public TextBuffer dirBuffer;
  public TextBuffer userBuffer;
  public TextBuffer passBuffer;
  public TextBuffer hostBuffer;
  public TextBuffer fileBuffer;
  public TextBuffer altBuffer;
  public TextBuffer extraBuffer;
  public int mode;
  public int bufferSize;
  public int flags5;
  /**
   * In prepareStreams, autoMode and verbose decide whether closeStreams closes a caller-supplied
   * input or output stream. strictCheck is set and read back only through runCommand.
   */
  public boolean autoMode;
  public boolean verbose;
  public boolean strictCheck;
  public CipherWrapper session4;
  public int stateCode;
  public int methodCode;
  /**
   * totalBytes is the expected input size, or -1 when it could not be read. bytesDone adds up the
   * chunk sizes passed to reportProgress.
   */
  public long totalBytes;
  public long bytesDone;
  /**
   * When set, execute treats dataBuffer and outBuffer as hex text rather than raw bytes.
   */
  public boolean useHexKeys;
  public boolean finished;

  /**
   * Only a runtime that implements EventHandler gets progress and error callbacks. Any other
   * runtime leaves the listener null, and callbacks are then skipped.
   */
  public TransferSession(Object runtime, Object parent) {
    super(parent);
    this.primaryQueue = new SessionState();
    this.secondaryQueue = new SessionState();
    this.tertiaryQueue = new SessionState();
    this.dataBuffer = new TextBuffer();
    this.outBuffer = new TextBuffer();
    this.scratch = new TextBuffer();
    this.tmpBuffer = new TextBuffer();
    this.logBuffer = new TextBuffer();
    this.resultBuffer = new TextBuffer();
    this.outputPath = new TextBuffer();
    this.listener = null;
    this.inputStream = null;
    this.outputStream = null;
    this.closeOutput = false;
    this.inputFile = new TextBuffer();
    this.inputBuffer = new TextBuffer();
    this.primaryToken = null;
    this.secondaryToken = null;
    this.inputOpened = false;
    this.headerBuffer = new TextBuffer();
    this.nameBuffer = new TextBuffer();
    this.valueBuffer = new TextBuffer();
    this.mimeBuffer = new TextBuffer();
    this.keyBuffer = new TextBuffer();
    this.tempBuffer = new TextBuffer();
    this.pathBuffer = new TextBuffer();
    this.dirBuffer = new TextBuffer();
    this.userBuffer = new TextBuffer();
    this.passBuffer = new TextBuffer();
    this.hostBuffer = new TextBuffer();
    this.fileBuffer = new TextBuffer();
    this.altBuffer = new TextBuffer();
    this.extraBuffer = new TextBuffer();
    if (runtime instanceof EventHandler) {
      this.listener = (EventHandler) runtime;
    }
    this.nameBuffer.reset();
    this.headerBuffer.reset();
    this.valueBuffer.reset();
    this.keyBuffer.reset();
    this.mimeBuffer.reset();
    this.pathBuffer.reset();
    this.dirBuffer.reset();
    this.userBuffer.reset();
    this.passBuffer.reset();
    this.hostBuffer.reset();
    this.fileBuffer.reset();
    this.mode = 0;
    this.bufferSize = 256;
    this.flags5 = 0;
    this.autoMode = true;
    this.verbose = true;
    this.strictCheck = false;
    // session4 must exist before setEncrypted is called, because setEncrypted calls
    // session4.setMode.
    this.session4 = new CipherWrapper(AddressUtils.parseInput(IntFormatter.formatTripleD(111, 5, 106)));
    setEncrypted(false);
    // After setEncrypted, session4 is reset and deactivated and every working buffer is emptied,
    // so a new session starts with no key material or data.
    this.session4.reset();
    this.primaryQueue.reset();
    this.secondaryQueue.reset();
    this.tertiaryQueue.reset();
    this.outBuffer.reset();
    this.dataBuffer.reset();
    this.scratch.reset();
    this.inputBuffer.reset();
    this.inputFile.reset();
    this.outputPath.reset();
    this.tmpBuffer.reset();
    this.session4.setActive(false);
    // inputOpened and closeOutput are both still false here, so this call closes nothing.
    closeStreams();
    this.logBuffer.assign(defaultCommand);
    this.stateCode = 1;
    // methodCode picks the digest engine in execute, and the algorithm name on the japaneseLocale
    // path.
    this.methodCode = 2;
    this.totalBytes = 0L;
    this.bytesDone = 0L;
    this.useHexKeys = false;
    this.finished = false;
  }

  /**
   * Any parse failure, including a failed cast to KeyBundle2, becomes CryptoException code 121, so
   * callers see only one error type.
   */
  public static KeyBundle2 toFileInfo(Credential credential) {
    try {
      return (KeyBundle2) CertUtil.parse(credential);
    } catch (Exception exception) {
      throw new CryptoException(121, IntFormatter.formatTripleD(575, 61, 17));
    }
  }

  /**
   * Each key is tried in turn. A bare line, which has no value, reads the setting back as a
   * string; any other line stores its value and returns an empty string. Keys not matched here go
   * to the superclass.
   */
  @Override
  public String runCommand(IniEntry line) {
    if (line.matchesKey(IntFormatter.formatTripleD(116, 31, 39))) {
      if (line.bare) {
        return ConfigLoader.builder("").append(this.autoMode).toString();
      }
      // After the value is stored, control reaches the final return of an empty string.
      this.autoMode = line.asBoolean();
    } else {
      if (line.matchesKey(IntFormatter.formatTripleD(147, 32, 125))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(this.verbose).toString();
        }
        this.verbose = line.asBoolean();
        return "";
      }
      if (line.bare && line.matchesKey(IntFormatter.formatTripleD(179, 5, 112))) {
        StringBuilder builder = ConfigLoader.builder("");
        // Maps the session level to a type name. Levels 3 and 5 share typeNameH, levels 4 and 6
        // share typeNameI, and any level outside 0 to 10 leaves the name empty.
        int level = currentLevel();
        String name = "";
        if (level == 0) {
          name = typeNameA;
        } else if (level == 1) {
          name = typeNameB;
        } else if (level == 2) {
          name = typeNameC;
        } else if (level == 3 || level == 5) {
          name = typeNameH;
        } else if (level == 4 || level == 6) {
          name = typeNameI;
        } else if (level == 10) {
          name = typeNameD;
        } else if (level == 9) {
          name = typeNameE;
        } else if (level == 8) {
          name = typeNameF;
        } else if (level == 7) {
          name = typeNameG;
        }
        return builder.append(name).toString();
      }
      if (line.bare && line.matchesKey(IntFormatter.formatTripleD(184, 7, 100))) {
        StringBuilder builder = ConfigLoader.builder("");
        // Reports a bit size: the size from KeyBundle2.sizeForType times 8, so 32 becomes 256.
        // Level 2 reports 521 instead.
        int level = KeyBundle2.sizeForType(currentLevel());
        if (currentLevel() == 2) {
          level = 521;
        } else {
          level *= 8;
        }
        return builder.append(level).toString();
      }
      if (line.matchesKey(IntFormatter.formatTripleD(191, 13, 4))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(this.headerBuffer.asString()).toString();
        }
        this.headerBuffer.assign(line.value);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(204, 12, 93))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(this.nameBuffer.asString()).toString();
        }
        this.nameBuffer.assign(line.value);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(216, 8, 54))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(this.mimeBuffer.asString()).toString();
        }
        this.mimeBuffer.assign(line.value);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(224, 7, 121))) {
        if (line.bare) {
          // Reading back passes valueBuffer through AddressUtils.assignTransformed into a new
          // buffer, so valueBuffer itself is not changed. Writing goes through loadInto, which
          // decodes input that starts as hex.
          StringBuilder builder = ConfigLoader.builder("");
          TextBuffer buffer = new TextBuffer();
          AddressUtils.assignTransformed(this.valueBuffer.toBytes(), this.valueBuffer.length(), buffer);
          return builder.append(buffer.asString()).toString();
        }
        loadInto(line.value, this.valueBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(231, 7, 124)) && !line.bare) {
        loadInto(line.value, this.keyBuffer);
        return "";
      }
      // A second key that writes the same valueBuffer. It has no read-back form, so a bare line
      // goes on to the later checks.
      if (line.matchesKey(IntFormatter.formatTripleD(238, 7, 51)) && !line.bare) {
        loadInto(line.value, this.valueBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(245, 11, 121))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(buildMessage(false, false)).toString();
        }
        sendCommand(line.value);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(256, 10, 73))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(buildMessage(false, true)).toString();
        }
        sendCommand(line.value);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(266, 19, 24))) {
        if (line.bare) {
          return super.runCommand(line);
        }
        // Acts only when the requested value differs from Environment2.japaneseLocale. After the
        // superclass handles the line, session4 is replaced by a new CipherWrapper, so any key
        // loaded into the old one is dropped and must be loaded again. Encryption is then
        // recomputed from japaneseLocale and flags.
        if (Environment2.japaneseLocale != line.asBoolean()) {
          super.runCommand(line);
          this.session4 = new CipherWrapper(AddressUtils.parseInput(IntFormatter.formatTripleD(285, 5, 56)));
          setEncrypted(Environment2.japaneseLocale || flags == 0);
        }
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(290, 17, 76)) && !line.bare) {
        loadInto(line.value, this.pathBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(307, 16, 116)) && !line.bare) {
        loadInto(line.value, this.dirBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(323, 16, 65)) && !line.bare) {
        loadInto(line.value, this.userBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(339, 17, 76)) && !line.bare) {
        loadInto(line.value, this.passBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(356, 18, 110)) && !line.bare) {
        loadInto(line.value, this.hostBuffer);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(374, 19, 19))) {
        if (line.bare) {
          // Unlike the other read-backs, this returns the buffer text directly, without the
          // ConfigLoader builder.
          return this.fileBuffer.asString();
        }
        this.fileBuffer.assign(line.value);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(393, 22, 18))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(flags).toString();
        }
        // The stored encryption setting is the inverse of the line value, and the superclass also
        // receives the line.
        setEncrypted(!line.asBoolean());
        super.runCommand(line);
        return "";
      }
      if (line.matchesKey(IntFormatter.formatTripleD(415, 20, 118))) {
        if (line.bare) {
          return ConfigLoader.builder("").append(this.mode).toString();
        }
        this.mode = line.asInt();
        return "";
      }
      if (!line.bare && line.matchesKey(IntFormatter.formatTripleD(435, 15, 121))) {
        loadInto(line.value, this.altBuffer);
        return "";
      }
      // The test is inverted: a non-bare line whose key matches this one skips the block and
      // stores its decoded value in extraBuffer below. Every other line goes on through the
      // remaining keys.
      if (line.bare || !line.matchesKey(IntFormatter.formatTripleD(450, 16, 110))) {
        if (line.matchesKey(IntFormatter.formatTripleD(466, 19, 76))) {
          if (line.bare) {
            return ConfigLoader.builder("").append(this.session4.isReady()).toString();
          }
          boolean enabled = line.asBoolean();
          this.session4.setFlag(enabled);
          return "";
        }
        if (line.matchesKey(IntFormatter.formatTripleD(485, 17, 8))) {
          if (line.bare) {
            return ConfigLoader.builder("").append(this.bufferSize).toString();
          }
          this.bufferSize = line.asInt();
          return "";
        }
        if (line.matchesKey(IntFormatter.formatTripleD(502, 11, 56))) {
          if (line.bare) {
            return ConfigLoader.builder("").append(this.flags5).toString();
          }
          this.flags5 = line.asInt();
          return "";
        }
        // The value is decoded like the other key inputs and set as the signer context.
        // checkAllowed runs before session4.target is cast to EdDsaSigner.
        if (!line.bare && line.matchesKey(IntFormatter.formatTripleD(513, 12, 2))) {
          String text = line.value;
          TextBuffer buffer = new TextBuffer();
          loadInto(text, buffer);
          CipherWrapper wrapper = this.session4;
          byte[] bytes = buffer.toBytes();
          wrapper.checkAllowed();
          ((EdDsaSigner) wrapper.target).context = bytes;
          return "";
        }
        if (line.matchesKey(IntFormatter.formatTripleD(525, 24, 62))) {
          if (line.bare) {
            return ConfigLoader.builder("").append(this.strictCheck).toString();
          }
          this.strictCheck = line.asBoolean();
          return "";
        }
        // Keys that are not matched, including the bare forms of write-only keys, go to the
        // superclass.
        return super.runCommand(line);
      }
      loadInto(line.value, this.extraBuffer);
      return "";
    }
    return "";
  }

  /**
   * Must run before inputStream is read or outputStream is written. It resets the byte counters,
   * opens whichever streams the caller did not supply, and records which streams closeStreams may
   * close.
   */
  public final void prepareStreams() {
    this.bytesDone = 0L;
    this.totalBytes = 0L;
    // Refuses to overwrite an existing file at outputPath (code 111) unless finished is set. A
    // caller-supplied outputStream skips this check.
    if (this.outputStream == null && this.outputPath.length() > 0 && !this.finished && AddressUtils.fileExists(this.outputPath.asString())) {
      throw new CryptoException(111, IntFormatter.formatTripleD(832, 49, 111));
    }
    boolean fileInput = false;
    this.closeOutput = false;
    this.inputOpened = false;
    // Without a caller stream, input comes from inputFile when that is set, otherwise from the
    // bytes of inputBuffer, and the opened stream is marked as owned. A caller stream is owned
    // only when autoMode is true.
    if (this.inputStream == null) {
      this.inputOpened = true;
      if (this.inputFile.length() > 0) {
        try {
          this.inputStream = new FileInputStream(this.inputFile.asString());
          fileInput = true;
        } catch (FileNotFoundException ex) {
          // A missing input file becomes code 305 with its cause appended; failing to open the
          // output file below becomes code 306.
          throw new CryptoException(305, ConfigLoader.appendCause(ex, new StringBuilder().append(IntFormatter.formatTripleD(881, 31, 120))));
        }
      } else {
        this.inputStream = new ByteArrayInputStream(this.inputBuffer.toBytes());
      }
    } else {
      this.inputOpened = this.autoMode;
    }
    // totalBytes uses the file length for file input and available() otherwise. Any failure stores
    // -1, which makes reportProgress report -1 percent.
    try {
      if (fileInput) {
        this.totalBytes = AddressUtils.getFileLength(this.inputFile.asString());
      } else {
        this.totalBytes = this.inputStream.available();
      }
    } catch (Exception ignored) {
      this.totalBytes = -1L;
    }
    // Output goes to outputPath when that is set, otherwise to an in-memory stream whose bytes
    // closeStreams copies into resultBuffer. A caller stream is closed later only when verbose is
    // true.
    if (this.outputStream == null) {
      this.closeOutput = true;
      if (this.outputPath.length() > 0) {
        try {
          this.outputStream = new FileOutputStream(this.outputPath.asString());
        } catch (FileNotFoundException ex) {
          throw new CryptoException(306, ConfigLoader.appendCause(ex, new StringBuilder().append(IntFormatter.formatTripleD(912, 31, 80))));
        }
      } else {
        this.outputStream = new ByteArrayOutputStream();
      }
    } else {
      this.closeOutput = this.verbose;
    }
  }

  /**
   * A message that starts with two hex digits is decoded and loaded into the freshly reset signer;
   * any other message leaves the current key in place. In both cases the resulting key is then
   * copied into the queue headers.
   */
  public void sendCommand(String message) {
    TextBuffer buffer = ConfigLoader.toBuffer(message);
    if (buffer.length() >= 2
        && AddressUtils.isHexDigit(buffer.charAt2(0))
        && AddressUtils.isHexDigit(buffer.charAt2(1))) {
      buffer.reset();
      AddressUtils.parseHexInto(message, buffer);
      this.session4.reset();
      CipherWrapper wrapper = this.session4;
      byte[] bytes = buffer.toBytes();
      wrapper.checkAllowed();
      ((EdDsaSigner) wrapper.target).decodeKey(bytes);
    }
    try {
      KeyBundle2 info = this.session4.getKey(true);
      // The primary queue receives the key, with flag true, only when the key carries source
      // bytes. The secondary and tertiary queues always receive it with flag false.
      if (info.sourceBytes != null && info.sourceBytes.length > 0) {
        this.primaryQueue.header.copyFrom(info, true);
      }
      this.secondaryQueue.header.copyFrom(info, false);
      this.tertiaryQueue.header.copyFrom(info, false);
    } catch (CryptoException ex) {
      // Wraps the failure in a new CryptoException, so getKey errors surface from here with the
      // original cause inside.
      throw new CryptoException(ex);
    }
  }

  public boolean isConnected() {
    return this.session4.isFlag();
  }

  public int currentLevel() {
    return this.session4.getLevel();
  }

  public void setStatus(int level) {
    this.session4.setLevel(level);
  }

  public String buildMessage(boolean consume, boolean appendData) {
    TextBuffer buffer = this.tempBuffer;
    this.session4.checkAllowed();
    EdDsaSigner signer = (EdDsaSigner) this.session4.target;
    // When consume is set and the signer key has no input, the result is EdDsaSigner.emptyBytes
    // passed through assignTransformed by way of tempBuffer.
    if (consume && !signer.key.hasInput()) {
      buffer.setBytes(EdDsaSigner.emptyBytes);
      AddressUtils.assignTransformed(this.tempBuffer.toBytes(), this.tempBuffer.length(), this.tempBuffer);
      return this.tempBuffer.asString();
    }
    KeyBundle2 info = signer.key;
    byte[] material = info.firstPart;
    byte[] prefix = info.secondPart;
    byte[] upper = info.sourceBytes;
    throw new CryptoException(702, StringDecoder.decode(908, 16, 77));
  }

  public void reportProgress(long delta) {
    // Deltas of zero or less are ignored, so the -1 end-of-stream value that execute passes in
    // changes nothing.
    if (delta <= 0L) {
      return;
    }
    this.bytesDone += delta;
    int percent = -1;
    if (this.totalBytes > 0L) {
      // Example: totalBytes 400 and bytesDone 300 give 75. The multiplication is done in long so
      // large inputs do not overflow, and the result is capped at 100 when more bytes arrive than
      // totalBytes predicted.
      percent = (int) ((this.bytesDone * 100L) / this.totalBytes);
      if (percent > 100) {
        percent = 100;
      }
    }
    // The listener receives the running byte count along with the percent, which stays -1 when
    // totalBytes is 0 or unknown.
    if (this.listener != null) {
      this.listener.onProgress(this.bytesDone, percent);
    }
  }

  /**
   * Stores the text unchanged unless its first two characters are hex digits, in which case the
   * whole text is parsed as hex. For example, "0a1b" becomes two bytes while "hello" stays text. A
   * text such as "abc" is also taken as hex, because it starts with two hex letters.
   */
  public final void loadInto(String text, TextBuffer buffer) {
    buffer.assign(text);
    if (buffer.length() >= 2
        && AddressUtils.isHexDigit(buffer.charAt2(0))
        && AddressUtils.isHexDigit(buffer.charAt2(1))) {
      buffer.reset();
      AddressUtils.parseHexInto(text, buffer);
    }
  }

  /**
   * Closes only the streams that prepareStreams marked as owned, then sets them to null so the
   * next prepareStreams opens new ones. Caller streams that are not owned stay open and stay
   * referenced.
   */
  public final void closeStreams() {
    try {
      if (this.inputOpened && this.inputStream != null) {
        this.inputStream.close();
        this.inputStream = null;
      }
      if (this.closeOutput && this.outputStream != null) {
        // In-memory output has to be copied before close, because resultBuffer is the only place
        // where the produced bytes remain.
        if (this.outputStream instanceof ByteArrayOutputStream) {
          this.resultBuffer.setBytes(((ByteArrayOutputStream) this.outputStream).toByteArray());
        }
        this.outputStream.close();
        this.outputStream = null;
      }
    } catch (IOException e) {
      // A failure while closing either stream becomes CryptoException code 304.
      throw new CryptoException(304, IntFormatter.formatTripleD(943, 19, 82));
    }
  }

  /**
   * The primary token is used only while the primary queue is idle. Otherwise the queue header and
   * state supply the key. A queue without a private key and no token is rejected with code 102.
   */
  public final void sendRequest() {
    KeyBundle2 info;
    int level;
    boolean hasPrimary = this.primaryToken != null;
    if (!hasPrimary && this.primaryQueue.lacksPrivateKey()) {
      throw new CryptoException(102, IntFormatter.formatTripleD(636, 17, 55));
    }
    info = new KeyBundle2();
    if (hasPrimary && this.primaryQueue.isIdle()) {
      info = toFileInfo(this.primaryToken);
      level = info.keyType;
    } else {
      info.copyFrom(this.primaryQueue.header, true);
      level = this.primaryQueue.getState();
    }
    // The level comes from the parsed token's keyType or from the queue state. It is set before
    // setKey so session4 already has that level when the key is installed, and a LicenseException
    // from setKey is rewrapped as CryptoException.
    setStatus(level);
    try {
      this.session4.setKey(info);
    } catch (LicenseException ex) {
      throw new CryptoException(ex);
    }
  }

  public void setEncrypted(boolean on) {
    // The inherited flag is always kept as the inverse of the session4 mode.
    setFlag(!on);
    this.session4.setMode(on);
  }

  @Override
  public void notify(int level, String message) {
    // Errors are forwarded only when a listener was found at construction; otherwise they are
    // dropped.
    if (this.listener != null) {
      this.listener.onError(level, message);
    }
  }

  public final void sendData(boolean forVerification) {
    KeyBundle2 info;
    int level;
    boolean hasSecondary = this.secondaryToken != null;
    // When forVerification is true, the tertiary queue is used and must not be idle. Otherwise the
    // secondary token is used while the secondary queue is idle, and the code falls back to that
    // queue's header and state. Each failed precondition raises code 102.
    if (forVerification && this.tertiaryQueue.isIdle()) {
      throw new CryptoException(102, IntFormatter.formatTripleD(653, 26, 79));
    }
    if (!forVerification && !hasSecondary && this.secondaryQueue.isIdle()) {
      throw new CryptoException(102, IntFormatter.formatTripleD(679, 23, 108));
    }
    info = new KeyBundle2();
    if (forVerification) {
      info.copyFrom(this.tertiaryQueue.header, false);
      level = this.tertiaryQueue.getState();
    } else if (hasSecondary && this.secondaryQueue.isIdle()) {
      info = toFileInfo(this.secondaryToken);
      level = info.keyType;
    } else {
      info.copyFrom(this.secondaryQueue.header, false);
      level = this.secondaryQueue.getState();
    }
    setStatus(level);
    try {
      this.session4.setKey(info);
    } catch (LicenseException ex) {
      throw new CryptoException(ex);
    }
  }

  /**
   * Chooses one of three paths. The Environment2.japaneseLocale path streams the input into a
   * signature check. Otherwise, levels 3 and 4 without a connection verify the whole input in
   * memory. All other cases digest the input, or reuse an existing outBuffer, and then verify the
   * digest against the signature.
   */
  public boolean execute() {
    if (Environment2.japaneseLocale) {
      AsymmetricCrypto verifier = (AsymmetricCrypto) this.session4.target;
      String algorithm = AddressUtils.nameForIndex(this.methodCode);
      // Input is read in chunks of 0x40000 bytes, which is 256 KiB.
      byte[] buffer = new byte[0x40000];
      sendData(false);
      // dataBuffer holds the signature to check; if it is empty, code 124 is raised before any
      // stream is opened.
      if (this.dataBuffer.length() <= 0) {
        throw new CryptoException(124, IntFormatter.formatTripleD(744, 28, 126));
      }
      if (this.inputFile.length() > 0 || this.inputBuffer.length() > 0 || this.inputStream != null) {
        prepareStreams();
        try {
          verifier.initSignature(algorithm, false, false, -1);
          int read;
          // Reads until read returns 0 or -1 and feeds each chunk into the running signature. This
          // path reports no progress.
          do {
            read = this.inputStream.read(buffer);
            if (read > 0) {
              verifier.updateSignature(buffer, 0, read);
            }
          } while (read > 0);
          // With useHexKeys set, the signature text is converted by ByteUtil.transformString
          // instead of being used as raw bytes.
          if (this.useHexKeys) {
            return verifier.verifySignature(ByteUtil.transformString(this.dataBuffer.asString()));
          }
          return verifier.verifySignature(this.dataBuffer.toBytes());
        } catch (CryptoException ex) {
          throw new CryptoException(ex);
        } catch (IOException ex) {
          throw new CryptoException(104, IntFormatter.formatTripleD(772, 31, 95) + CryptoException.describeCause(ex));
        } finally {
          closeStreams();
        }
      }
      // Reached only when no input file, input buffer or input stream is set (code 113).
      throw new CryptoException(113, IntFormatter.formatTripleD(803, 29, 112));
    }
    sendData(false);
    int level = currentLevel();
    // Levels 3 and 4 are verified directly on the full payload only when session4 is not
    // connected. When it is connected, they take the digest path below with a level-specific
    // engine.
    boolean rawVerify = (level == 3 || level == 4) && !isConnected();
    if (rawVerify) {
      TextBuffer rawInput = new TextBuffer();
      TextBuffer rawKey = new TextBuffer();
      sendData(false);
      if (this.dataBuffer.length() <= 0) {
        throw new CryptoException(124, IntFormatter.formatTripleD(1025, 32, 14));
      }
      if (this.useHexKeys) {
        AddressUtils.parseHexInto(this.dataBuffer.asString(), rawKey);
      } else {
        rawKey.setFromBytes(this.dataBuffer.toBytes(), this.dataBuffer.length());
      }
      try {
        prepareStreams();
        // The entire input is copied into memory, so the size this path can handle is limited by
        // available heap rather than by the chunk size.
        AddressUtils.copyStream(this.inputStream, rawInput);
        byte[] payload = rawInput.toBytes();
        byte[] keyMaterial = rawKey.toBytes();
        this.session4.checkAllowed();
        return ((EdDsaSigner) this.session4.target).verifyRaw(payload, keyMaterial);
      } catch (LicenseException ex) {
        throw new CryptoException(ex);
      } finally {
        closeStreams();
      }
    }
    if (this.inputFile.length() > 0 || this.inputBuffer.length() > 0 || this.inputStream != null) {
      TextBuffer digestBuffer = this.outBuffer;
      int activeLevel = currentLevel();
      String transformClass;
      if (activeLevel == 3 && isConnected()) {
        transformClass = IntFormatter.formatTripleD(1130, 6, 21);
      } else if (activeLevel == 4 && isConnected()) {
        transformClass = IntFormatter.formatTripleD(1136, 8, 90);
      } else {
        // For other levels, methodCode 0 to 9 chooses the digest engine. Any other code passes an
        // empty engine name to CryptoUtils.getEngine.
        switch (this.methodCode) {
          case 0:
            transformClass = IntFormatter.formatTripleD(1144, 4, 82);
            break;
          case 1:
            transformClass = IntFormatter.formatTripleD(1148, 6, 106);
            break;
          case 2:
            transformClass = IntFormatter.formatTripleD(1154, 6, 37);
            break;
          case 3:
            transformClass = IntFormatter.formatTripleD(1160, 6, 40);
            break;
          case 4:
            transformClass = IntFormatter.formatTripleD(1166, 6, 91);
            break;
          case 5:
            transformClass = IntFormatter.formatTripleD(1172, 3, 121);
            break;
          case 6:
            transformClass = IntFormatter.formatTripleD(1175, 3, 16);
            break;
          case 7:
            transformClass = IntFormatter.formatTripleD(1178, 3, 91);
            break;
          case 8:
            transformClass = IntFormatter.formatTripleD(1181, 7, 6);
            break;
          case 9:
            transformClass = IntFormatter.formatTripleD(1188, 9, 21);
            break;
          default:
            transformClass = "";
            break;
        }
      }
      byte[] buffer = new byte[0x40000];
      prepareStreams();
      try {
        TransformBase engine = CryptoUtils.getEngine(transformClass);
        int read;
        do {
          read = this.inputStream.read(buffer);
          if (read > 0) {
            AddressUtils.processChunk(engine, buffer, read, false, digestBuffer);
          }
          // reportProgress also receives the final -1, which it ignores.
          reportProgress(read);
        } while (read > 0);
        // A last call with no bytes and the final flag set completes the digest into digestBuffer,
        // which is the same object as outBuffer.
        AddressUtils.processChunk(engine, Environment2.EMPTY_BYTES, 0, true, digestBuffer);
      } catch (IOException ex) {
        throw new CryptoException(104, IntFormatter.formatTripleD(962, 31, 105) + CryptoException.describeCause(ex));
      } catch (CryptoException ex) {
        throw new CryptoException(106, CryptoException.describeCause(ex));
      } finally {
        closeStreams();
      }
      // With useHexKeys set, outBuffer is converted in place by assignTransformed before the hex
      // parse below reads it.
      if (this.useHexKeys) {
        AddressUtils.assignTransformed(this.outBuffer.toBytes(), this.outBuffer.length(), this.outBuffer);
      }
    } else if (this.outBuffer.length() <= 0) {
      throw new CryptoException(113, IntFormatter.formatTripleD(702, 42, 33));
    }
    TextBuffer digest = new TextBuffer();
    TextBuffer signature = new TextBuffer();
    if (this.dataBuffer.length() <= 0) {
      throw new CryptoException(124, IntFormatter.formatTripleD(993, 32, 96));
    }
    // With useHexKeys set, both the digest and the signature are parsed from hex text; otherwise
    // their bytes are copied unchanged.
    if (this.useHexKeys) {
      AddressUtils.parseHexInto(this.outBuffer.asString(), digest);
      AddressUtils.parseHexInto(this.dataBuffer.asString(), signature);
    } else {
      digest.setFromBytes(this.outBuffer.toBytes(), this.outBuffer.length());
      signature.setFromBytes(this.dataBuffer.toBytes(), this.dataBuffer.length());
    }
    try {
      // A LicenseException from verify is rewrapped as CryptoException; the boolean result is
      // returned unchanged.
      return this.session4.verify(digest.toBytes(), signature.toBytes());
    } catch (LicenseException ex) {
      throw new CryptoException(ex);
    }
  }
}

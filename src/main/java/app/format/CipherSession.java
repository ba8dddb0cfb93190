/*
 * Encrypts content into a five-part dot-separated token and decrypts such tokens back to
 * plaintext. For encryption, execute checks that the key material the configured algorithm needs
 * is present, then calls openStreams, encrypt, writeHeader and closeStreams in that order. For
 * decryption, parseSpec fills the shared params (the header record plus four byte parts), and
 * processBlock then recovers the content key and writes the plaintext. All methods share params,
 * the two streams and the key fields. openStreams must run before anything writes to outputStream.
 * closeStreams copies in-memory output into outputBuffer, and runCommand reads or sets several
 * fields by key.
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
import java.util.Vector;
import app.format2.AddressUtils;

public class CipherSession extends Environment2 {
    /**
     * Holds the header record in primary and four byte parts in first through fourth. writeHeader
     * emits the four parts after the header in that order, and parseSpec fills them in the same
     * order.
     */
    public ContextState params = new ContextState();
    public TextBuffer inputBuffer = new TextBuffer();
    public TextBuffer outputBuffer = new TextBuffer();
    public TextBuffer inputPath = new TextBuffer();
    public TextBuffer outputPath = new TextBuffer();
    /**
     * Raw key material, never used as-is: transformBuffer with flagValue turns it into the key
     * bytes for stream mode, direct-key and key-wrap algorithms.
     */
    public ByteStringBuffer tempBuffer = new ByteStringBuffer();
    /**
     * Read only by the password branches of encrypt and processBlock; execute rejects an empty
     * password when the header uses a password algorithm.
     */
    public TextBuffer password = new TextBuffer();
    /**
     * Credential for the key-transport and key-agreement branches; execute fails with 110 when it
     * is null for those algorithms.
     */
    public Credential keySource = null;
    /**
     * Header entries. encrypt copies them into the outgoing record, and parseSpec clears and
     * refills them with every parsed entry, including unknown ones.
     */
    public Vector headers = new Vector<>();
    /**
     * Set by openStreams and read by closeStreams, so only the streams these flags mark are
     * closed.
     */
    public boolean closeInput = false;
    public boolean closeOutput = false;
    /**
     * When null, openStreams creates the stream from inputPath or, if that is empty, from
     * inputBuffer.
     */
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Stays null unless the constructor's first argument is a MessageHandler; each callback checks
     * for null first.
     */
    public MessageHandler listener = null;
    /**
     * When true, encrypt skips algorithm dispatch and uses the transformed tempBuffer as the
     * content key, and execute checks only that tempBuffer is non-empty.
     */
    public boolean streamMode;
    /**
     * Compared with the parsed header's algorithmId and encryptionId in processBlock, but only
     * when verified is true; setMode and setExpectedFlag set both the expectation and the outgoing
     * header.
     */
    public int expectedMode;
    public int expectedFlag;
    public int flagValue;
    /**
     * For a caller-supplied stream, decides whether closeStreams closes it; both default to true.
     */
    public boolean strictRead;
    public boolean strictWrite;
    /**
     * writeHeader requires 0. parseSpec sets 0 for a five-part token and 1 for other input.
     */
    public int state;
    /**
     * Salt length in bytes for password encryption (default 16), distinct from the cipher's block
     * length.
     */
    public int blockSize;
    /**
     * PBKDF2 iteration count written into the header on encryption; overwritten with the header's
     * count after a successful password decryption.
     */
    public int iterations;
    public boolean verified;
    /**
     * When true, openStreams may write over an existing output file.
     */
    public boolean skipCheck;

    /**
     * The first argument is kept as the listener only when it is a MessageHandler; any other object is
     * ignored. The second argument goes to the base class.
     */
    public CipherSession(Object obj, Object obj2) {
        super(obj2);
        if (obj instanceof MessageHandler) {
            this.listener = (MessageHandler) obj;
        }
        // Starts from empty buffers and no headers, with defaults of 16 salt bytes and 1000
        // iterations. Both strict flags start true, so caller-supplied streams are closed by
        // closeStreams.
        this.params.primary.clear();
        this.params.first.reset();
        this.params.second.reset();
        this.params.third.reset();
        this.params.fourth.reset();
        this.inputBuffer.reset();
        this.outputBuffer.reset();
        this.inputPath.reset();
        this.outputPath.reset();
        this.tempBuffer.clear();
        this.password.reset();
        this.headers.clear();
        this.skipCheck = false;
        this.closeInput = false;
        this.closeOutput = false;
        this.keySource = null;
        this.expectedFlag = 0;
        this.expectedMode = 0;
        this.strictRead = true;
        this.strictWrite = true;
        this.state = 0;
        this.flagValue = 0;
        this.blockSize = 16;
        this.iterations = 1000;
        this.verified = false;
        this.streamMode = false;
    }

    // Reads the whole input, wraps a content key for the configured algorithm and encrypts the content.
    public final void encrypt(ContextState contextState) {
        TextBuffer textBuffer = new TextBuffer();
        // Reads the whole input into memory, so inputStream must already be open, normally through
        // openStreams.
        AddressUtils.copyStream(this.inputStream, textBuffer);
        MessageBuilder messageBuilder = this.params.primary;
        Vector vector = this.headers;
        // extraFields is rebuilt from headers on every call, so repeated calls do not accumulate
        // entries.
        messageBuilder.extraFields.clear();
        for (int i = 0; i < vector.size(); i += 1) {
            messageBuilder.extraFields.add(vector.get(i));
        }
        // Stream mode and the direct-key branch below produce the same result: the transformed
        // tempBuffer is the content key, and nothing is placed in context.first.
        if (this.streamMode) {
            ByteStringBuffer byteStringBuffer = new ByteStringBuffer();
            AddressUtils.transformBuffer(this.tempBuffer, this.flagValue, byteStringBuffer);
            byte[] key = byteStringBuffer.toByteArray();
            byte[] content = textBuffer.toBytes();
            new AeadCipher().encrypt(key, content, contextState);
            return;
        }
        if (contextState.primary.usesDirectKey()) {
            ByteStringBuffer byteStringBuffer = new ByteStringBuffer();
            AddressUtils.transformBuffer(this.tempBuffer, this.flagValue, byteStringBuffer);
            byte[] key = byteStringBuffer.toByteArray();
            byte[] content = textBuffer.toBytes();
            new AeadCipher().encrypt(key, content, contextState);
            return;
        }
        BlockCipher blockCipher;
        // Key transport: a random content key of keyLength bytes is fed through a
        // StreamTransferTask configured by configureMode. The task's output becomes the encrypted
        // key in context.first, and the plain content key encrypts the content.
        if (contextState.primary.usesKeyTransport()) {
            Credential credential = this.keySource;
            byte[] content = textBuffer.toBytes();
            TextBuffer textBuffer2 = new TextBuffer();
            AddressUtils.appendRandomBytes(textBuffer2, contextState.primary.keyLength());
            StreamTransferTask streamTransferTask = new StreamTransferTask(null, new Object());
            streamTransferTask.signParams = credential;
            configureMode(streamTransferTask, contextState.primary.algorithmId);
            streamTransferTask.feedInput(textBuffer2.toBytes());
            if (Environment2.japaneseLocale) {
                throw new CryptoException(StringDecoder3.decodeText(335, 37, 112));
            }
            TextBuffer textBuffer3 = new TextBuffer();
            TextBuffer textBuffer4 = new TextBuffer();
            String method = AddressUtils.nameForIndex(streamTransferTask.algorithmId);
            TextBuffer textBuffer5 = new TextBuffer();
            // Extra data is hex-decoded only when the mode includes it and it is non-empty;
            // otherwise an empty buffer is passed.
            if (streamTransferTask.includeExtra && streamTransferTask.extra.length() > 0) {
                AddressUtils.parseHexInto(streamTransferTask.extra.asString(), textBuffer5);
            }
            streamTransferTask.prepareHeader(true);
            streamTransferTask.openStreams();
            try {
                streamTransferTask.readAll(textBuffer3);
                textBuffer4.appendBytes(streamTransferTask.cipher.decrypt(textBuffer3.toBytes(), streamTransferTask.includeExtra, textBuffer5.toBytes(), method, streamTransferTask.optionValue.asString()));
                if (streamTransferTask.encoded) {
                    textBuffer3.appendBytesPrefix(textBuffer4.toBytes(), textBuffer4.length());
                    textBuffer4.reset();
                    AddressUtils.assignTransformed(textBuffer3.toBytes(), textBuffer3.length(), textBuffer4);
                }
                streamTransferTask.output.write(textBuffer4.toBytes());
            } catch (IOException e) {
                throw new CryptoException(104, StringDecoder3.decodeText(372, 31, 124) + CryptoException.messageOf(e));
            } catch (LicenseException e) {
                throw new CryptoException(e);
            } finally {
                // Runs even when reading or writing fails, so the task's streams are released
                // before the CryptoException propagates.
                streamTransferTask.closeStreams();
            }
            contextState.first.setBytes(streamTransferTask.outputBuffer.toBytes());
            new AeadCipher().encrypt(textBuffer2.toBytes(), content, contextState);
        } else if (contextState.primary.usesKeyWrap() || contextState.primary.usesGcmKeyWrap()) {
            ByteStringBuffer byteStringBuffer2 = new ByteStringBuffer();
            AddressUtils.transformBuffer(this.tempBuffer, this.flagValue, byteStringBuffer2);
            byte[] key = byteStringBuffer2.toByteArray();
            byte[] content = textBuffer.toBytes();
            TextBuffer contentKey = new TextBuffer();
            checkKeyLength(key, contextState);
            AddressUtils.appendRandomBytes(contentKey, contextState.primary.keyLength());
            if (contextState.primary.usesGcmKeyWrap()) {
                // The GCM variant encrypts the content key under a fresh 12-byte IV with a 128-bit
                // tag. Both are stored in the header record, where processBlock later requires
                // them to be non-empty.
                TextBuffer iv = new TextBuffer();
                AddressUtils.appendRandomBytes(iv, 12);
                CryptoCipher cryptoCipher = new CryptoCipher(null, new Object());
                cryptoCipher.mode = 6;
                cryptoCipher.resetState();
                cryptoCipher.cipherBuffer.setBytes(key);
                cryptoCipher.setIv(iv.toBytes());
                cryptoCipher.setAad(null);
                cryptoCipher.tagBits = 128;
                cryptoCipher.setInputData(contentKey.toBytes());
                cryptoCipher.encrypt();
                contextState.primary.ivBuffer.setBytes(iv.toBytes());
                contextState.primary.tagBuffer.setBytes(cryptoCipher.tagBuffer.toBytes());
                contextState.first.setBytes(cryptoCipher.getOutput());
            } else {
                blockCipher = new BlockCipher();
                try {
                    contextState.first.setBytes(blockCipher.wrapKey(key, contentKey.toBytes(), 0, contentKey.length()));
                } catch (Exception e4) {
                    throw new CryptoException(e4, 114, StringDecoder3.decode(2096, 40, 99));
                }
            }
            // Content is encrypted with the unwrapped random key; only its wrapped form travels in
            // context.first.
            new AeadCipher().encrypt(contentKey.toBytes(), content, contextState);
        } else if (contextState.primary.usesPassword()) {
            // The count is written into the header so the decrypting side derives the same
            // wrapping key.
            contextState.primary.iterationCount = this.iterations;
            String string = this.password.asString();
            int i5 = this.blockSize;
            byte[] content = textBuffer.toBytes();
            TextBuffer textBuffer6 = new TextBuffer();
            TextBuffer textBuffer7 = new TextBuffer();
            TextBuffer textBuffer8 = new TextBuffer();
            // The salt is blockSize random bytes; with the default of 16, the header carries a
            // 16-byte salt.
            AddressUtils.appendRandomBytes(textBuffer6, i5);
            initCipher(string, textBuffer6.toBytes(), contextState.primary.iterationCount, contextState, textBuffer7);
            contextState.primary.saltBuffer.setBytes(textBuffer6.toBytes());
            // The password-derived key only wraps this random content key and never encrypts
            // content directly.
            AddressUtils.appendRandomBytes(textBuffer8, contextState.primary.keyLength());
            blockCipher = new BlockCipher();
            try {
                contextState.first.setBytes(blockCipher.wrapKey(textBuffer7.toBytes(), textBuffer8.toBytes(), 0, textBuffer8.length()));
            } catch (Exception e42) {
                throw new CryptoException(e42, 114, StringDecoder3.decode(2309, 53, 27));
            }
            new AeadCipher().encrypt(textBuffer8.toBytes(), content, contextState);
        } else if (contextState.primary.usesKeyAgreement()) {
            Credential credential2 = this.keySource;
            byte[] content = textBuffer.toBytes();
            SessionState z = loadKey(credential2, true);
            TransferSession transferSession = new TransferSession(null, new Object());
            int keyType = z.header.keyType;
            transferSession.session4.reset();
            transferSession.session4.setLevel(keyType);
            try {
                KeyBundle2 generated = transferSession.session4.getKey(true);
                transferSession.primaryQueue.mergeHeader(generated, true);
            } catch (CryptoException e32) {
                throw new CryptoException(e32);
            }
            SessionState z2 = transferSession.primaryQueue;
            // A copy of the ephemeral session is taken before computeKeys; at the end its header
            // is stored in the record's parameters so the recipient can repeat the agreement.
            SessionState sessionState = new SessionState();
            sessionState.copyFrom(z2);
            TextBuffer textBuffer9 = new TextBuffer();
            computeKeys(z2, z, contextState, textBuffer9);
            TextBuffer textBuffer10 = new TextBuffer();
            // For algorithm 7 the agreed bytes are the content key itself and context.first stays
            // empty. Other algorithms use the agreed bytes to wrap a random content key.
            if (contextState.primary.algorithmId == 7) {
                textBuffer10.append(textBuffer9.asString());
                contextState.first.reset();
            } else {
                TextBuffer textBuffer11 = new TextBuffer();
                AddressUtils.appendRandomBytes(textBuffer10, contextState.primary.keyLength());
                textBuffer11.append(textBuffer9.asString());
                blockCipher = new BlockCipher();
                byte[] wrappedKey;
                try {
                    wrappedKey = blockCipher.wrapKey(textBuffer11.toBytes(), textBuffer10.toBytes(), 0, textBuffer10.length());
                } catch (Exception e422) {
                    throw new CryptoException(e422, 114, StringDecoder3.decode(1933, 40, 112));
                }
                contextState.first.setBytes(wrappedKey);
            }
            contextState.primary.parameters.header.copyFrom(sessionState.header, false);
            new AeadCipher().encrypt(textBuffer10.toBytes(), content, contextState);
        } else {
            // Reached when the record reports none of the supported key-management kinds; this
            // fails with 104.
            throw new CryptoException(104, StringDecoder3.decode(1226, 32, 32));
        }
    }

    // Recovers the content key for the configured algorithm, decrypts the content and writes it out.
    public final void processBlock(ContextState context) {
        Credential credential;
        TextBuffer g;
        TextBuffer textBuffer;
        BlockCipher blockCipher;
        // The algorithm and encryption ids come from the token being decrypted, so this check
        // limits which combinations are accepted.
        if (verified) {
            EcKeyRecord record = context.primary;
            if (record.algorithmId != expectedMode) {
                throw new CryptoException(115, StringDecoder3.decode(1258, 46, 44));
            }
            if (record.encryptionId != expectedFlag) {
                throw new CryptoException(115, StringDecoder3.decode(1304, 53, 121));
            }
        }
        byte[] fd;
        // Key transport: the encrypted key in context.first is fed through a task configured for
        // the same algorithm id, and sign() leaves the recovered key in its output buffer.
        if (context.primary.usesKeyTransport()) {
            credential = this.keySource;
            g = new TextBuffer();
            int i = context.primary.algorithmId;
            StreamTransferTask streamTransferTask = new StreamTransferTask(null, new Object());
            streamTransferTask.params = credential;
            configureMode(streamTransferTask, i);
            streamTransferTask.feedInput(context.first.toBytes());
            try {
                streamTransferTask.sign();
                g.setBytes(streamTransferTask.outputBuffer.toBytes());
            } catch (CryptoException e) {
                if (i != 0) {
                    throw e;
                }
            }
            // With algorithm 0 and nothing recovered, a random key of keyLength bytes is used, so
            // a wrong key shows up as a content decryption failure rather than here.
            if (i == 0 && g.length() == 0) {
                AddressUtils.appendRandomBytes(g, context.primary.keyLength());
            }
            fd = new AeadCipher().decrypt(g.toBytes(), context);
        } else if (context.primary.usesDirectKey()) {
            ByteStringBuffer sink = new ByteStringBuffer();
            AddressUtils.transformBuffer(this.tempBuffer, this.flagValue, sink);
            byte[] key = sink.toByteArray();
            fd = new AeadCipher().decrypt(key, context);
        } else if (context.primary.usesKeyWrap() || context.primary.usesGcmKeyWrap()) {
            ByteStringBuffer byteStringBuffer = new ByteStringBuffer();
            AddressUtils.transformBuffer(this.tempBuffer, this.flagValue, byteStringBuffer);
            byte[] i2 = byteStringBuffer.toByteArray();
            // The unwrapping key is held to the same size rule as on encryption, before any header
            // field is read.
            checkKeyLength(i2, context);
            TextBuffer textBuffer2 = new TextBuffer();
            if (context.primary.usesGcmKeyWrap()) {
                byte[] iv = context.primary.ivBuffer.toBytes();
                // IV and tag come from the header that parseSpec parsed; if either is missing or
                // empty, this fails with 105 before any cipher work.
                if (iv == null || iv.length <= 0) {
                    throw new CryptoException(105, StringDecoder3.decode(2136, 47, 116));
                }
                byte[] tag = context.primary.tagBuffer.toBytes();
                if (tag == null || tag.length <= 0) {
                    throw new CryptoException(105, StringDecoder3.decode(2183, 48, 15));
                }
                CryptoCipher cryptoCipher = new CryptoCipher(null, new Object());
                cryptoCipher.mode = 6;
                cryptoCipher.resetState();
                cryptoCipher.cipherBuffer.setBytes(i2);
                cryptoCipher.resetState();
                cryptoCipher.ivBuffer.setBytes(iv);
                cryptoCipher.tagBuffer.setBytes(tag);
                cryptoCipher.setAad(null);
                cryptoCipher.tagBits = 128;
                cryptoCipher.setInputData(context.first.toBytes());
                try {
                    cryptoCipher.decrypt();
                    textBuffer2.setBytes(cryptoCipher.getOutput());
                } catch (CryptoException e2) {
                    TextBuffer textBuffer3 = new TextBuffer();
                    textBuffer3.append(StringDecoder3.decode(2231, 18, 80));
                    textBuffer3.append(CryptoException.messageOf(e2));
                    throw new CryptoException(115, textBuffer3.asString());
                }
            } else {
                blockCipher = new BlockCipher();
                try {
                    textBuffer2.setBytes(blockCipher.unwrapKey(i2, context.first.toBytes(), 0, context.first.length()));
                } catch (Exception e3) {
                    throw new CryptoException(e3, 115, StringDecoder3.decode(2249, 43, 4));
                }
            }
            fd = new AeadCipher().decrypt(textBuffer2.toBytes(), context);
        } else if (context.primary.usesPassword()) {
            // Salt and iteration count come from the parsed header. A count of zero or less, or an
            // empty salt, fails with 105 before PBKDF2 runs.
            String secret = this.password.asString();
            EcKeyRecord record = context.primary;
            int i4 = record.iterationCount;
            if (i4 <= 0) {
                throw new CryptoException(105, StringDecoder3.decode(2362, 48, 31));
            }
            byte[] salt = record.saltBuffer.toBytes();
            if (salt == null || salt.length <= 0) {
                throw new CryptoException(105, StringDecoder3.decode(2410, 48, 11));
            }
            textBuffer = new TextBuffer();
            initCipher(secret, salt, i4, context, textBuffer);
            blockCipher = new BlockCipher();
            byte[] contentKey;
            try {
                contentKey = blockCipher.unwrapKey(textBuffer.toBytes(), context.first.toBytes(), 0, context.first.length());
            } catch (Exception e3222) {
                throw new CryptoException(e3222, 115, StringDecoder3.decode(2458, 54, 35));
            }
            fd = new AeadCipher().decrypt(contentKey, context);
            // iterations follows the header only after unwrap and decryption succeed, so a failed
            // attempt leaves it unchanged.
            this.iterations = context.primary.iterationCount;
        } else if (context.primary.usesKeyAgreement()) {
            // Key agreement: the header must carry the sender's ephemeral key, and loadKey must
            // find a private key here. Both keys must report the same keyLength, otherwise the
            // call fails with 110. computeKeys takes our key first and the ephemeral one second,
            // mirroring encrypt.
            credential = this.keySource;
            SessionState sessionState = context.primary.parameters;
            if (sessionState.isIdle()) {
                throw new CryptoException(115, StringDecoder3.decode(1973, 60, 125));
            }
            g = new TextBuffer();
            SessionState z = loadKey(credential, false);
            if (z.header.keyLength() != sessionState.header.keyLength()) {
                throw new CryptoException(110, StringDecoder3.decode(2033, 20, 122));
            }
            computeKeys(z, sessionState, context, g);
            textBuffer = new TextBuffer();
            // Algorithm 7 uses the agreed bytes as the content key, matching encrypt, which left
            // context.first empty in that case.
            if (context.primary.algorithmId == 7) {
                textBuffer.append(g.asString());
            } else {
                blockCipher = new BlockCipher();
                try {
                    textBuffer.setBytes(blockCipher.unwrapKey(g.toBytes(), context.first.toBytes(), 0, context.first.length()));
                } catch (Exception e32222) {
                    throw new CryptoException(e32222, 115, StringDecoder3.decode(2053, 43, 100));
                }
            }
            fd = new AeadCipher().decrypt(textBuffer.toBytes(), context);
        } else {
            throw new CryptoException(104, StringDecoder3.decode(1357, 32, 6));
        }
        // A null result writes nothing; otherwise the plaintext goes to outputStream in one call,
        // and an IOException becomes code 112.
        if (fd != null) {
            try {
                this.outputStream.write(fd, 0, fd.length);
            } catch (IOException e4) {
                throw new CryptoException(e4, 112, StringDecoder3.decode(1389, 19, 93));
            }
        }
    }

    public final void openStreams() {
        // Only when no output stream was supplied: an existing file at outputPath is refused with
        // 107 unless skipCheck is set.
        if (this.outputStream == null && this.outputPath.length() > 0 && !this.skipCheck && AddressUtils.fileExists(this.outputPath.asString())) {
            throw new CryptoException(107, StringDecoder3.decode(916, 49, 61));
        }
        this.closeOutput = false;
        this.closeInput = false;
        // A stream created here is always marked for closing. A file path takes priority over
        // inputBuffer.
        if (this.inputStream == null) {
            this.closeInput = true;
            if (this.inputPath.length() > 0) {
                try {
                    this.inputStream = new FileInputStream(this.inputPath.asString());
                } catch (FileNotFoundException e) {
                    throw new CryptoException(305, ConfigLoader.appendMessage(e, new StringBuilder().append(StringDecoder3.decode(965, 31, 40))));
                }
            } else {
                this.inputStream = new ByteArrayInputStream(this.inputBuffer.toBytes());
            }
        } else {
            // A caller-supplied input is closed only when strictRead is true.
            this.closeInput = this.strictRead;
        }
        if (this.outputStream == null) {
            this.closeOutput = true;
            if (this.outputPath.length() > 0) {
                try {
                    this.outputStream = new FileOutputStream(this.outputPath.asString());
                } catch (FileNotFoundException e) {
                    throw new CryptoException(306, ConfigLoader.appendMessage(e, new StringBuilder().append(StringDecoder3.decode(996, 31, 12))));
                }
            } else {
                // Without a path, output is collected in memory, and closeStreams copies it into
                // outputBuffer.
                this.outputStream = new ByteArrayOutputStream();
            }
        } else {
            this.closeOutput = this.strictWrite;
        }
    }

    /**
     * Required key size by algorithm id: 3 or 11 need 128 bits, 4 or 12 need 192, and every other
     * id needs 256. For example, algorithm 4 with a 32-byte key fails because 32 differs from
     * 192/8 = 24, and a null key always fails with 106.
     */
    public static void checkKeyLength(byte[] bArr, ContextState contextState) {
        int algorithm = contextState.primary.algorithmId;
        int bits = algorithm != 3 && algorithm != 11 ? algorithm != 4 && algorithm != 12 ? 256 : 192 : 128;
        if (bArr == null || bArr.length != bits / 8) {
            throw new CryptoException(106, StringDecoder3.decode(2292, 17, 40));
        }
    }

    // Derives the agreed key from both sessions and the length-prefixed header values.
    public static void computeKeys(SessionState sessionState, SessionState sessionState2, ContextState contextState, TextBuffer textBuffer) {
        int N;
        TextBuffer textBuffer2 = new TextBuffer();
        EcKeyRecord record = contextState.primary;
        int algorithm = record.algorithmId;
        // Algorithm 7 uses the record's keyLength and its encryption name. Ids 8, 9 and 10 give
        // 16, 24 and 32 bytes with the algorithm name, and any other id gives 0.
        if (algorithm == 7) {
            N = record.keyLength();
            textBuffer2.assign(contextState.primary.encryptionName());
        } else {
            N = algorithm == 8 ? 16 : algorithm == 9 ? 24 : algorithm == 10 ? 32 : 0;
            textBuffer2.assign(record.algorithmName());
        }
        ByteBuilder byteBuilder = new ByteBuilder();
        byte[] bArr = new byte[4];
        // The name is prefixed by its length as four big-endian bytes; a 7-byte name gives 00 00
        // 00 07 followed by the 7 name bytes.
        writeInt(textBuffer2.length(), bArr, 0);
        byteBuilder.append(bArr);
        byte[] Q = textBuffer2.toBytes();
        int c = textBuffer2.length();
        if (c > 0) {
            byteBuilder.appendRange(Q, 0, c);
        }
        // The two coordinate values from the header record are each encoded the same way, as a
        // four-byte length followed by the bytes.
        byte[] Q2 = contextState.primary.xCoordinate.toBytes();
        byte[] Q3 = contextState.primary.yCoordinate.toBytes();
        ByteBuilder byteBuilder2 = new ByteBuilder();
        byte[] bArr2 = new byte[4];
        writeInt(Q2.length, bArr2, 0);
        byteBuilder2.append(bArr2);
        if (Q2 != null) {
            byteBuilder2.append(Q2);
        }
        ByteBuilder byteBuilder3 = new ByteBuilder();
        writeInt(Q3.length, bArr2, 0);
        byteBuilder3.append(bArr2);
        if (Q3 != null) {
            byteBuilder3.append(Q3);
        }
        byte[] bArr3 = new byte[4];
        // Output length in bits; N = 16 gives 128, written as 00 00 00 80.
        writeInt(N * 8, bArr3, 0);
        TransferSession transferSession = new TransferSession(null, new Object());
        transferSession.pathBuffer.setBytes(byteBuilder.toByteArray());
        transferSession.dirBuffer.setBytes(byteBuilder2.toByteArray());
        transferSession.userBuffer.setBytes(byteBuilder3.toByteArray());
        transferSession.passBuffer.setBytes(bArr3);
        transferSession.hostBuffer.setBytes(null);
        // State code 13 selects the deriveKey call below, which uses the name, the two coordinate
        // fields, the bit length and an empty host field. Other codes take the transform path.
        transferSession.stateCode = 13;
        transferSession.primaryQueue = sessionState;
        transferSession.tertiaryQueue = sessionState2;
        KeyBundle2 keyValue = new KeyBundle2();
        transferSession.sendRequest();
        // The second session must be non-idle after sendRequest, or this fails with 102; its
        // header is what the derivation uses.
        if (transferSession.tertiaryQueue.isIdle()) {
            throw new CryptoException(102, StringDecoder.decode(549, 26, 107));
        }
        keyValue.copyFrom(transferSession.tertiaryQueue.header, false);
        byte[] derived;
        try {
            int code = transferSession.stateCode;
            derived = code == 13 ? transferSession.session4.deriveKey(keyValue, transferSession.fileBuffer.asString(), transferSession.pathBuffer.toBytes(), transferSession.dirBuffer.toBytes(), transferSession.userBuffer.toBytes(), transferSession.passBuffer.toBytes(), transferSession.hostBuffer.toBytes())
                    : transferSession.session4.transform(keyValue, code, (code == 12 ? transferSession.mimeBuffer : transferSession.headerBuffer).toBytes(), (transferSession.stateCode == 12 ? transferSession.keyBuffer : transferSession.nameBuffer).toBytes(), transferSession.valueBuffer.toBytes());
        } catch (LicenseException e) {
            throw new CryptoException(e);
        }
        transferSession.scratch.setBytes(derived);
        // When hex keys are in use, the derived bytes are transformed in place before truncation.
        if (transferSession.useHexKeys) {
            AddressUtils.assignTransformed(transferSession.scratch.toBytes(), transferSession.scratch.length(), transferSession.scratch);
        }
        // Appends N bytes of the derived value to the caller's buffer, which must start empty for
        // the result to be exactly the key.
        textBuffer.appendBytesPrefix(transferSession.scratch.toBytes(), N);
    }

    /**
     * Mode 0 disables extra data and sets no option. Mode 1 maps to algorithm 0 and mode 2 to
     * algorithm 2, each with its own option string. Any other mode fails with 104, and for modes 0
     * to 2 encoded is always left false.
     */
    public static void configureMode(StreamTransferTask streamTransferTask, int i) {
        if (i == 0) {
            streamTransferTask.includeExtra = false;
        } else {
            int offset;
            int length;
            int key;
            if (i == 1) {
                streamTransferTask.includeExtra = true;
                streamTransferTask.algorithmId = 0;
                offset = 1830;
                length = 4;
                key = 52;
            } else {
                if (i != 2) {
                    throw new CryptoException(104, StringDecoder3.decode(1840, 28, 86));
                }
                streamTransferTask.includeExtra = true;
                streamTransferTask.algorithmId = 2;
                offset = 1834;
                length = 6;
                key = 79;
            }
            streamTransferTask.setOption(StringDecoder3.decode(offset, length, key));
        }
        streamTransferTask.encoded = false;
    }

    /**
     * 0 stores an empty name and 1 stores StringTable.TEXT; any other value fails with 102.
     * runCommand's getter maps the stored name back to the same 0 or 1.
     */
    public void applyFlag(int i) {
        String s;
        if (i == 0) {
            s = "";
        } else if (i == 1) {
            s = StringTable.TEXT;
        } else {
            throw new CryptoException(102, StringDecoder3.decode(1762, 34, 19));
        }
        this.params.primary.nameBuffer.assign(s);
    }

    /**
     * Emits the serialized header followed by the four parts, each preceded by '.' and encoded
     * with mode 14. An empty first, second or fourth part leaves nothing between its dots, so the
     * result always has four dots. Requires state 0, otherwise it fails with 116.
     */
    public final void writeHeader(ContextState context) {
        TextBuffer g = new TextBuffer();
        if (this.state != 0) {
            throw new CryptoException(116, StringDecoder3.decode(1408, 36, 4));
        }
        context.primary.appendTo(g);
        g.appendChar('.');
        if (context.first.length() > 0) {
            AddressUtils.encodeBytes(context.first.toBytes(), 0, context.first.length(), 14, g);
        }
        g.appendChar('.');
        if (context.second.length() > 0) {
            AddressUtils.encodeBytes(context.second.toBytes(), 0, context.second.length(), 14, g);
        }
        g.appendChar('.');
        // The third part is encoded even when empty.
        AddressUtils.encodeBytes(context.third.toBytes(), 0, context.third.length(), 14, g);
        g.appendChar('.');
        if (context.fourth.length() > 0) {
            AddressUtils.encodeBytes(context.fourth.toBytes(), 0, context.fourth.length(), 14, g);
        }
        try {
            this.outputStream.write(g.toBytes(), 0, g.length());
        } catch (IOException e) {
            throw new CryptoException(e, 112, StringDecoder3.decode(1444, 19, 19));
        }
    }

    public final void parseSpec(String deferred, ContextState context) {
        // Empty input fails with 116. Input that splits into exactly five tokens is read as a
        // compact token; anything else goes to the JSON path at the end.
        if (deferred.length() <= 0) {
            throw new CryptoException(116, StringDecoder3.decode(1463, 17, 81));
        }
        StringList stringList = new StringList();
        AddressUtils.drainTokens(deferred, stringList);
        if (stringList.size() == 5) {
            this.state = 0;
            deferred = stringList.getItem(0);
            EcKeyRecord messageBuilder = context.primary;
            TextBuffer g = new TextBuffer();
            // The header list and the record are cleared first, so fields from an earlier token
            // cannot leak into this one.
            this.headers.clear();
            messageBuilder.clear();
            messageBuilder.setRawHeader(deferred);
            // The first token is decoded and the result parsed as strict JSON with flattening,
            // after which entries are visited one at a time by path.
            AddressUtils.decodeBytes(ByteUtil.toBytes(deferred), 0, deferred.length(), g);
            TextBuffer g2 = new TextBuffer();
            TextBuffer g3 = new TextBuffer();
            JsonWriter jsonWriter = new JsonWriter(null, new Object());
            jsonWriter.source = g.asString();
            jsonWriter.setStrict(true);
            jsonWriter.setLevel(1);
            jsonWriter.setFlatten(true);
            jsonWriter.parse();
            g2.assign(StringDecoder3.decode(1602, 9, 59));
            boolean o0 = jsonWriter.select(g2.asString());
            // After the first selection, the path is rebuilt with c = 2, 3 and so on, and the loop
            // ends when select finds no entry at the next index.
            int c = 1;
            while (o0) {
                TextBuffer g4 = new TextBuffer();
                g4.assign(jsonWriter.currentKey());
                deferred = jsonWriter.currentValue();
                int C0 = jsonWriter.currentType();
                // Each entry is recorded in headers and reported to the listener before it is
                // interpreted, so unknown keys are kept as well.
                MessageBuilder.addEntry(this.headers, g4.asString(), deferred, C0);
                if (this.listener != null) {
                    this.listener.handleTextWithCode(g4.asString(), deferred, C0);
                }
                int i;
                // The algorithm label maps to the index of the matching typeLabel constant, 0
                // through 16. An unmatched label stores -1 and fails with 104, naming the value.
                if (g4.contentEquals(StringDecoder3.decode(1611, 3, 71))) {
                    TextBuffer o = ConfigLoader.bufferOf(deferred);
                    if (o.contentEquals(EcKeyRecord.typeLabel0)) {
                        i = 0;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel1)) {
                        i = 1;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel2)) {
                        i = 2;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel3)) {
                        i = 3;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel4)) {
                        i = 4;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel5)) {
                        i = 5;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel6)) {
                        i = 6;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel7)) {
                        i = 7;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel8)) {
                        i = 8;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel9)) {
                        i = 9;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel10)) {
                        i = 10;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel11)) {
                        i = 11;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel12)) {
                        i = 12;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel13)) {
                        i = 13;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel14)) {
                        i = 14;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel15)) {
                        i = 15;
                    } else if (o.contentEquals(EcKeyRecord.typeLabel16)) {
                        i = 16;
                    } else {
                        i = -1;
                    }
                    messageBuilder.algorithmId = i;
                    if (i == -1) {
                        TextBuffer g5 = new TextBuffer();
                        g5.append(StringDecoder3.decode(1614, 41, 87));
                        g5.append(deferred);
                        throw new CryptoException(104, g5.asString());
                    }
                } else if (g4.contentEquals(StringDecoder3.decode(1655, 3, 86))) {
                    TextBuffer o = ConfigLoader.bufferOf(deferred);
                    if (o.contentEquals(EcKeyRecord.formatName0)) {
                        i = 0;
                    } else if (o.contentEquals(EcKeyRecord.formatName1)) {
                        i = 1;
                    } else if (o.contentEquals(EcKeyRecord.formatName2)) {
                        i = 2;
                    } else if (o.contentEquals(EcKeyRecord.formatName3)) {
                        i = 3;
                    } else if (o.contentEquals(EcKeyRecord.formatName4)) {
                        i = 4;
                    } else if (o.contentEquals(EcKeyRecord.formatName5)) {
                        i = 5;
                    } else {
                        i = -1;
                    }
                    messageBuilder.setEncryptionId(i);
                    if (messageBuilder.encryptionId == -1) {
                        TextBuffer g6 = new TextBuffer();
                        g6.append(StringDecoder3.decode(1658, 43, 60));
                        g6.append(deferred);
                        throw new CryptoException(103, g6.asString());
                    }
                } else if (g4.contentEquals(StringDecoder3.decode(1701, 3, 110))) {
                    messageBuilder.setContentType(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1704, 3, 117))) {
                    messageBuilder.setHost(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1707, 4, 92))) {
                    messageBuilder.setPath(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1711, 3, 50))) {
                    messageBuilder.setVersion(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1714, 3, 29))) {
                    messageBuilder.setMethod(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1717, 3, 81))) {
                    messageBuilder.setQuery(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1720, 3, 100))) {
                    messageBuilder.setEncoding(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1723, 3, 59))) {
                    messageBuilder.setAccept(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1726, 3, 26))) {
                    messageBuilder.nameBuffer.assign(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1729, 8, 93))) {
                    messageBuilder.setLanguage(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1737, 3, 48))) {
                    messageBuilder.setUserAgent(deferred);
                } else if (g4.contentEquals(StringDecoder3.decode(1740, 3, 67))) {
                    // Binary fields are decoded into g3, which is reset each time so values do not
                    // concatenate.
                    g3.reset();
                    AddressUtils.decodeBytes(ByteUtil.toBytes(deferred), 0, deferred.length(), g3);
                    messageBuilder.saltBuffer.setBytes(g3.toBytes());
                } else if (g4.contentEquals(StringDecoder3.decode(1743, 3, 56))) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                    // that exception is not converted to CryptoException.
                    messageBuilder.iterationCount = Integer.parseInt(deferred);
                } else if (g4.asString().equals("iv")) {
                    g3.reset();
                    AddressUtils.decodeBytes(ByteUtil.toBytes(deferred), 0, deferred.length(), g3);
                    messageBuilder.setIv(g3.toBytes());
                } else if (g4.contentEquals(StringDecoder3.decode(1746, 3, 26))) {
                    g3.reset();
                    AddressUtils.decodeBytes(ByteUtil.toBytes(deferred), 0, deferred.length(), g3);
                    messageBuilder.setPayload(g3.toBytes());
                } else if (g4.contentEquals(StringDecoder3.decode(1749, 3, 106))) {
                    g3.reset();
                    AddressUtils.decodeBytes(ByteUtil.toBytes(deferred), 0, deferred.length(), g3);
                    byte[] Q = g3.toBytes();
                    messageBuilder.xCoordinate.setBytes(Q);
                } else if (g4.contentEquals(StringDecoder3.decode(1752, 3, 104))) {
                    g3.reset();
                    AddressUtils.decodeBytes(ByteUtil.toBytes(deferred), 0, deferred.length(), g3);
                    messageBuilder.yCoordinate.setBytes(g3.toBytes());
                } else if (g4.contentEquals(StringDecoder3.decode(1755, 3, 47))) {
                    // The embedded key is read into a HandshakeState and copied into the record's
                    // parameters; processBlock's key-agreement branch reads it from there.
                    HandshakeState epk = new HandshakeState();
                    CertUtil.readKeyBlob(epk, jsonWriter.currentValue());
                    messageBuilder.parameters.header.copyFrom(CertUtil.keyBundleOf(epk), true);
                } else {
                    // Unrecognized keys are kept on the record with their JSON type.
                    messageBuilder.addField(g4.asString(), deferred, C0);
                }
                c++;
                g2.assign(StringDecoder3.decode(1758, 4, 12));
                g2.appendInt(c);
                g2.appendChar(']');
                o0 = jsonWriter.select(g2.asString());
            }
            deferred = messageBuilder.encryptionName();
            String J = messageBuilder.algorithmName();
            if (this.listener != null) {
                this.listener.handleText(deferred, J);
            }
            // The remaining four tokens are decoded into first through fourth, each reset first,
            // in the same order writeHeader emits them.
            context.first.reset();
            AddressUtils.decodeBytes(ByteUtil.toBytes(stringList.getItem(1)), 0, stringList.getItem(1).length(), context.first);
            context.second.reset();
            AddressUtils.decodeBytes(ByteUtil.toBytes(stringList.getItem(2)), 0, stringList.getItem(2).length(), context.second);
            context.third.reset();
            AddressUtils.decodeBytes(ByteUtil.toBytes(stringList.getItem(3)), 0, stringList.getItem(3).length(), context.third);
            context.fourth.reset();
            AddressUtils.decodeBytes(ByteUtil.toBytes(stringList.getItem(4)), 0, stringList.getItem(4).length(), context.fourth);
            // The record must pass isValid after all fields are set, otherwise this fails with
            // 111.
            if (context.primary.isValid()) {
                return;
            }
            throw new CryptoException(111, StringDecoder3.decode(1548, 54, 84));
        }
        // Non-compact input is parsed as strict JSON with this object as handler. A parse failure
        // gives 101, and a successful parse sets state to 1 and still ends with 116.
        JsonWriter n = new JsonWriter(this, this);
        n.source = deferred;
        n.setStrict(true);
        try {
            n.parse();
        } catch (CryptoException e) {
            throw new CryptoException(101, StringDecoder3.decode(1480, 34, 47));
        }
        this.state = 1;
        throw new CryptoException(116, StringDecoder3.decode(1514, 34, 45));
    }

    @Override
    public void notify(int i, String str) {
        // Without a listener, the notification is dropped.
        if (this.listener != null) {
            this.listener.handleCode(i, str);
        }
    }

    /**
     * For each known key, a bare entry returns the current value as a string, and an entry with a
     * value sets the field and returns an empty string. Unknown keys go to the base class.
     */
    @Override
    public String runCommand(IniEntry g) {
        if (g.matchesKey(StringDecoder3.decode(739, 19, 36))) {
            if (g.bare) {
                return ConfigLoader.builderOf("").append(this.state).toString();
            }
            this.state = g.asInt();
        } else if (g.matchesKey(StringDecoder3.decode(758, 10, 75))) {
            if (g.bare) {
                return ConfigLoader.builderOf("").append(this.iterations).toString();
            }
            this.iterations = g.asInt();
        } else if (g.matchesKey(StringDecoder3.decode(768, 15, 105))) {
            if (g.bare) {
                return ConfigLoader.builderOf("").append(this.blockSize).toString();
            }
            this.blockSize = g.asInt();
        } else if (g.matchesKey(StringDecoder3.decode(783, 28, 65))) {
            if (g.bare) {
                return ConfigLoader.builderOf("").append(this.strictRead).toString();
            }
            this.strictRead = g.asBoolean();
        } else if (g.matchesKey(StringDecoder3.decode(811, 29, 42))) {
            if (g.bare) {
                return ConfigLoader.builderOf("").append(this.strictWrite).toString();
            }
            this.strictWrite = g.asBoolean();
        } else if (g.matchesKey(StringDecoder3.decode(840, 20, 123))) {
            // Reading the compression setting maps an empty name to 0 and StringTable.TEXT to 1;
            // any other stored name fails with 102.
            if (g.bare) {
                StringBuilder append = ConfigLoader.builderOf("");
                TextBuffer g2 = ConfigLoader.bufferOf(this.params.primary.getCompression());
                int flag;
                if (g2.length() <= 0) {
                    flag = 0;
                } else if (g2.contentEquals(StringTable.TEXT)) {
                    flag = 1;
                } else {
                    throw new CryptoException(102, StringDecoder3.decode(1796, 34, 12));
                }
                return append.append(flag).toString();
            }
            applyFlag(g.asInt());
        } else {
            String value;
            TextBuffer g3;
            // Both coordinate keys pick the target buffer and value here, and the shared
            // unescapeInto call after the branches stores the value.
            if (g.matchesKey(StringDecoder3.decode(860, 10, 22))) {
                if (g.bare) {
                    return this.params.primary.xCoordinate.asString();
                }
                EcKeyRecord ecKeyRecord = this.params.primary;
                value = g.value;
                g3 = ecKeyRecord.xCoordinate;
            } else if (g.matchesKey(StringDecoder3.decode(870, 10, 87))) {
                if (g.bare) {
                    return this.params.primary.yCoordinate.asString();
                }
                EcKeyRecord ecKeyRecord2 = this.params.primary;
                value = g.value;
                g3 = ecKeyRecord2.yCoordinate;
            } else if (g.matchesKey(StringDecoder3.decode(880, 16, 120))) {
                if (g.bare) {
                    return ConfigLoader.builderOf("").append(this.verified).toString();
                }
                this.verified = g.asBoolean();
                return "";
            } else if (g.matchesKey(StringDecoder3.decode(896, 11, 43))) {
                if (g.bare) {
                    return ConfigLoader.builderOf("").append(this.flagValue).toString();
                }
                this.flagValue = g.asInt();
                return "";
            } else if (g.matchesKey(StringDecoder3.decode(907, 9, 42)) && g.bare) {
                return ConfigLoader.builderOf("").append(this.params.primary.toString()).toString();
            } else {
                return super.runCommand(g);
            }
            EcKeyRecord.unescapeInto(value, g3);
        }
        return "";
    }

    /**
     * Used only when no input stream is supplied and inputPath is empty.
     */
    public void setInput(byte[] bArr) {
        this.inputBuffer.setBytes(bArr);
    }

    /**
     * Filled by closeStreams when it closes a ByteArrayOutputStream; otherwise the buffer keeps
     * its earlier content.
     */
    public String getOutput() {
        return this.outputBuffer.asString();
    }

    public void execute() {
        // Each check fails before openStreams, so a missing key never creates the output file.
        // Stream mode needs tempBuffer (109). Transport and agreement need keySource (110), direct
        // and wrap need tempBuffer (109), and password needs a password (108).
        if (this.streamMode) {
            if (this.tempBuffer.length() <= 0) {
                throw new CryptoException(109, StringDecoder3.decode(1046, 16, 94));
            }
        } else {
            // An algorithm matching none of these checks passes here and fails inside encrypt with
            // 104.
            if ((this.params.primary.usesKeyTransport() || this.params.primary.usesKeyAgreement()) && this.keySource == null) {
                throw new CryptoException(110, StringDecoder3.decode(1062, 70, 3));
            } else if ((this.params.primary.usesDirectKey() || this.params.primary.usesGcmKeyWrap() || this.params.primary.usesKeyWrap()) && this.tempBuffer.length() <= 0) {
                throw new CryptoException(109, StringDecoder3.decode(1132, 43, 58));
            } else if (this.params.primary.usesPassword() && this.password.length() <= 0) {
                throw new CryptoException(108, StringDecoder3.decode(1175, 51, 56));
            }
        }
        openStreams();
        try {
            encrypt(this.params);
            // The header and parts are written only after encrypt has filled the context.
            writeHeader(this.params);
            this.params.second.reset();
        } finally {
            closeStreams();
        }
    }

    /**
     * Sets both the outgoing header and the id that processBlock expects when verified is true.
     */
    public void setMode(int i) {
        this.expectedMode = i;
        this.params.primary.algorithmId = i;
    }

    public void setExpectedFlag(int i) {
        this.expectedFlag = i;
        this.params.primary.encryptionId = i;
    }

    /**
     * The bytes become tempBuffer, the raw key material that encrypt and processBlock transform
     * with flagValue.
     */
    public void setHeaderData(byte[] bArr) {
        this.tempBuffer.assign(bArr);
    }

    public void setState(int i) {
        this.state = i;
    }

    public void setOption(String str) {
        this.params.primary.option.assign(str);
    }

    /**
     * Failure to build the session becomes code 110. With allowGhost true (encrypt side) a key
     * without a private part is returned. With false (decrypt side) a session that lacks one fails
     * with 110.
     */
    public static SessionState loadKey(Credential credential, boolean allowGhost) {
        SessionState session;
        try {
            session = AddressUtils.buildMessage(credential);
        } catch (CryptoException e) {
            throw new CryptoException(110, StringDecoder3.decode(1868, 31, 104));
        }
        if (allowGhost || !session.lacksPrivateKey()) {
            return session;
        }
        throw new CryptoException(110, StringDecoder3.decode(1899, 34, 92));
    }

    public final void closeStreams() {
        try {
            // Only streams marked by openStreams are closed, and each closed field is set to null
            // so the next openStreams creates a new one.
            if (this.closeInput && this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.closeOutput && this.outputStream != null) {
                // In-memory output is copied into outputBuffer before close, which is how
                // getOutput sees the result.
                if (this.outputStream instanceof ByteArrayOutputStream) {
                    this.outputBuffer.setBytes(((ByteArrayOutputStream) this.outputStream).toByteArray());
                }
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (IOException e) {
            throw new CryptoException(304, StringDecoder3.decode(1027, 19, 124));
        }
    }

    // Derives the key-wrapping key from the password; the salt input is the algorithm name, a zero byte and the salt.
    public static void initCipher(String password, byte[] secret, int iterationCount, ContextState context, TextBuffer output) {
        TextBuffer g = new TextBuffer();
        g.appendBytes(ByteUtil.toBytes(context.primary.algorithmName()));
        g.appendByte((byte) 0);
        g.appendBytesPrefix(secret, secret.length);
        // Algorithm 14 gives 128 bits and 15 gives 192; every other id gives 256.
        int algorithm = context.primary.algorithmId;
        String digest;
        int bits;
        if (algorithm == 14) {
            digest = StringDecoder3.decode(2512, 10, 56);
            bits = 128;
        } else if (algorithm == 15) {
            digest = StringDecoder3.decode(2522, 10, 68);
            bits = 192;
        } else {
            digest = StringDecoder3.decode(2532, 10, 55);
            bits = 256;
        }
        try {
            // The key length is bits/8. For example, algorithm 14 with a 16-byte salt and an
            // n-byte name uses n + 1 + 16 bytes of salt input and yields a 16-byte key. A
            // LicenseException becomes code 114.
            output.setBytes(CryptoUtils.deriveKeyPbkdf2(iterationCount, digest, password, g.toBytes(), bits / 8));
        } catch (LicenseException e) {
            throw new CryptoException(e, 114, StringDecoder3.decode(2542, 57, 125));
        }
    }

    /**
     * Writes the value as four big-endian bytes starting at offset, so out needs at least offset +
     * 4 elements. For example, 128 gives 00 00 00 80, and -1 gives FF FF FF FF because of the
     * unsigned shifts.
     */
    public static void writeInt(int value, byte[] out, int offset) {
        out[offset] = (byte) ((value >>> 24) & 255);
        out[offset + 1] = (byte) ((value >>> 16) & 255);
        out[offset + 2] = (byte) ((value >>> 8) & 255);
        out[offset + 3] = (byte) (value & 255);
    }
}

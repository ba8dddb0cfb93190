/*
 * Runs a configurable block cipher over a byte source and writes the result to a byte sink, with
 * every setting held in public fields shared by all methods. runCommand sets or reports those
 * fields from key/value entries. runCipher opens the streams through prepareStreams, reads 256 KiB
 * chunks and passes each one through processBlock, then makes one final call with empty input and
 * closes the streams in closeStreams. The first processBlock call of a run calls processFinal,
 * which picks and configures the engine, installs the key and IV, and creates the cipher
 * transform. Later calls reuse that transform until the last call finishes it and resets
 * paddingState, so settings must be in place before encrypt or decrypt starts.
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
import java.util.Locale;
import app.format2.AddressUtils;

public class CryptoCipher
extends Environment2 {
    /**
     * Selects the engine in configureEngine; values 6, 11 and 12 count as AEAD in isAeadMode, and
     * mode 7 hands the choice to setCipherMode using variantIndex.
     */
    public int mode;
    /**
     * When decrypting, the first IV-length bytes of the input are taken as the IV; when
     * encrypting, the IV is written ahead of the output.
     */
    public boolean useOutputBlock;
    /**
     * In the authMode path, the value the cipher reports through getIv after finishing is appended
     * to the output on encrypt and split off the input's tail on decrypt.
     */
    public boolean useIv;
    public boolean useKeyStrength;
    public boolean useTagSize;
    /**
     * Read only in prepareStreams: when the caller supplied inputStream, this decides whether
     * closeStreams closes it.
     */
    public boolean encryptFlag;
    /**
     * Read only in prepareStreams: when the caller supplied outputStream, this decides whether
     * closeStreams closes it.
     */
    public boolean decryptFlag;
    /**
     * Zero means the engine's own bit count (getBlockSizeValue); a positive value that differs
     * from the engine makes processFinal call applyKeyStrength.
     */
    public int ivLengthOverride;
    /**
     * Zero means getBlockSize; a positive value that differs from it makes processFinal call
     * setTagSizeBits.
     */
    public int blockSizeOverride;
    /**
     * Byte count that computeOutputSize returns in mode 11.
     */
    public int ivLength;
    public int rounds;
    /**
     * Replaces the per-block byte count in processBlock when cipherType is 9, and becomes the
     * CmacCipher interval when isCtrMode holds.
     */
    public int blockLimit;
    /**
     * Starting sector counter handed to the CmacCipher when isCtrMode holds.
     */
    public long totalBytes;
    public int variantIndex;
    public BlockCipherEngine engine;
    public Transform cipher;
    /**
     * 0 means no run has started, 1 means leading IV bytes are still being collected on decrypt, 2
     * means an encrypt run is active and 3 a decrypt run; resetState puts it back to 0.
     */
    public int paddingState;
    /**
     * Candidate IV, filled by setIv, by key derivation or from the head of the input; processFinal
     * copies it into ivBuffer.
     */
    public TextBuffer outBuffer = new TextBuffer();
    /**
     * IV actually installed in the engine; processFinal fills it with random bytes on encrypt when
     * it is empty.
     */
    public TextBuffer ivBuffer = new TextBuffer();
    /**
     * Key bytes passed to CryptoUtils.setKeyBytes; processFinal fails with code 102 when this is
     * empty.
     */
    public TextBuffer cipherBuffer = new TextBuffer();
    public TextBuffer inputData = new TextBuffer();
    public TextBuffer outputData = new TextBuffer();
    public TextBuffer inputFile = new TextBuffer();
    public TextBuffer outputFile = new TextBuffer();
    public TextBuffer keyData = new TextBuffer();
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    public long totalInput;
    public long processedBytes;
    /**
     * Output gathered during one processBlock call; it is cleared at the start of every call.
     */
    public ByteStringBuffer encryptState = new ByteStringBuffer();
    /**
     * Input bytes held between processBlock calls until enough whole blocks are available.
     */
    public ByteStringBuffer decryptState = new ByteStringBuffer();
    /**
     * Tag size in bits; processBlock works in bytes, so the default of 128 becomes 16.
     */
    public int tagBits;
    public boolean finished;
    public boolean streaming;
    public int subMode;
    public int cipherType;
    /**
     * Bytes passed to setTweak in the authMode path; set by setAad or parsed from the hex text in
     * finalTagBuffer.
     */
    public TextBuffer tagBuffer = new TextBuffer();
    /**
     * After an authMode encrypt, holds the value returned by getIv; on decrypt, when non-empty, it
     * is handed to the engine as iv2.
     */
    public TextBuffer aadBuffer = new TextBuffer();
    /**
     * Text form reported by runCommand; when it is set, processFinal parses it as hex into
     * tagBuffer.
     */
    public TextBuffer finalTagBuffer = new TextBuffer();
    public TextBuffer finalAadBuffer = new TextBuffer();
    public long nonceValue;
    public int padFlag;
    /**
     * In stream mode, holds the key text used by the last encrypt so processFinal can refuse the
     * same key together with the same IV.
     */
    public TextBuffer expectedTag = new TextBuffer();
    public int keySize;
    public Listener2 listener = null;
    public boolean closeInput = false;
    public boolean closeOutput = false;
    /**
     * Used as the key-derivation algorithm name and checked by validatePassword and processFinal;
     * it is not the key material, which comes from keyData.
     */
    public TextBuffer passwordText = new TextBuffer();
    /**
     * Used as a salt only when its first two characters are hex digits.
     */
    public TextBuffer saltBuffer = new TextBuffer();
    /**
     * -1 lets processFinal pick 10000 or 10 iterations according to the algorithm name.
     */
    public int keyIterations;
    /**
     * Sets the engine's parallelism in mode 12 and picks the IV length there in computeOutputSize:
     * 0 gives 8 bytes and 1 gives 24.
     */
    public int keyStrength;

    public CryptoCipher(Object callback, Object environment) {
        super(environment);
        if (callback instanceof Listener2) {
            this.listener = (Listener2)callback;
        }
        this.mode = 0;
        this.useOutputBlock = false;
        this.useIv = false;
        this.useKeyStrength = false;
        this.useTagSize = false;
        this.encryptFlag = true;
        this.decryptFlag = true;
        this.ivLengthOverride = 0;
        this.blockSizeOverride = 0;
        this.ivLength = 12;
        this.rounds = 20;
        this.blockLimit = 512;
        this.totalBytes = 0L;
        // The password default has to be set before configureEngine so that later checks in
        // processFinal always see a value.
        this.setPassword(TripleFormatter.assembleTriple(0, 3, 8));
        // Picks the engine for mode 0 so that methods that read engine, such as getEngineMode,
        // work before any command arrives.
        this.configureEngine();
        this.resetState();
        this.inputData.reset();
        this.outputData.reset();
        this.inputFile.reset();
        this.outputFile.reset();
        this.encryptState.clear();
        this.decryptState.clear();
        this.cipherBuffer.reset();
        this.outBuffer.reset();
        this.ivBuffer.reset();
        this.expectedTag.reset();
        this.keyData.reset();
        this.saltBuffer.reset();
        this.tagBuffer.reset();
        this.aadBuffer.reset();
        this.finalTagBuffer.reset();
        this.finalAadBuffer.reset();
        // Both close flags are still false here, so this call closes nothing and only leaves the
        // stream fields as they are.
        this.closeStreams();
        this.totalInput = 0L;
        this.processedBytes = 0L;
        this.tagBits = 128;
        this.finished = false;
        this.streaming = false;
        this.subMode = 0;
        this.cipherType = 0;
        this.nonceValue = 0L;
        this.padFlag = 0;
        this.keySize = 64;
        this.variantIndex = 0;
        this.keyIterations = -1;
        this.keyStrength = 1;
        this.subMode = 0;
    }

    /**
     * Each recognised key either stores the entry's value and returns "" (entry not bare), or
     * returns the current value as text (bare entry); keys that match nothing go to Environment2.
     */
    @Override
    public String runCommand(IniEntry entry) {
        if (entry.matchesKey(TripleFormatter.assembleTriple(97, 31, 36))) {
            if (!entry.bare) {
                this.encryptFlag = entry.asBoolean();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.encryptFlag).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(128, 32, 111))) {
            if (!entry.bare) {
                this.decryptFlag = entry.asBoolean();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.decryptFlag).toString();
        }
        // This key is matched only outside the AEAD modes; in those modes the entry falls through
        // to the later checks and finally to the superclass.
        if (entry.matchesKey(TripleFormatter.assembleTriple(160, 9, 92)) && !this.isAeadMode()) {
            if (!entry.bare) {
                this.ivLengthOverride = entry.asInt();
                return "";
            }
            // A read reports the effective value, so with no override it returns the engine's bit
            // count rather than 0.
            return ConfigLoader.newBuilder("").append(this.getBlockSizeValue()).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(169, 7, 125))) {
            if (!entry.bare) {
                this.blockSizeOverride = entry.asInt();
                return "";
            }
            // Reports getPaddingSize, which falls back to getBlockSize while the override is 0.
            return ConfigLoader.newBuilder("").append(this.getPaddingSize()).toString();
        }
        // Not matched in mode 6, where the entry falls through to the later keys and the
        // superclass.
        if (entry.matchesKey(TripleFormatter.assembleTriple(176, 9, 119)) && this.mode != 6) {
            if (!entry.bare) {
                this.useOutputBlock = entry.asBoolean();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.useOutputBlock).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(185, 14, 111))) {
            if (!entry.bare) {
                this.useIv = entry.asBoolean();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.useIv).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(199, 9, 121))) {
            if (!entry.bare) {
                this.setKeyBits(entry.asInt());
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.keySize).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(208, 13, 72))) {
            if (!entry.bare) {
                this.padFlag = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.padFlag).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(221, 20, 98))) {
            if (!entry.bare) {
                this.setPassword(entry.value);
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.passwordText.asString()).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(241, 19, 76))) {
            if (!entry.bare) {
                // The shared flag is forwarded and the engine re-selected only when the value
                // changes, because processFinal applies extra restrictions while japaneseLocale is
                // set.
                if (Environment2.japaneseLocale != entry.asBoolean()) {
                    super.runCommand(entry);
                    this.configureEngine();
                }
                return "";
            }
            return super.runCommand(entry);
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(260, 10, 124))) {
            if (!entry.bare) {
                this.cipherType = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.cipherType).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(270, 15, 57))) {
            if (!entry.bare) {
                this.saltBuffer.assign(entry.value);
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.saltBuffer.asString()).toString();
        }
        // Two keys write the same field.
        if (entry.matchesKey(TripleFormatter.assembleTriple(285, 24, 35)) || entry.matchesKey(TripleFormatter.assembleTriple(309, 21, 39))) {
            if (!entry.bare) {
                this.keyIterations = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.keyIterations).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(330, 18, 99))) {
            if (!entry.bare) {
                this.finalTagBuffer.assign(entry.value);
                return "";
            }
            // The text form is built from tagBuffer only when no text was assigned directly.
            if (this.finalTagBuffer.length() <= 0 && this.tagBuffer.length() > 0) {
                AddressUtils.assignTransformed(this.tagBuffer.toBytes(), this.tagBuffer.length(), this.finalTagBuffer);
            }
            return this.finalTagBuffer.asString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(348, 7, 28))) {
            if (!entry.bare) {
                String value = entry.value;
                // Both forms are cleared first so that a later read rebuilds the text from the
                // newly parsed bytes.
                this.aadBuffer.reset();
                this.finalAadBuffer.reset();
                AddressUtils.parseHexInto(value, this.aadBuffer);
                return "";
            }
            if (this.finalAadBuffer.length() <= 0 && this.aadBuffer.length() > 0) {
                AddressUtils.assignTransformed(this.aadBuffer.toBytes(), this.aadBuffer.length(), this.finalAadBuffer);
            }
            return this.finalAadBuffer.asString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(355, 13, 84))) {
            if (!entry.bare) {
                this.tagBits = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.tagBits).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(368, 14, 102))) {
            if (!entry.bare) {
                this.nonceValue = entry.asLong();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.nonceValue).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(382, 8, 20))) {
            if (!entry.bare) {
                this.ivLength = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.ivLength).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(390, 10, 110))) {
            if (!entry.bare) {
                this.useTagSize = entry.asBoolean();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.useTagSize).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(400, 16, 82))) {
            if (!entry.bare) {
                this.keyStrength = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.getKeyStrength()).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(416, 11, 88))) {
            if (!entry.bare) {
                this.rounds = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.rounds).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(427, 14, 124))) {
            if (!entry.bare) {
                this.useKeyStrength = entry.asBoolean();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.useKeyStrength).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(441, 17, 23))) {
            if (!entry.bare) {
                this.blockLimit = entry.asInt();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.blockLimit).toString();
        }
        if (entry.matchesKey(TripleFormatter.assembleTriple(458, 15, 121))) {
            if (!entry.bare) {
                this.totalBytes = entry.asLong();
                return "";
            }
            return ConfigLoader.newBuilder("").append(this.totalBytes).toString();
        }
        return super.runCommand(entry);
    }

    /**
     * Opens the source and sink for runCipher and records which ones closeStreams must close
     * afterwards.
     */
    public final void prepareStreams() {
        this.processedBytes = 0L;
        this.totalInput = 0L;
        // Refuses to overwrite an existing output file unless finished is set, failing with code
        // 111.
        if (this.outputStream == null && this.outputFile.length() > 0 && !this.finished && AddressUtils.fileExists(this.outputFile.asString())) {
            throw new CryptoException(111, TripleFormatter.assembleTriple(640, 49, 34));
        }
        boolean fromFile = false;
        this.closeOutput = false;
        this.closeInput = false;
        // Input source in priority order: the caller's stream, then inputFile, then the bytes in
        // inputData.
        if (this.inputStream == null) {
            this.closeInput = true;
            if (this.inputFile.length() > 0) {
                try {
                    this.inputStream = new FileInputStream(this.inputFile.asString());
                    fromFile = true;
                }
                catch (FileNotFoundException e) {
                    throw new CryptoException(305, ConfigLoader.appendMessage(e, new StringBuilder().append(TripleFormatter.assembleTriple(689, 31, 28))));
                }
            } else {
                this.inputStream = new ByteArrayInputStream(this.inputData.toBytes());
            }
        } else {
            this.closeInput = this.encryptFlag;
        }
        try {
            // The total is the file length or available(); any failure sets -1, which turns off
            // percentage reporting in updateProgress.
            this.totalInput = fromFile ? AddressUtils.getFileLength(this.inputFile.asString()) : (long)this.inputStream.available();
        }
        catch (Exception e) {
            this.totalInput = -1L;
        }
        // Output goes to the caller's stream, to outputFile, or to an in-memory buffer whose bytes
        // closeStreams copies into outputData.
        if (this.outputStream == null) {
            this.closeOutput = true;
            if (this.outputFile.length() > 0) {
                try {
                    this.outputStream = new FileOutputStream(this.outputFile.asString());
                }
                catch (FileNotFoundException e) {
                    throw new CryptoException(306, ConfigLoader.appendMessage(e, new StringBuilder().append(TripleFormatter.assembleTriple(720, 31, 86))));
                }
            } else {
                this.outputStream = new ByteArrayOutputStream();
            }
        } else {
            this.closeOutput = this.decryptFlag;
        }
    }

    /**
     * Only variants 0, 1 and 2 replace the engine; any other value stores variantIndex and leaves
     * the engine as it was.
     */
    public void setCipherMode(int variant) {
        this.variantIndex = variant;
        if (variant == 0) {
            try {
                this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(85, 5, 20));
                return;
            }
            catch (LicenseException e) {
                throw new CryptoException(101, e.getMessage());
            }
        }
        if (variant == 1) {
            try {
                this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(90, 4, 95));
            }
            catch (LicenseException e) {
                throw new CryptoException(101, e.getMessage());
            }
        }
        if (variant == 2) {
            try {
                this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(94, 3, 5));
            }
            catch (LicenseException e) {
                throw new CryptoException(101, e.getMessage());
            }
        }
    }

    public void setPassword(String password) {
        this.passwordText.assign(password);
    }

    /**
     * Returns 0 in stream mode, 1 in mode 11 with useTagSize, and 2 otherwise; callers treat any
     * value other than 2 as the authMode path.
     */
    public final int computeMode() {
        return this.isStreamMode() ? 0 : (this.mode == 11 && this.useTagSize ? 1 : 2);
    }

    /**
     * Closes only streams flagged by prepareStreams and clears the fields, so the next run opens
     * fresh ones.
     */
    public final void closeStreams() {
        try {
            if (this.closeInput && this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.closeOutput && this.outputStream != null) {
                // An in-memory output is copied to outputData before closing, which is where
                // getOutput reads the result.
                if (this.outputStream instanceof ByteArrayOutputStream) {
                    this.outputData.setBytes(((ByteArrayOutputStream)this.outputStream).toByteArray());
                }
                this.outputStream.close();
                this.outputStream = null;
            }
        }
        catch (IOException e) {
            throw new CryptoException(304, TripleFormatter.assembleTriple(751, 19, 0));
        }
    }

    public void setTagLength(int bits) {
        this.engine.setIvBits(bits);
    }

    /**
     * Any CryptoException from reading the key type is rethrown with code 108.
     */
    public int getBlockSize() {
        try {
            return CryptoUtils.getKeyType(this.engine);
        }
        catch (CryptoException e) {
            throw new CryptoException(108, TripleFormatter.assembleTriple(3, 41, 118));
        }
    }

    public int getPaddingSize() {
        int size = this.blockSizeOverride;
        return size == 0 ? this.getBlockSize() : size;
    }

    /**
     * Returns the IV length in bytes: 12 in stream mode, ivLength in mode 11, 8 or 24 in mode 12
     * when keyStrength is 0 or 1, and bits/8 otherwise, for example 128 bits giving 16.
     */
    public int computeOutputSize(int bits) {
        if (this.isStreamMode()) {
            return 12;
        }
        if (this.mode == 11) {
            return this.ivLength;
        }
        if (this.mode != 12) return bits / 8;
        if (this.keyStrength == 0) {
            return 8;
        }
        if (this.keyStrength != 1) return bits / 8;
        return 24;
    }

    /**
     * Resetting the state makes the next run call processFinal again with the new input.
     */
    public void setInputData(byte[] data) {
        this.resetState();
        this.inputData.setBytes(data);
    }

    /**
     * Zero and negative counts are ignored, which covers the -1 that ends runCipher's read loop.
     */
    public void updateProgress(long bytes) {
        if (bytes > 0L) {
            this.processedBytes += bytes;
            int percent = -1;
            if (this.totalInput > 0L) {
                // Example: 300000 of 1000000 bytes processed gives 30; the result is capped at 100
                // when the estimated total was too small.
                percent = (int)(100L * this.processedBytes / this.totalInput);
                if (percent > 100) {
                    percent = 100;
                }
            }
            if (this.listener != null) {
                this.listener.onProgress(this.processedBytes, percent);
            }
        }
    }

    public void setAad(byte[] data) {
        this.tagBuffer.setBytes(data);
    }

    @Override
    public void notify(int code, String message) {
        if (this.listener != null) {
            this.listener.onMessage(code, message);
        }
    }

    /**
     * Called once per chunk; the first call of a run configures the cipher, each call returns only
     * the bytes ready so far, and the call with last set flushes the rest and ends the run.
     */
    public final byte[] processBlock(boolean encrypt, byte[] data, int length, boolean last) {
        byte[] input = data;
        int tagBytes = this.tagBits / 8;
        boolean streamMode = this.isStreamMode();
        boolean aeadMode = this.isAeadMode();
        int authMode = this.computeMode() != 2 ? 1 : 0;
        this.encryptState.clear();
        // A state left over from the opposite direction is cleared so this call starts a new run.
        if ((this.paddingState == 2 || this.paddingState == 3) && this.paddingState != (encrypt ? 2 : 3)) {
            this.paddingState = 0;
        }
        // State 1 only means something when decrypting, so an encrypt call restarts from 0.
        if (encrypt && this.paddingState == 1) {
            this.paddingState = 0;
        }
        int blockBytes = this.getBlockSizeValue() / 8;
        if (this.cipherType == 9) {
            blockBytes = this.blockLimit;
        }
        int ivBytes = this.computeOutputSize(this.getBlockSizeValue());
        // On the first call of a run, decryption with useOutputBlock first collects ivBytes
        // leading bytes into outBuffer, and may need several calls to do so.
        if (this.paddingState == 0 || this.paddingState == 1) {
            if (this.useOutputBlock && !encrypt) {
                if (this.paddingState == 0) {
                    this.outBuffer.reset();
                    this.paddingState = 1;
                }
                int taken = 0;
                while (this.outBuffer.length() < ivBytes && taken < length) {
                    this.outBuffer.appendByte(data[taken]);
                    ++taken;
                }
                if (this.outBuffer.length() < ivBytes) {
                    // Too few bytes for the IV so far: nothing is output, and state 1 makes the
                    // next call continue collecting.
                    return EMPTY_BYTES;
                }
                length -= taken;
                input = new byte[length];
                System.arraycopy(data, taken, input, 0, length);
            }
            // The cipher is configured only after any leading IV has been collected, so the engine
            // receives that IV.
            this.processFinal(encrypt);
            this.decryptState.clear();
            // Encrypt output starts with the IV that processFinal chose.
            if (this.useOutputBlock && encrypt) {
                this.encryptState.assignBytes(this.ivBuffer.toBytes(), this.ivBuffer.length());
            }
            this.paddingState = encrypt ? 2 : 3;
        }
        this.decryptState.appendBytes(input, length);
        // The last whole block (and a trailing tag) is held back until the final call.
        int processLength = streamMode && !encrypt && this.useIv ? ((this.decryptState.length() - tagBytes) / blockBytes - 1) * blockBytes : (authMode != 0 && !encrypt && this.useIv ? ((this.decryptState.length() - this.tagBits / 8) / blockBytes - 1) * blockBytes : (aeadMode || this.cipherType == 8 && this.subMode == 2 ? this.decryptState.length() : (this.decryptState.length() / blockBytes - 1) * blockBytes));
        if (processLength > 0) {
            try {
                byte[] output = new byte[processLength];
                int written = this.cipher.process(this.decryptState.toByteArray(), 0, processLength, output, 0);
                this.encryptState.appendBytes(output, written);
            }
            catch (Exception e) {
                throw new CryptoException(105, CryptoException.describeCause(e));
            }
            this.decryptState.truncate(processLength);
        }
        if (last) {
            byte[] output;
            int remaining = this.decryptState.length();
            // On decrypt in the authMode path the trailing tagBytes are cut off and given to the
            // cipher through setIv before finish; input shorter than the tag fails with code 128.
            if (authMode != 0 && !encrypt && this.useIv) {
                if (remaining < tagBytes) {
                    throw new CryptoException(128, TripleFormatter.assembleTriple(1002, 17, 19));
                }
                remaining -= tagBytes;
                ((InitVectorCipher)this.cipher).setIv(this.decryptState.substring(remaining));
            }
            try {
                output = this.cipher.finish(this.decryptState.toByteArray(), 0, remaining);
                this.encryptState.appendBytes(output, output.length);
            }
            catch (Exception e) {
                int errorCode = CryptoException.getErrorCode(e);
                // Error 2001 from finish is reported as code 128; other codes pass through
                // unchanged.
                if (errorCode == 2001) {
                    throw new CryptoException(128, TripleFormatter.assembleTriple(1019, 20, 63));
                }
                throw new CryptoException(errorCode, CryptoException.describeCause(e));
            }
            // Ends the run so the next processBlock call configures the cipher afresh.
            this.resetState();
            // After an authMode encrypt, the getIv value is appended to the output when useIv is
            // set, and is kept in aadBuffer so runCommand can report it.
            if (authMode != 0 && encrypt) {
                this.aadBuffer.reset();
                this.finalAadBuffer.reset();
                output = ((InitVectorCipher)this.cipher).getIv();
                if (this.useIv) {
                    this.encryptState.append(output);
                }
                this.aadBuffer.setFromBytes(output, output.length);
            }
        }
        return this.encryptState.toByteArray();
    }

    public void encrypt() {
        this.runCipher(true);
    }

    public void setTagSizeBits(int bits) {
        try {
            this.engine.setKeySize(bits);
        }
        catch (CryptoException e) {
            throw new CryptoException(108, TripleFormatter.assembleTriple(44, 41, 28));
        }
    }

    /**
     * Replaces the engine according to mode; mode 7 accepts only variantIndex 0 to 2, and any mode
     * with no case fails with code 101.
     */
    public void configureEngine() {
        try {
            switch (this.mode) {
                case 0: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(473, 3, 60));
                    return;
                }
                case 1: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(501, 8, 96));
                    return;
                }
                case 2: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(516, 5, 40));
                    return;
                }
                case 3: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(476, 3, 30));
                    return;
                }
                case 4: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(479, 4, 46));
                    return;
                }
                case 5: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(483, 3, 56));
                    return;
                }
                case 6: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(486, 3, 51));
                    return;
                }
                case 8: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(497, 4, 106));
                    return;
                }
                case 9: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(509, 7, 107));
                    return;
                }
                case 10: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(542, 8, 119));
                    return;
                }
                case 11: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(489, 8, 77));
                    return;
                }
                case 12: {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(550, 7, 61));
                    return;
                }
                case 7: {
                    if (this.variantIndex != 0 && this.variantIndex != 1 && this.variantIndex != 2) {
                        throw new CryptoException(101, TripleFormatter.assembleTriple(521, 21, 121));
                    }
                    this.setCipherMode(this.variantIndex);
                    return;
                }
            }
            throw new CryptoException(101, TripleFormatter.assembleTriple(557, 21, 0));
        }
        catch (LicenseException e) {
            throw new CryptoException(101, e.getMessage());
        }
    }

    public void decrypt() {
        this.runCipher(false);
    }

    /**
     * Sets the engine's block size, resizes both IV buffers to the new IV length with padTo, then
     * passes the bit count on as IV bits.
     */
    public final void applyKeyStrength(int bits) {
        try {
            this.engine.setBlockSize(bits);
        }
        catch (LicenseException e) {
            throw new CryptoException(107, TripleFormatter.assembleTriple(1194, 43, 119));
        }
        int ivBytes = this.computeOutputSize(bits);
        this.outBuffer.padTo(ivBytes);
        this.ivBuffer.padTo(ivBytes);
        this.engine.setIvBits(bits);
    }

    /**
     * Maps subMode 0 to 4 onto engine modes 2, 3, 1, 4 and 5; any other value passes -1 to
     * CryptoUtils.setMode.
     */
    public final void setIvMode(int ivMode) {
        this.resetState();
        int engineMode = -1;
        if (ivMode == 0) {
            engineMode = 2;
        } else if (ivMode == 1) {
            engineMode = 3;
        } else if (ivMode == 2) {
            engineMode = 1;
        } else if (ivMode == 3) {
            engineMode = 4;
        } else if (ivMode == 4) {
            engineMode = 5;
        }
        CryptoUtils.setMode(this.engine, engineMode);
    }

    /**
     * Builds the engine and cipher for one run; processBlock calls it once, at the start of each
     * run.
     */
    public final void processFinal(boolean encrypt) {
        // While the shared japaneseLocale flag is set, only modes 0 and 8 are allowed, cipherTypes
        // 2 and 4 are refused, and with keyData present only a fixed set of names is accepted;
        // each refusal uses code 501.
        if (japaneseLocale) {
            if (this.mode != 0 && this.mode != 8) {
                throw new CryptoException(501, TripleFormatter.assembleTriple(1237, 37, 90));
            }
            if (this.cipherType == 4 || this.cipherType == 2) {
                throw new CryptoException(501, TripleFormatter.assembleTriple(1274, 53, 6));
            }
            if (this.keyData.length() > 0 && !this.passwordText.matches(TripleFormatter.assembleTriple(1327, 9, 3)) && !this.passwordText.matches(TripleFormatter.assembleTriple(1336, 11, 118)) && !this.passwordText.matches(TripleFormatter.assembleTriple(1347, 11, 99)) && !this.passwordText.matches(TripleFormatter.assembleTriple(1358, 11, 85)) && !this.passwordText.matches(TripleFormatter.assembleTriple(1369, 4, 15))) {
                TextBuffer message = new TextBuffer();
                message.appendFormatted(TripleFormatter.assembleTriple(1373, 116, 125), this.passwordText.asString());
                message.append(TripleFormatter.assembleTriple(1489, 6, 2));
                message.append(TripleFormatter.assembleTriple(1495, 53, 47));
                throw new CryptoException(501, message.asString());
            }
        }
        if (this.mode == 7) {
            // For variant 0 with subMode 0, 3 or 4, a block size above 2048 bits is refused with
            // code 119.
            if (this.variantIndex == 0 && this.getBlockSizeValue() > 2048 && (this.subMode == 0 || this.subMode == 3 || this.subMode == 4)) {
                throw new CryptoException(119, TripleFormatter.assembleTriple(578, 20, 104));
            }
            // keySize is applied again because the engine may have been replaced since setKeyBits
            // last ran.
            this.setKeyBits(this.keySize);
            if (this.variantIndex == 1) {
                ((AeadSpec)this.engine).extraBits = this.padFlag;
            }
        } else if (this.mode == 12) {
            ((CipherConfig)this.engine).parallelism = this.getKeyStrength();
            try {
                ((CipherConfig)this.engine).setRoundCount(this.rounds);
            }
            catch (LicenseException e) {
                throw new CryptoException(130, TripleFormatter.assembleTriple(598, 42, 80));
            }
        }
        boolean streamMode = this.isStreamMode();
        int authMode = this.computeMode() != 2 ? 1 : 0;
        // The authMode path swaps in its own engine; if that lookup throws a LicenseException, the
        // previous engine stays in place.
        if (authMode != 0) {
            try {
                if (streamMode) {
                    if (!japaneseLocale && this.useKeyStrength) {
                        this.engine = CryptoUtils.parseSizedKey(TripleFormatter.assembleTriple(770, 7, 22), 3);
                        this.setTagSizeBits(256);
                    } else {
                        this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(777, 7, 37));
                    }
                } else {
                    this.engine = CryptoUtils.parseKey(TripleFormatter.assembleTriple(784, 17, 78));
                }
            }
            catch (LicenseException e) {}
        } else {
            try {
                if (this.mode == 0 && !japaneseLocale && this.useKeyStrength) {
                    this.engine = CryptoUtils.parseSizedKey(TripleFormatter.assembleTriple(801, 3, 91), 3);
                }
            }
            catch (LicenseException e) {
                throw new CryptoException(101, e.getMessage());
            }
        }
        // Padding and sub-mode are applied to whichever engine was just chosen, and the size
        // overrides come after them.
        this.setPaddingScheme(this.cipherType);
        this.setIvMode(this.subMode);
        if (this.needsTagSet()) {
            this.setTagSizeBits(this.blockSizeOverride);
        }
        if (this.needsIvSet()) {
            this.applyKeyStrength(this.ivLengthOverride);
        }
        try {
            // Example: a padding size of 256 bits gives a 32-byte key.
            int keyBytes = this.getPaddingSize() / 8;
            int ivBytes = this.computeOutputSize(this.getBlockSizeValue());
            // When keyData is set, the key and IV are derived from it, replacing whatever
            // outBuffer and cipherBuffer held before.
            if (this.keyData.length() > 0) {
                byte[] key = new byte[keyBytes];
                byte[] iv = new byte[ivBytes];
                this.validatePassword();
                TextBuffer algorithm = new TextBuffer();
                algorithm.assign(this.passwordText.asString());
                algorithm.replaceAll("-", "");
                algorithm.replaceAll("_", "");
                algorithm.assign(algorithm.asString().toUpperCase(new Locale("")));
                // Without an explicit count, the upper-cased name with '-' and '_' removed is
                // compared with a fixed string: names that sort at or after it get 10000
                // iterations, the others 10.
                int iterations = this.keyIterations != -1 ? this.keyIterations : (algorithm.asString().compareTo(TripleFormatter.assembleTriple(804, 4, 15)) >= 0 ? 10000 : 10);
                TextBuffer salt = new TextBuffer();
                if (this.saltBuffer.length() >= 2 && AddressUtils.isHexDigit(this.saltBuffer.charAt2(0)) && AddressUtils.isHexDigit(this.saltBuffer.charAt2(1))) {
                    salt.setBytes(ByteUtil.transformAll(8, this.saltBuffer.toBytes()));
                }
                KeyDerivationCipher derivation = new KeyDerivationCipher();
                if (salt.length() > 0) {
                    derivation.iv = salt.toBytes();
                }
                derivation.algorithm = algorithm.asString();
                derivation.keyText = this.keyData.asString();
                derivation.processBlocks(iterations, key, iv, false);
                this.outBuffer.setFromBytes(iv, ivBytes);
                this.cipherBuffer.setFromBytes(key, keyBytes);
            }
            // ivBuffer and expectedTag still hold the previous stream-mode encrypt's IV and key
            // here, so reusing both together fails with code 129.
            if (streamMode && encrypt && this.ivBuffer.equalsPrefixBytes(this.outBuffer.toBytes(), this.outBuffer.length()) && this.expectedTag.equalsPrefixBytes(this.cipherBuffer.toBytes(), this.cipherBuffer.length())) {
                throw new CryptoException(129, TripleFormatter.assembleTriple(808, 39, 5));
            }
            if (this.cipherBuffer.length() <= 0) {
                throw new CryptoException(102, TripleFormatter.assembleTriple(847, 17, 68));
            }
            CryptoUtils.setKeyBytes(this.engine, this.cipherBuffer.toBytes());
            this.ivBuffer.copyFrom(this.outBuffer);
            // Mode 6 and cipherTypes 1 and 9 may run without an IV; otherwise a decrypt with no IV
            // fails with code 103 and an encrypt gets ivBytes random bytes.
            if (this.mode != 6 && this.cipherType != 1 && this.cipherType != 9 && this.ivBuffer.length() <= 0) {
                if (!encrypt) {
                    throw new CryptoException(103, TripleFormatter.assembleTriple(864, 21, 68));
                }
                AddressUtils.appendRandomBytes(this.ivBuffer, ivBytes);
            }
            if (this.ivBuffer.length() > 0) {
                if (authMode != 0) {
                    // The authMode engine takes the IV through trySetKey, and a refusal fails with
                    // code 123.
                    if (!((AbstractCipherFactory)this.engine).trySetKey(this.ivBuffer.toBytes())) {
                        throw new CryptoException(123, TripleFormatter.assembleTriple(885, 52, 127));
                    }
                } else {
                    this.engine.setIv(this.ivBuffer.toBytes());
                }
            }
            // Runs after the IV is set so the IV-bit adjustment for cipherTypes 2, 3, 5 and 7
            // applies to the configured engine.
            this.updateIvSize();
            if (authMode != 0) {
                // A hex text tag takes priority over tagBuffer; text that is not hex fails with
                // code 127.
                if (this.finalTagBuffer.length() > 0) {
                    if (!AddressUtils.isHexString(this.finalTagBuffer.asString())) {
                        throw new CryptoException(127, TripleFormatter.assembleTriple(937, 39, 46));
                    }
                    this.tagBuffer.reset();
                    AddressUtils.parseHexInto(this.finalTagBuffer.asString(), this.tagBuffer);
                }
                ((AbstractCipherFactory)this.engine).setTweak(this.tagBuffer.toBytes());
                if (encrypt) {
                    if (streamMode) {
                        this.expectedTag.assign(this.cipherBuffer.asString());
                    }
                } else if (this.aadBuffer.length() > 0) {
                    try {
                        ((AbstractCipherFactory)this.engine).iv2 = this.aadBuffer.toBytes();
                    }
                    catch (CryptoException e) {
                        throw new CryptoException(125, CryptoException.describeCause(e));
                    }
                } else if (!this.useIv && this.tagBits > 0) {
                    throw new CryptoException(126, TripleFormatter.assembleTriple(976, 26, 40));
                }
                // A negative tagBits leaves the engine's tag size unchanged.
                if (this.tagBits >= 0) {
                    try {
                        ((AbstractCipherFactory)this.engine).setSize(this.tagBits);
                    }
                    catch (CryptoException e) {
                        throw new CryptoException(125, CryptoException.describeCause(e));
                    }
                }
            }
            if (authMode == 0) {
                // Mode 11 starts its counter from nonceValue.
                if (this.mode == 11) {
                    ((CipherSuite)this.engine).counter = this.nonceValue;
                }
                this.cipher = encrypt ? this.engine.createDecryptor() : this.engine.createEncryptor();
                // The sector interval and starting counter are set on the created cipher, so they
                // take effect only from the next run's processFinal.
                if (this.isCtrMode()) {
                    ((CmacCipher)this.cipher).s_Interval = this.blockLimit;
                    ((CmacCipher)this.cipher).sectorCounter = this.totalBytes;
                }
            } else {
                if (this.useTagSize) {
                    ((GcmCipher)this.engine).counter = this.nonceValue;
                }
                this.cipher = encrypt ? ((AbstractCipherFactory)this.engine).createDecryptor() : ((AbstractCipherFactory)this.engine).createEncryptor();
            }
        }
        catch (CryptoException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * True only for cipherType 6 with mode 0.
     */
    public final boolean isStreamMode() {
        return this.cipherType == 6 && this.mode == 0;
    }

    public final int getEngineMode() {
        return CryptoUtils.getKeyBits(this.engine);
    }

    /**
     * Resets the state so the next run picks up the new IV.
     */
    public void setIv(byte[] iv) {
        this.resetState();
        this.outBuffer.setBytes(iv);
    }

    /**
     * Maps a cipherType onto an engine scheme, for example 5 giving 3; type 6 leaves the engine
     * unchanged and unknown types fail with code 101.
     */
    public final void setPaddingScheme(int scheme) {
        this.resetState();
        int engineScheme = -1;
        switch (scheme) {
            case 0: {
                engineScheme = 1;
                break;
            }
            case 1: {
                engineScheme = 2;
                break;
            }
            case 2: 
            case 5: {
                engineScheme = 3;
                break;
            }
            case 3: 
            case 7: {
                engineScheme = 4;
                break;
            }
            case 4: {
                engineScheme = 5;
                break;
            }
            case 8: {
                engineScheme = 6;
                break;
            }
            case 9: {
                engineScheme = 7;
                break;
            }
            case 6: {
                return;
            }
            default: {
                throw new CryptoException(101, TripleFormatter.assembleTriple(1092, 19, 26));
            }
        }
        CryptoUtils.setRounds(this.engine, engineScheme);
    }

    /**
     * Drives one whole run: prepare streams, chunked processBlock calls, a final flush and
     * closeStreams in finally, so streams are closed even after an error.
     */
    public final void runCipher(boolean encrypt) {
        int read;
        byte[] buffer = new byte[262144];
        TextBuffer text = new TextBuffer();
        this.prepareStreams();
        try {
            do {
                read = this.inputStream.read(buffer);
                if (read > 0) {
                    // In streaming mode, encrypt output is rewritten through assignTransformed
                    // before writing, and decrypt input goes through ByteUtil.transform before
                    // processBlock.
                    if (this.streaming) {
                        text.reset();
                        if (encrypt) {
                            byte[] output = this.processBlock(encrypt, buffer, read, false);
                            AddressUtils.assignTransformed(output, output.length, text);
                            this.outputStream.write(text.toBytes(), 0, text.length());
                        } else {
                            text.appendBytes(ByteUtil.transform(8, buffer, 0, read));
                            this.outputStream.write(this.processBlock(encrypt, text.toBytes(), text.length(), false));
                        }
                    } else {
                        this.outputStream.write(this.processBlock(encrypt, buffer, read, false));
                    }
                }
                this.updateProgress(read);
            } while (read > 0);
            // A decrypt that never reached state 3 fails with code 112, for example empty input or
            // input shorter than the leading IV; mode 6 is exempt.
            if (read <= 0 && !encrypt && this.paddingState != 3 && this.mode != 6) {
                throw new CryptoException(112, TripleFormatter.assembleTriple(1039, 22, 115));
            }
            // The final call with empty input and last set flushes held-back blocks and the tag.
            byte[] finalOutput = this.processBlock(encrypt, EMPTY_BYTES, 0, true);
            if (this.streaming && encrypt) {
                text.reset();
                AddressUtils.assignTransformed(finalOutput, finalOutput.length, text);
            } else {
                text.setBytes(finalOutput);
            }
            this.outputStream.write(text.toBytes(), 0, text.length());
        }
        catch (IOException e) {
            throw new CryptoException(104, TripleFormatter.assembleTriple(1061, 31, 5) + CryptoException.describeCause(e));
        }
        finally {
            this.closeStreams();
        }
    }

    public byte[] getOutput() {
        return this.outputData.toBytes();
    }

    public int getKeyStrength() {
        return this.keyStrength;
    }

    /**
     * Accepts the lower-cased name only when it matches one of several fixed strings, and
     * otherwise fails with code 101.
     */
    public final void validatePassword() {
        TextBuffer name = new TextBuffer();
        name.assign(this.passwordText.asString());
        name.assign(name.asString().toLowerCase(new Locale("")));
        if ((name.asString().compareTo(TripleFormatter.assembleTriple(1111, 4, 120)) == 0 && (name.asString().compareTo(TripleFormatter.assembleTriple(1115, 9, 5)) >= 0 || name.asString().compareTo(TripleFormatter.assembleTriple(1124, 4, 56)) >= 0 || name.asString().compareTo(TripleFormatter.assembleTriple(1128, 3, 107)) >= 0 || name.asString().compareTo(TripleFormatter.assembleTriple(1131, 6, 42)) >= 0 || name.asString().compareTo(TripleFormatter.assembleTriple(1137, 6, 123)) >= 0 || name.asString().compareTo(TripleFormatter.assembleTriple(1143, 6, 25)) >= 0 || name.asString().compareTo(TripleFormatter.assembleTriple(1149, 6, 47)) >= 0)) || name.contentEquals(TripleFormatter.assembleTriple(1155, 4, 76)) || name.contentEquals(TripleFormatter.assembleTriple(1159, 3, 23)) || name.contentEquals(TripleFormatter.assembleTriple(1162, 3, 23))) return;
        throw new CryptoException(101, TripleFormatter.assembleTriple(1165, 29, 90));
    }

    /**
     * Variant 2 stores the bits as the engine's block bits and variant 1 as its tag bits; both
     * casts rely on the engine set by setCipherMode for that variant, while variant 0 only stores
     * the value.
     */
    public void setKeyBits(int bits) {
        this.keySize = bits;
        if (this.variantIndex == 2) {
            ((Cbc64Spec)this.engine).blockBits = bits;
        } else if (this.variantIndex == 1) {
            ((AeadSpec)this.engine).tagBits = bits;
        }
    }

    /**
     * State 0 makes the next processBlock call run processFinal.
     */
    public final void resetState() {
        this.paddingState = 0;
    }

    /**
     * Bit count used for IV sizing: the override when non-zero, otherwise the engine's key bits.
     */
    public int getBlockSizeValue() {
        return this.ivLengthOverride == 0 ? this.getEngineMode() : this.ivLengthOverride;
    }

    /**
     * True only for a positive override that differs from the engine's key type.
     */
    public final boolean needsTagSet() {
        return this.blockSizeOverride > 0 && this.blockSizeOverride != this.getBlockSize();
    }

    /**
     * True only for cipherType 9 with mode 0; blockLimit then also replaces the per-block byte
     * count in processBlock.
     */
    public final boolean isCtrMode() {
        return this.cipherType == 9 && this.mode == 0;
    }

    /**
     * True only for a positive override that differs from the engine's key bits.
     */
    public final boolean needsIvSet() {
        return this.ivLengthOverride > 0 && this.ivLengthOverride != this.getEngineMode();
    }

    /**
     * cipherTypes 5 and 7 get 8 IV bits and 2 and 3 get getBlockSizeValue; other types leave the
     * engine unchanged.
     */
    public final void updateIvSize() {
        if (this.cipherType == 5 || this.cipherType == 7) {
            this.setTagLength(8);
        } else if (this.cipherType == 2 || this.cipherType == 3) {
            this.setTagLength(this.getBlockSizeValue());
        }
    }

    /**
     * These three modes skip the IV-length key in runCommand, and processBlock passes all their
     * pending input to the cipher at once.
     */
    public final boolean isAeadMode() {
        return this.mode == 6 || this.mode == 11 || this.mode == 12;
    }
}

/*
 * Signs input bytes and verifies signatures, driven by fields that callers or runCommand set
 * before each call. openStreams picks the input from a supplied stream, a file path or in-memory
 * bytes, and the output from a supplied stream, a file path or an in-memory buffer, and records
 * which streams it opened itself. closeStreams releases only those and copies in-memory output
 * into outputBuffer. sign loads a private key through prepareKey, reads all input and writes the
 * result of cipher.encrypt. execute checks the signature field against either streamed input or
 * the data field, using a certificate key loaded by prepareHeader, and reports progress to the
 * optional listener.
 */
package app.format;

import app.format2.AddressUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransferTask extends Environment2 {
   /**
    * Keys queued here take precedence over params in prepareKey; params is used only while this
    * queue is empty.
    */
   public RequestQueue keys = new RequestQueue();
   /**
    * Used by prepareHeader(true) before signParams, with the same precedence as keys.
    */
   public RequestQueue signKeys = new RequestQueue();
   /**
    * Used by prepareHeader(false) before verifyParams; execute always takes this path.
    */
   public RequestQueue verifyKeys = new RequestQueue();
   public ByteStringBuffer auxBytes = new ByteStringBuffer();
   public TextBuffer signature = new TextBuffer();
   public TextBuffer data = new TextBuffer();
   public Credential params = null;
   public Credential verifyParams = null;
   public Credential signParams = null;
   public Listener2 listener = null;
   /**
    * Either supplied by the caller or opened by openStreams; a stream not owned by this task stays
    * referenced after closeStreams and is read again on the next run.
    */
   public InputStream input = null;
   public OutputStream output = null;
   public TextBuffer inputPath = new TextBuffer();
   public TextBuffer outputPath = new TextBuffer();
   public ByteStringBuffer inputBytes = new ByteStringBuffer();
   /**
    * Filled by closeStreams from an owned ByteArrayOutputStream, so it holds the last in-memory
    * result only after the streams are closed.
    */
   public TextBuffer outputBuffer = new TextBuffer();
   public boolean includeExtra = false;
   public TextBuffer extra = new TextBuffer();
   public TextBuffer optionValue = new TextBuffer();
   public boolean ownsInput = false;
   public boolean ownsOutput = false;
   /**
    * Starts at 1024 and is passed to each new CipherWrapper2; it is replaced by cipher.getState()
    * whenever a key is configured.
    */
   public int bufferSize;
   public CipherWrapper2 cipher;
   /**
    * -1 by default; the streaming verification passes it to the engine only when readFromHex is
    * set.
    */
   public int explicitLength;
   public boolean strictCheck;
   public boolean closeProvidedInput;
   /**
    * Decides whether closeStreams closes an output stream supplied by the caller.
    */
   public boolean lengthPrefixed;
   public int algorithmId;
   public boolean allowOverwrite;
   public boolean encoded;
   public boolean readFromHex;
   /**
    * Set from available() in openStreams, or -1 when that call fails, which turns off percentage
    * reporting.
    */
   public long totalBytes;
   public long processedBytes;

   public StreamTransferTask(Object listener, Object owner) {
      super(owner);
      // A listener of any other type is ignored, so notify and reportProgress stay silent.
      if(listener instanceof Listener2) {
         this.listener = (Listener2)listener;
      }

      this.bufferSize = 1024;
      this.cipher = new CipherWrapper2(AddressUtils.parseInput(StringPool.formatInts4(0, 3, 70)), this.bufferSize);
      this.explicitLength = -1;
      this.strictCheck = true;
      this.closeProvidedInput = true;
      this.lengthPrefixed = true;
      this.cipher.reset();
      this.auxBytes.clear();
      this.keys.resetAll();
      this.signKeys.resetAll();
      this.verifyKeys.resetAll();
      this.data.reset();
      this.signature.reset();
      this.inputBytes.clear();
      this.outputBuffer.reset();
      this.inputPath.reset();
      this.outputPath.reset();
      // Both ownership flags are still false here, so no stream is closed.
      this.closeStreams();
      this.algorithmId = 2;
      this.includeExtra = false;
      this.allowOverwrite = false;
      this.encoded = false;
      this.readFromHex = false;
      this.totalBytes = 0L;
      this.processedBytes = 0L;
      this.optionValue.assign(StringPool.formatInts4(3, 6, 53));
   }

   @Override
   public void notify(int id, String message) {
      if(this.listener != null) {
         this.listener.onMessage(id, message);
      }

   }

   public final void closeStreams() {
      try {
         // A non-owned input is neither closed nor cleared. If closing the input throws, the
         // output is not closed or captured, and the error becomes CryptoException 304.
         if(this.ownsInput && this.input != null) {
            this.input.close();
            this.input = null;
         }

         if(this.ownsOutput && this.output != null) {
            // in-memory output is kept before the stream is closed
            if(this.output instanceof ByteArrayOutputStream) {
               this.outputBuffer.setBytes(((ByteArrayOutputStream)this.output).toByteArray());
            }

            this.output.close();
            this.output = null;
         }

      } catch (IOException ex) {
         throw new CryptoException(304, StringPool.formatInts4(771, 19, 93));
      }
   }

   /**
    * With sign set it draws on signKeys and signParams, otherwise on verifyKeys and verifyParams.
    * A queued key wins over the credential, and with neither present it throws 102 before touching
    * the cipher.
    */
   public final void prepareHeader(boolean sign) {
      boolean hasVerifyParams = this.verifyParams != null;
      boolean hasSignParams = this.signParams != null;
      if(sign && this.signKeys.isEmpty() && !hasSignParams) {
         throw new CryptoException(102, StringPool.formatInts4(420, 26, 107));
      } else if(!sign && this.verifyKeys.isEmpty() && !hasVerifyParams) {
         throw new CryptoException(102, StringPool.formatInts4(446, 23, 99));
      } else {
         RsaKeyParams2 key = new RsaKeyParams2();
         if(sign) {
            if(hasSignParams && this.signKeys.isEmpty()) {
               // Passing true loads the public key from the credential's certificate.
               key = this.loadRsaKey(this.signParams, true);
            } else {
               this.signKeys.copyTo(key);
            }
         } else if(hasVerifyParams && this.verifyKeys.isEmpty()) {
            key = this.loadRsaKey(this.verifyParams, true);
         } else {
            this.verifyKeys.copyTo(key);
         }

         try {
            this.cipher.configure(key);
         } catch (LicenseException ex) {
            throw new CryptoException(ex);
         }

         // The configured cipher decides the size used by later runs and by a recreated
         // CipherWrapper2.
         this.bufferSize = this.cipher.getState();
      }
   }

   public final void prepareKey() {
      boolean hasParams = this.params != null;
      if(this.keys.isEmpty() && !hasParams) {
         throw new CryptoException(102, StringPool.formatInts4(403, 17, 30));
      } else {
         RsaKeyParams2 key = new RsaKeyParams2();
         if(hasParams && this.keys.isEmpty()) {
            // Passing false loads the credential's private key data, not a certificate key.
            key = this.loadRsaKey(this.params, false);
         } else {
            this.keys.copyTo(key);
         }

         try {
            this.cipher.configure(key);
         } catch (LicenseException ex) {
            throw new CryptoException(ex);
         }

         this.bufferSize = this.cipher.getState();
      }
   }

   /**
    * Returns whether the signature matches. Under japaneseLocale the engine hashes the stream
    * itself; otherwise data is first produced from the input, or taken as already set, and then
    * handed to cipher.verify.
    */
   public boolean execute() {
      int read;
      String algorithm;
      if(Environment2.japaneseLocale) {
         AsymmetricCrypto engine = (AsymmetricCrypto)this.cipher.engine;
         algorithm = AddressUtils.nameForIndex(this.algorithmId);
         // 0x40000 is 262144 bytes, the chunk size used for every read in this class.
         byte[] buffer = new byte[0x40000];
         // Keys are loaded before the inputs are checked, so a missing verify key fails first with
         // 102.
         this.prepareHeader(false);
         if(this.signature.length() <= 0) {
            throw new CryptoException(124, StringPool.formatInts4(511, 28, 122));
         } else if(this.inputPath.length() <= 0 && this.inputBytes.length() <= 0 && this.input == null) {
            throw new CryptoException(113, StringPool.formatInts4(570, 29, 39));
         } else {
            this.openStreams();

            try {
               if(this.readFromHex) {
                  engine.initSignature(algorithm, false, true, this.explicitLength);
               } else {
                  engine.initSignature(algorithm, false, false, -1);
               }

               // Reading stops at the first result of 0 or less, which covers -1 at end of stream.
               do {
                  read = this.input.read(buffer);
                  if(read > 0) {
                     engine.updateSignature(buffer, 0, read);
                  }
               } while(read > 0);

               boolean verified;
               // When encoded, the signature text is turned into bytes by
               // ByteUtil.transformString; otherwise its raw bytes are used.
               if(this.encoded) {
                  verified = engine.verifySignature(ByteUtil.transformString(this.signature.asString()));
               } else {
                  verified = engine.verifySignature(this.signature.toBytes());
               }

               return verified;
            } catch (CryptoException cryptoException) {
               throw new CryptoException(cryptoException);
            } catch (IOException iOException) {
               throw new CryptoException(104, StringPool.formatInts4(539, 31, 20) + CryptoException.describeCause(iOException));
            } finally {
               this.closeStreams();
            }
         }
      } else if(this.inputPath.length() <= 0 && this.inputBytes.length() <= 0 && this.input == null) {
         if(this.data.length() <= 0) {
            throw new CryptoException(113, StringPool.formatInts4(469, 42, 41));
         }
      } else {
         // Transform output goes straight into the data field, which this method does not clear;
         // feedInput is what resets it.
         TextBuffer target = this.data;
         algorithm = AddressUtils.nameForIndex(this.algorithmId);
         byte[] buffer = new byte[0x40000];
         this.openStreams();

         try {
            TransformBase transform = CryptoUtils.getEngine(algorithm);

            do {
               read = this.input.read(buffer);
               if(read > 0) {
                  AddressUtils.processChunk(transform, buffer, read, false, target);
               }

               // This also runs with the final -1, which reportProgress ignores.
               this.reportProgress((long)read);
            } while(read > 0);

            // A last call with no bytes and the flag set to true finishes the transform so that
            // any buffered output reaches data.
            AddressUtils.processChunk(transform, Environment2.EMPTY_BYTES, 0, true, target);
         } catch (IOException iOException) {
            throw new CryptoException(104, StringPool.formatInts4(790, 31, 2) + CryptoException.describeCause(iOException));
         } catch (CryptoException cryptoException) {
            // Errors from the transform are rewrapped with code 106 and their cause text.
            throw new CryptoException(106, CryptoException.describeCause(cryptoException));
         } finally {
            this.closeStreams();
         }

         if(this.encoded) {
            TextBuffer converted = new TextBuffer();
            AddressUtils.assignTransformed(this.data.toBytes(), this.data.length(), converted);
            this.data.setFromBytes(converted.toBytes(), converted.length());
         }
      }

      algorithm = AddressUtils.nameForIndex(this.algorithmId);
      TextBuffer message = new TextBuffer();
      TextBuffer expected = new TextBuffer();
      // In this branch keys are loaded only after the input has been consumed, so a key error
      // comes after the streams are closed.
      this.prepareHeader(false);
      if(this.signature.length() <= 0) {
         throw new CryptoException(124, StringPool.formatInts4(821, 32, 41));
      } else {
         // Signature and data get the same treatment: both go through parseHexInto when encoded,
         // and both are copied raw otherwise.
         if(this.encoded) {
            AddressUtils.parseHexInto(this.signature.asString(), expected);
            AddressUtils.parseHexInto(this.data.asString(), message);
         } else {
            message.setFromBytes(this.data.toBytes(), this.data.length());
            expected.setFromBytes(this.signature.toBytes(), this.signature.length());
         }

         boolean verified;
         try {
            verified = this.cipher.verify(message.toBytes(), algorithm, expected.toBytes(), this.readFromHex, this.explicitLength, this.strictCheck);
         } catch (LicenseException cryptoException) {
            throw new CryptoException(cryptoException);
         }

         return verified;
      }
   }

   public void sign() {
      // Signing is refused under japaneseLocale before any key or stream is touched.
      if(Environment2.japaneseLocale) {
         throw new CryptoException(StringPool.formatInts4(267, 37, 106));
      }

      TextBuffer content = new TextBuffer();
      TextBuffer converted = new TextBuffer();
      String algorithm = AddressUtils.nameForIndex(this.algorithmId);
      TextBuffer extraBytes = new TextBuffer();
      // extraBytes stays empty unless includeExtra is set and extra has text.
      if(this.includeExtra && this.extra.length() > 0) {
         AddressUtils.parseHexInto(this.extra.asString(), extraBytes);
      }

      // The key is prepared before openStreams, so a key error fails before the overwrite check
      // runs or an output file is created.
      this.prepareKey();
      this.openStreams();

      try {
         this.readAll(content);
         // Encoded input is decoded with parseHexInto before encryption, and converted is reset so
         // it can take the result.
         if(this.encoded) {
            AddressUtils.parseHexInto(content.asString(), converted);
            content.setFromBytes(converted.toBytes(), converted.length());
            converted.reset();
         }

         converted.setBytes(this.cipher.encrypt(content.toBytes(), this.includeExtra, extraBytes.toBytes(), algorithm, this.optionValue.asString()));
         this.output.write(converted.toBytes());
      } catch (IOException iOException) {
         throw new CryptoException(104, StringPool.formatInts4(304, 31, 81) + CryptoException.describeCause(iOException));
      } catch (LicenseException cryptoException) {
         throw new CryptoException(cryptoException);
      } finally {
         // For in-memory output this is the step that moves the written bytes into outputBuffer.
         this.closeStreams();
      }
   }

   public final void readAll(TextBuffer target) throws IOException {
      byte[] buffer = new byte[0x40000];
      int read;
      // Chunks are appended in order until a read returns 0 or less.
      do {
         read = this.input.read(buffer);
         if(read > 0) {
            target.appendBytesPrefix(buffer, read);
         }
      } while(read > 0);
   }

   public final void openStreams() {
      // Counters restart for each run, so progress reflects only this stream.
      this.processedBytes = 0L;
      this.totalBytes = 0L;
      // The existing-file check applies only when no output stream was supplied and a path is set,
      // and it runs before any stream is opened.
      if(this.output == null && this.outputPath.length() > 0 && !this.allowOverwrite && AddressUtils.fileExists(this.outputPath.asString())) {
         throw new CryptoException(111, StringPool.formatInts4(660, 49, 79));
      } else {
         // Ownership is recomputed on every call and never carried over from an earlier run.
         this.ownsOutput = false;
         this.ownsInput = false;
         if(this.input == null) {
            this.ownsInput = true;
            // A path wins over inputBytes; with neither, an empty byte array gives an empty
            // stream.
            if(this.inputPath.length() > 0) {
               try {
                  this.input = new FileInputStream(this.inputPath.asString());
               } catch (FileNotFoundException fileNotFoundException) {
                  throw new CryptoException(305, ConfigLoader.withCause(fileNotFoundException, new StringBuilder().append(StringPool.formatInts4(709, 31, 95))));
               }
            } else {
               this.input = new ByteArrayInputStream(this.inputBytes.toByteArray());
            }
         } else {
            // a caller-supplied stream is closed only when configured so
            this.ownsInput = this.closeProvidedInput;
         }

         try {
            // For an in-memory stream this is the full length; for example, 1000 bytes makes a
            // later 250-byte read report 25 percent.
            this.totalBytes = (long)this.input.available();
         } catch (Exception ex) {
            this.totalBytes = -1L;
         }

         if(this.output == null) {
            this.ownsOutput = true;
            if(this.outputPath.length() > 0) {
               try {
                  this.output = new FileOutputStream(this.outputPath.asString());
               } catch (FileNotFoundException fileNotFoundException) {
                  throw new CryptoException(306, ConfigLoader.withCause(fileNotFoundException, new StringBuilder().append(StringPool.formatInts4(740, 31, 108))));
               }
            } else {
               this.output = new ByteArrayOutputStream();
            }
         } else {
            // A caller-supplied output is closed later only when lengthPrefixed is true.
            this.ownsOutput = this.lengthPrefixed;
         }

      }
   }

   @Override
   public String runCommand(IniEntry e) {
      if(e.matchesKey(StringPool.formatInts4(9, 7, 91))) {
         if(e.bare) {
            return ConfigLoader.startBuilder("").append(this.includeExtra).toString();
         }

         this.includeExtra = e.asBoolean();
      } else if(e.matchesKey(StringPool.formatInts4(16, 6, 4))) {
         if(e.bare) {
            return ConfigLoader.startBuilder("").append(this.readFromHex).toString();
         }

         this.readFromHex = e.asBoolean();
      } else if(e.matchesKey(StringPool.formatInts4(22, 10, 71))) {
         if(e.bare) {
            return ConfigLoader.startBuilder("").append(this.explicitLength).toString();
         }

         this.explicitLength = e.asInt();
      } else if(e.matchesKey(StringPool.formatInts4(32, 7, 66))) {
         if(e.bare) {
            return ConfigLoader.startBuilder("").append(this.bufferSize).toString();
         }

         this.bufferSize = e.asInt();
      } else {
         // These two keys only answer bare queries with fixed text; a valued entry for them falls
         // through to the superclass.
         if(e.matchesKey(StringPool.formatInts4(39, 17, 79)) && e.bare) {
            return StringPool.formatInts4(56, 15, 3);
         }

         if(e.matchesKey(StringPool.formatInts4(71, 18, 112)) && e.bare) {
            return StringPool.formatInts4(89, 42, 4);
         }

         if(e.matchesKey(StringPool.formatInts4(131, 31, 53))) {
            if(e.bare) {
               return ConfigLoader.startBuilder("").append(this.closeProvidedInput).toString();
            }

            this.closeProvidedInput = e.asBoolean();
         } else if(e.matchesKey(StringPool.formatInts4(162, 32, 4))) {
            if(e.bare) {
               return ConfigLoader.startBuilder("").append(this.lengthPrefixed).toString();
            }

            this.lengthPrefixed = e.asBoolean();
         } else if(e.matchesKey(StringPool.formatInts4(194, 9, 49))) {
            // One value sets the cursor of all three key queues, but only the cursor of keys is
            // read back.
            if(e.bare) {
               return ConfigLoader.startBuilder("").append(this.keys.cursor).toString();
            }

            this.keys.cursor = e.asInt();
            this.verifyKeys.cursor = e.asInt();
            this.signKeys.cursor = e.asInt();
         } else if(e.matchesKey(StringPool.formatInts4(203, 19, 104))) {
            if(e.bare) {
               return super.runCommand(e);
            }

            // The cipher is rebuilt only when the value really changes, using the current
            // bufferSize; any key configured earlier is lost until prepareHeader or prepareKey
            // runs again.
            if(Environment2.japaneseLocale != e.asBoolean()) {
               super.runCommand(e);
               this.cipher = new CipherWrapper2(AddressUtils.parseInput(StringPool.formatInts4(222, 3, 16)), this.bufferSize);
            }
         } else if(e.matchesKey(StringPool.formatInts4(225, 17, 124))) {
            if(e.bare) {
               return ConfigLoader.startBuilder("").append(this.optionValue.asString()).toString();
            }

            // setOption stores the value that sign passes to cipher.encrypt.
            this.setOption(e.value);
         } else if(e.matchesKey(StringPool.formatInts4(242, 10, 0))) {
            if(e.bare) {
               return ConfigLoader.startBuilder("").append(this.extra.asString()).toString();
            }

            String value = e.value;
            this.extra.assign(value);
         } else {
            if(!e.matchesKey(StringPool.formatInts4(252, 15, 117))) {
               return super.runCommand(e);
            }

            if(e.bare) {
               return ConfigLoader.startBuilder("").append(this.strictCheck).toString();
            }

            this.strictCheck = e.asBoolean();
         }
      }

      return "";
   }

   public final RsaKeyParams2 loadRsaKey(Credential source, boolean flag) {
      try {
         // flag asks for the public key of the certificate, otherwise the private key.
         HandshakeState keyData = new HandshakeState();
         if(flag) {
            CertUtil.readPublicKey(keyData, source.certificate.getPublicKey().getEncoded(), null);
         } else {
            CertUtil.readPrivateKey(keyData, source.privateKeyData);
         }
         // Both branches read the key from the rsaPrivate field of keyData, which is normalised
         // before it is returned.
         RsaKeyParams2 key = keyData.rsaPrivate;
         CryptoUtils.normalizeRsaKey(key);
         return key;
      } catch (Exception ex) {
         // Any failure, including a credential with no certificate or no key data, becomes code
         // 121 with a fixed message and no attached cause.
         throw new CryptoException(121, StringPool.formatInts4(599, 61, 61));
      }
   }

   public void setOption(String value) {
      this.optionValue.assign(value);
   }

   public void reportProgress(long delta) {
      // Zero and negative deltas, such as the -1 at end of stream, leave the count unchanged.
      if(delta > 0L) {
         this.processedBytes += delta;
         int percent = -1;
         // With 262144 of 1000000 bytes read this gives 26; an unknown total keeps -1, and an
         // estimate that runs short is capped at 100.
         if(this.totalBytes > 0L) {
            percent = (int)(this.processedBytes * 100L / this.totalBytes);
            if(percent > 100) {
               percent = 100;
            }
         }

         Listener2 current = this.listener;
         if(current != null) {
            current.onProgress(this.processedBytes, percent);
         }
      }
   }

   /**
    * Clearing data stops execute's no-input branch from reusing an old result. openStreams still
    * prefers a supplied stream or inputPath over these bytes.
    */
   public void feedInput(byte[] bytes) {
      this.data.reset();
      this.inputBytes.assign(bytes);
   }
}

/*
 * Runs data through a transform chosen by mode. Plain modes use a TransformBase engine; keyed
 * modes use a BinaryValue that takes keyBuffer as its key. transform feeds chunks in, finishes on
 * the last chunk and returns that output, and records in state whether the next message must reset
 * the engine first. setMode and runCommand rebuild the engine through initEngine when mode,
 * useBlockMode or japaneseLocale changes. Progress and messages go to the owner when it is a
 * Listener2.
 */
package app.format;

import java.io.IOException;
import java.io.InputStream;


public class StreamDecoder extends Environment2 {
   // 0/4: plain engine ready/finished, 1: keyed engine needs key, 2: keyed engine ready, 3: keyed engine finished
   public int state;
   public Listener2 listener = null;
   public int mode;
   public boolean finished;
   public InputStream input = null;
   public TextBuffer scratch = new TextBuffer();
   public ByteStringBuffer lineBuffer = new ByteStringBuffer();
   public boolean started;
   public int pendingStatus;
   public TransformBase engine;
   public BinaryValue altEngine;
   public TextBuffer output = new TextBuffer();
   public TextBuffer keyBuffer = new TextBuffer();
   public boolean useBlockMode = false;
   /**
    * A totalLength of 0 means the size is unknown, and advanceProgress then reports percent as -1.
    */
   public long totalLength;
   public long bytesDone;
   public boolean closeInput = false;

   public StreamDecoder(Object owner, Object driver) {
      super(driver);
      // listener stays null unless the owner is a Listener2, in which case progress and messages
      // are dropped.
      if(owner instanceof Listener2) {
         this.listener = (Listener2)owner;
      }

      // Mode 2 selects a plain engine, so the state of 0 set below matches what initEngine leaves.
      this.mode = 2;
      this.initEngine();
      this.keyBuffer.reset();
      this.lineBuffer.clear();
      this.scratch.reset();
      this.output.reset();
      // closeInput is still false here, so this call only clears input.
      this.closeStream();
      this.totalLength = 0L;
      this.bytesDone = 0L;
      this.state = 0;
      this.started = true;
      this.finished = true;
      this.pendingStatus = 1;
   }

   @Override
   public String runCommand(IniEntry entry) {
      // A bare entry reads a setting and returns it as text; a non-bare entry sets it and returns
      // an empty string.
      if(entry.matchesKey(IntFormatter.formatTripleA(31, 8, 121)) && entry.bare) {
         return ConfigLoader.startBuilder("").append(this.getResult()).toString();
      } else {
         int modes;
         int sizes;
         int shifts;
         if(entry.matchesKey(IntFormatter.formatTripleA(39, 11, 45))) {
            if(entry.bare) {
               return ConfigLoader.startBuilder("").append(this.pendingStatus).toString();
            } else {
               // pendingStatus takes effect only inside transform, for modes 17 to 20 while in
               // state 0.
               this.pendingStatus = entry.asInt();
               return "";
            }
         } else if(entry.matchesKey(IntFormatter.formatTripleA(50, 31, 50))) {
            if(entry.bare) {
               return ConfigLoader.startBuilder("").append(this.finished).toString();
            } else {
               this.finished = entry.asBoolean();
               return "";
            }
         } else if(entry.matchesKey(IntFormatter.formatTripleA(81, 19, 102))) {
            if(entry.bare) {
               return super.runCommand(entry);
            } else if(japaneseLocale == entry.asBoolean()) {
               return "";
            } else {
               super.runCommand(entry);
               this.initEngine();
               return "";
            }
         } else if(!entry.matchesKey(IntFormatter.formatTripleA(100, 15, 126))) {
            return super.runCommand(entry);
         } else if(entry.bare) {
            if(this.useBlockMode) {
               modes = 115;
               sizes = 4;
               shifts = 54;
            } else {
               modes = 119;
               sizes = 5;
               shifts = 48;
            }

            return IntFormatter.formatTripleA(modes, sizes, shifts);
         } else {
            boolean enabled = entry.asBoolean();
            // Only a real change rebuilds the engine, which discards any data already fed to it.
            if(enabled == this.useBlockMode) {
               return "";
            } else {
               this.useBlockMode = enabled;
               this.initEngine();
               return "";
            }
         }
      }
   }

   public final void closeStream() {
      try {
         // Only a stream marked with closeInput is closed, but input is cleared in finally even
         // when close fails.
         if(this.closeInput && this.input != null) {
            this.input.close();
         }
      } catch (IOException e) {
         throw new CryptoException(304, IntFormatter.formatTripleA(390, 19, 113));
      } finally {
         this.input = null;
      }
   }

   public void setMode(int value) {
      this.mode = value;
      this.initEngine();
   }

   public void advanceProgress(long bytes) {
      if(bytes > 0L) {
         this.bytesDone += bytes;
         int percent = -1;
         // Example: 50 of 200 bytes gives 25. percent is capped at 100 when more bytes arrive than
         // totalLength, and the long arithmetic keeps bytesDone * 100 from overflowing an int.
         if(this.totalLength > 0L) {
            percent = (int)(this.bytesDone * 100L / this.totalLength);
            if(percent > 100) {
               percent = 100;
            }
         }

         if(this.listener != null) {
            this.listener.onProgress(this.bytesDone, percent);
         }
      }
   }

   @Override
   public void notify(int type, String text) {
      if(this.listener != null) {
         this.listener.onMessage(type, text);
      }
   }

   public byte[] transform(byte[] bytes, boolean isLast) {
      int length = bytes.length;
      // output is filled only on the last chunk, so non-final calls return the contents of the
      // reset buffer.
      this.output.reset();

      try {
         // A finished engine is reset on the next call, so each message after a final chunk starts
         // fresh. A finished keyed engine drops back to state 1 and is keyed again.
         if(this.state == 4) {
            this.engine.reset();
            this.state = 0;
         } else if(this.state == 3) {
            this.altEngine.reset();
            this.state = 1;
         }
      } catch (CryptoException e) {
         throw new CryptoException(e);
      }

      // For modes 10 to 16, keyBuffer must hold the key before the first chunk of each message.
      if(this.state == 1) {
         try {
            CryptoUtils.initWithKey(this.altEngine, this.keyBuffer.toBytes());
         } catch (CryptoException e) {
            throw new CryptoException(e);
         }

         this.state = 2;
      } else if(this.state == 0 && this.mode <= 20 && this.mode >= 17) {
         KeccakDigest2 digest = (KeccakDigest2)this.engine;
         digest.setVariant(this.pendingStatus);
      }

      // Example in mode 2: transform(a, false) followed by transform(b, true) returns the result
      // for a then b and leaves state 4.
      if(isLast) {
         try {
            if(this.state == 2) {
               this.altEngine.finish(bytes, 0, length);
               this.output.setBytes(CryptoUtils.getOutputBytes(this.altEngine));
               this.state = 3;
            } else {
               this.engine.finish(bytes, 0, length);
               this.output.setBytes(CryptoUtils.getOutputBytes(this.engine));
               this.state = 4;
            }
         } catch (Exception e) {
            throw new CryptoException(0, CryptoException.describeCause(e));
         }
      } else {
         try {
            if(this.state == 2) {
               this.altEngine.update(bytes, 0, length);
            } else {
               this.engine.update(bytes, 0, length);
            }
         } catch (Exception e) {
            throw new CryptoException(0, CryptoException.describeCause(e));
         }
      }

      return this.output.toBytes();
   }

   public int getResult() {
      // States 1 to 3 belong to the keyed engine; states 0 and 4 belong to the plain one.
      TransformBase active = this.state != 0 && this.state != 4?this.altEngine:this.engine;
      return CryptoUtils.getBlockSize(active);
   }

   public void initEngine() {
      // Both engines are cleared first, so a failed build leaves neither engine in place.
      this.engine = null;
      this.altEngine = null;
      // engineType 2 for japaneseLocale takes precedence over 3 for useBlockMode; otherwise it is
      // 1.
      int engineType = 1;
      if(japaneseLocale) {
         engineType = 2;
      } else if(this.useBlockMode) {
         engineType = 3;
      }

      try {
         switch (this.mode) {
            case 0:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(124, 4, 106), engineType);
               this.engine.reset();
               break;
            case 1:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(128, 6, 4), engineType);
               this.engine.reset();
               break;
            case 2:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(134, 6, 65), engineType);
               this.engine.reset();
               break;
            case 3:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(140, 6, 61), engineType);
               this.engine.reset();
               break;
            case 4:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(146, 6, 27), engineType);
               this.engine.reset();
               break;
            case 5:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(172, 3, 87), engineType);
               this.engine.reset();
               break;
            case 6:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(175, 3, 49), engineType);
               this.engine.reset();
               break;
            case 7:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(178, 3, 15), engineType);
               this.engine.reset();
               break;
            case 8:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(181, 9, 43), engineType);
               this.engine.reset();
               break;
            case 9:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(190, 7, 75), engineType);
               this.engine.reset();
               break;
            case 10:
               // Modes 10 to 16 build keyed engines, ignore engineType, and set state 1 so the
               // first transform applies the key. They return before the state reset below.
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(197, 7, 95));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 11:
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(217, 8, 6));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 12:
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(255, 10, 53));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 13:
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(225, 10, 95));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 14:
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(235, 10, 91));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 15:
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(245, 10, 29));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 16:
               this.altEngine = CryptoUtils.getBinaryValue(IntFormatter.formatTripleA(204, 13, 108));
               this.altEngine.reset();
               this.state = 1;
               return;
            case 17:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(265, 8, 18), engineType);
               this.engine.reset();
               break;
            case 18:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(273, 8, 11), engineType);
               this.engine.reset();
               break;
            case 19:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(281, 8, 18), engineType);
               this.engine.reset();
               break;
            case 20:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(289, 8, 43), engineType);
               this.engine.reset();
               break;
            case 21:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(152, 10, 5), engineType);
               this.engine.reset();
               break;
            case 22:
               this.engine = CryptoUtils.getSizedAlgorithm(IntFormatter.formatTripleA(162, 10, 127), engineType);
               this.engine.reset();
               break;
            default:
               // This exception is caught below and, because both engines are null, replaced by
               // the no-engine error.
               this.state = 0;
               throw new CryptoException(101, IntFormatter.formatTripleA(297, 21, 89));
         }

         this.state = 0;
      } catch (CryptoException e) {
         // The error text tells apart a lookup that built no engine from a failure that happened
         // after an engine was built.
         if(this.engine == null && this.altEngine == null) {
            throw new CryptoException(101, IntFormatter.formatTripleA(338, 21, 65));
         } else {
            throw new CryptoException(101, IntFormatter.formatTripleA(318, 20, 85));
         }
      }
   }
}

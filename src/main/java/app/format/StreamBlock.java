/*
 * Block cipher on 8-byte blocks whose key is turned into a word table once, in the constructor.
 * advanceBlock transforms inputBuffer in place. Modes 4, 3 and 6 use expandWords, and every other
 * mode runs the mixing schedule.
 */
package app.format;

public class StreamBlock extends BlockCipherMode4 {

   public int[] table;

   public StreamBlock(byte[] key, byte[] iv, int mode, int padding, int options) {
      super(iv, 8, 8, mode, padding, options);
      this.table = WordCodec.bytesToWords(key);
      this.finished = true;
   }

   @Override
   public void advanceBlock() {
      if(this.mode == 4 || this.mode == 3 || this.mode == 6) {
         WordCodec.expandWords(this.inputBuffer, this.table);
      } else {
         byte[] block = this.inputBuffer;
         int[] table = this.table;
         // The round index starts at 63 and is passed through every mixRound call. Its result is
         // masked to 8 bits only in the last group.
         int round = 63;
         int[] words = new int[4];

         int i;
         // Four words are read at byte offsets 0, 2, 4 and 6, covering the whole 8-byte block.
         for(i = 0; i < 4; ++i) {
            words[i] = WordCodec.readWord(block, i * 2);
         }

         // Sixteen mixRound calls in groups of 5, 6 and 5, with mixFinal between the groups.
         for(i = 0; i < 5; ++i) {
            round = WordCodec.mixRound(words, table, round);
         }

         WordCodec.mixFinal(words, table);

         for(i = 0; i < 6; ++i) {
            round = WordCodec.mixRound(words, table, round);
         }

         WordCodec.mixFinal(words, table);

         for(i = 0; i < 5; ++i) {
            round = WordCodec.mixRound(words, table, round) & 255;
         }

         for(i = 0; i < 4; ++i) {
            WordCodec.writeWord(words[i], block, i * 2);
         }
      }

   }
}

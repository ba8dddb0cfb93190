package app.format;

public class HashState384 extends KeccakDigest2 {
   public HashState384() {
      this.tag = 384;
      // Rate in bytes is 200 minus twice the digest size: 200 - 384*2/8 = 104.
      this.rate = 200 - this.tag * 2 / 8;
      // The state is reset only after tag and rate are set, since it depends on them.
      this.reset();
   }

   @Override
   public Object clone() {
      // The copy is a new instance with this state copied in, so the two never share state.
      HashState384 copy = new HashState384();
      this.copyTo(copy);
      return copy;
   }
}

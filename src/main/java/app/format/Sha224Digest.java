/*
 * Reuses the Sha256Digest machinery with tag 224 and its own eight starting state words. reset
 * calls the parent reset first and then overwrites hashState, so these values replace the
 * parent's. clone copies the state into a new instance through copyTo.
 */
package app.format;

public class Sha224Digest extends Sha256Digest {
   public Sha224Digest() {
      this.tag = 224;
      this.reset();
   }

   @Override
   public Object clone() {
      Sha224Digest dup = new Sha224Digest();
      this.copyTo(dup);
      return dup;
   }

   @Override
   public void reset() {
      super.reset();
      this.hashState[0] = -1056596264;
      this.hashState[1] = 914150663;
      this.hashState[2] = 812702999;
      this.hashState[3] = -150054599;
      this.hashState[4] = -4191439;
      this.hashState[5] = 1750603025;
      this.hashState[6] = 1694076839;
      this.hashState[7] = -1090891868;
   }
}

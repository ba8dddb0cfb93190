package app.format;

import java.security.SecureRandom;

/**
 * ByteSink implementation using java.security.SecureRandom.
 * 使用 java.security.SecureRandom 的 ByteSink 实现。
 *
 */
public class SecureRandomSource2 extends ByteSink {
   public SecureRandom random = null;

   public SecureRandomSource2() {
      this.random = new SecureRandom();
   }

   @Override
   public void write(byte[] bytes) {
      this.random.nextBytes(bytes);
   }
}

/*
 * Checks the static default CryptoProvider: that it is a ProviderRegistry, how its factory methods
 * turn algorithm names into engine objects, and which exception each factory throws for a name it
 * does not know.
 */
package app.format;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class ProviderRegistryTest {
    // Digests and MACs cannot be asked for here: every TransformBase subclass reads hidden
    // strings when TransformBase loads.

    @Test
    public void defaultProviderHandsOutEnginesByName() throws Exception {
        assertTrue(CryptoProvider.current instanceof ProviderRegistry);
        assertFalse(CryptoProvider.isLegacy());
        assertTrue(CryptoProvider.forVersion(1) instanceof ProviderRegistry);

        // Two successive 32-byte writes from one source must differ, and the first must not be all
        // zero, which catches a source that is unseeded or that restarts its stream on each call.
        ByteSink random = CryptoProvider.current.newRandom("SHA1PRNG");
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.write(first);
        random.write(second);
        assertFalse(Arrays.equals(first, new byte[32]));
        assertFalse(Arrays.equals(first, second));

        assertTrue(CryptoProvider.current.newVerifier("AES") instanceof Cipher128Spec);
        assertTrue(CryptoProvider.current.newCodec("ElGamal") instanceof RsaParams);
    }

    @Test
    public void unknownNamesAreRefused() throws Exception {
        // Hasher and cipher lookups refuse with CryptoException, while the verifier and random
        // lookups below refuse with LicenseException; a caller that catches only one of the two
        // types depends on this split.
        try {
            CryptoProvider.current.newHasher("no-such-digest");
            fail();
        } catch (CryptoException expected) {
        }
        try {
            CryptoProvider.current.newCipher("hmacno-such-digest");
            fail();
        } catch (CryptoException expected) {
        }
        try {
            CryptoProvider.current.newVerifier("no-such-cipher");
            fail();
        } catch (LicenseException expected) {
        }
        try {
            CryptoProvider.current.newRandom("no-such-rng");
            fail();
        } catch (LicenseException expected) {
        }
    }
}

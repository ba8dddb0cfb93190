/*
 * Builds algorithm objects by name on request. Each factory method lowercases the name, checks it
 * against name lists filled in the constructor or against fixed names, and returns the matching
 * implementation. A name that is not accepted raises LicenseException with a message built around
 * the name as the caller gave it. Methods whose overridden signature declares no checked exception
 * pass every Throwable through sneakyThrow, so LicenseException still leaves them unchanged.
 */
package app.format;

import java.util.List;
import java.util.Vector;

public class ProviderFactory extends CryptoProvider {
    public List<String> descriptorNames;
    public List<String> variantNames;
    public List<String> hmacNames;
    public List<String> randomNames;
    public List<String> codecNames;
    /**
     * Passed to the RouteImpl, AesGcmMode and AlgorithmVariant instances; NAME below is what
     * getName returns.
     */
    public static final String PROVIDER_NAME = TextFormatter.joinTriple(2579, 6, 0);
    public static final String NAME = TextFormatter.joinTriple(2537, 42, 77);

    @Override
    public TransformBase newDigest(String alg) {
        // Digests use the same lookup as newHasher, so both accept the same names.
        return newHasher(alg);
    }

    @Override
    public BinaryValue newCipher(String alg) {
        try {
            String name = alg.toLowerCase();
            // Only the requested name is lowercased; list entries are compared as stored, so an
            // entry containing an uppercase letter could never match.
            if (!this.hmacNames.contains(name)) {
                StringBuilder builder = new StringBuilder();
                ConfigLoader.appendText(2915, 40, 13, builder, alg);
                throw new LicenseException(ConfigLoader.buildWithText(2955, 16, 26, builder));
            }
            return new HmacDigest(name);
        } catch (Throwable thrown) {
            // Any Throwable, including a NullPointerException from a null alg, is rethrown as it
            // is.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Descriptor newCodec(String alg) {
        try {
            String name = alg.toLowerCase();
            // Accepts the three descriptor names plus one extra fixed name.
            if (!this.descriptorNames.contains(name) && !(name.equals(TextFormatter.joinTriple(2740, 4, 47)))) {
                StringBuilder builder = new StringBuilder();
                ConfigLoader.appendText(2744, 40, 113, builder, alg);
                throw new LicenseException(ConfigLoader.buildWithText(2784, 16, 97, builder));
            } else
                return new AsymmetricCrypto(name);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public BlockCipherEngine newVerifier(String alg) throws LicenseException {
        String name = alg.toLowerCase();
        // Three names give RouteImpl and three others give AesGcmMode; this method declares
        // LicenseException, so it does not need sneakyThrow.
        if (name.equals(TextFormatter.joinTriple(3040, 3, 116)) ||
                name.equals(TextFormatter.joinTriple(3043, 4, 74)) ||
                name.equals(TextFormatter.joinTriple(3047, 9, 4)))
            return new RouteImpl(name, ProviderFactory.PROVIDER_NAME);
        else if (name.equals(TextFormatter.joinTriple(3056, 7, 47)) || name.equals(TextFormatter.joinTriple(3063, 6, 126)) || name.equals(TextFormatter.joinTriple(3069, 7, 49)))
            return new AesGcmMode(name, ProviderFactory.PROVIDER_NAME);
        StringBuilder builder = new StringBuilder();
        ConfigLoader.appendText(3076, 39, 14, builder, alg);
        throw new LicenseException(ConfigLoader.buildWithText(3115, 16, 44, builder));
    }

    @Override
    public TransformBase newHasher(String alg) {
        try {
            String name = alg.toLowerCase();
            if (this.variantNames.contains(name))
                return new AlgorithmVariant(name, ProviderFactory.PROVIDER_NAME);
            else if (name.equals(TextFormatter.joinTriple(2800, 3, 42)) || name.equals(TextFormatter.joinTriple(2803, 3, 89))) {
                StringBuilder builder = new StringBuilder();
                ConfigLoader.appendText(2806, 16, 21, builder, alg);
                throw new LicenseException(ConfigLoader.buildWithText(2822, 43, 24, builder));
            }
            StringBuilder builder = new StringBuilder();
            ConfigLoader.appendText(2865, 34, 84, builder, alg);
            throw new LicenseException(ConfigLoader.buildWithText(2899, 16, 50, builder));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ByteSink newRandom(String alg) throws LicenseException {
        String name = alg.toLowerCase();
        // One name is swapped for another before the list check, so the SecureRandomSource
        // receives the replacement, while an error message still shows the caller's alg.
        if (name.equals(TextFormatter.joinTriple(2971, 3, 12)))
            name = TextFormatter.joinTriple(2974, 7, 50);
        if (!this.randomNames.contains(name)) {
            StringBuilder builder = new StringBuilder();
            ConfigLoader.appendText(2981, 43, 115, builder, alg);
            throw new LicenseException(ConfigLoader.buildWithText(3024, 16, 24, builder));
        }
        return new SecureRandomSource(name);
    }

    public ProviderFactory() {
        // Vectors filled with 3 descriptor, 9 variant, 5 hmac, 2 random and 4 codec names.
        this.descriptorNames = new Vector<String>();
        this.variantNames = new Vector<String>();
        this.hmacNames = new Vector<String>();
        this.randomNames = new Vector<String>();
        this.codecNames = new Vector<String>();
        this.descriptorNames.add(TextFormatter.joinTriple(2585, 3, 14));
        this.descriptorNames.add(TextFormatter.joinTriple(2588, 5, 36));
        this.descriptorNames.add(TextFormatter.joinTriple(2593, 3, 8));
        this.variantNames.add(TextFormatter.joinTriple(2596, 4, 9));
        this.variantNames.add(TextFormatter.joinTriple(2600, 6, 94));
        this.variantNames.add(TextFormatter.joinTriple(2606, 7, 61));
        this.variantNames.add(TextFormatter.joinTriple(2613, 6, 14));
        this.variantNames.add(TextFormatter.joinTriple(2619, 7, 62));
        this.variantNames.add(TextFormatter.joinTriple(2626, 6, 101));
        this.variantNames.add(TextFormatter.joinTriple(2632, 7, 23));
        this.variantNames.add(TextFormatter.joinTriple(2639, 6, 111));
        this.variantNames.add(TextFormatter.joinTriple(2645, 7, 103));
        this.hmacNames.add(TextFormatter.joinTriple(2652, 8, 115));
        this.hmacNames.add(TextFormatter.joinTriple(2660, 10, 64));
        this.hmacNames.add(TextFormatter.joinTriple(2670, 10, 20));
        this.hmacNames.add(TextFormatter.joinTriple(2680, 10, 32));
        this.hmacNames.add(TextFormatter.joinTriple(2690, 10, 125));
        this.randomNames.add(TextFormatter.joinTriple(2700, 7, 13));
        this.randomNames.add(TextFormatter.joinTriple(2707, 10, 43));
        this.codecNames.add(TextFormatter.joinTriple(2717, 3, 40));
        this.codecNames.add(TextFormatter.joinTriple(2720, 7, 97));
        this.codecNames.add(TextFormatter.joinTriple(2727, 4, 68));
        this.codecNames.add(TextFormatter.joinTriple(2731, 9, 116));
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original Throwable is thrown; at call
        // sites T is inferred as RuntimeException, so callers need no throws clause, and the
        // RuntimeException return type lets them write throw so the compiler treats the path as
        // ended.
        throw (T) thrown;
    }
}

/*
 * Computes a combined hash by feeding the same bytes to two digests, then joins their outputs with
 * the primary first. The primary is always MD5, and the secondary is chosen in reset from a mode
 * string. reset must run before update or finish because it creates both digests. The constructor
 * calls reset, so an empty or unmatched mode makes construction fail.
 */
package app.format;

import app.format2.AddressUtils;

public class CascadeDigest extends app.format.TransformBase {
    public app.format.TransformBase primary;
    public app.format.TransformBase secondary;

    public CascadeDigest() {
        // 288 is only the starting bit length; finish recomputes it, e.g. result lengths of 16 and
        // 20 bytes give (16 + 20) * 8 = 288.
        tag = 288;
        reset();
    }

    @Override
    public void update(byte[] data, int i, int len) {
        if (data == null) {
            throw new app.format.MessageException(AddressUtils.decodeString("", 0, 4, 124));
        } else {
            primary.update(data, i, len);
            System.arraycopy(data, i, data, i, len);
            secondary.update(data, i, len);
            System.arraycopy(data, i, data, i, len);
        }
    }

    @Override
    public byte[] finish() {
        // Both digests are finished with an empty input range, so no extra bytes are hashed.
        byte[] noData = new byte[0];
        primary.finish(noData, 0, 0);
        secondary.finish(noData, 0, 0);
        byte[] primaryResult = CryptoUtils.getOutputBytes(primary);
        byte[] secondaryResult = secondary.result;
        // tag becomes the combined length in bits, and result is sized back from it in bytes.
        tag = (primaryResult.length + secondaryResult.length) * 8;
        result = new byte[tag / 8];
        System.arraycopy(primaryResult, 0, result, 0, primaryResult.length);
        System.arraycopy(secondaryResult, 0, result, primaryResult.length, secondaryResult.length);
        return result;
    }

    @Override
    public void reset() {
        try {
            primary = new MD5Digest();

            String computeMode = AddressUtils.decodeString("", 4, 4, 85);

            if (!app.format.ByteUtil.isEmpty(computeMode)) {
                // Upper-casing makes the comparison with each label ignore the case of the mode
                // string.
                computeMode = computeMode.toUpperCase();

                if (computeMode.equals(TextFormatter.formatSecond(35, 4, 67))) {
                    secondary = new Sha1Digest();
                    return;
                }
                if (computeMode.equals(TextFormatter.formatSecond(39, 3, 35))) {
                    secondary = new MD5Digest();
                    return;
                }
                if (computeMode.equals(TextFormatter.formatSecond(42, 7, 12)) || computeMode.equals(TextFormatter.formatSecond(49, 6, 39))) {
                    secondary = new Sha256Digest();
                    return;
                }
                if (computeMode.equals(TextFormatter.formatSecond(55, 7, 109)) || computeMode.equals(TransformBase.encodedLabel)) {
                    secondary = new Sha512Digest();
                    return;
                }
                if (computeMode.equals(TextFormatter.formatSecond(62, 7, 1)) || computeMode.equals(TransformBase.encodedValue)) {
                    secondary = new HashBase();
                    return;
                }
            }

            // empty or unsupported mode
            throw new app.format.LicenseException(TextFormatter.formatSecond(69, 15, 116) + computeMode + TextFormatter.formatSecond(84, 18, 26));
        } catch (Throwable thrown) {
            // Every throwable, including the LicenseException above, is rethrown as it is, without
            // being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Plain int addition wraps modulo 2^32, so 0x7FFFFFFF plus 1 gives 0x80000000 without error.
 */
package support.math.ops.basic;

// The MD5 step sum (RFC 1321 3.4): round function value, message word, table constant and the
// register, before the rotation the caller applies.
public class ConfigLoader {
    public static int step(int f, int x, int t, int a) {
        return f + x + t + a;
    }
}

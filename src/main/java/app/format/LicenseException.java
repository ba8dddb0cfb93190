/*
 * Checked exception that only carries a message string.
 */
package app.format;

public class LicenseException extends Exception {
    public LicenseException(String s) {
        super(s);
    }
}

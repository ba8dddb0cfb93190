/*
 * A check whose only behavior is returning CheckFactory.CHECK_NAME_2 from a().
 */
package app.device.info;

// check reported as untrusted installer or unknown signature
public final class InstallerCheck implements com.alrovan.ipworks3ds.sdk.m_2 {
    @Override
    public String a() {
        return CheckFactory.CHECK_NAME_2;
    }
}

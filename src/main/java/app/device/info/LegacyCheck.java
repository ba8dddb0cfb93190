/*
 * Only returns CheckFactory.CHECK_NAME_5 from a() and holds no state.
 */
package app.device.info;

// check reported as OS older than KitKat
public final class LegacyCheck implements com.alrovan.ipworks3ds.sdk.m_2 {
    @Override
    public String a() {
        return CheckFactory.CHECK_NAME_5;
    }
}

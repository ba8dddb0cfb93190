package app.device.info;

// check reported as tampered (debuggable) app
public final class TamperCheck implements com.alrovan.ipworks3ds.sdk.m_2 {
    @Override
    public String a() {
        return CheckFactory.CHECK_NAME_4;
    }
}

package app.device.info;

// check reported as emulator
public final class SimpleCheck implements com.alrovan.ipworks3ds.sdk.m_2 {
    @Override
    public String a() {
        return CheckFactory.CHECK_NAME_3;
    }
}

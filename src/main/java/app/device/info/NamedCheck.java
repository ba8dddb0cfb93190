package app.device.info;

// check reported as rooted device
public final class NamedCheck implements com.alrovan.ipworks3ds.sdk.m_2 {
    @Override
    public String a() {
        return CheckFactory.CHECK_NAME_1;
    }
}

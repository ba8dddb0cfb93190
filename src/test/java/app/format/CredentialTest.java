package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A store entry as KeyStoreManager.load and getEntries ask for it. Only what runs is tested:
 * KeyStoreManager can't be made here (its fields read Environment2, which reads hidden strings
 * when it loads), and a taken entry's details go into a BlockInfo, whose fields read
 * Environment2 too. So this checks that the store is opened and that a subject not exactly in
 * it takes nothing.
 */
public class CredentialTest {

    @Test
    public void storeOpenedAndOnlyTheExactSubjectTaken() throws Exception {
        File file = new File(Files.createTempDirectory("jks").toFile(), "s.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "a", "-dname", "CN=A, O=Test", "-storetype", "JKS",
                "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret").start();
        assertEquals(0, keytool.waitFor());
        byte[] store = Files.readAllBytes(file.toPath());

        Credential none = new Credential(5, store, "secret", "CN=A", new byte[0]);
        assertNull(none.data);
        assertFalse(none.hasPrivateKey());
        try {
            new Credential(4, file.getPath().getBytes(), "wrong", "CN=A, O=Test", new byte[0]);
            fail();
        } catch (CryptoException expected) {
        }
    }
}

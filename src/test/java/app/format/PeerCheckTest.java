/*
 * Feeds one certificate to TlsProtocolHandler.PeerCheck and checks that the owner callback has the
 * final word: a refusal throws only when the third constructor flag is set, and an acceptance lets
 * the check pass.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;

// The trust check both TLS paths use (TlsProtocolHandler and SslConnection), on a self-signed
// certificate that the platform's check refuses. The paths themselves stop earlier: Environment2's
// class init reads a hidden string.
public class PeerCheckTest {
    /**
     * Base64 of a DER certificate, decoded and parsed as X.509 at the start of the test.
     */
    static final String CERT = "MIIBfzCCASWgAwIBAgIUW2gk4yldTZKCO4MlKuF5VnhmQuswCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJbG9jYWxo" +
            "b3N0MCAXDTI2MTIxNDE2MDM0N1oYDzIxMjYxMTIwMTYwMzQ3WjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcq" +
            "hkjOPQIBBggqhkjOPQMBBwNCAATYfVBJW6gf34tznIyFsSGQtoKgjqK3H4dQTbviAtmmg+zezFavj6KcN3KXTDyT" +
            "4XMH0DDJ6rekEZxbEIEITWnEo1MwUTAdBgNVHQ4EFgQUgIc3/5+zlZw5zLK+pcGAMzM0qR0wHwYDVR0jBBgwFoAU" +
            "gIc3/5+zlZw5zLK+pcGAMzM0qR0wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEAt82ThIOb+11G" +
            "cU7XH7jhUF1/SESVpSdupNe2RrYcPHICIAWM0DkeEHd+CugBcpGrTzVZz5rp4vzoE0AK4TAj/hry";

    @Test
    public void ownerVerdictDecidesAndStrictRefusesAnUnacceptedCertificate() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
        X509Certificate[] chain = {cert};
        // One-element arrays let the anonymous callback record the reason it was given and read a
        // verdict that the test changes later.
        final String[] info = {null};
        final boolean[] ownerAccepts = {false};
        ResultCallback owner = new ResultCallback() {
            public void handle(byte[] data, String subject, String issuer, String detail, boolean[] accept) {
                info[0] = detail;
                // The callback answers through accept[0] rather than through a return value.
                accept[0] = ownerAccepts[0];
            }

            public void logMessage(String message) {
            }
        };
        try {
            // The owner refuses and the third flag is set, so this call must throw.
            new TlsProtocolHandler.PeerCheck(owner, true, true).checkServerTrusted(chain, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException e) {
            // The exception's message is the certificate's subject name.
            assertEquals("CN=localhost", e.getMessage());
        }
        // The platform's refusal reaches the owner as its reason.
        assertTrue(info[0].length() > 0);
        // With the same refusal and the third flag false, no exception is thrown.
        new TlsProtocolHandler.PeerCheck(owner, true, false).checkServerTrusted(chain, "ECDHE_ECDSA");
        ownerAccepts[0] = true;
        // Once the owner accepts, the check with the third flag set passes.
        new TlsProtocolHandler.PeerCheck(owner, true, true).checkServerTrusted(chain, "ECDHE_ECDSA");
    }
}

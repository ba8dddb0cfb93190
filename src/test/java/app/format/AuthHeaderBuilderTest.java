/*
 * Checks that AuthHeaderBuilder.extractParam pulls single values out of a Digest challenge,
 * whether they stand alone or hold commas inside quotes.
 */
package app.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Digest challenge parsing. Building the Basic/Digest header stops at a hidden string (the
 * constructor's default algorithm and every parameter name come from TextTable).
 */
public class AuthHeaderBuilderTest {

    @Test
    public void digestChallengeParameters() {
        // RFC 2617 section 3.5; the quoted qop holds a comma.
        String challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
            + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
        assertEquals("auth,auth-int", AuthHeaderBuilder.extractParam(challenge, "qop"));
        assertEquals("dcd98b7102dd2f0e8b11d0f600bfb0c093", AuthHeaderBuilder.extractParam(challenge, "nonce"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", AuthHeaderBuilder.extractParam(challenge, "opaque"));
        // A parameter that is absent from the challenge yields the empty string, not null.
        assertEquals("", AuthHeaderBuilder.extractParam(challenge, "stale"));
    }
}

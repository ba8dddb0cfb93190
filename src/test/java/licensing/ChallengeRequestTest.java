/*
 * Tests ChallengeRequest against a local HTTP server at /acs. Each POST body is parsed as JSON
 * into received, and each reply is the next string taken from answers, so a test must queue one
 * answer per request before calling validate. Before each test, the client gets a 5 s timeout, a
 * session id, and both transaction ids with the server's URL. The tests then check the CReq fields
 * the client sent, the content it parsed from each CRes, and the codes ProtocolException carries.
 */
package licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ChallengeRequestTest {
    HttpServer server;
    final List<JSONObject> received = new ArrayList<>();
    final List<String> answers = new ArrayList<>();
    ChallengeRequest client;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port. The client's URL is built afterwards from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/acs", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // A body that is not JSON throws from the handler, so that exchange fails instead of
            // being recorded.
            try {
                received.add(new JSONObject(body.toString("UTF-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // remove(0) throws IndexOutOfBoundsException when a test queued too few answers, so an
            // unplanned request gets no reply.
            byte[] answer = answers.remove(0).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string's char count, which can differ
            // for non-ASCII text.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        client = new ChallengeRequest();
        client.timeoutMillis = 5000;
        client.setSessionId("sdk-1");
        // srv-1 and acs-1 come back in every CReq as threeDSServerTransID and acsTransID. sdk-1
        // comes back as sdkTransID.
        client.setTransaction("srv-1", "acs-1", "http://127.0.0.1:" + server.getAddress().getPort() + "/acs");
    }

    @After
    public void stop() {
        // stop(0) closes at once, with no wait for exchanges still running.
        server.stop(0);
    }

    @Test
    public void submitSendsCreqAndReadsNextScreen() throws Exception {
        // First reply: acsUiType "02" is expected as the number 2, challengeSelectInfo as the keys
        // sms then mail, and completion "N" leaves skipChallenge false.
        answers.add("{\"messageType\":\"CRes\",\"acsUiType\":\"02\",\"challengeInfoHeader\":\"Pick\","
                + "\"challengeInfoTextIndicator\":\"Y\",\"submitAuthenticationLabel\":\"Go\","
                + "\"issuerImage\":{\"medium\":\"http://127.0.0.1/i.png\"},"
                + "\"challengeSelectInfo\":[{\"sms\":\"By SMS\"},{\"mail\":\"By mail\"}],\"challengeCompletionInd\":\"N\"}");
        // Second reply: completion "Y" is expected to set skipChallenge, and transStatus "Y" to
        // show up as resultText.
        answers.add("{\"messageType\":\"CRes\",\"transStatus\":\"Y\",\"challengeCompletionInd\":\"Y\"}");

        // The session named "model" is expected to put "Pixel 8" into the first request as a
        // top-level field.
        client.getSessions().add(new BaseSession("model", "Pixel 8", 1, 3));
        client.validate();
        assertEquals("Pixel 8", received.get(0).getString("model"));
        assertEquals(2, client.content.uiType);
        assertEquals("Pick", client.content.headerText.text());
        assertEquals("Y", client.content.logoFlag.text());
        assertEquals("Go", client.content.submitText.text());
        assertEquals("http://127.0.0.1/i.png", client.content.issuerImage.text());
        // The expected order is the JSON array's order, so the selection map must keep insertion
        // order.
        assertEquals("[sms, mail]", client.getSelection().keySet().toString());
        assertFalse(client.content.skipChallenge);

        // The input is expected to go out as challengeDataEntry, and whitelisting true as
        // whitelistingDataEntry "Y".
        client.setInput("mail");
        client.setWhitelisted(true);
        client.validate();
        JSONObject creq = received.get(1);
        assertEquals("CReq", creq.getString("messageType"));
        assertEquals("srv-1", creq.getString("threeDSServerTransID"));
        assertEquals("acs-1", creq.getString("acsTransID"));
        assertEquals("sdk-1", creq.getString("sdkTransID"));
        // The second request carries "001", zero-padded to three digits.
        assertEquals("001", creq.getString("sdkCounterStoA"));
        assertEquals("mail", creq.getString("challengeDataEntry"));
        assertEquals("Y", creq.getString("whitelistingDataEntry"));
        // The first request went out before any input was set, so it carried no
        // challengeDataEntry.
        assertFalse(received.get(0).has("challengeDataEntry"));
        assertTrue(client.content.skipChallenge);
        assertEquals("Y", client.content.resultText.text());
    }

    @Test
    public void errorMessageThrowsAcsCodePlus1000AndSettingsReadIt() throws Exception {
        // An Erro message with errorCode "402" is expected as ProtocolException code 1402, that is
        // 402 plus 1000, with errorDescription as the message.
        answers.add("{\"messageType\":\"Erro\",\"errorCode\":\"402\",\"errorDescription\":\"Timed out\",\"errorDetail\":\"ACS\"}");
        // The name=value text is expected as a field of the next request: challengeCancel "04",
        // checked below.
        client.sendCommand("challengeCancel=04");
        try {
            client.validate();
            fail();
        } catch (ProtocolException e) {
            assertEquals(1402, e.code);
            assertEquals("Timed out", e.getMessage());
        }
        assertEquals("04", received.get(0).getString("challengeCancel"));
        // config reads fields of the last message received, by name. A field that message lacked,
        // acsCounterAtoS here, throws ProtocolException.
        assertEquals("402", client.config("errorCode"));
        assertEquals("ACS", client.config("errorDetail"));
        try {
            client.config("acsCounterAtoS");
            fail();
        } catch (ProtocolException expected) {
        }
    }

    @Test
    public void htmlScreenReadsAcsHtmlAndSendsItsFormData() throws Exception {
        String html = "<form action=\"https://emv3ds/challenge\"><input name=\"otp\"></form>";
        // acsHTML is URL-safe Base64 without padding, and content.html is expected to hold the
        // decoded markup.
        answers.add("{\"messageType\":\"CRes\",\"acsUiType\":\"05\",\"acsHTML\":\""
                + Base64.getUrlEncoder().withoutPadding().encodeToString(html.getBytes(StandardCharsets.UTF_8)) + "\"}");
        answers.add("{\"messageType\":\"CRes\",\"challengeCompletionInd\":\"Y\"}");
        client.validate();
        assertEquals(html, client.content.html.text());
        // On this HTML screen (type "05") the input is expected as challengeHTMLDataEntry, not
        // challengeDataEntry.
        client.setInput("otp=123456");
        client.validate();
        assertEquals("otp=123456", received.get(1).getString("challengeHTMLDataEntry"));
        assertFalse(received.get(1).has("challengeDataEntry"));
    }

    @Test
    public void transportFailureIsASdkCodeBelow1000() {
        // With the server stopped, the request cannot connect. Its code must stay below 1000,
        // apart from ACS codes, which are raised by 1000.
        server.stop(0);
        try {
            client.validate();
            fail();
        } catch (ProtocolException e) {
            assertTrue(e.code < 1000);
        }
    }
}

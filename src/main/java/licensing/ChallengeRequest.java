/*
 * Drives the challenge exchange with the ACS as JSON over HTTP POST. Callers fill the pending
 * request through setInput, setWhitelisted, setOobContinue or config, then call validate. validate
 * merges in the sessions and protocol fields, posts through post, keeps the raw answer in response
 * and parses a CRes into content for the screens. request, response, content and counter carry
 * state from one step to the next, and reset returns all of them to the start. Failures come as a
 * ProtocolException whose code tells the source: 1 no address, 2 bad setting, 3 malformed or
 * unexpected message, 4 non-200 status, 5 I/O failure, over 1000 an ACS error.
 */
package licensing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import protocol.SessionList;

/**
 * The 3-D Secure challenge client: sends each challenge request (CReq) to the ACS and reads its
 * answer (CRes, or an error message) into content. Request fields are set by setInput,
 * setWhitelisted, setOobContinue and by settings "name=value"; a bare name reads that field of the
 * last answer, and throws when the answer has no such field. Each request also carries the
 * device parameters and warnings held in sessions, each under its own name.
 */
public class ChallengeRequest {
    public static final String MESSAGE_VERSION = "2.1.0";

    public final Content content = new Content();
    public final SessionList sessions = new SessionList();
    /**
     * Pending fields of the next CReq; validate sends a copy of it and then drops the one-step
     * entries from it.
     */
    public JSONObject request = new JSONObject();
    /**
     * Raw JSON of the last answer, error messages included; a bare-name config reads from it.
     */
    public JSONObject response = new JSONObject();
    public String acsUrl;
    public String serverTransactionId;
    public String acsTransactionId;
    public String sdkTransactionId;
    /**
     * Random per instance, so every new client has a new value; getToken returns it.
     */
    public final String sdkAppId = UUID.randomUUID().toString();
    /**
     * Number of the next CReq; validate raises it before posting, so a failed send still uses up
     * its number.
     */
    public int counter;
    /**
     * Used for both the connect timeout and the read timeout of each post, in milliseconds; a read
     * that waits longer for data fails with code 5.
     */
    public int timeoutMillis = 30000;

    /** A text of the challenge screen. */
    public static class Text {
        /**
         * Starts empty, so a screen shown before any answer reads empty texts rather than null.
         */
        public String value = "";

        public String text() {
            return value;
        }
    }

    /** What the last answer gives the challenge screen. */
    public static class Content {
        public final Text headerText = new Text();
        public final Text infoText = new Text();
        public final Text logoFlag = new Text();
        public final Text infoLabel = new Text();
        public final Text continueText = new Text();
        public final Text submitText = new Text();
        public final Text resendText = new Text();
        public final Text whyLabel = new Text();
        public final Text whyText = new Text();
        public final Text expandableLabel = new Text();
        public final Text expandableText = new Text();
        public final Text whitelistText = new Text();
        public final Text oobText = new Text();
        public final Text issuerImage = new Text();
        public final Text schemeImage = new Text();
        public final Text resultText = new Text();
        public final Text html = new Text();
        /**
         * A LinkedHashMap keeps the options in answer order; a key repeated in a later option
         * keeps its first position but takes the later text.
         */
        public final Map<String, String> selection = new LinkedHashMap<>();
        public int uiType;
        public boolean skipChallenge;

        public void read(JSONObject cres) {
            // Every field falls back to a default when absent, so a partial answer leaves no stale
            // text from the previous one.
            headerText.value = cres.optString("challengeInfoHeader", "");
            infoText.value = cres.optString("challengeInfoText", "");
            logoFlag.value = cres.optString("challengeInfoTextIndicator", "");
            infoLabel.value = cres.optString("challengeInfoLabel", "");
            continueText.value = cres.optString("oobContinueLabel", "");
            submitText.value = cres.optString("submitAuthenticationLabel", "");
            resendText.value = cres.optString("resendInformationLabel", "");
            whyLabel.value = cres.optString("whyInfoLabel", "");
            whyText.value = cres.optString("whyInfoText", "");
            expandableLabel.value = cres.optString("expandInfoLabel", "");
            expandableText.value = cres.optString("expandInfoText", "");
            whitelistText.value = cres.optString("whitelistingInfoText", "");
            oobText.value = cres.optString("challengeAdditionalInfoText", "");
            // Images take the medium address when present, else the high one, else an empty
            // string.
            issuerImage.value = imageUrl(cres.optJSONObject("issuerImage"));
            schemeImage.value = imageUrl(cres.optJSONObject("psImage"));
            resultText.value = cres.optString("transStatus", "");
            // acsHTML is base64url-encoded.
            html.value = new String(Base64.getUrlDecoder().decode(cres.optString("acsHTML", "")), StandardCharsets.UTF_8);
            // A missing or non-numeric type becomes 0; "05" parses to 5, the HTML type that
            // setInput checks.
            uiType = parseInt(cres.optString("acsUiType", "0"));
            // Only an exact Y counts; an absent field means N.
            skipChallenge = "Y".equals(cres.optString("challengeCompletionInd", "N"));
            // Cleared first, so options of an earlier answer never carry over.
            selection.clear();
            JSONArray options = cres.optJSONArray("challengeSelectInfo");
            // A missing array or a non-object entry is skipped; each object can add several
            // options, one per key.
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option != null) {
                    for (Iterator<String> keys = option.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        selection.put(key, option.optString(key, ""));
                    }
                }
            }
        }

        static String imageUrl(JSONObject image) {
            // For {medium: a, high: b} this gives a; for {high: b} it gives b.
            return image == null ? "" : image.optString("medium", image.optString("high", ""));
        }

        static int parseInt(String value) {
            try {
                // Anything that is not a plain integer, null included, becomes 0 instead of
                // throwing.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public void sendCommand(String command) throws ProtocolException {
        // The value that config returns for a bare name is dropped here.
        config(command);
    }

    public String config(String setting) throws ProtocolException {
        // Null and empty both fail with code 2 before any parsing.
        if (setting == null || setting.length() == 0) {
            throw new ProtocolException(2, "empty setting");
        }
        // Splits at the first =, so a=b=c sets field a to b=c, and a= removes a through put.
        int eq = setting.indexOf('=');
        if (eq < 0) {
            // A field holding JSON null comes back as the text null, since opt returns
            // JSONObject.NULL for it, not null.
            Object value = response.opt(setting);
            if (value == null) {
                throw new ProtocolException(2, "no field " + setting);
            }
            return value.toString();
        }
        put(setting.substring(0, eq), setting.substring(eq + 1));
        return "";
    }

    public void reset() throws ProtocolException {
        // New objects rather than cleared ones, so code still holding the old request or response
        // keeps their contents.
        request = new JSONObject();
        response = new JSONObject();
        // Reading the empty answer resets every text of content to its default and empties
        // selection.
        content.read(response);
        sessions.clear();
        // The next CReq is numbered 000 again.
        counter = 0;
    }

    public SessionList getSessions() {
        return sessions;
    }

    public void setSessionId(String sessionId) {
        this.sdkTransactionId = sessionId;
    }

    public String getToken() {
        return sdkAppId;
    }

    public void setTransaction(String serverTransactionId, String acsTransactionId, String acsUrl) {
        this.serverTransactionId = serverTransactionId;
        this.acsTransactionId = acsTransactionId;
        this.acsUrl = acsUrl;
    }

    // The HTML screen (ACS UI type 05) sends its form's data as challengeHTMLDataEntry.
    public void setInput(String input) throws ProtocolException {
        // The choice follows uiType of the last answer, so the answer must have been read before
        // this is called.
        put(content.uiType == 5 ? "challengeHTMLDataEntry" : "challengeDataEntry", input);
    }

    public void setWhitelisted(boolean whitelisted) throws ProtocolException {
        // Unlike data entry, this field stays in request after validate and goes with every later
        // CReq until it is changed.
        put("whitelistingDataEntry", whitelisted ? "Y" : "N");
    }

    public void setOobContinue(boolean oobContinue) {
        if (oobContinue) {
            try {
                // Sent as the JSON boolean true, not as the text Y.
                request.put("oobContinue", true);
            } catch (JSONException ignored) {
            }
        } else {
            // Removed rather than sent as false; validate also drops it after each send.
            request.remove("oobContinue");
        }
    }

    public Map<String, String> getSelection() {
        // The live map, not a copy: the next read clears and refills it.
        return content.selection;
    }

    // An empty or null value removes the field.
    void put(String name, String value) throws ProtocolException {
        if (value == null || value.length() == 0) {
            request.remove(name);
            return;
        }
        try {
            request.put(name, value);
        } catch (JSONException e) {
            throw new ProtocolException(2, e.getMessage(), e);
        }
    }

    /**
     * Sends the CReq built from the request fields and reads the answer. An error message from
     * the ACS throws with its code plus 1000; the step's entries are cleared either way.
     */
    public void validate() throws ProtocolException {
        // Checked before anything is built, so a missing address does not use up a counter number.
        if (acsUrl == null || acsUrl.length() == 0) {
            throw new ProtocolException(1, "no ACS URL");
        }
        JSONObject answer;
        try {
            // Copies through text so that the fields added below never land in request itself.
            JSONObject creq = new JSONObject(request.toString());
            // Session entries go in after the request fields and can override them; the protocol
            // fields put after them override both.
            for (BaseSession item : sessions) {
                creq.put(item.entry.getSource(), item.entry.getTarget());
            }
            creq.put("messageType", "CReq");
            creq.put("messageVersion", MESSAGE_VERSION);
            creq.put("threeDSServerTransID", serverTransactionId);
            creq.put("acsTransID", acsTransactionId);
            creq.put("sdkTransID", sdkTransactionId);
            // Counter 7 is sent as 007 and becomes 8; past 999 the text grows to four digits.
            creq.put("sdkCounterStoA", String.format("%03d", counter++));
            // Dropped from request before the post, so even after a failed send the next CReq does
            // not repeat the answer.
            request.remove("challengeDataEntry");
            request.remove("challengeHTMLDataEntry");
            request.remove("oobContinue");
            // A body that is not a JSON object throws JSONException and ends as code 3.
            answer = new JSONObject(post(creq.toString()));
        } catch (JSONException e) {
            throw new ProtocolException(3, e.getMessage(), e);
        }
        // Stored before the type checks, so config can also read the fields of an error message.
        response = answer;
        String type = answer.optString("messageType", "");
        if ("Erro".equals(type)) {
            // errorCode 203 gives 1203; a missing or non-numeric code gives 1000.
            throw new ProtocolException(1000 + Content.parseInt(answer.optString("errorCode", "0")),
                    answer.optString("errorDescription", ""));
        }
        if (!"CRes".equals(type)) {
            // Any other type, a missing one included, fails as code 3 and leaves content as it
            // was.
            throw new ProtocolException(3, "unexpected message type " + type);
        }
        try {
            content.read(answer);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException(3, e.getMessage(), e);
        }
    }

    String post(String body) throws ProtocolException {
        HttpURLConnection connection = null;
        try {
            // Each call opens a new connection to acsUrl; a malformed address throws an
            // IOException and ends as code 5.
            connection = (HttpURLConnection) new URL(acsUrl).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream finishes the body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status but 200, other 2xx codes included, fails here without reading the
                // body; ProtocolException is not an IOException, so the catch below passes it on
                // unchanged.
                throw new ProtocolException(4, "HTTP " + status);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                // read returns -1 at the end of the body, which ends the loop.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ProtocolException(5, e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        }
    }
}

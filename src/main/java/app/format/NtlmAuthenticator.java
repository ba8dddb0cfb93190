/*
 * Turns each round of a proxy challenge into raw NTLM bytes and keeps a per-object trace of the
 * messages sent. createResponse picks the step from the challenge: none or too short yields
 * NEGOTIATE; otherwise it derives an NTLMv2 hash from the password, builds the client blob and
 * lays out the AUTHENTICATE message as header, field descriptors and payload. header and hmac
 * serve both steps.
 */
package app.format;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the NTLM messages of a proxy's NTLM or Negotiate challenge (MS-NLMP): the NEGOTIATE
 * message first, then the AUTHENTICATE message with an NTLMv2 response to the server's
 * CHALLENGE message.
 */
public class NtlmAuthenticator {
    /**
     * Flags sent in NEGOTIATE and later ANDed with the server's flags for AUTHENTICATE.
     */
    public static final int FLAGS = 0x00000001 | 0x00000200 | 0x00008000 | 0x00080000 | 0x20000000 | 0x80000000;

    public boolean server;
    public boolean useSsl;
    public boolean dynamicMode;
    public boolean secure = false;
    public Credential serverCert = null;
    public String targetName = "";
    public String serverInfo = "";
    public String challengeText = "";
    public boolean sessionFlag = false;
    public boolean enabled = true;
    public StringBuffer trace = new StringBuffer();

    public NtlmAuthenticator(boolean server, boolean useSsl, boolean dynamicMode) {
        this.server = server;
        this.useSsl = useSsl;
        this.dynamicMode = dynamicMode;
    }

    public String describe() {
        return trace.toString();
    }

    // The NEGOTIATE message when there is no challenge yet, else the AUTHENTICATE message; null
    // when authentication is turned off.
    public byte[] createResponse(String scheme, String user, String domain, String password, String host, byte[] challenge) throws Exception {
        if (!enabled) {
            return null;
        }
        // 32 bytes is the least input from which the server challenge at bytes 24-31 can be read;
        // shorter input starts over with NEGOTIATE.
        if (challenge == null || challenge.length < 32) {
            // Bytes after the flags stay zero, so the domain and workstation fields are empty.
            byte[] msg = header(1, 32);
            ByteUtil.writeLongLE(FLAGS, msg, 12, 4);
            trace.append(scheme).append(" 1\r\n");
            return msg;
        }
        byte[] serverChallenge = new byte[8];
        System.arraycopy(challenge, 24, serverChallenge, 0, 8);
        byte[] targetInfo = new byte[0];
        // Target info is copied only when its descriptor, length at 40 and offset at 44, lies
        // inside the challenge; otherwise the blob carries none.
        if (challenge.length >= 48) {
            int len = ByteUtil.readInt(challenge, 40, 2, true);
            int off = ByteUtil.readInt(challenge, 44, 4, true);
            if (len > 0 && off + len <= challenge.length) {
                targetInfo = new byte[len];
                System.arraycopy(challenge, off, targetInfo, 0, len);
            }
        }
        Md4Digest md4 = new Md4Digest();
        byte[] pass = password.getBytes("UTF-16LE");
        md4.update(pass, 0, pass.length);
        // NT hash: MD4 of the UTF-16LE password.
        byte[] ntHash = md4.finish();
        // Only the user name is uppercased; the domain is used as given.
        byte[] v2Hash = hmac(ntHash, (user.toUpperCase() + domain).getBytes("UTF-16LE"));
        byte[] clientNonce = new byte[8];
        new SecureRandom().nextBytes(clientNonce);
        // FILETIME: 100 ns units since 1601-01-01.
        long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
        // Blob: version bytes 1,1 at 0-1, timestamp at 8, client nonce at 16, target info from 28,
        // then four zero bytes; the gaps stay zero.
        byte[] blob = new byte[28 + targetInfo.length + 4];
        blob[0] = 1;
        blob[1] = 1;
        ByteUtil.writeLongLE(time, blob, 8, 8);
        System.arraycopy(clientNonce, 0, blob, 16, 8);
        System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);
        byte[] ntProof = hmac(v2Hash, ByteUtil.concatBytes(serverChallenge, blob));
        byte[] ntResponse = ByteUtil.concatBytes(ntProof, blob);
        // LMv2 response: 16 bytes of HMAC followed by the 8-byte nonce.
        byte[] lmResponse = ByteUtil.concatBytes(hmac(v2Hash, ByteUtil.concatBytes(serverChallenge, clientNonce)), clientNonce);
        byte[] domainBytes = domain.getBytes("UTF-16LE");
        byte[] userBytes = user.getBytes("UTF-16LE");
        byte[] hostBytes = host.getBytes("UTF-16LE");
        // The empty last entry gives a zero-length session key field.
        byte[][] fields = {lmResponse, ntResponse, domainBytes, userBytes, hostBytes, new byte[0]};
        // A 64-byte fixed header precedes the payload.
        int size = 64;
        for (int i = 0; i < fields.length; i++) {
            size += fields[i].length;
        }
        byte[] msg = header(3, size);
        int pos = 64;
        for (int i = 0; i < fields.length; i++) {
            // Descriptor i sits at 12 + 8i: length, max length, offset. Example: a 24-byte LM
            // response gets 24, 24, 64, so the NT response starts at 88; the six descriptors end
            // at 60, where the flags go.
            int at = 12 + 8 * i;
            ByteUtil.writeLongLE(fields[i].length, msg, at, 2);
            ByteUtil.writeLongLE(fields[i].length, msg, at + 2, 2);
            ByteUtil.writeLongLE(pos, msg, at + 4, 4);
            System.arraycopy(fields[i], 0, msg, pos, fields[i].length);
            pos += fields[i].length;
        }
        // The server's flags, kept only where this side offered them.
        ByteUtil.writeLongLE(ByteUtil.readInt(challenge, 20, 4, true) & FLAGS, msg, 60, 4);
        trace.append(scheme).append(" 3\r\n");
        return msg;
    }

    public static byte[] header(int type, int size) {
        byte[] msg = new byte[size];
        // Eight-byte signature, then the message type at offset 8.
        byte[] signature = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
        System.arraycopy(signature, 0, msg, 0, 8);
        ByteUtil.writeLongLE(type, msg, 8, 4);
        return msg;
    }

    public static byte[] hmac(byte[] key, byte[] data) throws Exception {
        // A new Mac per call, so calls share no MAC state.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }
}

/*
 * Keeps HPACK entries in one Vector addressed directly by HPACK index. The constructor fills slot
 * 0 with a placeholder and slots 1 to 61 from STATIC_TABLE. add inserts at slot 62, so earlier
 * dynamic entries each move up by one index. trimTo drops entries from the end, where the oldest
 * sit. add enforces no size limit; only trimTo evicts.
 */
package app.format;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * HPACK header table (RFC 7541 section 2.3): index 1 to 61 is the static table of Appendix A,
 * the dynamic entries follow from index 62, newest first. Entry 0 is unused.
 */
public class HeaderTable {
	public static final String[][] STATIC_TABLE = {
		{":authority", ""}, {":method", "GET"}, {":method", "POST"}, {":path", "/"},
		{":path", "/index.html"}, {":scheme", "http"}, {":scheme", "https"}, {":status", "200"},
		{":status", "204"}, {":status", "206"}, {":status", "304"}, {":status", "400"},
		{":status", "404"}, {":status", "500"}, {"accept-charset", ""},
		{"accept-encoding", "gzip, deflate"}, {"accept-language", ""}, {"accept-ranges", ""},
		{"accept", ""}, {"access-control-allow-origin", ""}, {"age", ""}, {"allow", ""},
		{"authorization", ""}, {"cache-control", ""}, {"content-disposition", ""},
		{"content-encoding", ""}, {"content-language", ""}, {"content-length", ""},
		{"content-location", ""}, {"content-range", ""}, {"content-type", ""}, {"cookie", ""},
		{"date", ""}, {"etag", ""}, {"expect", ""}, {"expires", ""}, {"from", ""}, {"host", ""},
		{"if-match", ""}, {"if-modified-since", ""}, {"if-none-match", ""}, {"if-range", ""},
		{"if-unmodified-since", ""}, {"last-modified", ""}, {"link", ""}, {"location", ""},
		{"max-forwards", ""}, {"proxy-authenticate", ""}, {"proxy-authorization", ""},
		{"range", ""}, {"referer", ""}, {"refresh", ""}, {"retry-after", ""}, {"server", ""},
		{"set-cookie", ""}, {"strict-transport-security", ""}, {"transfer-encoding", ""},
		{"user-agent", ""}, {"vary", ""}, {"via", ""}, {"www-authenticate", ""}};

	public Vector entries = new Vector();

	public HeaderTable() {
		entries.add(new NameValuePair("", ""));
		for (int i = 0; i < STATIC_TABLE.length; i++)
			entries.add(new NameValuePair(STATIC_TABLE[i][0], STATIC_TABLE[i][1]));
	}

	public NameValuePair get(int index) {
		// Index 0 would reach the placeholder entry, so it is rejected like any index past the
		// end.
		if (index <= 0 || index >= entries.size())
			throw new CryptoException(1, "HPACK index out of range: " + index);
		return (NameValuePair) entries.get(index);
	}

	public void add(String name, String value) {
		// STATIC_TABLE.length + 1 is 62, the first dynamic slot, which keeps the newest entry at
		// the lowest dynamic index.
		entries.insertElementAt(new NameValuePair(name, value), STATIC_TABLE.length + 1);
	}

	/** Evicts the oldest dynamic entries until their size (RFC 7541 4.1) fits maxSize. */
	public void trimTo(int maxSize) {
		int total = 0;
		for (int i = STATIC_TABLE.length + 1; i < entries.size(); i++)
			total += entrySize((NameValuePair) entries.get(i));
		// The size check stops at the static part, so trimTo(0) removes every dynamic entry and
		// nothing more.
		while (total > maxSize && entries.size() > STATIC_TABLE.length + 1) {
			total -= entrySize((NameValuePair) entries.remove(entries.size() - 1));
		}
	}

	static int entrySize(NameValuePair e) {
		// Size counts UTF-8 bytes plus 32; e.g. name "ab" and value "c" give 2 + 1 + 32 = 35.
		return e.name.getBytes(StandardCharsets.UTF_8).length + e.value.getBytes(StandardCharsets.UTF_8).length + 32;
	}
}

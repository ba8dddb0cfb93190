/*
 * Reads string values from the Windows registry through java.util.prefs. Class loading uses
 * reflection to look up private methods on the runtime Preferences class, trying int-handle
 * signatures first and long-handle ones second, and records the choice in useLongVariant.
 * readRegistryValue picks the system or user root and calls readValue, which opens the key,
 * queries the value and closes the key. When the query yields null, it falls back to running an
 * external command through execAndParseOutput. StreamDrainer collects that command's standard
 * output on its own thread.
 */
package app.format;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class WinRegistry {
	    private static final int HKEY_LOCAL_MACHINE = 0x80000002;
	    private static final int HKEY_CURRENT_USER = 0x80000001;
	    /**
	     * Access mask passed when opening a key for reading.
	     */
	    private static final int KEY_READ = 0x20019;
	    public static Preferences userPrefs = Preferences.userRoot();
		public static Preferences systemPrefs = Preferences.systemRoot();
	    public static Class<? extends Preferences> prefsClass = userPrefs.getClass();
	    public static Method openKey = null;
		public static Method openKey64 = null;
	    public static Method closeKey = null;
		public static Method closeKey64 = null;
	    public static Method queryValueEx = null;
		public static Method queryValueEx64 = null;
	    public static Method setValueEx = null;
		public static Method setValueEx64 = null;
		public static Method createKey = null;
		public static Method createKey64 = null;
		public static Method deleteValue = null;
		public static Method deleteValue64 = null;
		public static Method deleteKey = null;
		public static Method deleteKey64 = null;
		public static Method queryInfoKey = null;
		public static Method queryInfoKey64 = null;
		public static Method enumValue = null;
		public static Method enumValue64 = null;
		public static Method enumKey = null;
		public static Method enumKey64 = null;
		/**
		 * Set only when every long-handle lookup succeeded; readValue then calls the 64 fields
		 * instead of the int ones.
		 */
		public static boolean useLongVariant = false;

		static {
			try {
				openKey = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(0, 17, 44), new Class[] {int.class, byte[].class, int.class});
				if (openKey != null)
					openKey.setAccessible(true);
				closeKey = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(17, 18, 64), new Class[] {int.class});
				if (closeKey != null)
					closeKey.setAccessible(true);
				queryValueEx = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(35, 22, 110), new Class[] {int.class, byte[].class});
				if (queryValueEx != null)
					queryValueEx.setAccessible(true);
				setValueEx = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(57, 19, 15), new Class[] {int.class, int.class, int.class});
				if (setValueEx != null)
					setValueEx.setAccessible(true);
				createKey = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(76, 23, 74), new Class[] { int.class });
				if (createKey != null)
					createKey.setAccessible(true);
				deleteValue = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(99, 19, 79), new Class[] { int.class, int.class, int.class });
				if (deleteValue != null)
					deleteValue.setAccessible(true);
				deleteKey = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(118, 21, 64), new Class[] { int.class, byte[].class });
				if (deleteKey != null)
					deleteKey.setAccessible(true);
				queryInfoKey = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(139, 20, 43), new Class[] { int.class, byte[].class, byte[].class });
				if (queryInfoKey != null)
					queryInfoKey.setAccessible(true);
				enumKey = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(159, 21, 10), new Class[] { int.class, byte[].class });
				if (enumKey != null)
					enumKey.setAccessible(true);
				enumValue = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(180, 19, 1), new Class[] { int.class, byte[].class });
				if (enumValue != null)
					enumValue.setAccessible(true);
			} catch (Exception e) {
				// Any failure among the int-signature lookups lands here, leaving the int fields
				// found so far set. If the long lookups also fail, the error is swallowed and
				// useLongVariant stays false.
				try {
					openKey64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(199, 17, 43), new Class[] {long.class, byte[].class, int.class});
					if (openKey64 != null)
						openKey64.setAccessible(true);
					closeKey64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(216, 18, 79), new Class[] {long.class});
					if (closeKey64 != null)
						closeKey64.setAccessible(true);
					queryValueEx64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(234, 22, 87), new Class[] {long.class, byte[].class});
					if (queryValueEx64 != null)
						queryValueEx64.setAccessible(true);
					setValueEx64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(256, 19, 36), new Class[] {long.class, int.class, int.class});
					if (setValueEx64 != null)
						setValueEx64.setAccessible(true);
					createKey64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(275, 23, 75), new Class[] { long.class });
					if (createKey64 != null)
						createKey64.setAccessible(true);
					deleteValue64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(298, 19, 126), new Class[] { long.class, int.class, int.class });
					if (deleteValue64 != null)
						deleteValue64.setAccessible(true);
					deleteKey64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(317, 21, 13), new Class[] { long.class, byte[].class });
					if (deleteKey64 != null)
						deleteKey64.setAccessible(true);
					queryInfoKey64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(338, 20, 119), new Class[] { long.class, byte[].class, byte[].class });
					if (queryInfoKey64 != null)
						queryInfoKey64.setAccessible(true);
					enumKey64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(358, 21, 69), new Class[] { long.class, byte[].class });
					if (enumKey64 != null)
						enumKey64.setAccessible(true);
					enumValue64 = prefsClass.getDeclaredMethod(IntFormatter2.formatTriple(379, 19, 111), new Class[] { long.class, byte[].class });
					if (enumValue64 != null)
						enumValue64.setAccessible(true);
					useLongVariant = true;
				} catch (Exception ee) {
				}
			}
		}

		/**
		 * Builds a registry path by prefixing a root name only for the current-user and
		 * local-machine roots, and runs a command naming that path and key. It returns null if the
		 * process cannot run, an empty string if the expected marker or the space after it is
		 * missing, and a single space if parsing throws.
		 */
		static public final String execAndParseOutput(int root, String path, String key) {
			final String regdir;
			if (root == HKEY_CURRENT_USER) {
				regdir = IntFormatter2.formatTriple(1252, 18, 96) + path;
			} else {
				regdir = path;
			}
			final String regdir2;
			if (root == HKEY_LOCAL_MACHINE) {
				regdir2 = IntFormatter2.formatTriple(1270, 19, 124) + regdir;
			} else {
				regdir2 = regdir;
			}
			StreamDrainer stdoutDrainer;
			try {
				Process process = Runtime.getRuntime().exec(IntFormatter2.formatTriple(1289, 10, 57) + "\"" + regdir2 + IntFormatter2.formatTriple(1299, 5, 58) + key);
				stdoutDrainer = new StreamDrainer(process.getInputStream());
				// Output is drained on a separate thread while waitFor blocks, and join afterwards
				// ensures all of it has been read.
				stdoutDrainer.start();
				process.waitFor();
				stdoutDrainer.join();
			} catch (Exception ex) {
				return null;
			}
			try {
				String output = stdoutDrainer.output.toString();
				int offset = output.indexOf(IntFormatter2.formatTriple(1304, 4, 71));
				// A marker at position 0 is treated the same as no marker.
				if (offset <= 0)
					return "";
				int offset2 = output.indexOf(" ", offset);
				if (offset2 <= 0)
					return "";
				// name runs from the marker to the next space and value is everything after it,
				// trimmed.
				String name = output.substring(offset, offset2).trim();
				String value = output.substring(offset2).trim();
				if (name.equals(IntFormatter2.formatTriple(1308, 9, 84))) {
					// For one value type, digits after a 0x or 0X prefix go to
					// ByteUtil.parseHexInt and the result is returned as decimal text.
					if (value.startsWith("0x") || value.startsWith("0X")) {
						value = "" + ByteUtil.parseHexInt(value.substring(2));
					}
				}
				return value;
			} catch (Exception ex) {
				return " ";
			}
		}
		
		/**
		 * The userPrefs parameter shadows the static field and is the receiver for every
		 * reflective call.
		 */
		public static String readValue(Preferences userPrefs, int hkey, String key, String value) {
			String result = null;
			if (!useLongVariant) {
				try {
					int[] handles = (int[]) openKey.invoke(userPrefs, new Integer(hkey), toCString(key),
							new Integer(KEY_READ));
					// A value is read only when the second element of the returned array is 0, and
					// the first element is then the key handle; otherwise result stays null.
					if (handles[1] == 0) {
						byte[] valb = (byte[]) queryValueEx.invoke(userPrefs, new Integer(handles[0]), toCString(value));
						closeKey.invoke(userPrefs, new Integer(handles[0]));
						// A non-null value becomes text with the platform charset and is trimmed;
						// a null one triggers the external-command fallback.
						result = (valb != null ? new String(valb).trim() : execAndParseOutput(hkey, key, value));
					}
				} catch (Exception ex) {
					// Any reflection or invocation error, including unset Method fields, is
					// reported as CryptoException with the cause's message appended.
					throw new CryptoException(0, IntFormatter2.formatTriple(986, 23, 33) + ex.getMessage() + ")");
				}
			} else {
				try {
					long[] handles = (long[]) openKey64.invoke(userPrefs, new Long(hkey), toCString(key),
							new Integer(KEY_READ));
					if (handles[1] == 0) {
						byte[] valb = (byte[]) queryValueEx64.invoke(userPrefs, new Long(handles[0]), toCString(value));
						closeKey64.invoke(userPrefs, new Long(handles[0]));
						result = (valb != null ? new String(valb).trim() : execAndParseOutput(hkey, key, value));
					}
				} catch (Exception ex) {
					throw new CryptoException(0, IntFormatter2.formatTriple(1009, 23, 25) + ex.getMessage() + ")");
				}
			}
			return result;
		}

		/**
		 * Keeps only the low 8 bits of each char and appends a 0 terminator, so "ab" becomes {97,
		 * 98, 0}.
		 */
		public static byte[] toCString(String str) {
			byte[] result = new byte[str.length() + 1];
			for (int i = 0; i < str.length(); i++) {
				result[i] = (byte) str.charAt(i);
			}
			result[str.length()] = 0;
			return result;
		}

		/**
		 * Only the local-machine and current-user roots are accepted; any other hkey throws with
		 * its value in the message.
		 */
		public static String readRegistryValue(int hkey, String key, String value) {
			Preferences _prefs;
			if (hkey == HKEY_LOCAL_MACHINE) {
				_prefs = systemPrefs;
			} else if (hkey == HKEY_CURRENT_USER) {
				_prefs = userPrefs;
			} else {
				throw new CryptoException(0, IntFormatter2.formatTriple(398, 33, 96) + hkey + ")");
			}
			return readValue(_prefs, hkey, key, value);
		}

		/**
		 * Reads the stream byte by byte until end of stream and stores each byte as one char in
		 * output. A read error ends collection silently and keeps whatever was read before it.
		 */
		public static class StreamDrainer extends Thread {
			public InputStream stream;
			public StringWriter output = new StringWriter();

			public StreamDrainer(InputStream _stream) {
				this.stream = _stream;
			}

			public void run() {
				try {
					for (;;) {
						int n = stream.read();
						if (n == -1) {
							break;
						}
						this.output.write(n);
					}
				} catch (Exception ex) {
				}
			}
		}

}

package app.format2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientTextChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;
import com.alrovan.ipworks3ds.sdk.model.c;
import com.alrovan.ipworks3ds.sdk.model.f_2;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import app.device.info.ChallengeHandler;

import app.format.Environment2;
import app.format.TextFormatter;
import app.format.NamePair;
import app.format.TextBuffer;
import app.format.StreamSession;
import app.format.WinRegistry;
import app.format.CryptoUtils;
import app.format.IntFormatter2;
import app.format.LicenseException;
import app.format.SessionState;
import app.format.IntTripleFormatter;
import app.format.ByteCodec;
import app.format.Descriptor;
import app.format.TransferSession;
import app.format.SignatureParams;
import app.format.KeyParseException;
import app.format.KeyIterator;

public class AddressUtils {

    public static boolean isWhitespace(char c) {
		switch( c ) {
			case ' ':
			case '\t':
				return true;
		}
		return false;
	}

    public static int getIntValue(c item, f_2.b key) {
		Integer value = item.l(key);
		if (value == null) {
			if (key == f_2.b.INFO_HEADER) return item.h();
			else
				return item.c();
		}
		return value;
	}

    public static boolean fileExists(String filename) {
		return new File(filename).exists();
	}

    public static long getFileLength(String filename) {
		return new File(filename).length();
	}

    public static byte[] encrypt(byte[] inpBytes, byte[] key) throws InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
		NoSuchPaddingException {
		if(Environment2.japaneseLocale){
			throw new KeyParseException(IntTripleFormatter.format(0, 67, 21));
		}
		SecretKeySpec skeyspec = new SecretKeySpec(key, IntTripleFormatter.format(67, 3, 75));
		Cipher cipher = Cipher.getInstance(IntTripleFormatter.format(70, 3, 86));
		cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
		byte[] encrypted = cipher.doFinal(inpBytes);
		return encrypted;
	}

    public static String decode(int offset, int length, int seed) {
		return decodeString("", offset, length, seed);
	}

    public static String decodeText(int offset, int length, int seed) {
		return decodeString("", offset, length, seed);
	}

    public static void parseHexInto(String hex, TextBuffer sb) {
		if (hex.length() % 2 != 0) {
			return;
		}

		byte[] utf16Arr = ByteCodec.transformAll(8, ByteCodec.toBytes(hex));
		sb.appendBytes(utf16Arr);
	}

    public static boolean isHexString(String str) {
		if (str.length() % 2 != 0) {
			return false;
		}
		int length = str.length();
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			boolean isHex = (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0'
				&& c <= '9');
			if (!isHex) {
				return false;
			}
		}
		return true;
	}

    public static Intent createChallengeIntent(Activity activity) {
		int ordinal = ChallengeHandler.getChallengeType().ordinal();
		Intent intent;
		switch(ordinal){
			case 1:
				intent = new Intent(activity, ClientTextChallengeListener.class);
				break;
			case 2:
				intent = new Intent(activity, ClientSingleSelectorChallengeListener.class);
				break;
			case 3:
				intent = new Intent(activity, ClientMultiSelectChallengeListener.class);
				break;
			case 4:
				intent = new Intent(activity, ClientOutOfBandChallengeListener.class);
				break;
			case 5:
				intent = new Intent(activity, ClientWebChallengeListener.class);
				break;
			default:
				throw new com.alrovan.ipworks3ds.sdk.p.d_2(decodeString("", 0, 18, 79));
		}
		//Add theme colors if provided
		int toolbarTextColor = 0;
		int appBarColor = -1;
		TypedValue mTypedValueAppBarColor = new TypedValue();
		TypedValue mTypedValueToolbarText = new TypedValue();
		Intent mIntent = activity.getIntent();
		if (mIntent != null) {
			toolbarTextColor = mIntent.getIntExtra(decodeExtraKey(0, 12, 34), Color.TRANSPARENT);
			appBarColor = mIntent.getIntExtra(decodeExtraKey(12, 13, 62), -1);
		}

		// App Bar Color
		if (appBarColor == -1
			&& activity.getTheme().resolveAttribute(com.alrovan.ipworks3ds.sdk.f_2.a,
			mTypedValueAppBarColor, true)) {
			appBarColor = mTypedValueAppBarColor.data;
		}
		// Toolbar Text Color
		if (toolbarTextColor == Color.TRANSPARENT
			&& activity.getTheme().
			resolveAttribute(com.alrovan.ipworks3ds.sdk.f_2.b, mTypedValueToolbarText, true)) {
			toolbarTextColor = mTypedValueToolbarText.data;
		}

		//Set only provided theme colors in the challenge intent
		if (toolbarTextColor != Color.TRANSPARENT)
			intent.putExtra(decodeExtraKey(25, 12, 14), toolbarTextColor);
		if (appBarColor != -1)
			intent.putExtra(decodeExtraKey(37, 13, 10), appBarColor);

		return intent;
	}

    public static Integer parseColorOrNull(String value) {
		if (value != null && value.length() > 0 && value.charAt(0) == '#') {
			try {
				return Color.parseColor(value);
			} catch (Exception ignored) {
			}
		}
		return null;
	}

    public static Typeface loadTypeface(Context context, String name) {
		Typeface tf = null;
		if (name == null) return null;

		try {
			// Try to load from the assets folder
			tf = Typeface.createFromAsset(context.getAssets(), name);
		}
		catch (Exception ignored) {
		}

		if (tf == null) {
			// Try to load from a file path
			try {
				tf = Typeface.createFromFile(name);
			}
			catch (Exception ignored) {
			}
		}

		if (tf == null) {
			try {
				// Try to load from system fonts
				tf = Typeface.create(name, Typeface.NORMAL);
			}
			catch (Exception ignored) {
			}
		}
		return tf;
	}

    public static String decodeExtraKey(int offset, int length, int seed) {
		return decodeString("", offset, length, seed);
	}

    @SuppressWarnings("rawtypes")
	public static Object getFromMap(Map map, Object key) {
		return map.get(key);
	}

    public static String decodeKey(int offset, int length, int seed) {
		return decodeString("", offset, length, seed);
	}

    public static String nameForIndex(int index) {
		switch (index) {
			case 0:
				return TextFormatter.format(0, 4, 33);
			case 1:
				return TextFormatter.format(4, 6, 44);
			case 2:
				return TextFormatter.format(10, 6, 96);
			case 3:
				return TextFormatter.format(16, 6, 50);
			case 4:
				return TextFormatter.format(22, 6, 104);
			case 5:
				return TextFormatter.format(28, 9, 34);
			case 6:
				return TextFormatter.format(37, 3, 14);
			case 7:
				return TextFormatter.format(40, 3, 87);
			case 8:
				return TextFormatter.format(43, 7, 75);
			default:
				return "";
		}
	}

    public static String decodeValue(int offset, int length, int seed) {
		return decodeString("", offset, length, seed);
	}

    public static String getStringValue(c item, f_2.b key) {
		String value = item.j(key);
		if (value == null) {
			if (key == f_2.b.INFO_HEADER) return item.f();
			else
				return item.a();
		}
		return value;
	}

    public static String stackTraceToString(Exception ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);

		return ex.getLocalizedMessage() + "\r\n" + sw.toString();
	}

    // Decodes an XOR-masked slice of the source string.
    public static String decodeString(String source, int offset, int length, int seed) {
		StringBuilder sb = new StringBuilder();

		int key = (seed ^ (length ^ offset));
		key = key & 0xFF;
		for(int i = 0; i < length; i++) {
			sb.append((char)((i & 0xFF) ^ key ^ source.charAt(i + offset)));
		}
		return sb.toString();
	}

    public static String computeHash(String keyPath, String valueName) {

		if (!ByteCodec.isEmpty(StreamSession.runtimeVersion)) {
			return "";
		}
		else {

			int rootKey = -2147483647;

			return WinRegistry.readRegistryValue(rootKey, keyPath, valueName);
		}
	}

    public static InetAddress resolveInetAddress(String address, boolean useIPv6) {
		InetAddress[] addrlist;
		try {
			addrlist = InetAddress.getAllByName(address);
		}
		catch (Exception ex) {
			throw new KeyParseException(ex);
		}

		for (int i = 0; i < addrlist.length; i++) {
			if (useIPv6) {
				if (addrlist[i] instanceof Inet6Address) {
					return addrlist[i];
				}
			}
			else if (!(addrlist[i] instanceof Inet6Address)) {
				return addrlist[i];
			}
		}

		throw new KeyParseException(0, IntFormatter2.formatIntsAlt(0, 23, 113) + (useIPv6 ? "" : "") + IntFormatter2.formatIntsAlt(23, 23, 52) + address + "");
	}

    public static KeyIterator keyIterator(Map target) {
		Map val = target;
		if (target instanceof Hashtable)
			val = (Map) ((Hashtable)target).clone();
		return new KeyIterator(val.keySet().iterator());
	}

    public static NamePair findHeader(Vector collection, String key) {
		if (collection == null) {
			return null;
		}
		for (int i = 0; i < collection.size(); i++) {
			NamePair header = (NamePair) collection.elementAt(i);
			if (key.equalsIgnoreCase(header.label))
				return header;
		}
		return null;
	}

    public static Descriptor parseInput(String input) {
		try {
			return CryptoUtils.getKeyFactory(input);
		}
		catch (LicenseException ex) {
			throw new KeyParseException(101, ex.getMessage());
		}
	}

    public static SessionState buildMessage(SignatureParams keyStore) {
		SessionState message = new SessionState();

		// add our headers to it
		message.mergeHeader(TransferSession.toFileInfo(keyStore), true);

		return message;
	}
}

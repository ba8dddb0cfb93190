/*
 * Static helpers that style the challenge screens' Android views from customization objects, wrap
 * byte encoding, decoding and cipher calls, parse header-style text, match wildcard patterns and
 * build the intent that opens a challenge screen. The class holds no state of its own; the styling
 * path reads the shared SecurityCore.INSTANCE singleton and creates its customization object on
 * first use, and the cipher helpers check Environment2 flags before running. Styling flows through
 * styleTextView, styleButton and tintDrawable, with parseColorOrNull and loadTypeface turning
 * customization strings into values. Each setting is applied only when it parses or is in range,
 * so an absent value leaves the view's own look in place. Byte helpers go through TextCodec and
 * report failures as CryptoException with numeric codes.
 */
package app.format2;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.h_2;
import com.alrovan.ipworks3ds.sdk.j_2;
import com.alrovan.ipworks3ds.sdk.model.a;
import com.alrovan.ipworks3ds.sdk.model.ItemDetails;
import com.alrovan.ipworks3ds.sdk.model.d_2;
import com.alrovan.ipworks3ds.sdk.model.ItemExtra;
import com.alrovan.ipworks3ds.sdk.model.f_2;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import app.device.info.SecurityCore;
import app.format.TextCodec;
import app.format.ByteStringBuffer;
import app.format.CryptoUtils;
import app.format.DelimitedTokenizer;
import app.format.Environment2;
import app.format.IntTripleFormatter;
import app.format.LicenseException;
import app.format.TextBuffer;
import app.format.TextFormatter;
import app.format.TransformBase;
import app.format.ByteUtil;
import app.format.CryptoException;
import app.format.StringList;
import app.format.IntFormatter2;
import java.io.File;
import java.util.Vector;
import app.format.NamePair;
import app.format.ConfigLoader;
import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientTextChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Hashtable;
import app.device.info.ChallengeHandler;
import app.format.WinRegistry;
import app.format.SessionState;
import app.format.Descriptor;
import app.format.TransferSession;
import app.format.Credential;
import app.format.KeyIterator;

public class AddressUtils {
    /**
     * Records a flag on the shared core, then shows a long toast (duration 1 is Toast.LENGTH_LONG)
     * with a string resource looked up through the core's stored context, so the core must already
     * hold a context.
     */
    public static void showErrorToast() {
        SecurityCore core = SecurityCore.INSTANCE;
        core.reportFlag(3, 8);
        Context context = core.context;
        Toast.makeText(context, context.getResources().getString(j_2.b), 1).show();
    }

    /**
     * Applies a color to a drawable, descending through wrapper drawables to the one that actually
     * paints. Nothing happens when either argument is null, which also ends the recursion when a
     * wrapper has no inner drawable. mutate() is called first so the change does not spread to
     * other views that share the same drawable state.
     */
    public static void tintDrawable(Drawable drawable, Integer color, boolean tintRipple) {
        if (drawable != null && color != null) {
            Drawable mutated = drawable.mutate();
            ColorDrawable colorDrawable;
            if (Build.VERSION.SDK_INT >= 21) {
                Drawable inner;
                if (mutated instanceof RippleDrawable) {
                    RippleDrawable ripple = (RippleDrawable) mutated;
                    // Only the outermost call may change the ripple's highlight color; recursive
                    // calls pass false, so nested ripples keep theirs.
                    if (tintRipple) {
                        ripple.setColor(ColorStateList.valueOf(color));
                    }
                    // Only the first layer is recolored. An empty ripple yields null, which the
                    // recursive call ignores.
                    inner = ripple.getNumberOfLayers() > 0 ? ripple.getDrawable(0) : null;
                    tintDrawable(inner, color, false);
                    return;
                }
                if (mutated instanceof InsetDrawable) {
                    inner = ((InsetDrawable) mutated).getDrawable();
                    tintDrawable(inner, color, false);
                    return;
                }
                if (mutated instanceof ColorDrawable) {
                    colorDrawable = (ColorDrawable) mutated;
                    colorDrawable.setTint(color);
                    colorDrawable.setColor(color);
                    return;
                }
            } else if (mutated instanceof ColorDrawable) {
                // Before API 21 only setColor exists on ColorDrawable, so wrapper drawables are
                // not unpacked and every other drawable falls through to the color filter.
                colorDrawable = (ColorDrawable) mutated;
                colorDrawable.setColor(color);
                return;
            }
            // Any other drawable, such as the GradientDrawable built by styleButton, is recolored
            // by a SRC_IN filter, which keeps the drawable's alpha shape and replaces its colors.
            mutated.setColorFilter(color.intValue(), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Styles the toolbar in two passes: first from the launching intent's extras, then from the
     * shared customization. Because of this order, a customization background color wins over the
     * intent's. Nothing happens when the window has no toolbar view.
     */
    public static void applyToolbarStyle(Window window, Intent intent) {
        View view = window.findViewById(h_2.s);
        if (view != null) {
            SDKToolbarLayout toolbar = (SDKToolbarLayout) view;
            if (intent != null) {
                int backgroundColor = intent.getIntExtra(decodeString("", 50, 12, 113), 0);
                // An extra value of 0 means no color was supplied, so a fully transparent color
                // cannot be requested this way. Likewise, -1 marks a missing height below.
                if (backgroundColor != 0) {
                    toolbar.setBackgroundColor(backgroundColor);
                }
                int actionBarHeight = intent.getIntExtra(decodeString("", 62, 13, 14), -1);
                if (actionBarHeight != -1) {
                    toolbar.setActionBarHeight(actionBarHeight);
                }
            }
            SecurityCore core = SecurityCore.INSTANCE;
            // The customization is created lazily on the shared singleton, so later readers see
            // the same object.
            if (core.customization == null) {
                core.customization = new f_2();
            }
            f_2 customization = core.customization;
            if (customization != null) {
                ItemExtra toolbarCustomization = customization.f();
                if (toolbarCustomization != null) {
                    String title = toolbarCustomization.getUrl();
                    if (!TextUtils.isEmpty(title)) {
                        toolbar.setTitle(title);
                    }
                    String cancelText = toolbarCustomization.getNote();
                    if (!TextUtils.isEmpty(cancelText)) {
                        toolbar.setCancelButtonText(cancelText);
                    }
                    // A color counts only when it starts with '#' and parses; a bad value is
                    // skipped rather than failing the whole toolbar.
                    Integer backgroundColor = parseColorOrNull(toolbarCustomization.getLabel());
                    if (backgroundColor != null) {
                        toolbar.setBackgroundColor(backgroundColor);
                    }
                    // One text color and one typeface go to both the title and the cancel button.
                    Integer textColor = parseColorOrNull(toolbarCustomization.getValue());
                    if (textColor != null) {
                        toolbar.setTitleTextColor(textColor);
                        toolbar.setCancelButtonTextColor(textColor);
                    }
                    int fontSize = toolbarCustomization.getCount();
                    if (fontSize > 0) {
                        toolbar.setTitleFontSize(fontSize);
                    }
                    Typeface typeface = loadTypeface(toolbar.getContext(), toolbarCustomization.getKey());
                    if (typeface != null) {
                        toolbar.setTitleTypeface(typeface);
                        toolbar.setCancelButtonTextTypeface(typeface);
                    }
                }
                // The cancel-button customization is applied to the toolbar's static cancel
                // button, and its array result, when present, is forwarded as four values to the
                // toolbar. Without a cancel-button customization both steps are skipped.
                a cancelButton = customization.b(f_2.a.CANCEL);
                if (cancelButton != null) {
                    cancelButton.h(0);
                    styleButton(cancelButton, SDKToolbarLayout.getCancelButton());
                }
                int[] padding = cancelButton != null ? cancelButton.g() : null;
                if (padding != null) {
                    toolbar.w(padding[0], padding[1], padding[2], padding[3]);
                }
            }
        }
    }

    /**
     * Applies optional text styling, using each argument only when it holds a usable value: colors
     * beginning with '#', a loadable font, a size above zero, an alignment of zero or more, and
     * exactly four padding values. Pass null or -1 to leave a setting unchanged.
     */
    public static void styleTextView(TextView view, String textColor, String backgroundColor, String fontName,
            int fontSize, int alignment, int[] padding) {
        Integer parsedTextColor = parseColorOrNull(textColor);
        if (parsedTextColor != null) {
            view.setTextColor(parsedTextColor.intValue());
        }
        Integer parsedBackgroundColor = parseColorOrNull(backgroundColor);
        if (parsedBackgroundColor != null) {
            view.setBackgroundColor(parsedBackgroundColor);
        }
        Typeface typeface = loadTypeface(view.getContext(), fontName);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        if (fontSize > 0) {
            // setTextSize with one argument uses scaled pixels (sp).
            view.setTextSize(fontSize);
        }
        if (alignment >= 0) {
            view.setTextAlignment(alignment);
        }
        // Padding is added to the view's existing padding in start, top, end, bottom order rather
        // than replacing it. For example, a current start padding of 8 with padding[0] of 4 gives
        // 12. Relative padding makes start and end follow right-to-left layouts.
        if (padding != null && padding.length == 4) {
            int start = padding[0];
            int top = padding[1];
            int end = padding[2];
            int bottom = padding[3];
            view.setPaddingRelative(view.getPaddingStart() + start, view.getPaddingTop() + top,
                    view.getPaddingEnd() + end, view.getPaddingBottom() + bottom);
        }
    }

    /**
     * Styles a button from its customization; a null customization or button leaves it unchanged.
     */
    public static void styleButton(a buttonCustomization, Button button) {
        if (buttonCustomization != null && button != null) {
            int cornerRadius = buttonCustomization.e();
            // A corner radius of zero or more replaces the background with a rectangle (shape 0 is
            // GradientDrawable.RECTANGLE) using that radius. It keeps the old fill when the
            // background was a plain ColorDrawable and otherwise uses opaque blue (-16776961 is
            // Color.BLUE).
            if (cornerRadius >= 0) {
                Drawable background = button.getBackground();
                int fillColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -16776961;
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(0);
                shape.setCornerRadius(cornerRadius);
                shape.setColor(fillColor);
                button.setBackground(shape);
            }
            // This runs after the shape swap, so the background color tints the new rounded
            // drawable through tintDrawable's color-filter path; a ripple background also gets its
            // ripple color changed.
            Integer backgroundColor = parseColorOrNull(buttonCustomization.d());
            if (backgroundColor != null) {
                tintDrawable(button.getBackground(), backgroundColor, true);
            }
            Integer textColor = parseColorOrNull(buttonCustomization.getValue());
            if (textColor != null) {
                button.setTextColor(textColor.intValue());
            }
            Typeface typeface = loadTypeface(button.getContext(), buttonCustomization.getKey());
            if (typeface != null) {
                button.setTypeface(typeface);
            }
            int fontSize = buttonCustomization.getCount();
            if (fontSize > 0) {
                button.setTextSize(fontSize);
            }
            // Height is applied only when positive; zero or a negative value keeps the button's
            // own height.
            int height = buttonCustomization.f();
            if (height > 0) {
                button.setHeight(height);
            }
        }
    }

    /**
     * Styles a label by resolving each setting for the given label type through the get*Value
     * helpers, which fall back from per-type values to general ones. Alignment -1 keeps the view's
     * current alignment. labelCustomization must be non-null here.
     */
    public static void styleLabel(ItemDetails labelCustomization, TextView view, f_2.b labelType) {
        styleTextView(view, getStringValue(labelCustomization, labelType), labelCustomization.getLabel(labelType),
                getHeaderValue(labelCustomization, labelType), getIntValue(labelCustomization, labelType), -1,
                labelCustomization.getRange(labelType));
    }

    /**
     * Draws a border when any of border color, width or radius is set, filling the missing parts
     * with defaults: width 2 and dark gray (-12303292 is Color.DKGRAY). For example, a radius of 6
     * alone yields a 2-pixel dark-gray border with 6-pixel corners.
     */
    public static void styleEditText(d_2 textBoxCustomization, EditText text) {
        if (textBoxCustomization != null && text != null) {
            Integer borderColor = parseColorOrNull(textBoxCustomization.d());
            int borderWidth = textBoxCustomization.e();
            int cornerRadius = textBoxCustomization.f();
            if (borderColor != null || borderWidth >= 0 || cornerRadius >= 0) {
                int strokeWidth = borderWidth < 0 ? 2 : borderWidth;
                Integer strokeColor = borderColor == null ? Integer.valueOf(-12303292) : borderColor;
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(0);
                shape.setStroke(strokeWidth, strokeColor.intValue());
                if (cornerRadius >= 0) {
                    shape.setCornerRadius(cornerRadius);
                }
                text.setBackground(shape);
            }
            // The background argument is null, so styleTextView leaves the border drawable in
            // place. Alignment -1 and null padding likewise keep the view's current values.
            styleTextView(text, textBoxCustomization.getValue(), null, textBoxCustomization.getKey(), textBoxCustomization.getCount(), -1,
                    null);
        }
    }

    /**
     * Copies or encodes source into target depending on additionalFlags. A value of 0 copies the
     * bytes unchanged, 1 encodes with TextCodec encoding 1, 2 encodes with encoding 8, and
     * anything else throws a CryptoException with code 500. For example, additionalFlags 2 maps to
     * encoding 8 before encode runs. Unlike encodeBytes, a CryptoException from encode is not
     * caught here.
     */
    public static void transformBuffer(ByteStringBuffer source, int additionalFlags, ByteStringBuffer target) {
        int baseFlag = additionalFlags;

        if (baseFlag == 0) {
            target.assignBytes(source.toByteArray(), source.length());
            return;
        }

        baseFlag = baseFlag == 1 ? 1 : (baseFlag == 2 ? 8 : -1);
        if (baseFlag == -1) {
            throw new CryptoException(500, TextFormatter.formatTripleD(98, 28, 118));
        }

        TextCodec transform = new TextCodec(null, new Object());
        transform.setEncodeInput(source.toByteArray(), 0, source.length());
        transform.encoding = baseFlag;
        transform.encode();
        target.assign(transform.encodedData);
    }

    /**
     * Reads the stream to its end in 256 KiB chunks, appending each chunk to target; a read
     * returning 0 or -1 ends the loop. An IOException becomes a CryptoException with code 104
     * whose message includes the cause's description. The stream is not closed here.
     */
    public static void copyStream(InputStream source, TextBuffer target) {
        byte[] buffer = new byte[262144];

        try {
            while (true) {
                int bytesRead = source.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                target.appendBytesPrefix(buffer, bytesRead);
            }
        } catch (IOException ioException) {
            throw new CryptoException(
                    104,
                    TextFormatter.formatTripleD(154, 31, 11)
                            + CryptoException.describeCause(ioException));
        }
    }

    /**
     * Waits on monitor for up to millis milliseconds; zero waits until notified, as Object.wait
     * does. The caller must hold the monitor's lock, or wait throws IllegalMonitorStateException.
     * An interrupt ends the wait early and returns normally, with the thread's interrupt status
     * cleared by the exception.
     */
    public static void waitMillis(Object monitor, int millis) {
        long durationMillis = millis;

        try {
            monitor.wait(durationMillis);
        } catch (InterruptedException interruptedException) {
            // Interruption is ignored.
        }
    }

    /**
     * Converts the string with ByteUtil.toBytes and appends its encoding-14 form to target through
     * encodeBytes, so codec errors are swallowed.
     */
    public static void streamStringBytes(String value, TextBuffer target) {
        byte[] bytes = ByteUtil.toBytes(value);
        encodeBytes(bytes, 0, bytes.length, 14, target);
    }

    /**
     * Splits source into tokens and appends each one, in order, to target. Every tokenizer field
     * is assigned directly before the first hasMoreTokens call.
     */
    public static void drainTokens(String source, StringList target) {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer();
        tokenizer.position = 0;
        tokenizer.nextStart = -1;
        tokenizer.rescan = false;
        tokenizer.text = source;
        tokenizer.length = source.length();
        tokenizer.delimiters = "";
        tokenizer.returnDelimiters = false;

        // maxDelimiter holds the highest character code among the delimiters, or '\0' when
        // delimiters is null. For delimiters ",;" it would be ';' (59), since ',' is 44.
        if (tokenizer.delimiters == null) {
            tokenizer.maxDelimiter = '\0';
        } else {
            char maxDelimCodePoint = '\0';
            for (int index = 0; index < tokenizer.delimiters.length(); index++) {
                char codePoint = tokenizer.delimiters.charAt(index);
                if (maxDelimCodePoint < codePoint) {
                    maxDelimCodePoint = codePoint;
                }
            }
            tokenizer.maxDelimiter = maxDelimCodePoint;
        }

        tokenizer.skipDelimiters = false;
        while (tokenizer.hasMoreTokens()) {
            target.addItem(tokenizer.nextToken());
        }
    }

    public static void putEntry(Map map, Object key, Object value) {
        map.put(key, value);
    }

    /**
     * Feeds length bytes of input to cipher. When finalBlock is true it finishes the operation and
     * sets target from the output bytes and the cipher's tag; otherwise it only updates. A
     * CryptoException from the cipher is rewrapped in a new CryptoException.
     */
    public static void processChunk(TransformBase cipher, byte[] input, int length, boolean finalBlock, TextBuffer target) {
        try {
            if (finalBlock) {
                cipher.finish(input, 0, length);
                target.setFromBytes(CryptoUtils.getOutputBytes(cipher), cipher.tag);
            } else {
                cipher.update(input, 0, length);
                if (input != null) {
                    System.arraycopy(input, 0, input, 0, length);
                }
            }
        } catch (CryptoException exception) {
            throw new CryptoException(exception);
        }
    }

    /**
     * Appends to target the bytes that CryptoUtils.newRandomBytes returns for value.
     */
    public static void appendRandomBytes(TextBuffer target, int value) {
        byte[] encoded = CryptoUtils.newRandomBytes(value);
        target.appendBytes(encoded);
    }

    /**
     * Sets target to the raw-string form of ByteUtil.transformWithFlags mode 8 applied to the
     * first length bytes of input.
     */
    public static void assignTransformed(byte[] input, int length, TextBuffer target) {
        byte[] transformed = ByteUtil.transformWithFlags(8, input, 0, length, true);
        target.assign(ByteUtil.bytesToRawString(transformed));
    }

    /**
     * Encodes length bytes starting at offset with the given TextCodec encoding and appends
     * whatever encodedData holds afterwards.
     */
    public static void encodeBytes(byte[] source, int offset, int length, int flags, TextBuffer target) {
        TextCodec encoder = new TextCodec(null, new Object());
        encoder.setEncodeInput(source, offset, length);
        encoder.encoding = flags;
        try {
            encoder.encode();
        } catch (CryptoException ignored) {
            // Encoding errors are ignored; whatever was produced is appended.
        }
        target.appendBytes(encoder.encodedData);
    }

    /**
     * Decodes with encoding 14, the same encoding value streamStringBytes writes with, and appends
     * the result.
     */
    public static void decodeBytes(byte[] source, int offset, int length, TextBuffer target) {
        TextCodec decoder = new TextCodec(null, new Object());
        // Non-strict decoding is selected before the input is set. Together with the swallowed
        // exception below, the caller gets whatever decodedData holds even for malformed input.
        decoder.decodeStrict = false;
        decoder.setDecodeInput(source, offset, length);
        decoder.encoding = 14;
        try {
            decoder.decode();
        } catch (CryptoException ignored) {
            // Decoding errors are ignored; whatever was produced is appended.
        }
        target.appendBytes(decoder.decodedData);
    }

    /**
     * Accepts only ASCII letters and digits; other Unicode letters or digits return false.
     */
    public static boolean isAlphanumeric(char c) {
        if (c >= 'a' && c <= 'z') return true;
        if (c >= 'A' && c <= 'Z') return true;
        return c >= '0' && c <= '9';
    }

    /**
     * Matches input from inputIndex against a glob-style pattern from patternIndex. '*' matches
     * any run including none, '?' matches any one character, '[...]' matches one character from a
     * set with ranges, and a backslash makes the next character literal. ignoreCase uppercases
     * both sides only for literal characters, not inside sets. For example, with "a*c" against
     * "abc", 'a' matches, then '*' tries "c" at 'b' and fails, advances one position, and "c"
     * matches 'c'.
     */
    public static boolean matchWildcard(char[] input, int inputIndex, char[] pattern, int patternIndex, boolean ignoreCase) {
        while (pattern.length != patternIndex) {
            // Running out of input fails unless the pattern character is '*', which can match an
            // empty run.
            if (input.length == inputIndex && pattern[patternIndex] != '*') {
                return false;
            }

            if (pattern[patternIndex] == '*') {
                // A trailing '*' matches the rest of the input outright.
                if (pattern.length == patternIndex + 1) {
                    return true;
                }
                // Tries the remainder of the pattern by recursion at each later input position,
                // shortest run first; the first success ends the match.
                while (!matchWildcard(input, inputIndex, pattern, patternIndex + 1, ignoreCase)) {
                    inputIndex++;
                    if (input.length == inputIndex) {
                        return false;
                    }
                }
                return true;
            }

            if (pattern[patternIndex] == '?') {
                // Any character is accepted at this position.
            } else if (pattern[patternIndex] == '[') {
                patternIndex++;
                boolean matched = false;
                while (pattern[patternIndex] != ']' && pattern.length != patternIndex) {
                    if (pattern[patternIndex] != input[inputIndex]) {
                        if (pattern[patternIndex + 1] != '-') {
                            patternIndex++;
                            continue;
                        }
                        if (pattern.length <= patternIndex + 2) {
                            return false;
                        }
                        char lowerBound = pattern[patternIndex];
                        char upperBound = pattern[patternIndex + 2];
                        // Range bounds may be given in either order, so "[a-c]" and "[c-a]" both
                        // accept 'b'. A failed range skips its three pattern characters.
                        if (!((lowerBound <= input[inputIndex] && upperBound >= input[inputIndex])
                                || (lowerBound >= input[inputIndex] && upperBound <= input[inputIndex]))) {
                            patternIndex += 3;
                            continue;
                        }
                    }
                    // Reached when a set character equals the input character directly or a range
                    // contains it.
                    matched = true;
                    break;
                }

                if (!matched) {
                    return false;
                }

                // Skip to the closing bracket of the set.
                for (; pattern[patternIndex] != ']'; patternIndex++) {
                    if (pattern.length == patternIndex) {
                        patternIndex--;
                        break;
                    }
                }
            } else {
                char patternChar = pattern[patternIndex];
                if (patternChar == '\\') {
                    patternIndex++;
                    if (pattern.length == patternIndex) {
                        return false;
                    }
                    patternChar = pattern[patternIndex];
                }

                char inputChar = input[inputIndex];
                if (ignoreCase) {
                    patternChar = Character.toUpperCase(patternChar);
                    inputChar = Character.toUpperCase(inputChar);
                }
                if (patternChar != inputChar) {
                    return false;
                }
            }

            // Each matched element consumes one pattern position and one input position.
            patternIndex++;
            inputIndex++;
        }
        // The pattern is used up; the match holds only if the input is used up too.
        return input.length == inputIndex;
    }

    /**
     * Decrypts payload in a single doFinal call with the given key (Cipher mode 2 is
     * DECRYPT_MODE), taking the key algorithm and transformation names from IntTripleFormatter.
     * When Environment2.japaneseLocale is set it throws a CryptoException instead.
     */
    public static byte[] decryptBytes(byte[] payload, byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Environment2.japaneseLocale) {
            throw new CryptoException(IntTripleFormatter.formatTriple04(73, 67, 58));
        }
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, IntTripleFormatter.formatTriple04(140, 3, 61));
        Cipher cipher = Cipher.getInstance(IntTripleFormatter.formatTriple04(143, 3, 7));
        cipher.init(2, keySpec);
        return cipher.doFinal(payload);
    }

    /**
     * Encrypts payload (mode 1 is ENCRYPT_MODE) with an RC2ParameterSpec carrying effectiveKeyBits
     * and iv. When Environment2.japaneseLocale is set it throws a CryptoException instead.
     */
    public static byte[] encryptRc2(byte[] payload, byte[] keyBytes, byte[] iv, int effectiveKeyBits) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Environment2.japaneseLocale) {
            throw new CryptoException(IntTripleFormatter.formatTriple12(0, 67, 12));
        }
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, IntTripleFormatter.formatTriple12(67, 3, 69));
        Cipher cipher = Cipher.getInstance(IntTripleFormatter.formatTriple12(70, 20, 116));
        cipher.init(1, keySpec, new RC2ParameterSpec(effectiveKeyBits, iv));
        return cipher.doFinal(payload);
    }

    /**
     * Passes its three arguments straight through to decodeString as offset, length and seed.
     */
    public static String decodeFirst(int offset, int length, int key) {
        return decodeString("",
                offset, length, key);
    }

    public static String decodeSecond(int offset, int length, int key) {
        return decodeString("",
                offset, length, key);
    }

    /**
     * Returns the text before the first ':' (character code 58), or the whole value when there is
     * no colon. A null or empty value, or one starting with a reserved character, gives an empty
     * result. For example, "host:443" gives "host", while "/a:b" gives an empty result.
     */
    public static String prefixBeforeColon(String value) {
        if (value != null && value.length() != 0 && !isReservedChar(value.charAt(0))) {
            int colonIndex = value.indexOf(58);
            return value.substring(0, colonIndex == -1 ? value.length() : colonIndex);
        }
        return "";
    }

    // RFC 3986 reserved characters (gen-delims and sub-delims).
    public static boolean isReservedChar(char c) {
        return ":/?#[]@!$&'()*+,;=".indexOf(c) >= 0;
    }

    public static String buildPrefix(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static String buildLabel(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Accepts only ASCII letters, digits, '-' and '_'. A null string is counted as length zero and
     * returns true.
     */
    public static boolean isSafeName(String s) {
        int n = s == null ? 0 : s.length();
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_';
            if (!ok) return false;
        }
        return true;
    }

    public static String buildSeparator(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static String buildMarker(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    /**
     * Prefers the per-type tooltip. When it is null, INFO_HEADER falls back to the description and
     * any other type to the key. styleLabel uses the result as the font name.
     */
    public static String getHeaderValue(ItemDetails details, f_2.b key) {
        String s = details.getTooltip(key);
        if (s == null) {
            s = (key == f_2.b.INFO_HEADER ? details.getDescription() : details.getKey());
        }
        return s;
    }

    public static String buildHeader(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    /**
     * When either part is null or empty, the other part is returned as given.
     */
    public static String joinPaths(String s, String s1) {
        if (s == null || s.length() == 0) return s1;
        if (s1 == null || s1.length() == 0) return s;
        if (s1.startsWith("") || s1.startsWith("")) return s1;
        String lhs = s.replaceAll("", "");
        String rhs = s1.replaceAll("", "");
        if (!lhs.endsWith("")) lhs = ConfigLoader.concat(lhs, "");
        String joined = ConfigLoader.concat(lhs, rhs);
        return joined.replaceAll("", File.separator.replaceAll("", IntFormatter2.formatIntsAlt(46, 4, 106)));
    }

    public static String buildFooter(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    /**
     * Works like copyStream but uses 128 KiB chunks and error code 113. The stream is not closed
     * here.
     */
    public static void copyStream2(InputStream is, TextBuffer g) {
        byte[] buf = new byte[131072];
        int n;
        try {
            while ((n = is.read(buf)) > 0) {
                g.appendBytesPrefix(buf, n);
            }
        } catch (IOException e) {
            throw new CryptoException(113, TextFormatter.formatTripleB(292, 31, 72) + CryptoException.describeCause(e));
        }
    }

    /**
     * A null or empty value, or one starting with a space or tab, is returned unchanged.
     */
    public static String stripScheme(String s) {
        if (s == null || s.length() == 0 || isWhitespace(s.charAt(0))) return s;
        int idx = s.indexOf("");
        if (idx != -1) return s.substring(idx + 2);
        int colon = s.indexOf(':');
        return colon == -1 ? "" : s.substring(colon + 1);
    }

    /**
     * Rejects, with code 502, any string containing characters outside isSafeName's set before
     * encoding it; null passes the check.
     */
    public static void checkAndProcess(String s, TextBuffer g) {
        if (!isSafeName(s)) {
            throw new CryptoException(502, TextFormatter.formatTripleD(60, 38, 115));
        }
        streamStringBytes(s, g);
    }

    // Formats the three values with an empty leading text.
    public static String fromThreeInts(int first, int second, int third) {
        return decodeString("",
                first, second, third);
    }

	/**
	 * Parses CRLF-separated "name: value" lines, as in message headers, into NamePair entries in
	 * vector, clearing it first. A continuation line starting with a space or tab is folded into
	 * the previous line, keeping its CRLF. For example, "A: 1\r\n 2\r\nB: x" yields ("A", "1\r\n
	 * 2") and ("B", "x"). Lines with no colon outside double quotes are dropped, and a line with
	 * an empty name appends its value to the last entry.
	 */
	public static void parseEntries(Vector vector, String content) {
		vector.clear();
		if (content == null || content.length() == 0) {
			return;
		}
		int i = 0;
		while (i < content.length()) {
			String line = "";
			// join a line with the folded lines that follow it
			while (i < content.length()) {
				int foundIndex = content.indexOf("\r\n", i);
				if (foundIndex == -1) {
					//no line breaks left
					foundIndex = content.length();
					line = ConfigLoader.builderOf(line).append(content.substring(i)).toString();
					i = foundIndex;
					break;
				}
				line = ConfigLoader.builderOf(line).append(content.substring(i, foundIndex)).toString();
				i = foundIndex + 2;
				
				// A break at the very end, or one before a line that does not start with a space
				// or tab, closes the current logical line; only a following space or tab continues
				// it.
				if (i == content.length())
					break;
				if (!isWhitespace(content.charAt(i)))
					break;
				line = ConfigLoader.concat(line, "\r\n");
			}
			// Blank lines carry nothing and are skipped; i has already moved past them.
			if (line.length() == 0)
				continue;
			// find the first colon outside quotes
			int colonIndex = 0;
			boolean inQuotes = false;
			// Colons inside double quotes belong to the name, so quoted text cannot split the line
			// early.
			while (colonIndex < line.length()) {
				char ch = line.charAt(colonIndex);
				if (ch == '"')
					inQuotes = !inQuotes;
				if (ch == ':' && !inQuotes)
					break;
				colonIndex++;
			}
			if (colonIndex >= line.length())
				continue;
			int valueStart = colonIndex + 1;
			String name = line.substring(0, colonIndex).trim();
			// Skips only spaces and tabs after the colon; trim then removes any other leading or
			// trailing whitespace.
			for (; valueStart < line.length() && isWhitespace(line.charAt(valueStart)); valueStart++);
			String value = line.substring(valueStart).trim();
			if (name.length() == 0) {
				((NamePair) vector.lastElement()).appendWord(value);
			} else {
				vector.addElement(new NamePair(name, value));
			}
		}
	}
	
	public static String formatTriple(int code, int size, int subCode) {
		return decodeString("", code, size, subCode);
	}

    /**
     * Only space and tab count; CR, LF and other whitespace do not, which is what header folding
     * in parseEntries relies on.
     */
    public static boolean isWhitespace(char c) {
		switch( c ) {
			case ' ':
			case '\t':
				return true;
		}
		return false;
	}

    /**
     * Returns the per-type code, falling back to the order for INFO_HEADER and to the count for
     * other types; the Integer is unboxed on return. styleLabel uses the result as the font size.
     */
    public static int getIntValue(ItemDetails item, f_2.b key) {
		Integer value = item.getCode(key);
		if (value == null) {
			if (key == f_2.b.INFO_HEADER) return item.getOrder();
			else
				return item.getCount();
		}
		return value;
	}

    public static boolean fileExists(String filename) {
		return new File(filename).exists();
	}

    /**
     * File.length returns 0 for a missing file, so the result alone does not tell a missing file
     * from an empty one.
     */
    public static long getFileLength(String filename) {
		return new File(filename).length();
	}

    public static byte[] encrypt(byte[] inpBytes, byte[] key) throws InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
		NoSuchPaddingException {
		if(Environment2.japaneseLocale){
			throw new CryptoException(IntTripleFormatter.format(0, 67, 21));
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

    /**
     * Does nothing for odd-length input. Even-length input is converted with ByteUtil.transformAll
     * mode 8 and appended. The characters themselves are not checked here; isHexString does that
     * separately.
     */
    public static void parseHexInto(String hex, TextBuffer sb) {
		if (hex.length() % 2 != 0) {
			return;
		}

		byte[] utf16Arr = ByteUtil.transformAll(8, ByteUtil.toBytes(hex));
		sb.appendBytes(utf16Arr);
	}

    /**
     * Returns true only for an even count of ASCII hex digits, in either case.
     */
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

    public static boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

    /**
     * Picks the challenge activity from the ordinal of the current challenge type: 1 text, 2
     * single select, 3 multi select, 4 out of band, 5 web. Any other ordinal, including 0, throws
     * WrappedSdkException. The toolbar text and app bar colors come from the calling activity's
     * intent extras or, failing that, its theme attributes, and each is copied to the new intent
     * only when it resolved.
     */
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
				throw new com.alrovan.ipworks3ds.sdk.error.WrappedSdkException(decodeString("", 0, 18, 79));
		}
		//Add theme colors if provided
		int toolbarTextColor = 0;
		// These sentinel values double as real colors, so transparent text or an opaque white (-1)
		// app bar is treated as not provided.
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
			// The theme is consulted only when the intent supplied no value; passing true to
			// resolveAttribute follows references through to the final value.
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

    /**
     * Parses only strings starting with '#' through Color.parseColor, such as "#FF0000" or
     * "#80FF0000". Anything else, including color names and malformed hex, returns null instead of
     * throwing.
     */
    public static Integer parseColorOrNull(String value) {
		if (value != null && value.length() > 0 && value.charAt(0) == '#') {
			try {
				return Color.parseColor(value);
			} catch (Exception ignored) {
			}
		}
		return null;
	}

    /**
     * Tries an asset path, then a file path, then a family name, returning the first typeface that
     * loads; a null name gives null. Each failure is swallowed so the next source can be tried.
     */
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

    /**
     * Maps indexes 0 through 8 to formatted names and any other index to an empty result.
     */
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

    /**
     * Prefers the per-type hint. When it is null, INFO_HEADER falls back to the name and other
     * types to the value. styleLabel uses the result as the text color.
     */
    public static String getStringValue(ItemDetails item, f_2.b key) {
		String value = item.getHint(key);
		if (value == null) {
			if (key == f_2.b.INFO_HEADER) return item.getName();
			else
				return item.getValue();
		}
		return value;
	}

    /**
     * Returns the localized message, a CRLF, then the full stack trace as printStackTrace writes
     * it. A null message appears as the text "null".
     */
    public static String stackTraceToString(Exception ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);

		return ex.getLocalizedMessage() + "\r\n" + sw.toString();
	}

    // Decodes an XOR-masked slice of the source string.
    public static String decodeString(String source, int offset, int length, int seed) {
		StringBuilder sb = new StringBuilder();

		// The mask byte is (seed ^ length ^ offset) & 0xFF, and each output character also XORs in
		// the low 8 bits of its position. For offset 1, length 2 and seed 4 the mask is 7, so the
		// output characters are source[1]^7 and source[2]^6.
		int key = (seed ^ (length ^ offset));
		key = key & 0xFF;
		for(int i = 0; i < length; i++) {
			sb.append((char)((i & 0xFF) ^ key ^ source.charAt(i + offset)));
		}
		return sb.toString();
	}

    /**
     * Returns an empty result when Environment2.runtimeVersion is non-empty. Otherwise it reads
     * valueName under keyPath through WinRegistry with a fixed root key.
     */
    public static String computeHash(String keyPath, String valueName) {

		if (!ByteUtil.isEmpty(Environment2.runtimeVersion)) {
			return "";
		}
		else {

			int rootKey = -2147483647;

			return WinRegistry.readRegistryValue(rootKey, keyPath, valueName);
		}
	}

    /**
     * Resolves every address for the name and returns the first IPv6 address when useIPv6 is true,
     * or the first non-IPv6 address otherwise. A resolution failure is wrapped in a
     * CryptoException, and having no address of the wanted family throws one with code 0 that
     * includes the address.
     */
    public static InetAddress resolveInetAddress(String address, boolean useIPv6) {
		InetAddress[] addrlist;
		try {
			addrlist = InetAddress.getAllByName(address);
		}
		catch (Exception ex) {
			throw new CryptoException(ex);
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

		throw new CryptoException(0, IntFormatter2.formatIntsAlt(0, 23, 113) + (useIPv6 ? "" : "") + IntFormatter2.formatIntsAlt(23, 23, 52) + address + "");
	}

    /**
     * A Hashtable is cloned first, so the iterator walks a snapshot of its keys and later changes
     * to the table do not disturb it. Other maps are iterated live.
     */
    public static KeyIterator keyIterator(Map target) {
		Map val = target;
		if (target instanceof Hashtable)
			val = (Map) ((Hashtable)target).clone();
		return new KeyIterator(val.keySet().iterator());
	}

    /**
     * Returns the first entry whose label equals key, ignoring case, or null when none matches or
     * the collection is null.
     */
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

    /**
     * Rewraps a CryptoException from CryptoUtils.getKeyFactory with code 101, keeping only its
     * message.
     */
    public static Descriptor parseInput(String input) {
		try {
			return CryptoUtils.getKeyFactory(input);
		}
		catch (CryptoException ex) {
			throw new CryptoException(101, ex.getMessage());
		}
	}

    /**
     * Creates a fresh SessionState and merges into it the file info that TransferSession derives
     * from the credential.
     */
    public static SessionState buildMessage(Credential keyStore) {
		SessionState message = new SessionState();

		// add our headers to it
		message.mergeHeader(TransferSession.toFileInfo(keyStore), true);

		return message;
	}
}

/*
 * Small text helpers that build a StringBuilder from one or two texts, append texts, an int or an
 * exception message to a builder and return the finished String, and append text returned by
 * AddressUtils.decodeString for three int arguments. Most public methods only forward to one
 * implementation. Changing builder, builderOf(String, String), concat(StringBuilder, String,
 * String), appendMessage, appendDecoded or appendDecodedAndBuild therefore changes every alias
 * that forwards to it.
 */
package app.format;

import app.format2.AddressUtils;

// Hidden-string helper (formatTriple06) and the StringBuilder helpers the tree calls; the
// hidden-text members read their text through AddressUtils.decodeString.
public class ConfigLoader {
    public static String formatTriple06(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    // A new builder that starts with the given text.
    public static StringBuilder builder(String s) {
        // StringBuilder.append turns a null text into the four characters null rather than
        // failing, and the same holds for every helper below that appends a String.
        return new StringBuilder().append(s);
    }

    public static StringBuilder newBuilder(String s) {
        return builder(s);
    }

    public static StringBuilder startBuilder(String s) {
        return builder(s);
    }

    public static StringBuilder prefixBuilder(String s) {
        return builder(s);
    }

    public static StringBuilder builderOf(String s) {
        return builder(s);
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder concatBuilder(String a, String b) {
        return builderOf(a, b);
    }

    public static StringBuilder concatToBuilder(String a, String b) {
        return builderOf(a, b);
    }

    public static String concat(String a, String b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    // Appends both texts to sb and builds it.
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendTo(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String buildString(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String finish(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String finishWithInt(StringBuilder sb, int value, String b) {
        // The int is appended in decimal, so 42 followed by " items" builds "42 items" after
        // whatever the builder already held.
        return sb.append(value).append(b).toString();
    }

    // Appends the exception's message and builds the text.
    public static String appendMessage(Exception e, StringBuilder sb) {
        // The message follows any prefix already in the builder, and a null message from the
        // exception is appended as the text null.
        return sb.append(e.getMessage()).toString();
    }

    public static String appendCause(Exception e, StringBuilder sb) {
        return appendMessage(e, sb);
    }

    public static String withCause(Exception e, StringBuilder sb) {
        return appendMessage(e, sb);
    }

    public static TextBuffer bufferOf(String s) {
        TextBuffer buffer = new TextBuffer();
        buffer.assign(s);
        return buffer;
    }

    public static TextBuffer toBuffer(String s) {
        return bufferOf(s);
    }

    // Hidden text then the value.
    public static void appendDecoded(int a, int b, int c, StringBuilder sb, String value) {
        // The decoded text goes first and the value after it, both into the caller's builder,
        // which is left unbuilt so more can be appended.
        sb.append(AddressUtils.decodeString("", a, b, c)).append(value);
    }

    // Hidden text appended, then the whole text built.
    public static String appendDecodedAndBuild(int a, int b, int c, StringBuilder sb) {
        return sb.append(AddressUtils.decodeString("", a, b, c)).toString();
    }

    public static void appendText(int a, int b, int c, StringBuilder sb, String value) {
        appendDecoded(a, b, c, sb, value);
    }

    public static String buildWithText(int a, int b, int c, StringBuilder sb) {
        return appendDecodedAndBuild(a, b, c, sb);
    }

    public static void appendPart(int a, int b, int c, StringBuilder sb, String value) {
        appendDecoded(a, b, c, sb, value);
    }

    public static String completeMessage(int a, int b, int c, StringBuilder sb) {
        return appendDecodedAndBuild(a, b, c, sb);
    }

    // The offset just past the hidden text when it starts at base.
    public static int resolveOffset(int a, int b, int c, int base) {
        // Adds the length of the decoded text to base, so base 10 and a 4-character text give 14.
        // The text is decoded again on every call.
        return base + AddressUtils.decodeString("", a, b, c).length();
    }
}

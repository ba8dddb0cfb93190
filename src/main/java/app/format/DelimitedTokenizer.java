/*
 * Splits text into tokens separated by characters from the delimiters string, and exposes them as
 * an Enumeration. A character counts as a delimiter only if it is at most maxDelimiter and appears
 * in delimiters. With the default maxDelimiter of 0, only the character 0 can match. hasMoreTokens
 * stores the next token start in nextStart, and nextToken reuses it unless rescan is set.
 */
package app.format;

import java.util.Enumeration;
import app.format2.AddressUtils;

public class DelimitedTokenizer implements Enumeration {
    public boolean skipDelimiters = true;
    public int position = 0;
    public int nextStart = -1;
    public boolean rescan = false;
    public int length = 0;
    public boolean returnDelimiters = false;
    public char maxDelimiter = 0;
    public String text = "";
    public String delimiters = AddressUtils.decodeString("", 0, 5, 108);

    // Returns the first index at or after the given one that is not a delimiter.
    public final int skipFrom(int index) {
        if (this.delimiters == null) {
            this.delimiters = "";
        }

        if (!this.skipDelimiters) {
            return index;
        } else {
            // With returnDelimiters set, nothing is skipped, so nextToken can return a delimiter
            // as its own one-character token.
            while(!this.returnDelimiters && index < this.length && this.text.charAt(index) <= this.maxDelimiter && this.delimiters.indexOf(this.text.charAt(index)) >= 0) {
                ++index;
            }

            return index;
        }
    }

    public boolean hasMoreTokens() {
        this.nextStart = this.skipFrom(this.position);
        return this.nextStart < this.length;
    }

    public String nextToken() {
        int start = this.nextStart;
        if (start < 0 || this.rescan) {
            start = this.skipFrom(this.position);
        }

        this.position = start;
        this.rescan = false;
        this.nextStart = -1;
        int end;
        if (start >= this.length) {
            return "";
        } else {
            // Example: text "a,,b" with delimiters "," and maxDelimiter ','. The first call
            // returns "a" and leaves position at 1. The next call skips to 3 and returns "b".
            for(end = start; end < this.length && (this.text.charAt(end) > this.maxDelimiter || this.delimiters.indexOf(this.text.charAt(end)) < 0); ++end) {
            }

            // The scan stopped at once on a delimiter, so the token is widened to that single
            // character. Without this step, an empty token would repeat forever.
            if (this.returnDelimiters && start == end && this.text.charAt(end) <= this.maxDelimiter && this.delimiters.indexOf(this.text.charAt(end)) >= 0) {
                ++end;
            }

            this.position = end;
            String source;
            // When skipping is off, position moves past the delimiter that ended the token, so
            // adjacent delimiters yield empty tokens.
            if (!this.skipDelimiters) {
                ++this.position;
                source = this.text;
            } else {
                source = this.text;
            }

            return source.substring(start, end);
        }
    }

    public DelimitedTokenizer() {
        this.skipDelimiters = true;
    }

    @Override
    public boolean hasMoreElements() {
        return this.hasMoreTokens();
    }

    @Override
    public Object nextElement() {
        return this.nextToken();
    }
}

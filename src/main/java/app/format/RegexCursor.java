/*
 * Wraps a Matcher so callers can test found and read groups of the current match without handling
 * null. A null matcher leaves found false.
 */
package app.format;

import java.util.regex.Matcher;

/**
 * Walks the matches of a pattern over one input: found tells whether the current match exists,
 * group(i) reads it ("" for a group that took no part) and advance() moves to the next match.
 */
public class RegexCursor {
    public String input;
    public Matcher matcher;
    public boolean found;

    public RegexCursor(String input, Matcher matcher) {
        this.input = input;
        this.matcher = matcher;
        this.found = matcher != null && matcher.find();
    }

    public String group(int index) {
        String value = found ? matcher.group(index) : null;
        return value == null ? "" : value;
    }

    /**
     * Replaces found with the result of the next find, after which the previous match's groups can
     * no longer be read.
     */
    public boolean advance() {
        found = matcher != null && matcher.find();
        return found;
    }
}

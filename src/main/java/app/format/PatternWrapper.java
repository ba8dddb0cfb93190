package app.format;

import java.util.regex.Pattern;

public class PatternWrapper {
    public int flags = 0;
    public Pattern pattern = null;

    /**
     * Compiled regex pattern defined by the input source string and flags configuration.
     *
     * @param input regex pattern source text
     * @param configFlags bit 1 dot-all (else bit 2 multiline), bit 4 case-insensitive
     */
    public PatternWrapper(String input, int configFlags) {
        flags = 0;

        if ((configFlags & 1) == 1) {
            flags |= Pattern.DOTALL;
        } else if ((configFlags & 2) == 2) {
            flags |= Pattern.MULTILINE;
        }

        if ((configFlags & 4) == 4) {
            flags |= Pattern.CASE_INSENSITIVE;
        }

        pattern = Pattern.compile(input, flags);
    }

    /**
     * @param input string input for matching
     * @return Regex cursor matching input to known pattern
     */
    public app.format.RegexCursor matcher(String input) {
        return new app.format.RegexCursor(input, pattern.matcher(input));
    }
}

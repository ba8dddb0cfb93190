/*
 * Formats and parses dates with SimpleDateFormat under a shared LOCALE, and wraps any failure in
 * CryptoException 202. An instance keeps a Calendar set at construction, which format3 and
 * toString render. Parsing tries every pattern in a list and keeps each date that parses, then
 * selectMatchingDate picks one of them. The static PATTERNS list is the default set used by parse.
 */
package app.format;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class DateUtil {

    /**
     * Set by both constructors and read by format3 and toString.
     */
    public Calendar calendar = null;
    public static final String DEFAULT_PATTERN = IntFormatter.formatIntsAlt(0, 19, 12);
    public static final String FIRST_PATTERN = IntFormatter.formatIntsAlt(19, 24, 60);
    public static final String SECOND_PATTERN = IntFormatter.formatIntsAlt(43, 26, 65);
    public static final String THIRD_PATTERN = IntFormatter.formatIntsAlt(69, 19, 108);
    public static final String FOURTH_PATTERN = IntFormatter.formatIntsAlt(88, 21, 83);
    public static final String CERTIFICATE_DATE_PATTERN = IntFormatter.formatIntsAlt(109, 20, 60);

    static {
        IntFormatter.formatIntsAlt(129, 18, 16);
        IntFormatter.formatIntsAlt(147, 24, 6);
    }

    /**
     * Order matters: selectMatchingDate falls back to the first pattern that parsed, so earlier
     * entries win unless a later suffixed pattern matches the timestamp's length.
     */
    public static final String[] PATTERNS = {
        FIRST_PATTERN, SECOND_PATTERN, THIRD_PATTERN,
        FOURTH_PATTERN, DEFAULT_PATTERN, IntFormatter.formatIntsAlt(171, 29, 14),
        IntFormatter.formatIntsAlt(200, 29, 73), IntFormatter.formatIntsAlt(229, 30, 12),
        IntFormatter.formatIntsAlt(259, 19, 14), IntFormatter.formatIntsAlt(278, 16, 91),
        IntFormatter.formatIntsAlt(294, 29, 23), IntFormatter.formatIntsAlt(323, 25, 25),
        IntFormatter.formatIntsAlt(348, 13, 73), IntFormatter.formatIntsAlt(361, 15, 28),
        IntFormatter.formatIntsAlt(376, 17, 111), IntFormatter.formatIntsAlt(393, 15, 43),
        IntFormatter.formatIntsAlt(408, 16, 86), IntFormatter.formatIntsAlt(424, 18, 7),
        IntFormatter.formatIntsAlt(442, 18, 127), CERTIFICATE_DATE_PATTERN
    };

    /**
     * Shared by every formatter and parser in this class, so assigning another value changes all
     * later calls.
     */
    public static Locale LOCALE = Locale.US;

    /**
     * Creates a new instance of DateUtil
     */
    public DateUtil() {
        // Captures the current time in the default time zone.
        Date date = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    /* Creates a new instance of DateUtil with a time in milliseconds */
    public DateUtil(long time) {
        // The zone is switched only around setTime and then restored. The stored instant is the
        // given milliseconds either way, and the calendar ends in its original zone.
        calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        calendar.setTimeZone(TimeZone.getTimeZone(IntFormatter.formatIntsAlt(545, 3, 33)));
        calendar.setTime(new Date(time));
        calendar.setTimeZone(tz);
    }

    /**
     * A new SimpleDateFormat is built on each call. Any exception, such as one from an invalid
     * pattern or a null date, becomes CryptoException 202.
     */
    public static String format2(Date date, String pattern) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, LOCALE);
            return dateFormat.format(date);
        } catch (Exception ex) {
            throw new CryptoException(202, IntFormatter.formatIntsAlt(505, 40, 14));
        }
    }

    /**
     * Returns one date, or throws CryptoException 202 when no pattern parses; errors from a null
     * list or pattern are swallowed and end in the same exception.
     */
    public static Date parseWithPatterns(String timestamp, String[] patterns) {
        try {
            Vector<String> goodPatterns=new Vector<String>();
            Vector<Date> goodDates=new Vector<Date>();
            for (int i=0; i < patterns.length; i++) {
                String pattern = patterns[i];
                Date date = null;
                try {
                    // parse(String) may stop before the end of the text, so several patterns can
                    // accept the same timestamp; that is why all successes are collected instead
                    // of returning the first.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, LOCALE);
                    // Patterns with this ending are parsed in a fixed named time zone instead of
                    // the default one.
                    if (pattern.endsWith(IntFormatter.formatIntsAlt(460, 3, 44))) {
                        dateFormat.setTimeZone(TimeZone.getTimeZone(IntFormatter.formatIntsAlt(463, 3, 73)));
                    }
                    date = dateFormat.parse(timestamp);
                } catch (Exception ex) {    }
                if (date != null) {
                    goodPatterns.add(patterns[i]);
                    goodDates.add(date);
                }
            }
            Date good=selectMatchingDate(goodPatterns, goodDates, timestamp);
            if (good != null) {
                return good;
            }
        } catch (Exception ex) {        }
        throw new CryptoException(202, IntFormatter.formatIntsAlt(469, 36, 108));
    }

    /**
     * Expects two vectors of equal length, paired by index. Scans from the last success back to
     * the first, looking for a pattern with the given ending on a timestamp that ends in Z, and
     * compares the pattern minus its last three characters with the timestamp minus its Z; for
     * example, a 22-character pattern matches a 20-character timestamp because both shorten to 19.
     * Without such a match the first successful date is returned, and an empty list gives null.
     */
    public static Date selectMatchingDate(Vector<String> goodPatterns, Vector<Date> goodDates, String timestamp) {
        int matchIndex=0;
        Date bestDate = null;

        if (goodPatterns.size() == 0) {
            return null;
        }

        int i1;
        for (i1 = goodPatterns.size() - 1; i1 >= 0; i1--) {
            String pattern = goodPatterns.get(i1);

            if (pattern.endsWith(IntFormatter.formatIntsAlt(466, 3, 69)) && timestamp.endsWith("Z")) {
                String patt2 = pattern.substring(0, pattern.length() - 3);
                String ts2 = timestamp.substring(0, timestamp.length() - 1);
                if (patt2.length() == ts2.length()) {
                    matchIndex = i1;
                    break;
                }
            }
        }
        bestDate = goodDates.get(matchIndex);
        return bestDate;
    }

    public static Date parse(String timestamp) {
        return parseWithPatterns(timestamp, PATTERNS);
    }

    public String format3(String pattern) {
        return format2(calendar.getTime(), pattern);
    }
    @Override
    public String toString() {
        String pattern = DEFAULT_PATTERN;
        return format2(calendar.getTime(), pattern);
    }
}

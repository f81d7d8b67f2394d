/*
 * Static helpers for strings, number parsing, stack traces and random values, plus millisecond
 * duration constants.
 */
package ag.bot.aplayer.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

public class T {
    /**
     * Durations in milliseconds as int; the largest, DAY, is 86,400,000 and fits in an int.
     */
    public static int
            SEC = 1000,
            SEC_2 = SEC * 2,
            SEC_3 = SEC * 3,
            SEC_5 = SEC * 5,
            SEC_10 = SEC * 10,
            SEC_15 = SEC * 15,
            SEC_20 = SEC * 20,
            SEC_30 = SEC * 30,

    MIN = SEC * 60,
            MIN_1 = MIN,
            MIN_2 = MIN * 2,
            MIN_3 = MIN * 3,
            MIN_5 = MIN * 5,
            MIN_10 = MIN * 10,
            MIN_30 = MIN * 30,

    HOUR = MIN * 60,
            HOUR_2 = MIN * 120,
            HOUR_3 = MIN * 180,
            HOUR_4 = MIN * 240,
            HOUR_6 = MIN * 360,

    DAY = MIN * 1440;

    /**
     * Whitespace-only text counts as empty, so "  " gives true.
     */
    public static boolean empty(String t) {
        return t == null || t.trim().length() == 0;
    }

    /**
     * A null never equals anything here, not even another null.
     */
    public static boolean eq(String a, String b) {
        if (a == null || b == null) return false;
        else return a.equals(b);
    }

    /**
     * Besides a real null, matches the text "undefined" or "null" in any letter case.
     */
    public static boolean undefined(String t) {
        if (t == null) return true;
        else if (t.toLowerCase().equals("undefined")) return true;
        else if (t.toLowerCase().equals("null")) return true;
        else return false;
    }


    /**
     * str must not be null.
     */
    public static int countStr(String str, char ch) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    /**
     * Leading and trailing spaces are trimmed first. Returns 0 for null, blank or unparseable
     * input, so a failure can't be told apart from a real "0".
     */
    public static long parseLong(String t) {
        long r = 0;
        try {
            r = Long.parseLong(t.trim());
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * The stack trace is flattened to one line by dropping line breaks, then cut to at most len
     * characters.
     */
    public static String throwableToString(Throwable t, int len) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String str = sw.toString().replaceAll("\\r|\\n", "").replaceAll(System.getProperty("line.separator"), "");
        if (str.length() > len) str = str.substring(0, len);
        return str;
    }

    /**
     * For a positive max the result lies from 0 to max - 1, since Math.random stays below 1.
     */
    public static long rand(long max) {
        return (long) (Math.random() * max);
    }

}

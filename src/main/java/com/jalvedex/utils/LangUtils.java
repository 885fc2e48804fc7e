/*
 * Converts loosely typed values, such as those read from JSON, to ints with a fallback value, and
 * joins strings with a separator.
 */
package com.jalvedex.utils;

/**
 * Number conversions and string joining.
 */
public class LangUtils {
    public static int intValue(Object o) {
        return intValue(o, 0);
    }

    public static int intValue(Object o, int defaultValue) {
        // Fractions are truncated and the high bits of longs are dropped, as Number.intValue does.
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                // Surrounding spaces are allowed, so " 42 " gives 42, while "4.2" or "" give the
                // default.
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** -1 when the text is null or not a number. */
    public static int parseInt(String s) {
        return intValue(s, -1);
    }

    public static String concatStrings(String separator, String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append(separator);
            // A null part appears as "null". An empty array gives "".
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    private LangUtils() {}
}

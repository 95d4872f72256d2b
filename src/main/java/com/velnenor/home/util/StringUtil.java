package com.velnenor.home.util;

/**
 * String utilities.
 *
 */
public final class StringUtil {

    /**
     * Converts string to int.
     *
     * @param strInt the string to be converted.
     * @param defaultValue the value to be returned if conversion fail.
     * @return the converted int if conversion success else default value.
     */
    public static int parseInt(String strInt, int defaultValue) {
        if (strInt == null) {
            return defaultValue;
        }
        try {
            // Accepts an optional sign but no surrounding spaces, so " 5", "" and values beyond
            // int range all return defaultValue.
            return Integer.parseInt(strInt);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Trims whitespaces off a given string
     *
     * @param str that will be trimmed off of white spaces
     * @return a copy of input str with no leading and trailing whitespaces, as
     *         determined by {@link #isWhitespace(int)}
     */
    public static String trimWhiteSpaces(String str) {
        // null and the empty string are returned unchanged.
        if (str == null || str.length() == 0) {
            return str;
        }

        int strLength = str.length();

        int leadingIndex = 0;
        int trailingIndex = strLength - 1;

        // An all-whitespace string leaves leadingIndex at strLength, so the result is the empty
        // string.
        while (leadingIndex != strLength && isWhitespace(str.codePointAt(leadingIndex))) {
            leadingIndex++;
        }

        while (trailingIndex > leadingIndex && isWhitespace(str.codePointAt(trailingIndex))) {
            trailingIndex--;
        }

        return str.substring(leadingIndex, trailingIndex + 1);
    }

    /**
     * Checks if given char is one of whiteSpace characters
     *
     * @param c the character to check for whiteSpace status
     * @return
     *            true if it is a whiteSpace character
     *            false otherwise
     */
    private static boolean isWhitespace(int c) {
        // Adds no-break and similar separators that Character.isWhitespace rejects, such as U+00A0
        // and U+202F.
        switch (c) {
            case 0x0085: // Next line
            case 0x00A0: // No-break space
            case 0x2007: // Figure space
            case 0x2008: // Punctuation space
            case 0x2009: // Thin space
            case 0x2028: // Line separator
            case 0x2029: // Paragraph separator
            case 0x202F: // NNBSP
                return true;
            default:
                return Character.isWhitespace(c);
        }
    }
}

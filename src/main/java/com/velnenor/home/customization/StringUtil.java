package com.velnenor.home.customization;

import java.nio.charset.Charset;

/**
 * Utility class that makes string parsing easy.
 */
public class StringUtil {

    /** UTF-8 charset */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Parses a string into a valid integer.
     *
     * @param intAsString Integer as a string.
     * @param defaultValue The default value.
     * @return Parsed integer or default value.
     */
    public static int parseInt(String intAsString, int defaultValue) {
        if (intAsString != null) {
            try {
                // Integer.parseInt throws for empty text, non-digits or values outside the int
                // range; in all those cases defaultValue is returned. A leading '+' or '-' is
                // accepted.
                defaultValue = Integer.parseInt(intAsString);
            } catch (NumberFormatException e) {
                // Return default value
            }
        }
        return defaultValue;
    }

    /**
     * Removes the white spaces from both the start and the end of a string. This
     * is similar to calling {@link String#trim()}, but the {@link String#trim()}
     * considers all characters less than or equal to <code>'\u0020'</code>
     * (<code>U+0020</code> and <code>(32d)</code>), while this function trims
     * anything that {@link StringUtil#isWhitespace(int)} would return true for.
     *
     * <p><pre>
     *   StringUtil.trimWhiteSpaces("\u0020 \u0020 ") = ""
     *   StringUtil.trimWhiteSpaces("earth") = "earth"
     *   StringUtil.trimWhiteSpaces(null) = null
     * </pre></p>
     *
     * @param text The string to be trimmed, may be null.
     * @return The trimmed string, or <code>null</code> if <code>text</code> was
     * <code>null</code>.
     */
    public static String trimWhiteSpaces(String text) {
        if (text == null) {
            return text;
        }

        int length = text.length();
        // Empty input is returned unchanged.
        if (length == 0) {
            return text;
        }

        int startIndex = 0;
        int endIndex = length - 1;

        // Stopping at length means an all-whitespace string leaves startIndex == length, so the
        // substring below is empty.
        while (startIndex != length && isWhitespace(text.codePointAt(startIndex))) {
            startIndex++;
        }

        // Keeping endIndex above startIndex stops the two scans from crossing. For example, "  ab
        // " gives start 2 and end 3, so the result is substring(2, 4) = "ab".
        while (endIndex > startIndex && isWhitespace(text.codePointAt(endIndex))) {
            endIndex--;
        }

        return text.substring(startIndex, endIndex + 1);

    }


    /**
     * Returns <code>true</code> if the specified code point is a whitespace (i.e.
     * breaking or non breaking). The implementation relies on the method
     * {@link Character#isWhitespace(int)} except for a few explicitly handled
     * white spaces.
     *
     * @param codePoint the code point to test.
     * @return <code>true</code> if the specified code point is whitespace
     * and <code>false</code> otherwise.
     * @see Character#isWhitespace(char)
     */
    public static boolean isWhitespace(int codePoint) {
        boolean isWhitespace;
        // Character.isWhitespace treats the non-breaking spaces U+00A0, U+2007 and U+202F as
        // non-whitespace, so they have to be matched here explicitly.
        switch (codePoint) {
        // line separator
        case 0x2028:
        // paragraph separator
        case 0x2029:
        // next line
        case 0x0085:
        // non break but whitespace
        case 0x00A0:
        // figure space
        case 0x2007:
        // punctuation space
        case 0x2008:
        // thin space
        case 0x2009:
        // narrow no-break space
        case 0x202F:
            isWhitespace = true;
            break;
        default:
            isWhitespace = Character.isWhitespace(codePoint);
            break;
        }
        return isWhitespace;
    }

}

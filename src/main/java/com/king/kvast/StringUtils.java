/*
 * Static helpers that cut a string at the first match of a substring, or at the first character
 * from a given set.
 */
package com.king.kvast;

import androidx.annotation.Keep;

@Keep
public class StringUtils {
    /**
     * Returns the text after str, skipping the match only when it lies past index 0. Example:
     * "a?b=1" with "?" gives "b=1", while a match at index 0 or no match returns the whole url.
     */
    public static String fromFirstOccurenceOf(String url, String str) {
        int startIndex = url.indexOf(str);
        if (startIndex > 0) {
            startIndex += str.length();
        }
        return url.substring(Math.max(0, startIndex));
    }

    /**
     * Returns the text before the earliest character from chars found past index 0, or an empty
     * string if none is found there. Example: "a/b?c" with "?/" gives "a".
     */
    public static String fromFirstOccurenceOfAny(String url, String chars) {
        int endIndex = url.length();
        for (char delimiter :
             chars.toCharArray()) {
            int index = url.indexOf(delimiter);
            if (index > 0) {
                endIndex = Math.min(endIndex, index);
            }
        }
        if (endIndex == url.length()) {
            endIndex = 0;
        }

        return url.substring(0, endIndex);
    }

    /**
     * Follows the same rule as fromFirstOccurenceOfAny.
     */
    public static String toFirstOccurenceOfAny(String url, String chars) {
        int endIndex = url.length();
        for (char delimiter :
                chars.toCharArray()) {
            int index = url.indexOf(delimiter);
            if (index > 0) {
                endIndex = Math.min(endIndex, index);
            }
        }
        if (endIndex == url.length()) {
            endIndex = 0;
        }

        return url.substring(0, endIndex);
    }
}

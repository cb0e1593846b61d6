/*
 * Static text helper; with limit 97, a 120-character text becomes 97 characters plus ..., 100 in
 * all.
 */
package com.quarotor.branded.helper;

public class Utility {

    // The text as it is up to limit characters, else its first limit characters and "...".
    public static String truncate(String text, int limit) {
        return text.length() <= limit ? text : text.substring(0, limit) + "...";
    }
}

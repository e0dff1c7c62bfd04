/*
 * Checks that text looks like an email address: word characters, @, and at least one dotted
 * suffix; null fails.
 */
package com.obvelix.three.utils;

import java.util.regex.Pattern;

public class RegexUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}

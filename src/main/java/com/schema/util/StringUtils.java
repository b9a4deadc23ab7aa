package com.schema.util;

public class StringUtils {

    /**
     * Replaces every occurrence of target in text with replacement, literally.
     */
    public static String replaceAll(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }
}

package com.ixriza.sdk.component.util;

public class StringUtil {

    /**
     * Fills the placeholders {0}, {1}, ... of a document string with the values in order.
     */
    public static String documentReplace(String document, String... values) {
        String result = document;
        for (int i = 0; i < values.length; i++) {
            result = result.replace("{" + i + "}", values[i]);
        }
        return result;
    }
}

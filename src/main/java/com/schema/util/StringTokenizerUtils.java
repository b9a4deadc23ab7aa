/*
 * Splits text up front into tokens separated by any of the delimiter characters; adjacent
 * delimiters yield no empty tokens.
 */
package com.schema.util;

import java.util.StringTokenizer;

public class StringTokenizerUtils {

    private String[] tokens;

    public StringTokenizerUtils(String text, String delimiters) {
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        tokens = new String[tokenizer.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenizer.nextToken();
        }
    }

    public int getTokensCount() {
        return tokens.length;
    }

    public String getFirstToken() {
        // Null when the text was empty or held only delimiters.
        return (tokens.length > 0) ? tokens[0] : null;
    }

    public String getLastToken() {
        return (tokens.length > 0) ? tokens[tokens.length - 1] : null;
    }

    public String[] getTokens() {
        return tokens;
    }
}

package com.daldaria.beifen.util;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class UnicodeEscaper {
    public static String escapeSurrogates(String s) {
        StringBuffer out = new StringBuffer();
        String clearSource = s.replace("\\", "");
        for (int i = 0; i < clearSource.length(); i++) {
            char ch = clearSource.charAt(i);
            // 只转义代理对字符（0xd800 - 0xdfff），其余字符原样输出
            if (ch < Character.MIN_SURROGATE || ch > Character.MAX_SURROGATE) {
                out.append(ch);
            } else {
                // All surrogates are above 255, so this branch always escapes.
                if (!isNonLatin1(ch)) {
                    out.append(ch);
                } else {
                    out.append("\\u" + Integer.toHexString(ch));
                }
            }
        }
        return out.toString();
    }

    /**
     * Determines whether {@code c} lies outside ISO Latin-1.
     *
     * @param c unicode value.
     * @return True for all chars greater than 255
     */
    public static boolean isNonLatin1(char c) {
        // ISO Latin-1 is in range [0,255]
        return ((c & 0xff) != c);
    }
}

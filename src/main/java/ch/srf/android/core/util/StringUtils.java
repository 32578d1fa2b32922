/*
 * Formats text with MessageFormat only when arguments are given, and URL-encodes the result
 * through UrlEncodeDecode; args must not be null.
 */
package ch.srf.android.core.util;

import java.text.MessageFormat;

public class StringUtils {

    public static String format(String text, Object... args) {
        return args.length > 0 ? MessageFormat.format(text, args) : text;
    }

    public static String urlEncode(String text, Object... args) {
        return UrlEncodeDecode.encode(format(text, args));
    }
}

/*
 * Wraps the JDK form encoder and decoder with a fixed UTF-8 charset, turning the checked encoding
 * exception into an unchecked one.
 */
package ch.srf.android.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding (application/x-www-form-urlencoded, UTF-8) without checked exceptions. Null stays
 * null.
 */
public class UrlEncodeDecode {

  public static String encode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to be reached.
      throw new IllegalStateException(e);
    }
  }

  public static String decode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLDecoder.decode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * Helpers for TV channel identifiers: one pulls a channel id out of a URL path after a "sender/"
 * segment, the other turns that id into a display name read from string resources and logs a
 * warning when none exists.
 */
package ch.srf.android.newsapp.util;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ContextUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvpUtil {

  public static String extractChannelId(@NonNull String url) {
    // Captures the segment right after "sender/", allowing at most one more segment:
    // "/tv/sender/abc-def" and "/tv/sender/abc-def/live" both give "abc-def", while two or more
    // further segments give no match and null.
    Pattern pattern = Pattern.compile(".*sender/([^/]*)/?[^/]*$");
    Matcher matcher = pattern.matcher(url);
    if (matcher.matches()) {
      return matcher.group(1);
    } else {
      return null;
    }
  }

  public static String mapChannelIdToPrettyName(@NonNull String channelId, Context context, Object object) {
    // "abc-def" becomes the key "tvp_channel_abc_def"; a null lookup result is logged and then
    // returned to the caller.
    String resourceKey = "tvp_channel_" + channelId.replaceAll("-", "_").toLowerCase();
    String prettyName = ContextUtil.getResourceHelper(context).getString(resourceKey);
    if (prettyName == null) {
      LogHelper.log(object, LogHelper.WARN, "No channel name found for id '" + channelId + "'. This could indicate that the id provided by the analytics metadata changed or that there's a new channel");
    }
    return prettyName;
  }
}

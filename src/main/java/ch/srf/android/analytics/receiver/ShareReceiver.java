/*
 * Receives the callback sent after the user picks a share target and publishes a ShareEvent naming
 * the chosen channel. The chosen app's package is mapped to a localized channel string through a
 * fixed table, with the "?" entry as fallback; the event name comes from the "eventName" extra.
 */
package ch.srf.android.analytics.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import ch.srf.android.R;
import ch.srf.android.analytics.event.ShareEvent;
import ch.srf.android.core.util.ContextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ShareReceiver extends BroadcastReceiver {
    /**
     * On API 17 and later the framework constant is used; older versions use the literal extra
     * key.
     */
    private static final String EXTRA_CHOSEN_COMPONENT = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ? Intent.EXTRA_CHOSEN_COMPONENT
            : "android.intent.extra.CHOSEN_COMPONENT";

    private static final Map<String, Integer> channels = new HashMap<>();

    static {
        channels.put("com.facebook.katana", R.string.analytics_channel_fb);
        channels.put("com.twitter.android", R.string.analytics_channel_twitter);
        channels.put("com.google.android.gm", R.string.analytics_channel_mail);
        channels.put("com.whatsapp", R.string.analytics_channel_whatsapp);
        channels.put("com.xing.android", R.string.analytics_channel_xing);
        channels.put("com.google.android.apps.plus", R.string.analytics_channel_googleplus);
        channels.put("com.linkedin.android", R.string.analytics_channel_linkedin);
        channels.put("?", R.string.analytics_channel_unknown); // unknown target
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String eventName = null;
        // Starts as the unknown channel, which stays when the intent or its extras are null.
        String targetStringId = getChannel(context,  null);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                ComponentName name = (ComponentName) extras.get(EXTRA_CHOSEN_COMPONENT);
                // A missing chosen component gives a null package, which getChannel resolves to
                // the unknown channel.
                String pkg = name != null ? name.getPackageName() : null;
                targetStringId = getChannel(context, pkg);
            }
            eventName = intent.getStringExtra("eventName");
        }
        ShareEvent event = new ShareEvent(targetStringId, eventName);
        event.publish(context);
    }

    public static String getChannel(Context context, String target) {
        // The static block always adds "?", so this never throws; a package absent from the map
        // keeps the unknown string, while "com.whatsapp" switches to the WhatsApp one.
        Integer stringId = Objects.requireNonNull(channels.get("?"));
        if (target != null && channels.get(target) != null) {
            stringId = Objects.requireNonNull(channels.get(target));
        }
        return ContextUtil.getResourceHelper(context).getString(stringId);
    }
}

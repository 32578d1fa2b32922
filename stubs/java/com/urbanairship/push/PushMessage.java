// Stand-in for the push SDK's message (com.urbanairship.push.PushMessage), which no registry
// serves: the data of one push as the messaging service delivers it.
package com.urbanairship.push;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One push: the key-value data it arrived with. All values are strings; absent keys read as null.
 */
public class PushMessage {

    /** The notification's title. */
    public static final String EXTRA_TITLE = "title";
    /** The notification's text. */
    public static final String EXTRA_ALERT = "alert";
    /** A line below the expanded text or picture. */
    public static final String EXTRA_SUMMARY = "summary";
    /** The link the notification opens (an app deeplink or a web address). */
    public static final String EXTRA_DEEP_LINK = "deep_link";
    /** How the notification is laid out: {@link #STYLE_BIG_TEXT}, {@link #STYLE_BIG_PICTURE} or absent. */
    public static final String EXTRA_STYLE = "style";
    /** The address of the picture of a {@link #STYLE_BIG_PICTURE} push. */
    public static final String EXTRA_PICTURE_URL = "picture_url";
    /** The sender's id of this push. */
    public static final String EXTRA_SEND_ID = "send_id";

    public static final String STYLE_BIG_TEXT = "big_text";
    public static final String STYLE_BIG_PICTURE = "big_picture";

    private final Bundle data;

    public PushMessage(@NonNull Bundle data) {
        this.data = new Bundle(data);
    }

    @Nullable
    public String getTitle() {
        return getExtra(EXTRA_TITLE);
    }

    @Nullable
    public String getAlert() {
        return getExtra(EXTRA_ALERT);
    }

    @Nullable
    public String getSummary() {
        return getExtra(EXTRA_SUMMARY);
    }

    @Nullable
    public String getDeepLink() {
        return getExtra(EXTRA_DEEP_LINK);
    }

    @Nullable
    public String getStyle() {
        return getExtra(EXTRA_STYLE);
    }

    @Nullable
    public String getPictureUrl() {
        return getExtra(EXTRA_PICTURE_URL);
    }

    @Nullable
    public String getSendId() {
        return getExtra(EXTRA_SEND_ID);
    }

    @Nullable
    public String getExtra(@NonNull String key) {
        Object value = data.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    /** A copy of the push's data, e.g. to carry it in an intent. */
    @NonNull
    public Bundle toBundle() {
        return new Bundle(data);
    }

    @NonNull
    @Override
    public String toString() {
        return "PushMessage" + data;
    }
}

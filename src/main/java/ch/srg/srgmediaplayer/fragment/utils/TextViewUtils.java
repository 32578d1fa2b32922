package ch.srg.srgmediaplayer.fragment.utils;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * TextView helpers.
 */
public final class TextViewUtils {

    private TextViewUtils() {
    }

    /**
     * Sets the text only when it differs, which spares a relayout on frequent updates.
     */
    public static void setTextIfNotEqual(@NonNull TextView textView, @Nullable CharSequence text) {
        if (!TextUtils.equals(textView.getText(), text)) {
            textView.setText(text);
        }
    }
}

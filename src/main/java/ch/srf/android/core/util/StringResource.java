/*
 * Holds either a string resource id or a literal pattern with arguments, and turns it into text on
 * demand with a Context. compile resolves the id through the resource helper, formats a literal
 * with MessageFormat, and returns null when neither is set.
 */
package ch.srf.android.core.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.text.MessageFormat;

public class StringResource {

    @StringRes
    private int resId;

    private String resString;

    private Object[] args;

    public StringResource(@StringRes int resId, Object... args) {
        this.resId = resId;
        this.args = args;
    }

    public StringResource(@NonNull String resString, Object... args) {
        this.resString = resString;
        this.args = args;
    }

    public String compile(Context context) {
        return compile(context, args);

    }

    /**
     * Arguments passed here replace the stored ones; an id of 0 counts as unset, so the literal
     * branch is tried instead.
     */
    public String compile(Context context, Object... args) {
        if (resId != 0) {
            return ContextUtil.getResourceHelper(context)
                              .getString(resId, args);
        } else if (resString != null) {
            // MessageFormat runs only when args are given; otherwise the text is returned as is.
            if (args == null || args.length == 0) {
                return resString;
            }
            return MessageFormat.format(resString, args);
        }
        return null;
    }
}

/*
 * Base for customizers applied while a view is inflated. onApplyToView builds a MediaQuery from
 * the context and the view's attributes and hands it to onCustomizeView. Whatever onCustomizeView
 * returns becomes the result, so a subclass may return a different view than the one it received.
 */
package ch.srf.android.newsapp.activity.inflate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.newsapp.util.MediaQuery;

public abstract class AbstractAppearance<T extends View> implements LayoutInflaterBuilder.Appearance<T> {

    private  Handler handler;
    public AbstractAppearance() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final T onApplyToView(Context context, T view, AttributeSet attrs) {
        return onCustomizeView(context, view, attrs, new MediaQuery().from(context).with(attrs));
    }

    protected abstract T onCustomizeView(Context context, T view, AttributeSet attrs, MediaQuery mediaQuery);
}

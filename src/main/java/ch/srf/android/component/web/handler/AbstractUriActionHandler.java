package ch.srf.android.component.web.handler;

import android.content.Context;

import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.UriActionDelegate;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.helper.LogHelper;

/**
 * Base of the uri handlers: subclasses decide in canHandleUri which uris they take and do the work
 * in onHandleUri. A handler returning false leaves the uri to the next handler of the chain.
 */
public abstract class AbstractUriActionHandler implements UriActionDelegate.UriActionHandler {

    @Override
    public final boolean doHandleUri(TypedUri typedUri, Context context, Referrer referrer) throws InterruptedException {
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "handle uri: {0}", typedUri);
        }
        return onHandleUri(typedUri, context, referrer);
    }

    protected abstract boolean onHandleUri(TypedUri typedUri, Context context, Referrer referrer) throws InterruptedException;
}

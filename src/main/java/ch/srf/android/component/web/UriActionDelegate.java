/*
 * Dispatches a uri to a list of handlers. Each handler is asked, from the last in the list to the
 * first, whether it can take the uri and then to act. Dispatch stops at the first handler that
 * reports success. Appended handlers are asked first and prepended ones last. When disabled,
 * handle returns false without consulting any handler.
 */
package ch.srf.android.component.web;

import android.content.Context;
import android.net.Uri;

import ch.srf.android.Srf;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;

import java.util.ArrayList;
import java.util.List;

public class UriActionDelegate implements ContextAware {

    private Context context;
    /**
     * Dispatch is on until setEnabled(false) is called.
     */
    private boolean enabled = true; // default value
    private List<UriActionHandler> uriActionHandlers;
    private Referrer referrer;

    public UriActionDelegate() {
        uriActionHandlers = new ArrayList<>();
    }

    public UriActionDelegate(Context context) {
        // The no-argument constructor leaves context null until setContext is called, and that
        // null would reach the handlers.
        this.context = context;
        uriActionHandlers = new ArrayList<>();
    }


    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param handler must not be null
     */
    public void appendUriActionHandler(UriActionHandler handler) {
        this.uriActionHandlers.add(handler);
    }

    public void prependUriActionHandler(UriActionHandler handler) {
        this.uriActionHandlers.add(0, handler);
    }

    public boolean handle(String url, boolean isRedirect) {
        // Creates the TypedUri through the configured factory, just as TypedUri.newInstance does.
        final TypedUri typedUri = Srf.Configuration.getWebFactory().createUri(Uri.parse(url));
        return handle(typedUri, isRedirect);
    }

    public boolean handle(TypedUri typedUri, boolean isRedirect) {
        if (isEnabled()) {

            // Reverse loop [3,2,1,0].
            for (int i = uriActionHandlers.size() - 1; i >= 0; i--) {
                final UriActionHandler uriActionHandler = uriActionHandlers.get(i);
                try {
                    // A handler that accepts the uri but returns false from doHandleUri does not
                    // end the loop; the next earlier handler is tried.
                    if (uriActionHandler.canHandleUri(typedUri, isRedirect) && uriActionHandler.doHandleUri(typedUri, context, referrer)) {
                        return true;
                    }
                }
                catch (InterruptedException ire) {
                    // An interruption ends the whole dispatch with false, so earlier handlers are
                    // never asked.
                    LogHelper.log(this, LogHelper.INFO, "uri handling interrupted", ire);
                    return false;
                }
            }

            return false;
        }
        return false;
    }

    public interface UriActionHandler {
        boolean canHandleUri(TypedUri typedUri, boolean isRedirect);

        boolean doHandleUri(TypedUri typedUri, Context context, Referrer referrer) throws InterruptedException;
    }
}

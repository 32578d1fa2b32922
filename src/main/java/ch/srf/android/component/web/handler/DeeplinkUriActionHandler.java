package ch.srf.android.component.web.handler;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.command.ViewCommand;
import ch.srf.android.core.util.Functions;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Handles non-redirect, non-login uris. Custom handlers registered per deeplink schema type get
 * the first try, and otherwise the default handle runs.
 */
public class DeeplinkUriActionHandler extends AbstractUriActionHandler {

    /** Default handler, is a fall-back. */
    @NonNull
    private OnUri defaultHandle = (context, typedUri) -> {
        // if resolved extract uri fails use the default one
        final Uri uriResolved = Functions.uncheckedException(() -> Deeplink
                .toSchemaObject(typedUri, false, true).getUri());

        final Uri uri = uriResolved != null ? uriResolved : typedUri.toUri();
        return new ViewCommand(uri)
                .bottomToTop()
                .launch(context);
    };

    @NonNull
    private Map<Class<? extends ch.srf.android.deeplink.schema.Deeplink>, List<OnDeeplink<?>>> customHandles = new HashMap<>();

    @Override
    public boolean canHandleUri(TypedUri typedUri, boolean isRedirect) {
        // Redirects and login pages are left to other handlers in the chain.
        return !isRedirect && !typedUri.isLogin();
    }

    @Override
    protected boolean onHandleUri(TypedUri typedUri, Context context, Referrer referrer) {
        try {
            boolean deeplinkHandled = doHandleDeeplink(context, Deeplink.toSchemaObject(typedUri, false));
            // The default handle runs when no custom handler is registered or when any of them
            // returns false.
            return deeplinkHandled ? true : defaultHandle.onUri(context, typedUri);
        } catch (SchemaParserException e) {
            // A uri that cannot be parsed as a deeplink goes straight to the default handle.
            return defaultHandle.onUri(context, typedUri);
        }
    }

    /**
     * Map new handle for a Deeplink of type.
     * The handle is added to any previously added ones.
     *
     * @param schemaClass
     *      class implementing Deeplink interface
     * @param deeplink
     *      new handle that will receive a deeplink of type schemaClass
     */
    public void addCustom(@NonNull Class<? extends ch.srf.android.deeplink.schema.Deeplink> schemaClass,
            @NonNull OnDeeplink<?> deeplink) {
        // Handlers for one schema type are kept in insertion order and are all called in that
        // order.
        if (customHandles.get(schemaClass) == null) {
            customHandles.put(schemaClass, new ArrayList<>());
        }
        Objects.requireNonNull(customHandles.get(schemaClass)).add(deeplink);
    }

    /**
     * Set default handle.
     * <p>
     * Default in this handler will open a new view ({@link ViewCommand}) from the given {@link TypedUri}.
     * Will try to resolve uri to a view deeplink, if it fails use the {@link TypedUri#toUri()} as view uri.
     *
     * @param defaultHandle default handle
     */
    public void setDefault(@NonNull OnUri defaultHandle) {
        this.defaultHandle = defaultHandle;
    }

    private boolean doHandleDeeplink(@NonNull Context context,
            @NonNull ch.srf.android.deeplink.schema.Deeplink deeplink) {

        // The deeplink param is the one parsed by the Deeplink schema lib, thus always at least 1 interface
        List<OnDeeplink<?>> customHandlers = customHandles.get(deeplink.getClass().getInterfaces()[0]);
        // If no custom handles were added, just do nothing.
        if (customHandlers == null) {
            return false;
        }
        // Raw type, since the handler's type parameter can't be checked here
        boolean allTrue = true;
        for (OnDeeplink onDeeplink : customHandlers) {
            // Because of short-circuiting, once one handler returns false the remaining handlers
            // are not called.
            allTrue = allTrue && onDeeplink.onDeeplink(context, deeplink);
        }
        return allTrue;
    }

    public interface OnUri {
        /**
         * Do some magic and return a boolean indicating the result of an action.
         *
         * @param context calling context
         * @param uri     uri to handle
         * @return handle was successful
         */
        boolean onUri(@NonNull Context context, @NonNull TypedUri uri);
    }

    public interface OnDeeplink<T extends ch.srf.android.deeplink.schema.Deeplink> {
        /**
         * Do some magic and return a boolean indicating the result of an action.
         *
         * @param context  calling context
         * @param deeplink deeplink to handle
         * @return handle was successful
         */
        boolean onDeeplink(@NonNull Context context, @NonNull T deeplink);
    }
}

package ch.srf.android.component.web.resource;

import android.content.Context;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The local copy of a network resource: a web view gets the bundled file instead of loading the
 * resource, so the page has it with or without a connection. Only a file that cannot be read leaves
 * the request to the network.
 */
public class OfflineResource {

    private final FileResource fileResource;
    private final Context context;

    public OfflineResource(@NonNull FileResource fileResource, @NonNull Context context) {
        this.fileResource = fileResource;
        // The application context, so the resource does not hold on to the fragment's activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public FileResource getFileResource() {
        return fileResource;
    }

    /**
     * The bundled file, or null (the web view then loads the resource itself) when it cannot be
     * read.
     */
    @Nullable
    public WebResourceResponse getResponse() {
        return fileResource.toResponse(context);
    }
}

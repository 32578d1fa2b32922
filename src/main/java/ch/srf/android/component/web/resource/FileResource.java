package ch.srf.android.component.web.resource;

import android.content.Context;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file bundled with the app's assets (path relative to the assets folder) that a web view may
 * get instead of a network resource, with the encoding and mime type it is served with.
 */
public class FileResource {

    private final String path;
    private final String encoding;
    private final String mimeType;

    public FileResource(@NonNull String path, @Nullable String encoding, @NonNull String mimeType) {
        this.path = path;
        this.encoding = encoding;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Opens the bundled file. Returns null, and logs, when it cannot be read.
     */
    @Nullable
    public InputStream open(@NonNull Context context) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            LogHelper.log(this, LogHelper.WARN, "file resource not available: " + path, e);
            return null;
        }
    }

    /**
     * The file as a web view response, or null when it cannot be read.
     */
    @Nullable
    public WebResourceResponse toResponse(@NonNull Context context) {
        final InputStream stream = open(context);
        return stream != null ? new WebResourceResponse(mimeType, encoding, stream) : null;
    }

    @NonNull
    @Override
    public String toString() {
        return path + " (" + mimeType + ")";
    }
}

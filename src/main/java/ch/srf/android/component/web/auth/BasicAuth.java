/*
 * Answers each HTTP auth challenge that passes the host check with the stored user name and
 * password, and reports it handled.
 */
package ch.srf.android.component.web.auth;

import android.webkit.HttpAuthHandler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BasicAuth extends AbstractAuth {
    private String user;
    private String password;

    public BasicAuth(@NonNull String user, @NonNull String password, @Nullable String host) {
        super(host);
        this.user = user;
        this.password = password;
    }

    @Override
    protected boolean onAuthenticate(HttpAuthHandler handler) {
        // The credentials are handed to the WebView's handler as given.
        handler.proceed(user, password);
        return true;
    }

}

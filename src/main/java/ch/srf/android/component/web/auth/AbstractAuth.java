/*
 * Gates HTTP authentication by host. The final authenticate calls the subclass's onAuthenticate
 * only when no host regex was given or the host matches it.
 */
package ch.srf.android.component.web.auth;

import android.webkit.HttpAuthHandler;

import androidx.annotation.Nullable;

import ch.srf.android.component.web.Auth;

public abstract class AbstractAuth implements Auth {

    private String host;

    public AbstractAuth(@Nullable String host) {
        this.host = host;
    }

    @Override
    public final boolean authenticate(HttpAuthHandler handler, String host) {
        // No host pattern set means every host is accepted
        if (this.host != null && !host.matches(this.host)) {
            return false;
        }
        return onAuthenticate(handler);
    }

    protected abstract boolean onAuthenticate(HttpAuthHandler handler);

}

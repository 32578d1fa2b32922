package ch.srf.android.component.web.auth;

import android.webkit.HttpAuthHandler;

import androidx.annotation.NonNull;

import ch.srf.android.component.web.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its members in the order they were appended. The first one that accepts the host answers
 * the request; when none does, the request is not authenticated.
 */
public class AuthChain implements Auth {

    private final List<Auth> auths = new ArrayList<>();

    public AuthChain append(@NonNull Auth auth) {
        auths.add(auth);
        return this;
    }

    @Override
    public boolean authenticate(HttpAuthHandler handler, String host) {
        for (Auth auth : auths) {
            if (auth.authenticate(handler, host)) {
                return true;
            }
        }
        return false;
    }
}

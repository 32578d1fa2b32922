package ch.srf.android.component.web;

import android.webkit.HttpAuthHandler;

/**
 * Answers an HTTP authentication request of a web view. Implementations proceed on the handler and
 * return true when they are responsible for the host; false leaves the request to the next one.
 */
public interface Auth {

    boolean authenticate(HttpAuthHandler handler, String host);
}

/*
 * Adapts the shared web component factory for this app: its URI delegate gains a support-mail
 * handler and a calendar handler, and its typed URIs learn an "ics" type for TV calendar links.
 */
package ch.srf.android.newsapp.web;

import android.content.Context;
import android.net.Uri;

import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.UriActionDelegate;
import ch.srf.android.component.web.handler.IcsUriActionHandler;

/**
 * Central Point to provide any web view optimizations for the News app
 */
public class WebFactory extends ch.srf.android.component.web.WebFactory {

	@Override
	public UriActionDelegate createUriActionDelegate(Context context) {
		// The base factory builds the delegate first, so the two handlers below are added after
		// whatever handlers it already holds.
		UriActionDelegate delegate = super.createUriActionDelegate(context);
		delegate.appendUriActionHandler(new SupportMailUriActionHandler());
		delegate.appendUriActionHandler(new IcsUriActionHandler());
		return delegate;
	}

	@Override
	public TypedUri createUri(Uri contentUri) {
		TypedUri typedUri = super.createUri(contentUri);
		// The leading and trailing .* let the path segment match anywhere in the URI, e.g.
		// ".../programm/tv/calendar?id=7" gets type "ics".
		typedUri.setTypePattern("ics", ".*\\/programm\\/tv\\/calendar.*");
		return typedUri;
	}
}

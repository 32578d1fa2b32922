/*
 * Listens on a WebViewFragment and resolves a TypedUri defer on the first finished page load,
 * whether it succeeded or failed; DeferFactory.onWebViewLoaded attaches it only while the fragment
 * is still loading. Every other ActionListener callback is empty, and the two intercept methods
 * return false, so registering it changes nothing else the fragment does. Removal of the listener
 * follows from AbstractAdapter.done.
 */
package ch.srf.android.component.defer.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionListener;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.core.util.JsonAccessor;

public class WebViewFragmentActionAdapter extends AbstractAdapter<WebViewFragment, TypedUri> implements ActionListener {

	public WebViewFragmentActionAdapter(Defer<TypedUri> defer) {
		super(defer);
	}

	@Override
	protected void onAttach(WebViewFragment component) {
		component.addActionListener(this);
	}

	@Override
	protected void onDetach(WebViewFragment component) {
		component.removeActionListener(this);
	}

	@Override
	public void onCurrentFragmentChanged(@NonNull Fragment previousFragment, @Nullable Fragment currentFragment) {

	}

	@Override
	public boolean onInterceptUri(TypedUri typedUri, Context context, Referrer referrer) {
		return false;
	}

	@Override
	public void onPageLoadStart(TypedUri typedUri) {

	}

	/**
	 * The deprecated single-argument overload is ignored; only the overload that also takes a Dto
	 * resolves the defer.
	 */
	@Deprecated
	@Override
	public void onPageLoadSuccess(TypedUri typedUri) {

	}

	@Override
	public boolean onInterceptBackPressed(String s, boolean b) {
		return false;
	}

	@Override
	public void onPagePropertiesChanged(TypedUri typedUri, SrfAndroid.WebPageProperties webPageProperties) {

	}

	@Override
	public void onFontSizeChanged(TypedUri typedUri, int i, int i1) {

	}

	@Override
	public void onDevModeChanged(DevMode oldMode, DevMode newMode) {

	}

	@Override
	public void onOpenAboutLibs(Context context) {

	}

	@Override
	public void onTrackPageView(TypedUri uri, JsonAccessor accessor) {

	}

	@Override
	public void onTrackPageEvent(TypedUri uri, JsonAccessor accessor) {

	}

	@Override
	public void onPageLoadSuccess(TypedUri typedUri, WebViewFragment.Dto dto) {
		done(typedUri);
	}

	@Override
	public void onPageLoadFailed(TypedUri uri, WebViewFacade.Error errorType) {
		// A failed load also resolves with the URI and drops errorType, so code waiting on the
		// defer continues instead of waiting forever, but cannot tell failure from success.
		done(uri);
	}

	@Override
	public void onOpenDevSettings(Context context) {
	}

	@Override
	public void onFragmentStart(WebViewFragment target) {
	}

	@Override
	public void onFragmentStop(WebViewFragment target) {
	}
}

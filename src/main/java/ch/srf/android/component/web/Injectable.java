package ch.srf.android.component.web;

/**
 * A JavaScript callback that brings its own page script. The facade calls inject after every page
 * load, before it runs the page functions.
 */
public interface Injectable {

    void inject(WebViewFacade webViewFacade);
}

/*
 * A web view fragment that reports analytics events for the latest-articles page. newInstance
 * packs the base fragment's arguments into a Bundle. onResume records a start time when the
 * fragment shows Constants.LATEST_ARTICLES_URL, and onPause sends the elapsed whole seconds as an
 * event value. onTrackPageView sends a page impression event for that same URL. When the transient
 * setting abTestLatestArticles is 4, every successful page load injects JavaScript that hides one
 * collection element.
 */
package ch.srf.android.newsapp.activity.webview;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.FragmentUtil;
import ch.srf.android.newsapp.Constants;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.util.SettingsUtil;

import com.bridador.flagship.api.Hit;
import com.bridador.flagship.main.Flagship;
import com.google.gson.JsonObject;

public class FlagshipTestWebViewFragment extends WebViewFragment {

    private static String EVENT_NAME_LATEST_ARTICLES = "LatestArticles";
    private static String EVENT_NAME_TIME_AT_LATEST_ARTICLES = "TimeAtLatestArticles";
    /**
     * Wall-clock milliseconds set in onResume. It stays 0 until the fragment first resumes on the
     * latest-articles URL, and onPause sends nothing while it is 0.
     */
    private long start;


    public static FlagshipTestWebViewFragment newInstance(@NonNull Context context, int layoutResId, String url) {
        Bundle arguments = new Bundle();
        arguments.putString("ch.srf.android.component.URL", url);
        arguments.putBoolean("ch.srf.android.component.SWIPE_REFRESH_ENABLED", true);
        arguments.putInt("ch.srf.android.component.LAYOUT_RES_ID", layoutResId);
        arguments.putInt("ch.srf.android.component.DIALOG_RES_ID", -1);
        arguments.putInt("ch.srf.android.component.MENU_RES_ID", R.menu.webview_with_changeable_font);
        arguments.putBoolean("ch.srf.android.component.DARK_MODE", true);
        // The fragment class and its arguments go to FragmentUtil, which creates the instance, so
        // these keys must match the ones the base WebViewFragment reads.
        return FragmentUtil.instantiateFragment(context, FlagshipTestWebViewFragment.class, arguments);
    }
    @Override
    public void onPageLoadSuccess() {
        super.onPageLoadSuccess();

        // Hide the tested collection for test variant 4
        if (SettingsUtil.getTransientSettings().getAsInt("abTestLatestArticles") == 4) {
            // Both scripts go through loadUrl with the javascript: scheme. The first only logs,
            // and the second runs an inline function that sets display none on the element
            // matching the collection URN.
            getWebViewFacade().getWebView().loadUrl("javascript:console.log('Disabling collection [\"urn:srf:collection:45722\"]..')");
            getWebViewFacade().getWebView().loadUrl("javascript:(function() { document.querySelector('.js-collection[data-urn=\"urn:srf:collection:45722\"]').style.display = \"none\";console.log('Finished disabling collection.');})();");
        }
    }

    @Override
    protected void onTrackPageView(@NonNull JsonObject object) {
        super.onTrackPageView(object);

        // Sends only when isCurrent() is true and the URL equals the latest-articles constant.
        // getUrl() is null-checked before equals is called.
        if(isCurrent() && getUrl() != null && getUrl().equals(Constants.LATEST_ARTICLES_URL)) {
            Flagship.Companion_2.sendHit(new Hit.Event(Hit.EventCategory.ACTION_TRACKING, EVENT_NAME_LATEST_ARTICLES)
                    .withEventLabel("Page impression of Latest Articles"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getUrl() != null && getUrl().equals(Constants.LATEST_ARTICLES_URL)) {
            LogHelper.log(this, LogHelper.DEBUG,"onResume on latest articles fragment called...");
            // Set on every resume on that URL, so each resume/pause pair is measured on its own.
            start = System.currentTimeMillis();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike onResume, this also requires isCurrent().
        if(isCurrent() && getUrl() != null && getUrl().equals(Constants.LATEST_ARTICLES_URL) && start != 0) {
            // The millisecond difference is divided as a float and rounded to the nearest second.
            // For example, 2499 ms gives 2 and 2500 ms gives 3.
            long eventValue = Math.round((System.currentTimeMillis() - start) / 1000f);
            LogHelper.log(this, LogHelper.DEBUG,"onPause latest articles fragment called... active time was: "+eventValue+"s");
            Flagship.Companion_2.sendHit(new Hit.Event(Hit.EventCategory.ACTION_TRACKING, EVENT_NAME_TIME_AT_LATEST_ARTICLES)
                    .withEventLabel("Seconds at Latest Article")
                    .withEventValue(eventValue));
        }
    }


}

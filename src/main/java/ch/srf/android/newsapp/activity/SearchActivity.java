/*
 * Search screen that shows a web view loaded with a CMS landing-page URL. Tab reselection and back
 * both read the properties the web page reports. Reselecting scrolls to the top, or reloads when
 * the reported URL differs from the fragment's. Back leaves the screen only from the base URL and
 * otherwise reloads.
 */
package ch.srf.android.newsapp.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.util.Environment;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.eco.cms.CmsPageLandingPage;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.webview.DefaultActionAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class SearchActivity extends AbstractWebViewPageActivity {

    @Override
    public void onConfigProvided(BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setTitle(R.string.activity_search);
        setBackIndicator(false);
    }

    @NonNull
    @Override
    protected StringResource onCreateTitle() {
        return new StringResource(R.string.activity_search);
    }


    @Override
    protected void onLoadUrl(@NonNull WebViewFragment currentWebViewFragment) {
        // Each page load uses the base search page URL.
        currentWebViewFragment.setUrl(getBaseUrl());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (getWebViewFragment() != null && getWebViewFragment().getWebPageProperties() != null) {
            SrfAndroid.WebPageProperties webPageProperties = getWebViewFragment().getWebPageProperties();
            // A positive scroll offset makes reselect only scroll up; once at the top, a further
            // reselect reloads if the URLs differ.
            if (webPageProperties.getWindowScrollY() > 0) {
                getWebViewFragment().scrollTop();
            } else {
                if (!Objects.equals(getWebViewFragment().getUrl(), webPageProperties.getUrl())) {
                    getWebViewFragment().getWebViewFacade().reload(0, true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (getWebViewFragment() != null && getWebViewFragment().getWebPageProperties() != null) {
            SrfAndroid.WebPageProperties webPageProperties = getWebViewFragment().getWebPageProperties();
            if (Objects.equals(getBaseUrl(), webPageProperties.getUrl())) {
                // History is cleared before leaving, so the web view keeps no back stack from the
                // search.
                getWebViewFragment().getWebViewFacade().getWebView().clearHistory();
                super.onBackPressed();
            } else {
                // Away from the base URL, back reloads instead of navigating through the history.
                getWebViewFragment().getWebViewFacade().reload(0, true);
            }
        } else {
            // With no fragment or no page properties, back keeps the default behaviour.
            super.onBackPressed();
        }
    }

    @Nullable
    @Override
    protected ActionAdapter onCreateActionAdapter(WebViewFragment webViewFragment) {
        return new DefaultActionAdapter();
    }

    private String getBaseUrl() {
        // Every environment branch yields the same landing page URL, so the comparisons above work
        // the same in each environment.
        switch (Environment.get()) {
            case Stage:
                return CmsPageLandingPage.valueOf("17526015").toString();
            case Test:
                return CmsPageLandingPage.valueOf("17526015").toString();
            default:
                return CmsPageLandingPage.valueOf("17526015").toString();
        }
    }

}

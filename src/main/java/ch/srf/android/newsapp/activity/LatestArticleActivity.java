/*
 * Web page activity for the latest-articles list, loaded from BASE_URL with swipe-to-refresh
 * enabled. Once configured, it sets its title and hides the back arrow. Reselecting its bottom tab
 * scrolls the page to the top or, when it is already at the top, reloads it if the URL reported by
 * the page differs from the fragment's URL. Its action adapter hides every fragment menu item.
 */
package ch.srf.android.newsapp.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.Constants;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.webview.DefaultActionAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class LatestArticleActivity extends AbstractWebViewPageActivity
{
    /**
     * Public and non-final, so it can be reassigned before onLoadUrl reads it.
     */
    public static String BASE_URL = Constants.LATEST_ARTICLES_URL;

    @Override
    public void onConfigProvided(BeanContext config)
    {
        super.onConfigProvided(config);
        setTitle(R.string.activity_latest_articles);
        // Hides the up arrow, since this page is reached from a bottom tab.
        setBackIndicator(false);
    }

    @Override
    protected @NonNull StringResource onCreateTitle()
    {
        return new StringResource(R.string.activity_latest_articles);
    }

    @Override
    protected void onLoadUrl(@NonNull WebViewFragment fragment)
    {
        fragment.setSwipeRefreshEnabled(true);
        fragment.setUrl(BASE_URL);
    }

    //--- Callbacks
    //---------------------------------------------------------------------------------------------
    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        // Page properties are reported by the page's script bridge; until they exist, a reselect
        // does nothing.
        if (getWebViewFragment() == null || getWebViewFragment().getWebPageProperties() == null)
        {
            return;
        }

        SrfAndroid.WebPageProperties webPageProperties = getWebViewFragment().getWebPageProperties();

        // Check windowScrollY
        if (webPageProperties.getWindowScrollY() > 0)
        {
            getWebViewFragment().scrollTop();
        }
        // Check url
        else if (!Objects.equals(getWebViewFragment().getUrl(), webPageProperties.getUrl()))
        {
            // There is no super call, so the inherited reselect handling with its menu event and
            // analytics update is skipped.
            getWebViewFragment().getWebViewFacade().reload(0, true);
        }
    }

    @Override
    protected @Nullable ActionAdapter onCreateActionAdapter(WebViewFragment webViewFragment)
    {
        if (webViewFragment != null)
        {
            // The predicate answers false for every item, so all fragment menu items are hidden.
            webViewFragment.setMenuItemVisibilityEval(menuItem -> false);
        }

        return new DefaultActionAdapter();
    }
}

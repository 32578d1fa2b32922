/*
 * Hosts a web view fragment under a toolbar as a page whose title, action handling and URL come
 * from subclasses. Once configuration is provided, it sets the title and back indicator, finds the
 * fragment, turns off its analytics and swipe refresh, attaches any action adapter and asks the
 * subclass to load the URL. The URL is loaded again on each start, and the title is set again
 * after back presses.
 */
package ch.srf.android.newsapp.activity;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.webview.FlagshipTestWebViewFragment;

import java.io.Serializable;

public abstract class AbstractWebViewPageActivity extends AppPageActivity<Serializable> {

    private WebViewFragment webViewFragment;

    public AbstractWebViewPageActivity() {
        // Uses the shared web view layout by default.
        this(R.layout.activity_webview);
    }

    public AbstractWebViewPageActivity(@LayoutRes int layoutId) {
        // The same generic layout is passed as both the normal and the hidden content layout.
        super(layoutId, R.layout.layout, R.layout.layout);
        setToolbarElevationDefault(0);
    }

    @Override
    public void onConfigProvided(BeanContext context) {
        super.onConfigProvided(context);

        StringResource title = onCreateTitle();
        // A null title resource leaves the activity title null instead of compiling it.
        setTitle(title != null ? title.compile(this) : null);
        setBackIndicator(true);

        webViewFragment = (FlagshipTestWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.srflib_fragment_webview);
        if (webViewFragment != null) {
            // Analytics are switched off for the embedded fragment.
            webViewFragment.getAnalyticsDelegate().setEnabled(false);
        }
        final ActionAdapter actionAdapter = onCreateActionAdapter(webViewFragment);
        // Subclasses return null by default, so no listener is added unless they override
        // onCreateActionAdapter.
        if (actionAdapter != null) {
            webViewFragment.addActionListener(actionAdapter);
        }
        webViewFragment.setSwipeRefreshEnabled(false);
        onLoadUrl(webViewFragment);
    }

    public WebViewFragment getWebViewFragment() {
        return webViewFragment;
    }

    @Override
    public void onBackPressed() {
        // The title is set again from onCreateTitle after the default back handling.
        super.onBackPressed();
        StringResource title = onCreateTitle();
        setTitle(title != null ? title.compile(this) : null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // reload the url whenever the activity is started
        if (webViewFragment != null) {
            // The guard skips reloading until onConfigProvided has found the fragment.
            onLoadUrl(webViewFragment);
        }
    }

    @Nullable
    protected abstract StringResource onCreateTitle();

    @Nullable
    protected ActionAdapter onCreateActionAdapter(WebViewFragment webViewFragment) {
        return null;
    }

    /**
     * Called with the fragment found in onConfigProvided and again from onStart.
     */
    protected abstract void onLoadUrl(@NonNull WebViewFragment webViewFragment);

}

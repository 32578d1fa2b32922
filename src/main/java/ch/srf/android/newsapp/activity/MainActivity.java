/*
 * Main landing screen: a tab pager whose pages come from the app configuration's navigation items.
 * The adapter builder resolves the item for the requested uri or name asynchronously. News
 * fragments that are web views get this activity's own listeners. Lifecycle callbacks mark the
 * visible page fragment current or not, and may refresh all pages after a long stop.
 */
package ch.srf.android.newsapp.activity;

import android.content.Intent;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.BundleMerger;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.webview.DefaultActionAdapter;
import ch.srf.android.newsapp.activity.webview.MainConfigurationAdapter;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.util.SettingsUtil;

import java.util.Objects;

public class MainActivity extends LandingPageActivity {

    /**
     * Marking the activity as main in the constructor makes the flag hold before any lifecycle
     * callback runs.
     */
    public MainActivity() {
        super(true, true);
        setMain(true);
    }

    @Override
    @NonNull
    protected ViewPagerAdapterBuilder onCreateViewPagerAdapterBuilder(String uri, int index, String name) {
        // The picker fetches the nav items from the config reducer and reports the first item
        // whose uri matches or whose name equals name, always paired with the full list; errors
        // are passed to the picker's onError.
        return new ViewPagerAdapterBuilder(uri, index, (currentAdapter, dtoPickerCallback) ->
                BeanConfig.getAppConfigReducer(this).getNavItems(new Callback2<>(
                        navItems -> {
                            for (NavItem navItem : navItems) {
                                if (Objects.equals(navItem.getUri(), uri) || navItem.getName().equals(name)) {
                                    dtoPickerCallback.onSuccess(new Pair<>(navItem, navItems));
                                    return navItems;
                                }
                            }
                            // With no match the item is null but the list is still delivered, so
                            // the caller can fall back on it.
                            dtoPickerCallback.onSuccess(new Pair<>(null, navItems));
                            return navItems;
                        },
                        throwable -> {
                            dtoPickerCallback.onError(throwable);
                            return throwable;
                        }
                ), true, 0));
    }

    @Override
    protected TextView onCreateTabTextView(TextView textView, FragmentHolder fragmentHolder) {
        TextView tabTextView = super.onCreateTabTextView(textView, fragmentHolder);
        // the first tab shows the logo instead of a title
        if (fragmentHolder.position == 0) {
            // The logo sits at the start of the text at its intrinsic size, and the title is
            // cleared so only the logo shows.
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.srf_logo, 0, 0, 0);
            textView.setText(null);
        }
        return tabTextView;
    }

    @Override
    public void onConfigProvided(BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setBackIndicator(false);
    }

    @Override
    public void setTabLayoutVisibility(boolean visible, boolean animate) {
        setTabLayoutVisibility(visible, animate, false);
    }

    @Override
    protected AbstractFragment<?> onCreateNewsFragment(NavItem navItem) {
        AbstractFragment<?> fragment = super.onCreateNewsFragment(navItem);
        if (fragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment)fragment;
            // Listeners added by the base class are removed first, so only
            // MainConfigurationAdapter for this navItem configures the page.
            webViewFragment.clearConfigurationListeners();
            webViewFragment.addConfigurationListener(new MainConfigurationAdapter(navItem));
            webViewFragment.addActionListener(new DefaultActionAdapter());
        }
        return fragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent takes the new data even when there are no extras to merge.
        getIntent().setData(intent.getData());
        if (getIntent().getExtras() != null) {
            // When the old intent has extras, they are combined with the new intent's extras
            // through BundleMerger, and the merged intent goes to the superclass.
            intent = new BundleMerger(getIntentParams()).mergeExtras(getIntent(), intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onPostResume so the page fragment's current flag follows the activity's
        // visibility.
        setCurrentFragment(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        setCurrentFragment(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        int landingpageAutoRefresh = SettingsUtil.getTransientSettings().getAsInt("landingpageAutoRefresh");
        // A refresh happens only when the lifecycle helper reports this activity as its own
        // referrer and it has stayed stopped for at least the landingpageAutoRefresh setting.
        if (getLifeCycleHelper().isSelfReferrer() && getLifeCycleHelper().isStoppedSinceMin(landingpageAutoRefresh)) {
            refreshAll(true);
        }
    }

    private void setCurrentFragment(boolean fragmentCurrent) {
        AbstractFragment<?> fragment = getCurrentPageFragment();
        if (fragment != null) {
            fragment.setCurrent(fragmentCurrent, null);
        }
    }


}

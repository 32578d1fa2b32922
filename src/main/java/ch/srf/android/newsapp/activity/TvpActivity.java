/*
 * TV program screen that hosts a pager of program pages and a lazily created detail web view. When
 * configuration arrives, the program URL from TvpReducer becomes the activity's DTO and both
 * fragments are registered with the fragment delegate. A "channel" intent extra, if present,
 * selects the matching pager page.
 */
package ch.srf.android.newsapp.activity;

import android.os.Bundle;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.activity.FragmentDelegate;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.fragment.TvpFragment;
import ch.srf.android.newsapp.fragment.TvpPagerFragment;
import ch.srf.android.newsapp.reducer.TvpReducer;

import java.io.Serializable;

public class TvpActivity extends BaseActivity<TvpActivity.TvpDto> {

    /**
     * Activity DTO that carries only the program URL obtained from TvpReducer.
     */
    static class TvpDto implements Serializable {
        String tvpUrl;

        TvpDto(String tvpUrl) {
            this.tvpUrl = tvpUrl;
        }

    }

    public TvpActivity() {
        super(R.layout.activity_tvp, R.layout.layout, R.layout.layout);
        setToolbarElevationDefault(0f);
    }

    @Override
    public void onConfigProvided(final BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setTitle(R.string.activity_tvp);
        setBackIndicator(true);
        TvpReducer tvpReducer = BeanConfig.getTvpReducer(this);
        setDto(new TvpDto(tvpReducer.getTvpUrl()));
        getFragmentDelegate().registerFragment(new FragmentDelegate.SimpleFragmentEntry(R.id.tvp_fragment, getSupportFragmentManager().findFragmentById(R.id.tvp_fragment), getString(R.string.activity_tvp)), true);
        // The detail fragment is built only when the delegate first needs it, through
        // onCreateDetailWebViewFragment.
        getFragmentDelegate().registerFragment(new FragmentDelegate.LazyFragmentEntry(R.id.fragment_delegate_webview, () -> onCreateDetailWebViewFragment(), null));
        Bundle extras = getIntent().getExtras();
        String extra = null;
        if (extras != null) {
            extra = extras.getString("channel");
        }
        // Registration must come first because this lookup goes through the delegate. No page is
        // selected when the channel extra is missing or the fragment is absent.
        TvpPagerFragment tvpFragment = (TvpPagerFragment) getFragmentDelegate().getFragment(R.id.tvp_fragment);
        if (tvpFragment != null && extra != null) {
            tvpFragment.selectPage(TvpFragment.getTvpChannelUrl(extra, this));
        }

    }

    /**
     * Builds a TvpFragment in detail mode with its own options menu and dark mode enabled on its
     * DTO.
     */
    private WebViewFragment onCreateDetailWebViewFragment() {
        final TvpFragment tvpFragment = new TvpFragment();
        tvpFragment.setDetailPage(true);
        tvpFragment.setHasOptionsMenu(true);
        tvpFragment.getDto().setDarkModeEnabled(true);
        return tvpFragment;

    }

}

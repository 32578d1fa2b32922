/*
 * News ticker detail screen built around a NewsTickerDetailFragment from its layout. Configuration
 * passes the item uuid from the intent to the fragment and asks it to open the first item. Each
 * start publishes a view event, and reselecting the tab scrolls up or, at the top, may go back.
 */
package ch.srf.android.newsapp.activity;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.analytics.NewsTickerViewEvent;
import ch.srf.android.newsapp.fragment.NewsTickerDetailFragment;
import ch.srf.android.newsapp.util.SettingsUtil;

import com.google.android.material.tabs.TabLayout;

public class NewsTickerActivity extends BaseActivity {

    private NewsTickerDetailFragment newsTickerDetailFragment;

    public NewsTickerActivity() {
        super(R.layout.news_ticker_detail_activity, R.layout.layout, R.layout.layout, true);
        setToolbarElevationDefault(0f);
    }

    @Override
    public void onConfigProvided(BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setTitle(R.string.newsticker);
        setBackIndicator(false);
        // Later callbacks dereference this field directly, so they require the layout to contain
        // this fragment.
        newsTickerDetailFragment = (NewsTickerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.news_ticker_detail_fragment);
        if (newsTickerDetailFragment != null) {
            String uuid = getIntent().getStringExtra("newsTickerItemUuid");
            newsTickerDetailFragment.setNewsTickerItemToOpenUuid(uuid);
            newsTickerDetailFragment.setOpenFirstItem(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        new NewsTickerViewEvent().publish(this);
        int landingpageAutoRefresh = SettingsUtil.getTransientSettings().getAsInt("landingpageAutoRefresh");
        if (getLifeCycleHelper().isSelfReferrer() && getLifeCycleHelper().isStoppedSinceMin(landingpageAutoRefresh)) {
            // After a self-referred stop lasting at least landingpageAutoRefresh, the uuid from
            // the intent is cleared so that item is no longer targeted.
            newsTickerDetailFragment.setNewsTickerItemToOpenUuid(null);
        }

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (newsTickerDetailFragment.isAtTheTop()) {
            int abTestNewsTicker = SettingsUtil.getTransientSettings().getAsInt("abTestLatestArticles");
            // Only value 3 of the abTestLatestArticles setting leaves the screen on a reselect at
            // the top; any other value does nothing there.
            if (abTestNewsTicker == 3) {
                super.onBackPressed();
            }
        } else {
            newsTickerDetailFragment.scrollTop();
        }
    }

}

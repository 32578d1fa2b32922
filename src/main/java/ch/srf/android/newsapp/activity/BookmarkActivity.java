/*
 * Bookmark screen that keeps a flat toolbar, sets its own title, hides the back indicator, passes
 * that title to the layout's bookmark fragment, and scrolls the fragment to the top when a tab is
 * reselected.
 */
package ch.srf.android.newsapp.activity;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.fragment.BookmarkFragment;

import com.google.android.material.tabs.TabLayout;

public class BookmarkActivity extends BaseActivity {

	private BookmarkFragment fragment;

	public BookmarkActivity() {
		super(R.layout.activity_bookmark, R.layout.layout, R.layout.layout);
		// onConfigProvided captures the toolbar elevation only while this value is -1.
		setToolbarElevationDefault(0);
	}

	@Override
	protected void onConstruct() {
		super.onConstruct();
	}

	@Override
	public void onConfigProvided(final BeanContext beanContext) {
		super.onConfigProvided(beanContext);
		setTitle(R.string.activity_bookmark);
		setBackIndicator(false);

		// Kept in a field so that onTabReselected can scroll it.
		fragment = (BookmarkFragment) getSupportFragmentManager().findFragmentById(R.id.bookmark_fragment);
		fragment.setTitle(String.valueOf(getTitle()));
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		if (fragment != null) {
			fragment.scrollTop();
		}
	}
}

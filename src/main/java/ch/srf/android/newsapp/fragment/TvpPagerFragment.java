/*
 * Hosts a tabbed pager of TV-program overview pages, one per TVP menu item. View creation inflates
 * with a swipe-customizing inflater and builds a ViewController around a ViewPagerAdapter, then
 * hands it the menu. The controller creates one Entry and one tab per item. Entries create their
 * TvpFragment lazily. The controller keeps tab selection, pager position and the current page's
 * current flag in step, and sets analytics level 1 to the selected tab title. Child pages call
 * selectPage to switch tabs by URL, and returning from MenuActivity refreshes every page already
 * loaded.
 */
package ch.srf.android.newsapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.view.ViewPager;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.MenuActivity;
import ch.srf.android.newsapp.activity.inflate.TvpSwipe;
import ch.srf.android.newsapp.menu.MenuAdapter;
import ch.srf.android.newsapp.menu.MenuItem;
import ch.srf.android.newsapp.menu.TvpMenuItem;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TvpPagerFragment extends AbstractFragment {

	/**
	 * Holds the inflated fragment_tvp_pager root with its pager and tab strip.
	 */
	static class ViewHolder {
		View view;
		ViewPager viewPager;
		TabLayout tabLayout;

		ViewHolder(View view) {

			this.view = view;

			viewPager = view.findViewById(R.id.tvp_pager);
			tabLayout = view.findViewById(R.id.tvp_pager_tabs);
		}
	}

	/**
	 * TVP customization for swipe-able {@link ViewPager}.
	 */
	private static final LayoutInflaterBuilder layoutInflaterBuilder = new LayoutInflaterBuilder()
			.customize(ViewPager.class, new TvpSwipe());

	private ViewHolder viewHolder;

	/**
	 * Exists only when the view was created while attached to an activity.
	 */
	private ViewController viewController;

	public void selectPage(String url) {
		// Delegates to the controller, which selects the first tab whose menu item matches the
		// URL.
		this.viewController.setCurrentFragment(url);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View fragmentView) {
		// Reusing the view also keeps the ViewHolder and ViewController built on first creation.
		if (fragmentView != null) { return fragmentView; } // reuse existing view

		final LayoutInflater customInflater = layoutInflaterBuilder.from(getContext()).build();

		this.viewHolder = new ViewHolder(customInflater.inflate(R.layout.fragment_tvp_pager, container, false));

		if (getActivity() != null) {
			// Pages are managed by the activity's support fragment manager, not a child fragment
			// manager.
			this.viewController = new ViewController(viewHolder, new ViewPagerAdapter(getActivity().getSupportFragmentManager()));
			this.viewController.setMenu(this, BeanConfig.tvpMenu.get(getActivity()), inflater);
		}

		return viewHolder.view;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getContext() != null) {

			// refresh all pages when returning from the menu activity
			final Referrer referrer = ContextUtil.getReferrer(getContext());
			// Only a return from MenuActivity triggers the refresh.
			if (referrer != null && referrer.refersTo(MenuActivity.class)) {
				viewController.onRefreshAll();
			}
		}
	}

	@Override
	public void setCurrent(boolean current, @Nullable Referrer referrer) {
		// After its own state change, this fragment passes the state on to the controller's
		// current page.
		super.setCurrent(current, referrer);

		// pass the current state on to the selected page
		viewController.currentFragment.setCurrent(current, referrer);
	}

	@Override
	public void onEventBusEvent(EventBus.Event event) {

		// let the view changes handled first then delegate to the classes which use this class
		if (viewController != null && "event.core.activity.configurationChanged".equals(event.getName())) {
			// Runs the layout handling before the base class sees the event.
			viewController.onConfigurationChanged();
		}

		super.onEventBusEvent(event);
	}

	static class ViewPagerAdapter extends FragmentStatePagerAdapter {

		static class Entry {

			/**
			 * Links one menu item and its tab position to a page fragment that is created on
			 * demand.
			 */
			TvpPagerFragment parent;

			TvpMenuItem item;
			WebViewFragment fragment;
			int position;

			public Entry(TvpPagerFragment parent, TvpMenuItem item, int position) {
				this.parent = parent;
				this.item = item;
				this.position = position;
			}

			public void refresh() {
				// Uses the menu item's URL from getUrl(true).
				refresh(item.getUrl(true));
			}

			public void refresh(String url) {
				if (fragment == null) {
					fragment = createFragment(item);
				}

				// If the URL is unchanged, the page reloads. Otherwise it navigates.
				// Objects.equals also copes with a new fragment that has no URL yet.
				if (Objects.equals(fragment.getUrl(), url)) {
					fragment.onRefresh();

				} else {
					fragment.setUrl(url);
				}
			}

			public WebViewFragment getFragment() {
				// A missing or destroyed fragment is replaced and loaded with the item's URL.
				if (fragment == null || fragment.isDestroyed()) {
					fragment = createFragment(item);
					refresh();
				}

				return fragment;
			}

			protected WebViewFragment createFragment(MenuItem menuItem) {
				// Builds an overview page that is not current, has no options menu, has this pager
				// as parent and has dark mode on.
				final TvpFragment fragment = new TvpFragment();

				fragment.setHasOptionsMenu(false); // avoid the (hidden) options menu to be added to the activity options menu

				fragment.setDetailPage(false); // switch to none detail view fragment
				fragment.setCurrent(false, null); // not current by default

				fragment.setParent(parent);

				fragment.getDto().setDarkModeEnabled(true);

				return fragment;
			}
		}

		List<Entry> entries = new ArrayList<>();

		ViewPagerAdapter(FragmentManager fragmentManager) {
			// With this behavior, only the visible page is resumed and the others stay at a lower
			// lifecycle state.
			super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		public void setEntries(List<Entry> entries) {
			this.entries = entries;
			notifyDataSetChanged();
		}

		public List<Entry> getEntries() {
			return entries;
		}

		public Entry getEntry(int position) {
			// Returns null for a position past the end instead of throwing.
			return entries.size() > position ? entries.get(position) : null;
		}

		public int getEntriesCount() {
			return entries.size();
		}

		@Override
		public @NonNull Fragment getItem(int position) {
			return entries.get(position).getFragment();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			// Returning POSITION_NONE makes the ViewPager rebuild every page after setEntries
			// calls notifyDataSetChanged.
			return POSITION_NONE; // always treat pages as changed on data change
		}
	}

	static class ViewController implements androidx.viewpager.widget.ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

		private ViewHolder viewHolder;
		private ViewPagerAdapter adapter;

		/**
		 * -1 means no page has been selected yet.
		 */
		private int currentPositon = -1;

		private WebViewFragment currentFragment;

		ViewController(ViewHolder viewHolder, ViewPagerAdapter adapter) {
			this.viewHolder = viewHolder;
			this.adapter = adapter;

			// Tab listeners are bound before the pager gets its adapter.
			onBind(viewHolder.tabLayout);
			onBind(viewHolder.viewPager);
		}

		void onBind(ViewPager viewPager) {
			viewPager.addOnPageChangeListener(this);
			viewPager.setAdapter(adapter);
		}

		void onBind(TabLayout tabLayout) {
			// Removing the listener first stops this controller from being registered twice.
			tabLayout.removeOnTabSelectedListener(this);
			tabLayout.addOnTabSelectedListener(this);
		}

		void onConfigurationChanged() {

			if (viewHolder.tabLayout == null) {
				return;
			}

			// Another component may store a Runnable under this tag, and it is re-run on a
			// configuration change.
			final Runnable runnable = (Runnable) viewHolder.tabLayout.getTag(R.id.srflib_tag_custom_chain);
			if (runnable != null) {
				runnable.run();
			}
		}

		void onRefreshAll() {
			// Refreshes only pages whose fragment exists, so unvisited pages stay unloaded.
			for (ViewPagerAdapter.Entry entry : adapter.entries) {
				if (entry.fragment != null) {
					entry.refresh();
				}
			}
		}

		void setMenu(TvpPagerFragment parent, MenuAdapter menuAdapter, LayoutInflater inflater) {

			// Starts at the first page, and currentPositon 0 makes the last step select it.
			viewHolder.viewPager.setCurrentItem(0, false);
			currentPositon = 0;

			final List<ViewPagerAdapter.Entry> entries = new ArrayList<>();

			for (int position = 0; position < menuAdapter.getItems().size(); position++) {

				final MenuItem item = menuAdapter.getItem(position);
				entries.add(new ViewPagerAdapter.Entry(parent, (TvpMenuItem) item, position));
			}

			for (ViewPagerAdapter.Entry entry : entries) {
				final TabLayout.Tab tab = viewHolder.tabLayout.newTab();

				// Inflated without a parent. The label goes on both the tab and its custom view.
				final TextView tabItemView = (TextView) inflater.inflate(R.layout._tab_item, null);
				tab.setText(entry.item.getResourceId());
				tabItemView.setText(entry.item.getResourceId());

				tab.setCustomView(tabItemView);

				viewHolder.tabLayout.addTab(tab);
			}

			Srf.Configuration.getAnalyticsContext().setLevel(1, String.valueOf(Objects.requireNonNull(viewHolder.tabLayout.getTabAt(0)).getText())); // set initial analytics level from the first tab

			adapter.setEntries(entries);

			// With a single item, swiping is disabled and the tab strip is hidden. For example, 1
			// entry gives GONE.
			final boolean multipleMenuItems = adapter.getEntriesCount() > 1;
			viewHolder.viewPager.setEnabled(multipleMenuItems);
			viewHolder.tabLayout.setVisibility(multipleMenuItems ? View.VISIBLE : View.GONE);

			if (currentPositon != -1) {
				setCurrentFragment(currentPositon);
			}
		}

		void setCurrentFragment(String url) {

			// Updates the analytics level and loads the URL into the first matching entry, then
			// selects its tab. If the tab was not already selected, onTabSelected moves the pager.
			final AnalyticsContext analyticsContext = Srf.Configuration.getAnalyticsContext();

			for (ViewPagerAdapter.Entry entry : adapter.getEntries()) {

				final TvpMenuItem menuItem = entry.item;

				// select the first entry whose menu item matches the url
				if (menuItem.matchUrl(url, false)) {

					final TabLayout.Tab tab = viewHolder.tabLayout.getTabAt(entry.position);

					if (tab != null) {
						analyticsContext.setLevel(1, String.valueOf(tab.getText()));
						entry.refresh(url);
						tab.select();
					}

					return;
				}
			}
		}

		void setCurrentFragment(int position) {

			// Positions past the entry list are ignored. For example, position 3 with 3 entries
			// returns at once.
			if (adapter.getEntriesCount() <= position) {
				return; // nothing to do
			}

			// pause current selected view page...
			if (currentFragment != null) {
				// The previous page is marked not current before the new one becomes current.
				currentFragment.setCurrent(false, null);
			}

			// ...select new fragment
			currentFragment = adapter.getEntry(position).getFragment();
			final int previousPosition = currentPositon;

			// If the fragment is not yet added, currentPositon keeps the old value, so the
			// highlight below stays on that tab.
			if (currentFragment.isAdded()) {
				currentPositon = position; // set current position only if the fragment is added
			}

			currentFragment.setCurrent(true, null);

			// Moves the activated state of the custom tab view from the previous tab to the
			// recorded position.
			if (viewHolder.tabLayout.getTabCount() > position) {
				if (previousPosition != -1) {
					setTabActivated(previousPosition, false);
				}
				setTabActivated(currentPositon, true);
			}
		}

		// ---- Helper

		private void setTabActivated(int position, boolean activated) {
			// Ignores positions with no tab.
			if (viewHolder.tabLayout.getTabCount() <= position) {
				return;
			}

			final TabLayout.Tab tab = viewHolder.tabLayout.getTabAt(position);
			if (tab != null && tab.getCustomView() != null) {
				tab.getCustomView().setActivated(activated);
			}
		}

		// --- ViewPager

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// unused
		}

		@Override
		public void onPageSelected(int position) {

			// This is the swipe path: switch the current page, then sync the tab strip to the same
			// position.
			setCurrentFragment(position);

			if (viewHolder.tabLayout.getTabCount() > position) {
				final TabLayout.Tab tab = viewHolder.tabLayout.getTabAt(position);
				if (tab != null) {
					tab.select();
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// unused
		}

		// ---- TabLayout

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// This is the tap path: record the analytics module and level, then move the pager. A
			// page change comes back through onPageSelected.
			Srf.Configuration.getAnalyticsContext().setModule1("Säulen-Navigation");
			Srf.Configuration.getAnalyticsContext().setLevel(1, String.valueOf(tab.getText()));
			viewHolder.viewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			// unused yet
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			// unused yet
		}
	}
}

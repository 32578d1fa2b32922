/*
 * Keeps a ViewPager, an optional TabLayout and a list of fragment holders in step. It tracks the
 * selected page and the current holder and fragment pair, and tells the old fragment it is no
 * longer current and the new one that it is, pausing and resuming web views. attach() must run
 * before page or tab events arrive, because it registers the listeners and creates the
 * accessibility delegate that onPageSelected uses without a null check. detach() undoes those
 * registrations. setHolders supplies the page list, indexed by pager position.
 */
package ch.srf.android.component.fragment.webview;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import ch.srf.android.component.accessibility.FragmentAccessibilityDelegate;
import ch.srf.android.component.defer.DeferFactory;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.util.ContextUtil;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Handles viewpager properly.
 */
public class ViewPagerController<T extends ViewPagerController.FragmentHolder> implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

	/**
	 * One entry per pager page: the fragment shown, its title, and an optional URL that is loaded
	 * when the page becomes selected.
	 */
	public interface FragmentHolder {
		AbstractFragment getFragment();

		String getTitle();

		String getUrl();
	}

	public interface OnFragmentChangedListener<T extends FragmentHolder> {
		void onFragmentChanged(Pair<T, AbstractFragment> pair, Pair<T, AbstractFragment> oldPair);
	}

	public interface OnPageChangeListener<T extends FragmentHolder> {
		void onPageChange(int position, T holder);
	}

	public interface OnTabChangeListener<T extends FragmentHolder> {
		void onTabChange(int position, T holder);
	}

	private ViewPager viewPager;

	private TabLayout tabLayout;

	private OnPageChangeListener onPageChangeListener;

	private OnTabChangeListener onTabChangeListener;

	private FragmentAccessibilityDelegate fragmentAccessibilityDelegate;

	private SrfAndroid.ViewPagerSupport jsBridgeViewPagerSupport;

	/**
	 * Updated in onPageSelected even when no holder exists for that position.
	 */
	private int currentPage;

	private List<FragmentHolder> holders = new ArrayList<>();

	/**
	 * Pairs the selected holder with its fragment; it stays null until a page is selected, or
	 * until select() is called for the page the pager already shows.
	 */
	private Pair<FragmentHolder, AbstractFragment> current;

	private OnFragmentChangedListener onFragmentChangedListener;

	private Referrer referrer;

	public ViewPagerController(@NonNull ViewPager viewPager, @Nullable TabLayout tabLayout) {
		this.viewPager = viewPager;
		this.tabLayout = tabLayout;

		// The JavaScript bridge support is created only for the library's own ViewPager subclass;
		// a plain ViewPager gets none, and the attach and detach calls on it are skipped.
		if (viewPager instanceof ch.srf.android.component.view.ViewPager) {
			this.jsBridgeViewPagerSupport = new SrfAndroid.ViewPagerSupport((ch.srf.android.component.view.ViewPager) viewPager);
		}
	}

	public void setHolders(Collection<T> tabHolders) {
		// The list is replaced, not merged, so positions always match the order of the given
		// collection.
		this.holders.clear();
		this.holders.addAll(tabHolders);
	}

	public void attach() {
		viewPager.addOnPageChangeListener(this);
		// A pager whose context does not lead to a FragmentActivity makes attach fail at once with
		// a RuntimeException.
		FragmentActivity activity = (FragmentActivity) ContextUtil.getActivity(viewPager.getContext());
		if (activity == null) {
			throw new RuntimeException("no activity context");
		}

		fragmentAccessibilityDelegate = new FragmentAccessibilityDelegate(activity.getSupportFragmentManager()).attach();
		if (jsBridgeViewPagerSupport != null) {
			jsBridgeViewPagerSupport.attach();
		}
		if (tabLayout != null) {
			// Removing before adding keeps a repeated attach() from registering this listener
			// twice on the tab layout.
			tabLayout.removeOnTabSelectedListener(this);
			tabLayout.addOnTabSelectedListener(this);
		}
	}

	public void detach() {
		viewPager.removeOnPageChangeListener(this);
		if (fragmentAccessibilityDelegate != null) {
			fragmentAccessibilityDelegate.destroy();
			fragmentAccessibilityDelegate = null;
		}
		if (jsBridgeViewPagerSupport != null) {
			jsBridgeViewPagerSupport.detach();
		}
		if (tabLayout != null) {
			tabLayout.removeOnTabSelectedListener(this);
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setReferrer(Referrer referrer) {
		this.referrer = referrer;
	}

	public Referrer getReferrer() {
		return referrer;
	}

	protected FragmentHolder getFragmentHolder(int page) {
		// Out-of-range pages give null instead of throwing; with 3 holders, page 3 returns null.
		return holders.size() > page ? holders.get(page) : null;
	}

	public void setOnFragmentChangedListener(OnFragmentChangedListener<T> onFragmentChangedListener) {
		this.onFragmentChangedListener = onFragmentChangedListener;
	}

	public void onPageRefresh(int page, boolean reload) {
		FragmentHolder holder = getFragmentHolder(page);
		if (holder != null) {
			reloadFragment(holder.getFragment(), reload);
		}
	}

	/**
	 * Back acts in three steps for a web fragment: if the page is scrolled down it scrolls to the
	 * top; otherwise, if this is not the first page, it animates to page 0; on the first page it
	 * refreshes. Other fragment types are left alone.
	 */
	public void onBack() {
		Pair<FragmentHolder, AbstractFragment> pair = current;
		if (pair == null) {
			return;
		}

		AbstractFragment fragment = pair.second;
		int index = currentPage;
		if (fragment instanceof WebViewFragment) {
			WebViewFragment webViewFragment = (WebViewFragment) fragment;
			SrfAndroid.WebPageProperties props = webViewFragment.getWebPageProperties();
			if (props != null && props.getWindowScrollY() > 0) {
				webViewFragment.scrollTop();
			} else if (index > 0) {
				viewPager.setCurrentItem(0, true);
			} else {
				webViewFragment.onRefresh();
			}
		}
	}

	public Defer<Integer> select(int page) {
		return select(page, false);
	}

	public Defer<Integer> select(int page, boolean fromNavi) {
		int currentItem = viewPager.getCurrentItem();
		Defer<Integer> defer = DeferFactory.getInstance().selectPage(viewPager, page, fromNavi);
		// When the pager already shows the requested page and nothing has been recorded yet,
		// current is set here, so getCurrentFragment and the accessibility dispatch have a
		// fragment to work with.
		if (page == currentItem && current == null && page < holders.size()) {
			FragmentHolder holder = holders.get(page);
			current = new Pair<>(holder, holder.getFragment());
		}
		if (fragmentAccessibilityDelegate != null && current != null) {
			fragmentAccessibilityDelegate.dispatch(current.second);
		}
		return defer;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public AbstractFragment getCurrentFragment() {
		return current != null ? current.second : null;
	}

	public void setAutoPlayEnabled(boolean autoPlayEnabled) {
		AbstractFragment fragment = getCurrentFragment();
		if (fragment instanceof WebViewFragment) {
			((WebViewFragment) fragment).setAutoplayEnabled(autoPlayEnabled);
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		if (referrer != null) {
			referrer.publish();
		}
		// Moving the pager normally leads to onPageSelected, which updates current and the tab
		// selection.
		viewPager.setCurrentItem(tab.getPosition());
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChange(tab.getPosition(), holders.size() > tab.getPosition() ? holders.get(tab.getPosition()) : null);
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public void onPageSelected(int position) {
		if (referrer != null) {
			referrer.publish();
		}
		currentPage = position;
		FragmentHolder holder = getFragmentHolder(currentPage);
		if (holder == null) {
			return;
		}

		Pair<FragmentHolder, AbstractFragment> old = current;
		current = new Pair<>(holder, holder.getFragment());
		// The same fragment instance under the new position means nothing changed, so no reload,
		// tab sync or listener call happens.
		if (old != null && old.second == current.second) { // do nothing
			return;
		}

		String url = holder.getUrl(); // reload fragment
		if (url != null) {
			setUrl(current.second, url);
		}

		// The tab is selected only when it exists and is not already selected, so a tab click that
		// moved the pager does not select its tab again.
		if (tabLayout != null && tabLayout.getTabCount() > currentPage && tabLayout.getSelectedTabPosition() != currentPage) {
			TabLayout.Tab tab = tabLayout.getTabAt(currentPage);
			if (tab != null) {
				tab.select();
			}
		}

		// The old fragment is released before the new one becomes current, so at most one fragment
		// is marked current at a time.
		if (old != null) {
			setCurrent(old.second, false, getReferrer());
		}
		setCurrent(current.second, true, getReferrer());

		if (onFragmentChangedListener != null) {
			onFragmentChangedListener.onFragmentChanged(current, old);
		}

		current.second.setTitle(holder.getTitle());
		if (onPageChangeListener != null) {
			onPageChangeListener.onPageChange(position, current.first);
		}
		// Relies on attach() having created the delegate; this listener is only registered inside
		// attach().
		fragmentAccessibilityDelegate.dispatch(current.second);
	}

	/**
	 * For deactivation the fragment is told first and its WebView is paused after; for activation
	 * the WebView is resumed first and the fragment is told after, so the fragment never sees
	 * itself current with a paused WebView.
	 */
	private void setCurrent(AbstractFragment fragment, boolean b, Referrer referrer) {
		if (fragment == null) {
			return;
		}

		if (!b) {
			fragment.setCurrent(false, referrer);
		}

		if (fragment instanceof WebViewFragment) {
			WebViewFragment webViewFragment = ((WebViewFragment) fragment);
			if (webViewFragment.getWebViewFacade() != null && webViewFragment.getWebViewFacade().getWebView() != null) {
				if (b) {
					webViewFragment.getWebViewFacade().getWebView().onResume();
				} else {
					webViewFragment.getWebViewFacade().getWebView().onPause();
				}
			}
		}

		if (b) {
			fragment.setCurrent(true, referrer);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void setUrl(AbstractFragment fragment, String url) {
		if (fragment == null) {
			return;
		}

		if (fragment instanceof WebViewFragment) {
			WebViewFragment webViewFragment = ((WebViewFragment) fragment);
			if (webViewFragment.getWebViewFacade() != null) {
				// The WebView is resumed before the new URL is set, in case this fragment was
				// paused as a previous page.
				webViewFragment.getWebViewFacade().getWebView().onResume();
			}
			webViewFragment.setUrl(url);
		}
	}

	private void reloadFragment(AbstractFragment fragment, boolean startingPoint) {
		if (fragment == null) {
			return;
		}

		// Fragments not yet added are skipped, so only a fragment already on screen gets its web
		// content reloaded.
		if (fragment.isAdded() && fragment instanceof WebViewFragment) {
			WebViewFragment webViewFragment = (WebViewFragment) fragment;
			webViewFragment.getWebViewFacade().getWebView().onResume();
			// With reload true the stored scroll position is reset to 0 and the page is reloaded
			// through the facade; otherwise the fragment's normal refresh runs.
			if (startingPoint) {
				webViewFragment.getDto().setScrollPosition(0);
				webViewFragment.getWebViewFacade().reload(0L, true);
			} else {
				webViewFragment.onRefresh();
			}
		}
	}

}

package ch.srf.android.component.defer;

import androidx.viewpager.widget.ViewPager;

import ch.srf.android.component.defer.adapter.OnPageChangeAdapter;
import ch.srf.android.component.defer.adapter.WebViewFragmentActionAdapter;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.defer.Defer;

/**
 * Process-wide singleton that builds Defers which resolve when a UI component reaches a given
 * state.
 */
public class DeferFactory {

	private static final DeferFactory instance = new DeferFactory();

	public static DeferFactory getInstance() {
		return instance;
	}

	private DeferFactory() {
	}

	/**
	 * Wait for the completion of a page load.
	 * If the page is not yet loaded, listen to the ActionListeners callbacks<br/>
	 * Automatically detaches the adapter as soon as the resolve method is called.<br/>
	 * Note: errors have no error handling!
	 *
	 * @param fragment the  fragment to wait for its completion
	 * @return A completed defer (if the fragment wasn't in the loading phase when this call was made) or when the fragment has finished loading.
	 */
	public Defer<TypedUri> onWebViewLoaded(WebViewFragment fragment) {
		Defer<TypedUri> defer = new Defer<>();
		if (!fragment.isLoading()) {
			// If loading has already finished, the defer resolves at once with the current URL, or
			// with no value when the fragment has none.
			if (fragment.getUrl() != null) return defer.done(TypedUri.newInstance(fragment.getUrl()));
			else return defer.done();
		} else {
			new WebViewFragmentActionAdapter(defer).attach(fragment);
			return defer;
		}
	}

	public Defer<Integer> selectPage(ViewPager pager, int selection, boolean smoothScroll) {
		Defer<Integer> defer = new Defer<>();
		// Selecting the page already shown fires no page-selected callback, so the defer resolves
		// right away.
		if (pager.getCurrentItem() == selection) return defer.done(selection);
		else {
			// The listener is attached before the page is changed, so a page-selected callback
			// fired from within setCurrentItem is not missed.
			new OnPageChangeAdapter(defer).attach(pager);
			pager.setCurrentItem(selection, smoothScroll);
			return defer;
		}
	}
}

/*
 * Resolves an Integer defer with the index of the next page the attached ViewPager selects, then
 * unregisters itself; DeferFactory.selectPage attaches it before calling setCurrentItem.
 */
package ch.srf.android.component.defer.adapter;

import androidx.viewpager.widget.ViewPager;

import ch.srf.android.core.defer.Defer;

public class OnPageChangeAdapter extends AbstractAdapter<ViewPager, Integer> implements ViewPager.OnPageChangeListener {

	public OnPageChangeAdapter(Defer<Integer> defer) {
		super(defer);
	}

	@Override
	protected void onAttach(ViewPager component) {
		component.addOnPageChangeListener(this);
	}

	@Override
	protected void onDetach(ViewPager component) {
		component.removeOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// ViewPager may report the new selection before a smooth scroll animation ends, so the
		// defer can resolve mid-scroll.
		done(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

/*
 * Shows a gallery's images full screen in a swipeable pager, with a "position/total" label and the
 * title, description and source of the shown image. The gallery comes from the hosting activity's
 * intent extras. The pager adapter gets the gallery's image list, and the page listener keeps the
 * gallery's current index, the label and the texts in step with the shown page. While attached,
 * the fragment lets the user rotate the screen freely. When the activity supports it, it registers
 * a back-press callback that returns the last page and the gallery id as the activity result.
 */
package ch.srf.android.component.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import ch.srf.android.R;
import ch.srf.android.component.entity.Gallery;
import ch.srf.android.component.entity.GalleryImage;
import ch.srf.android.component.fragment.adapter.PictureDetailsPagerAdapter;
import ch.srf.android.core.intf.support.ActivityLifeCycleSupport;

import java.io.Serializable;
import java.util.Objects;

public class PictureDetailsPagerFragment extends AbstractFragment<Serializable> {

	private ViewHolder viewHolder;

	private Gallery gallery;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, final View oldView) {
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}

		return inflater.inflate(R.layout.srflib_fragment_picture_pager, container, false);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The views are looked up through the activity's view hierarchy, not through the passed
		// view, so the ids must be findable from the activity at this point.
		this.viewHolder = new ViewHolder(requireActivity());

		// Throws a NullPointerException if the intent has no extras or the gallery key is absent,
		// so the screen cannot open without a gallery.
		gallery = (Gallery) Objects.requireNonNull(requireActivity().getIntent().getExtras()).getSerializable("ch.srf.android.component.PICTURE_DETAILS_MODELS");
		PictureDetailsPagerAdapter adapter = new PictureDetailsPagerAdapter(this, Objects.requireNonNull(gallery).getImages());
		this.viewHolder.pager.setAdapter(adapter);
		this.viewHolder.pager.addOnPageChangeListener(new OnPageChangeListener());

		// With a single image a "1/1" label carries no information, so it is hidden.
		if (gallery.getImages().size() == 1) {
			viewHolder.textViewIndex.setVisibility(View.GONE);
		}
		// The start page and texts come from the gallery's stored index, so the pager opens on the
		// image that was selected before this screen.
		this.updateCurrentIndex(gallery.getCurrentIndex());
		this.setDescriptionText(gallery.getCurrentIndex());

		if (getActivity() instanceof ActivityLifeCycleSupport) {
			((ActivityLifeCycleSupport) getActivity()).getLifeCycleHelper().pushCallback("onBackPressed", () -> {
				Intent i = new Intent();
				i.putExtra("ch.srf.android.component.POSITION", viewHolder.pager.getCurrentItem());
				i.putExtra("ch.srf.android.component.CONTENT_ID", gallery.getId());
				getActivity().setResult(Activity.RESULT_FIRST_USER, i);
			});
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		View info = viewHolder.info;
		// Only the bottom padding of the info panel changes, taking a landscape or portrait
		// dimension; any other orientation value leaves the padding as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			info.setPaddingRelative(info.getPaddingLeft(), info.getPaddingTop(), info.getPaddingRight(),
					requireContext().getResources().getDimensionPixelSize(R.dimen.picture_pager_padding_bottom_landscape));
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			info.setPaddingRelative(info.getPaddingLeft(), info.getPaddingTop(), info.getPaddingRight(),
					requireContext().getResources().getDimensionPixelSize(R.dimen.picture_pager_padding_bottom_portrait));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		}
	}

	/**
	 * Writes the index into the shared gallery object and shows it one-based; for index 2 of 5
	 * images the label reads "3/5".
	 */
	private void updateCurrentIndex(int currentIndex) {
		this.viewHolder.pager.setCurrentItem(currentIndex);
		this.gallery.setCurrentIndex(currentIndex);
		String format = (currentIndex + 1) + "/" + gallery.getImages().size();
		this.viewHolder.textViewIndex.setText(format);
	}

	/**
	 * The index must lie within the image list, or get throws IndexOutOfBoundsException.
	 */
	private void setDescriptionText(int currentIndex) {
		GalleryImage selectedModel = this.gallery.getImages().get(currentIndex);
		this.viewHolder.textViewImageTitle.setText(selectedModel.getTitle());
		this.viewHolder.textViewImageDescription.setText(selectedModel.getDescription());
		this.viewHolder.textViewImageSource.setText(selectedModel.getSource());
	}

	private class OnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The gallery's index is updated before the event is pushed, so listeners receiving
			// the gallery see the newly selected position.
			updateCurrentIndex(position);
			getEventBus().push("event.component.web.webGalleryIndexUpdate", gallery);
			setDescriptionText(position);
		}
	}

	private static class ViewHolder {
		TextView textViewIndex;
		TextView textViewImageTitle;
		TextView textViewImageDescription;
		TextView textViewImageSource;
		ViewPager pager;
		ViewGroup info;
		ViewGroup toolbar;

		ViewHolder(Activity activity) {
			textViewIndex = activity.findViewById(R.id.srflib_fragment_picture_pager_index);
			textViewImageTitle = activity.findViewById(R.id.srflib_fragment_picture_pager_info_title);
			textViewImageDescription = activity.findViewById(R.id.srflib_fragment_picture_pager_info_description);
			textViewImageSource = activity.findViewById(R.id.srflib_fragment_picture_pager_info_source);
			pager = activity.findViewById(R.id.srflib_fragment_picture_pager);
			info = activity.findViewById(R.id.srflib_fragment_picture_pager_info);
			toolbar = activity.findViewById(R.id.toolbar);
		}
	}
}

/*
 * Turns a list of gallery images into pager pages. The pager asks getCount for the number of pages
 * and getItem for the page at a position, and that page is built from the image at the same index.
 */
package ch.srf.android.component.fragment.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.srf.android.component.entity.GalleryImage;
import ch.srf.android.component.fragment.PictureDetailsFragment;

import java.util.List;

/**
 * One PictureDetailsFragment per gallery image, held by the pager fragment's child fragment
 * manager; only the page shown is resumed.
 */
public class PictureDetailsPagerAdapter extends FragmentStatePagerAdapter {

	private final Fragment fragment;
	private final List<GalleryImage> images;

	public PictureDetailsPagerAdapter(@NonNull Fragment fragment, @NonNull List<GalleryImage> images) {
		super(fragment.getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.fragment = fragment;
		this.images = images;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		// requireContext throws when the fragment is not attached. The position indexes the list
		// directly, so three images give positions 0, 1 and 2.
		return PictureDetailsFragment.newInstance(fragment.requireContext(), images.get(position));
	}

	@Override
	public int getCount() {
		return images.size();
	}
}

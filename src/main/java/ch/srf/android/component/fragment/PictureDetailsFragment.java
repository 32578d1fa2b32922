/*
 * Shows one GalleryImage in a zoomable PhotoView. The image travels as a Serializable in the
 * arguments; each onStart decodes its stored thumbnail, scales it with ThumbBuilder and passes it
 * as the placeholder while GlideHelper loads the full image from the URL into the view. Tapping
 * the photo toggles the activity's pager overlay and toolbar.
 */
package ch.srf.android.component.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.R;
import ch.srf.android.component.entity.GalleryImage;
import ch.srf.android.component.util.ThumbBuilder;
import ch.srf.android.component.util.ViewUtil;
import ch.srf.android.core.helper.GlideHelper;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.FragmentUtil;

import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class PictureDetailsFragment extends Fragment {
  private static final String KEY_MODEL = "ch.srf.android.component.PICTURE_DETAILS_MODEL";
  private PhotoView photoView;


  public static PictureDetailsFragment newInstance(final Context context, final GalleryImage model) {
    final Bundle bundle = new Bundle();
    bundle.putSerializable(KEY_MODEL, model);

    return FragmentUtil.instantiateFragment(context, PictureDetailsFragment.class, bundle);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.srflib_fragment_picture_details, container, false);
    photoView = rootView.findViewById(R.id.srflib_fragment_picture_details_image);
    // Allows zooming up to a scale of 5.
    photoView.setMaximumScale(5f);

    final List<View> viewsToToggle = new ArrayList<>();
    // Both views are looked up in the hosting activity, not in this fragment's layout, so a tap
    // toggles them for the whole screen.
    viewsToToggle.add(requireActivity().findViewById(R.id.srflib_fragment_picture_pager_overlay));
    viewsToToggle.add(requireActivity().findViewById(R.id.toolbar));

    // 4 is the value of View.INVISIBLE.
    photoView.setOnViewTapListener((view, x, y) -> ViewUtil.toggleViews(viewsToToggle, 4));


    return rootView;
  }

  @Override
  public void onStart() {
    final GalleryImage model = getModel();
    if (model != null) loadGalleryImage(model);
    super.onStart();
  }

  private void loadGalleryImage(@NonNull final GalleryImage model) {
    BitmapDrawable thumb = null;
    // loadThumb also removes the bytes from GalleryImage's static map, so only the first load
    // after storeThumb finds them there.
    byte[] thumbBytes = model.loadThumb();
    if (thumbBytes != null) {
      Bitmap thumbBitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
      try {
        // If ThumbBuilder throws SecurityException, the warning is logged and the decoded bitmap
        // is used unscaled.
        thumbBitmap = new ThumbBuilder()
          .from(thumbBitmap)
          .in(getActivity())
          .srcType("image")
          .scaleMode("relScreen")
          .build();
      } catch (SecurityException e) {
        LogHelper.log(this, LogHelper.WARN, e.getMessage(), e);
      }
      thumb = new BitmapDrawable(getResources(), thumbBitmap);
    }
    // thumb stays null when the model has no thumbnail bytes, so no placeholder is given then.
    new GlideHelper()
      .load(model.getUrl())
      .placeholder(thumb)
      .with(requireActivity().getApplicationContext())
      .into(photoView)
      .done();
  }

  @Nullable
  private GalleryImage getModel() {
    // Returns null when no arguments are set, and onStart then loads nothing.
    if (getArguments() == null) return null;
    return (GalleryImage) getArguments().get(KEY_MODEL);
  }
}

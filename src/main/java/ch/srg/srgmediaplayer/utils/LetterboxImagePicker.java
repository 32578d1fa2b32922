/*
 * Chooses the image the Cast framework shows for a media item. It takes the second image of the
 * metadata, passes its URL through the shared URL decorator, and builds a square image URL sized
 * to the requested width.
 */
package ch.srg.srgmediaplayer.utils;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.srgmediaplayer.fragment.utils.ImageScaleHelper;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

public class LetterboxImagePicker extends ImagePicker {

	@Nullable
	@Override
	public WebImage onPickImage(@Nullable MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {

		Log.d("LetterboxImagePicker", "usage: " + imageHints.getType());

		List<WebImage> list = mediaMetadata != null ? mediaMetadata.getImages() : null;
		// At least two images are needed because index 1 is read. With fewer images, or with no
		// metadata, the method logs an error and returns null.
		if (list != null && !list.isEmpty() && list.size() >= 2) {
			String url = list.get(1).getUrl().toString();
			String url2 = SRGLetterboxDependencies.getInstance().getUrlDecorator().getUrl(url, 0);
			// The width hint from the framework is passed on as the size of the square image.
			String square = ImageScaleHelper.createSquareUrlImage(url2, imageHints.getWidthInPixels());
			Log.d("LetterboxImagePicker", "onPickImage: " + square);
			return new WebImage(Uri.parse(square));
		}
		Log.e("LetterboxImagePicker", "Empty image list");
		return null;
	}

}

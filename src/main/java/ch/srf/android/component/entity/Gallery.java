package ch.srf.android.component.entity;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An image gallery of a page, as the page reports it on an image click (SrfAndroid.onImageClick):
 * the id of the fragment that shows the page, the gallery's id in the page, its images and the one
 * that was tapped.
 */
public class Gallery implements Serializable {

	@SerializedName("uuid")
	private UUID uuid;
	@SerializedName("id")
	private String id;
	@SerializedName("currentIndex")
	private int currentIndex;
	@SerializedName("images")
	private List<GalleryImage> images;

	public UUID getUuid() {
		return uuid;
	}

	public String getId() {
		return id;
	}

	/**
	 * Never null; a gallery without images gives an empty list.
	 */
	@NonNull
	public List<GalleryImage> getImages() {
		if (images == null) {
			images = new ArrayList<>();
		}
		return images;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	/**
	 * Moves the placeholder bytes of all images out of the gallery (see GalleryImage.storeThumb),
	 * so it can be passed in an intent.
	 */
	public void storeThumbs() {
		for (GalleryImage image : getImages()) {
			image.storeThumb();
		}
	}
}

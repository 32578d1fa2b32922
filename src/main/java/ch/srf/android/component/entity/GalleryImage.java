/*
 * Gallery image entry filled from JSON by Gson and passed around as Serializable. storeThumb moves
 * the thumbnail bytes into a process-wide static map keyed by the URL's hash, so the object
 * carries only the key; getThumb reads them back and loadThumb also removes them.
 */
package ch.srf.android.component.entity;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GalleryImage implements Serializable {
	private static SparseArray<byte[]> imageData = new SparseArray<>();

	@SerializedName("url")
	private String url;
	@SerializedName("title")
	private String title;
	@SerializedName("alt")
	private String alt;
	@SerializedName("description")
	private String description;
	@SerializedName("source")
	private String source;
	@SerializedName("index")
	private int index;
	@SerializedName("placeholderData")
	private byte[] thumb;
	private int thumbId;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getSource() {
		return source;
	}

	public byte[] getThumb() {
		if (thumb == null && thumbId != 0) thumb = imageData.get(thumbId);
		return thumb;
	}

	public byte[] loadThumb() {
		byte[] thumb = getThumb();
		// thumbId 0 means nothing is stored; for example url "a" gives thumbId 97 until loadThumb
		// resets it.
		if (thumbId != 0) {
			imageData.remove(thumbId);
			thumbId = 0;
		}
		return thumb;
	}

	public boolean storeThumb() {
		if (url != null) {
			thumbId = url.hashCode();
			imageData.put(thumbId, thumb);
			thumb = null;
			return true;
		}
		return false;
	}
}

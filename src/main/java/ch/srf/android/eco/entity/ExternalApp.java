/*
 * Entity for one app listed in a JSON feed, read by Gson and stored with ORMLite. After Gson fills
 * the exposed fields, gsonPostProcess derives packageId from the Play Store URL, computes the
 * install label and downloads the icon bytes synchronously. Only the bytes are persisted. The
 * Drawable is decoded from them on first use and dropped whenever they are replaced. Equality
 * covers every stored field plus the install label.
 */
package ch.srf.android.eco.entity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.gson.PostProcessingTypeAdapterFactory;
import ch.srf.android.core.util.Functions;
import ch.srf.android.eco.SrfApp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public final class ExternalApp extends Entity implements PostProcessingTypeAdapterFactory.OnPostProcess {

	@Expose
	@DatabaseField(canBeNull = false)
	@SerializedName("category")
	private String category;

	@Expose(serialize = false, deserialize = false)
	private Drawable drawable;

	@Expose(serialize = false, deserialize = false)
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] imageData;

	@Expose(serialize = false, deserialize = false)
	private String installedText;

	@Expose
	@DatabaseField(canBeNull = false)
	@SerializedName("name")
	private String name;

	@Expose(serialize = false, deserialize = false)
	@DatabaseField(canBeNull = false, unique = true)
	@SerializedName("package_id")
	private String packageId;

	@Expose
	@DatabaseField(canBeNull = false)
	@SerializedName("playstore_url")
	private String playstoreUrl;

	@Expose
	@DatabaseField(canBeNull = false)
	@SerializedName("retina_icon_url")
	private String retinaIconUrl;

	@Expose
	@DatabaseField(canBeNull = false)
	@SerializedName("scheme")
	private String scheme;

	@Expose
	@DatabaseField
	@SerializedName("tracking")
	private String tracking;

	public String getCategory() {
		return category;
	}

	/**
	 * Recomputed on every call from the current install state, so the value can differ between
	 * calls. equals reads it too.
	 */
	public String getInstalledText() {
		Context context = Srf.Configuration.getApplication();

		installedText = context.getString(SrfApp.forExternalApp(this, context).isInstalled() ?
				R.string.external_app_open : R.string.external_app_install);

		return installedText;
	}

	public Drawable getDrawable() {
		// The decode runs once, and later calls reuse the cached drawable until setImageData
		// clears it. With no image bytes the result is null.
		if (drawable == null && imageData != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

			drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
		}
		return drawable;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public String getName() {
		return name;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getPlaystoreUrl() {
		return playstoreUrl;
	}

	public String getRetinaIconUrl() {
		return retinaIconUrl;
	}

	public String getScheme() {
		return scheme;
	}

	public String getTracking() {
		return tracking;
	}

	@Override
	public int hashCode() {
		// installedText is left out, so the hash does not depend on install state. Equal objects
		// still hash equally, because equals also requires every field hashed here to match.
		return Objects.hash(this.getName(), this.getCategory(), this.getScheme(), this.getRetinaIconUrl(), this.getPlaystoreUrl(), this.getTracking(), this.getPackageId(), Arrays.hashCode(this.getImageData()));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj.getClass() != this.getClass()) {
			return false;
		} else {
			ExternalApp app = (ExternalApp) obj;

			// The label comparison comes last, so it runs only when all stored fields already
			// match. It calls getInstalledText on both objects, which queries install state
			// through SrfApp and overwrites installedText on each.
			return Objects.equals(this.getName(), app.getName()) && Objects.equals(this.getCategory(), app.getCategory()) && Objects.equals(this.getScheme(), app.getScheme()) && Objects.equals(this.getRetinaIconUrl(), app.getRetinaIconUrl()) && Objects.equals(this.getPlaystoreUrl(), app.getPlaystoreUrl()) && Objects.equals(this.getTracking(), app.getTracking()) && Objects.equals(this.getPackageId(), app.getPackageId()) && Arrays.equals(this.getImageData(), app.getImageData()) && Objects.equals(this.getInstalledText(), app.getInstalledText());
		}
	}

	@Override
	public void gsonPostProcess() {
		// For a playstoreUrl such as "…/details?id=ch.example.app", packageId becomes
		// "ch.example.app". A URL without an id parameter leaves packageId null.
		Uri parsedUri = Uri.parse(this.playstoreUrl);

		this.packageId = parsedUri.getQueryParameter("id");

		// The call is made for its side effect of filling installedText, after packageId has just
		// been set.
		this.getInstalledText();

		// The icon is downloaded on whatever thread runs deserialization. The checked IOException
		// goes through Functions.uncheckedException instead of being declared, and setImageData
		// also resets the cached drawable.
		this.setImageData(Functions.uncheckedException(() -> IOUtils.toByteArray(new URL(this.getRetinaIconUrl()))));
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
		// This clears the drawable so the next getDrawable decodes the new bytes rather than
		// returning the old image.
		this.drawable = null;
	}
}

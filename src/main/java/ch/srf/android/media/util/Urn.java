package ch.srf.android.media.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * A media URN of the form {@code urn:<business unit>:[<kind>:]<media type>:<media id>}, e.g.
 * {@code urn:srf:video:1234}. The media type is the second last part and the media id the last
 * one. Parsing never fails: text that is no media URN gives an invalid Urn that still returns the
 * text from {@link #toString()}.
 */
public class Urn {

	/** Business unit used when a URN is built from an id and a type. */
	private static final String DEFAULT_BUSINESS_UNIT = "srf";

	private final String value;
	private final String businessUnit;
	private final String mediaType;
	private final String mediaId;

	/**
	 * Builds the URN {@code urn:srf:<type>:<id>}. Without an id there is no URN: the result is
	 * invalid and its text is null.
	 *
	 * @param	mediaId		the media id, e.g. 1234.
	 * @param	mediaType	the media type, "video" or "audio".
	 */
	public Urn(@Nullable String mediaId, @Nullable String mediaType) {
		this(mediaId == null ? null : "urn:" + DEFAULT_BUSINESS_UNIT + ":" + mediaType + ":" + mediaId);
	}

	private Urn(@Nullable String value) {
		this.value = value;
		String businessUnit = null;
		String mediaType = null;
		String mediaId = null;
		if (value != null) {
			String[] parts = value.split(":");
			if (parts.length >= 4 && "urn".equalsIgnoreCase(parts[0])) {
				businessUnit = parts[1];
				mediaType = parts[parts.length - 2].toLowerCase(Locale.ROOT);
				mediaId = parts[parts.length - 1];
			}
		}
		this.businessUnit = businessUnit;
		this.mediaType = mediaType;
		this.mediaId = mediaId;
	}

	/**
	 * Reads a URN from its text; null gives an invalid Urn.
	 */
	@NonNull
	public static Urn parse(@Nullable String urn) {
		return new Urn(urn == null ? null : urn.trim());
	}

	/**
	 * Returns whether this is a media URN: business unit, a media type of video or audio, and an
	 * id are present.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(businessUnit) && !TextUtils.isEmpty(mediaId) && (isVideo() || isAudio());
	}

	public boolean isVideo() {
		return "video".equals(mediaType);
	}

	public boolean isAudio() {
		return "audio".equals(mediaType);
	}

	/**
	 * Returns the media id, the last part of the URN, or null for an invalid URN.
	 */
	public String getMediaId() {
		return mediaId;
	}

	/**
	 * Returns the media type ("video" or "audio" for a valid URN).
	 */
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * Compares with the text of another URN. Scheme, business unit and type are compared without
	 * case, the id exactly; text that is no URN must match exactly.
	 */
	public boolean isEquals(@Nullable String urn) {
		if (urn == null) {
			return false;
		}
		return equals(parse(urn));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Urn)) {
			return false;
		}
		String normalized = normalized();
		return normalized != null && normalized.equals(((Urn) obj).normalized());
	}

	@Override
	public int hashCode() {
		String normalized = normalized();
		return normalized == null ? 0 : normalized.hashCode();
	}

	/**
	 * The text with every part but the id in lower case; the text as is for an invalid URN.
	 */
	private String normalized() {
		if (mediaId == null) {
			return value;
		}
		int idStart = value.lastIndexOf(':' + mediaId);
		return value.substring(0, idStart + 1).toLowerCase(Locale.ROOT) + mediaId;
	}

	/**
	 * Returns the URN text as given or built.
	 */
	@Override
	public String toString() {
		return value;
	}
}

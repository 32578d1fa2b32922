package ch.srf.android.media.entity;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Objects;

/**
 * Data transfer object containing basic information about a media.
 */
public class MediaInfo extends Entity {
	
	/**
	 * Key under which MediaEntityConverter stores the source object (a MediaComposition or a
	 * Segment) with setTag, so the raw model stays reachable from this object.
	 */
	public static final String TAG_ORIGINAL_MODEL = "originalModel";
	
	public static final String TYPE_VIDEO = "video";
	
	public static final String TYPE_AUDIO = "audio";
	
	@Expose
	@DatabaseField
	protected String description;
	
	@Expose
	@DatabaseField
	protected String imageUrl;
	
	@Expose
	@DatabaseField
	protected String title;
	
	@Expose
	@DatabaseField
	protected String mediaIdentifier;
	
	@Expose
	@DatabaseField
	protected String mediaType;
	
	@Expose
	@DatabaseField
	protected String urn;
	
	@Expose
	protected SrfTvChannel channel;
	
	@Expose
	@DatabaseField
	protected Float length;

	/**
	 * The column refuses null, so setLive must not be given null before the object is saved. The
	 * same applies to isSegment.
	 */
	@Expose
	@DatabaseField(canBeNull = false)
	protected Boolean isLive = false;
	
	@Expose
	@DatabaseField(canBeNull = false)
	protected Boolean isSegment = false;

	/**
	 * Returns the media description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Defines the media description. 
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the media title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Defines the media title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the media identifier. This is the 'id' attribute in the media URN.
	 */
	public String getMediaIdentifier() {
		return mediaIdentifier;
	}

	/**
	 * Defines the media identifier. This is the 'id' attribute in the media URN.
	 *
	 * @param   mediaIdentifier the media identifier.
	 */
	public void setMediaIdentifier(String mediaIdentifier) {
		this.mediaIdentifier = mediaIdentifier;
	}

    /**
     * Defines the media type, that identifies the video/audio type. This is the 'type' attribute
	 * in the media URN.
	 *
     * @param   mediaType   one of the supported media type values (either {@link #TYPE_VIDEO} or {@link #TYPE_AUDIO}).
     */
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Returns the associated channel.
	 */
	public SrfTvChannel getChannel() {
		return channel;
	}

	/**
	 * Defines the channel associated with this media.
	 *
	 * @param   channel the related channel.
	 */
	public void setChannel(SrfTvChannel channel) {
		this.channel = channel;
	}

	/**
	 * Defines the media URN.
	 *
	 * @param	urn the media URN.
	 */
	public void setUrn(String urn) {
		this.urn = urn;
	}

	/**
	 * Returns the media URN.
	 */
	public String getUrn() {
		return urn;
	}

	/**
	 * Returns the media type.
	 */
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * Returns the media length. If negative, this means that the media duration is unknown.
	 */
	public Float getLength() {
		return length;
	}

	/**
	 * Defines the media length. If negative, this means that the media duration is unknown.
	 *
	 * @param   length the media length.
	 */
	public void setLength(Float length) {
		this.length = length;
	}

	/**
	 * Returns the media illustration image URL.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Defines the media illustration image URL.
	 *
	 * @param   imageUrl the image URL.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Returns {@code true} if the associated chapter is live.
	 *
	 * @return	{@code true} if the chapter is live.
	 */
	public Boolean isLive() {
		return isLive;
	}

	/**
	 * Defines whether the associated chapter is live.
	 *
	 * @param   isLive {@code true} if the associated chapter is live.
	 */
	public void setLive(Boolean isLive) {
		this.isLive = isLive;
	}

	public void setSegment(Boolean isSegment) {
		this.isSegment = isSegment;
	}

	public Boolean isSegment() {
		return isSegment;
	}

	/**
	 * Uses the same fields as equals, and both must stay in step. Two infos that differ only in
	 * urn or mediaType are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getTitle(), getImageUrl(), getDescription(), getChannel(),
				getLength(), getMediaIdentifier(), isLive(), isSegment());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a plain MediaInfo, even with
		// identical fields.
		if (obj.getClass() != getClass()) {
			return false;
		}
		MediaInfo info = (MediaInfo) obj;
		return Objects.equals(getTitle(), info.getTitle())
				&& Objects.equals(getDescription(), info.getDescription())
				&& Objects.equals(getChannel(), info.getChannel())
				&& Objects.equals(getImageUrl(), info.getImageUrl())
				&& Objects.equals(getLength(), info.getLength())
				&& Objects.equals(getMediaIdentifier(), info.getMediaIdentifier())
				&& Objects.equals(isLive(), info.isLive())
				&& Objects.equals(isSegment(), info.isSegment());
	}

}

package ch.srg.srgmediaplayer.fragment.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.model.SRGDisplayableMedia;
import ch.srg.dataProvider.integrationlayer.retromodel.YouthProtectionColorType;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

/**
 * Hooks that let a host take over Letterbox playlist navigation and the start of playback.
 */
public interface PlaylistDelegate {

    /**
     * Asks for a playlist customization
     *
     * @param position Position of the media in playlist.
     * @return Playback settings or null if used from playlist.
     */
    @Nullable
    SRGLetterboxController.PlaybackSettings getPlaybackSettings(int position, @Nullable SRGLetterboxController.PlaybackSettings defaultValue);

    /**
     * Delegate for the advanced playlist handling. Provides a next element without switching the
     * reference pointer of the controller.
     *
     * @return the next media or null.
     */
    @Nullable
    PlaylistMedia peekNext();

    /**
     * Delegate for the advanced playlist handling. Provides a previous element without switching
     * the reference pointer of the controller.
     *
     * @return the previous media or null.
     */
    @Nullable
    PlaylistMedia peekPrevious();

    /**
     * Video should start playing
     *
     * @return true if the call was handled. If true is returned, playback must be initiated
     * from handler. Return false to use standard Letterbox business logic.
     */
    boolean onLetterboxPlay(String urn, int position);

    /**
     * Playlist entry that can be passed in a Parcel and shown as displayable media.
     */
    class PlaylistMedia implements Parcelable, SRGDisplayableMedia {

        public String urn;
        public String title;
        public String lead;
        public String imageUrl;
        public boolean live;
        public long duration;

        public boolean is360;

        /**
         * Null means no start position. In a parcel it travels as -1, so a real value of -1 reads
         * back as null.
         */
        @Nullable
        public Long startPosition;

        @Nullable
        public YouthProtectionColorType youthProtectionColor;

        public static final Creator<PlaylistMedia> CREATOR = new Creator<PlaylistMedia>() {
            @Override
            public PlaylistMedia createFromParcel(Parcel in) {
                return new PlaylistMedia(in);
            }

            @Override
            public PlaylistMedia[] newArray(int size) {
                return new PlaylistMedia[size];
            }
        };

        /**
         * Fields must be read in exactly the order writeToParcel writes them. Booleans take one
         * byte each, and any nonzero byte reads as true.
         */
        private PlaylistMedia(Parcel in) {
            urn = in.readString();
            title = in.readString();
            lead = in.readString();
            imageUrl = in.readString();
            live = in.readByte() != 0;
            duration = in.readLong();
            is360 = in.readByte() != 0;
            long startPos = in.readLong();
            startPosition = startPos == -1 ? null : startPos;
            // The color travels as its string form through toValue and fromValue.
            youthProtectionColor = YouthProtectionColorType.fromValue(in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(urn);
            dest.writeString(title);
            dest.writeString(lead);
            dest.writeString(imageUrl);
            dest.writeByte((byte) (live ? 1 : 0));
            dest.writeLong(duration);
            dest.writeByte((byte) (is360 ? 1 : 0));
            // For example, null is written as -1 and 5000L is written as 5000.
            dest.writeLong(startPosition != null ? startPosition : -1);
            dest.writeString(YouthProtectionColorType.toValue(youthProtectionColor));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        // SRGDisplayableMedia implementation

        @NonNull
        @Override
        public String getUrn() {
            return urn;
        }

        @Nullable
        @Override
        public String getTitle() {
            return title;
        }

        @Nullable
        @Override
        public String getLead() {
            return lead;
        }

        @Nullable
        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public long getDuration() {
            return duration;
        }

        @Nullable
        @Override
        public YouthProtectionColorType getYouthProtectionColor() {
            return youthProtectionColor;
        }

        /**
         * Playlist entries never carry a block reason.
         */
        @Override
        public String getBlockReason() {
            return null;
        }
    }
}

/*
 * Builds a subtitle context menu from the current player's track list and remembers the user's
 * pick so it can be applied again. onCreateContextMenu adds an off item and one item per track.
 * Each click goes through select, which sets the track and stores its language, and
 * onMediaPlayerEvent looks up that language in every newly ready stream.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SubtitleTrack;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import java.util.List;

/**
 * The subtitle choice of the player: a context menu listing the stream's subtitle tracks. The
 * choice (a language, or none) is kept and applied to the next medias when they are ready.
 */
public class SubtitleContextMenuHelper {

    /**
     * Group id shared by all items, so the group can be made exclusively checkable.
     */
    private static final int GROUP_SUBTITLES = 1;

    @NonNull
    private final Context context;
    /**
     * Tells a choice of no subtitles apart from no choice at all, since chosenLanguage is null in
     * both cases.
     */
    private boolean chosen;
    @Nullable
    private String chosenLanguage;

    public SubtitleContextMenuHelper(@NonNull Context context) {
        this.context = context;
    }

    public void onMediaPlayerEvent(@NonNull SRGLetterboxController letterboxController, @Nullable SRGMediaPlayerController mediaPlayerController,
                                   @NonNull SRGMediaPlayerController.Event event, @Nullable String urn, @Nullable MediaComposition mediaComposition) {
        // Acts only once a choice was made. The off choice, or a language missing from the new
        // stream, yields a null track and turns subtitles off.
        if (event.type == SRGMediaPlayerController.Event.Type.MEDIA_READY_TO_PLAY && mediaPlayerController != null && chosen) {
            mediaPlayerController.setSubtitleTrack(findTrack(mediaPlayerController.getSubtitleTrackList(), chosenLanguage));
        }
    }

    /**
     * Fills the menu with "off" and the tracks of the playing stream, the current one checked.
     * Nothing is added when the stream has no subtitles.
     */
    public void onCreateContextMenu(@NonNull SRGLetterboxController letterboxController, @NonNull ContextMenu menu, @Nullable View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        final SRGMediaPlayerController player = letterboxController.getMediaPlayerController();
        if (player == null || player.getSubtitleTrackList().isEmpty()) {
            return;
        }
        SubtitleTrack current = player.getSubtitleTrack();
        menu.setHeaderTitle(context.getString(R.string.letterbox_subtitles));
        // Item id 0 and order 0 keep off first; tracks take ids and orders starting at 1.
        MenuItem off = menu.add(GROUP_SUBTITLES, 0, 0, context.getString(R.string.letterbox_subtitles_off));
        off.setChecked(current == null);
        off.setOnMenuItemClickListener(item -> select(player, null));
        List<SubtitleTrack> tracks = player.getSubtitleTrackList();
        for (int i = 0; i < tracks.size(); i++) {
            final SubtitleTrack track = tracks.get(i);
            // Falls back to the language code when the track has no name.
            String title = !TextUtils.isEmpty(track.name) ? track.name : track.language;
            MenuItem item = menu.add(GROUP_SUBTITLES, i + 1, i + 1, title);
            item.setChecked(track.equals(current));
            // The player captured when the menu was built receives the choice, even if the
            // controller has switched players since.
            item.setOnMenuItemClickListener(clicked -> select(player, track));
        }
        // Exclusive checking makes the items act as radio buttons, with one checked at a time.
        menu.setGroupCheckable(GROUP_SUBTITLES, true, true);
    }

    private boolean select(@NonNull SRGMediaPlayerController player, @Nullable SubtitleTrack track) {
        player.setSubtitleTrack(track);
        chosen = true;
        chosenLanguage = track != null ? track.language : null;
        // Returning true marks the click as handled.
        return true;
    }

    @Nullable
    private static SubtitleTrack findTrack(@NonNull List<SubtitleTrack> tracks, @Nullable String language) {
        if (language != null) {
            for (SubtitleTrack track : tracks) {
                if (language.equals(track.language)) {
                    return track;
                }
            }
        }
        return null;
    }
}

package ch.srf.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import ch.srf.android.R;
import ch.srf.android.media.activity.MediaPlayerActivity;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import org.junit.Before;
import standin.server.StandInServer;

/**
 * J18: a media link opens the player, which loads the media's composition from the server, plays
 * it, shows its controls, segments and block reasons.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    private static final int CONTROLS = ch.srg.srgmediaplayer.fragment.R.id.srg_media_control;
    private static final int OVERLAY = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_overlay;
    private static final int PLAY_PAUSE = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_play_pause;
    private static final int REWIND = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_rewind;
    private static final int LIVE = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_live;
    private static final int DURATION = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_duration;
    private static final int COUNTDOWN = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_countdown;
    private static final int RETRY = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_retry;
    private static final int NEXT_PLAY = ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_next_play;
    private static final int SEGMENTS = ch.srg.srgmediaplayer.fragment.R.id.srg_segment_view;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void closePlayers() {
        Player.closeAll();
    }

    @Test
    public void mediaLinkPlaysTheServedMediaWithControlsAndSegments() throws Exception {
        int mark = Player.mark();
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:video:1001&type=video&standAlone=false");
        MediaPlayerActivity player = opened.get();
        SRGLetterboxController controller = Player.controller(player);
        Player.until(controller::isPlaying);

        List<String> il = Player.requests("il.broadcaster.example", mark);
        assertEquals("GET /il/mediaComposition/urn:srf:video:1001", il.get(0));
        assertTrue(il.get(1), il.get(1).startsWith("GET /token?{acl=/hls/1001/*}"));
        List<String> stream = Player.requests("stream.broadcaster.example", mark);
        assertTrue(stream.toString(), stream.get(0).startsWith("GET /hls/1001/master.m3u8?{hdnts=exp="));
        long position = controller.getMediaPosition();
        Player.wait(Duration.ofSeconds(5));
        assertTrue(controller.getMediaPosition() >= position + 5000);
        // a video keeps the screen on while it plays
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // a tap shows the controls and the segments
        showControls(player);
        List<String> texts = Host.visibleTexts(player);
        assertTrue(texts.toString(), texts.contains("10:00"));
        assertTrue(texts.toString(), texts.contains("Schlagzeilen\nDie Themen der Sendung."));
        assertTrue(texts.toString(), texts.contains("Bundesrat entscheidet über Vorlage"));
        // no picture-in-picture on this device, no Cast device around
        assertFalse(player.findViewById(R.id.media_player_pip).isShown());
        assertFalse(player.findViewById(R.id.media_player_cast_container).isShown());

        // play/pause pauses
        player.findViewById(PLAY_PAUSE).performClick();
        Player.idle();
        assertFalse(controller.isPlaying());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        Player.until(() -> Player.requests("monitoring.broadcaster.example", mark).size() > 0);
        String report = Player.requests("monitoring.broadcaster.example", mark).get(0);
        assertTrue(report, report.startsWith("POST /api/player/performance\t"));
        assertTrue(report, report.contains("\"urn\":\"urn:srf:video:1001\""));
    }

    /**
     * A media the server blocks shows its reason and is not streamed (GEOBLOCK), one that starts
     * later counts down to its start (STARTDATE); a media the server doesn't know shows the error
     * with a retry button.
     */
    @Test
    public void blockReasonsAndErrorsShowInsteadOfPlayback() throws Exception {
        int mark = Player.mark();
        ActivityController<MediaPlayerActivity> geoblocked = Player.open("srf://media?urn=urn:srf:video:1002&type=video");
        SRGLetterboxController controller = Player.controller(geoblocked.get());
        Player.until(() -> controller.getFatalError() != null);
        assertEquals("Dieser Inhalt ist ausserhalb der Schweiz nicht verfügbar.", message(geoblocked.get()));
        assertFalse(geoblocked.get().findViewById(RETRY).isShown());
        assertNull(controller.getMediaPlayerController());
        assertTrue(Player.requests("stream.broadcaster.example", mark).isEmpty());
        Player.until(() -> Player.requests("monitoring.broadcaster.example", mark).size() > 0);
        String report = Player.requests("monitoring.broadcaster.example", mark).get(0);
        assertTrue(report, report.contains("\"blockReason\":\"GEOBLOCK\""));

        ActivityController<MediaPlayerActivity> later = Player.open("srf://media?urn=urn:srf:video:1004&type=video");
        Player.until(() -> Player.controller(later.get()).getFatalError() != null);
        assertEquals("Bald verfügbar", message(later.get()));
        assertTrue(later.get().findViewById(COUNTDOWN).isShown());

        ActivityController<MediaPlayerActivity> unknown = Player.open("srf://media?urn=urn:srf:video:9999&type=video");
        Player.until(() -> Player.controller(unknown.get()).getFatalError() != null);
        assertEquals("Dieses Medium kann nicht abgespielt werden.", message(unknown.get()));
        assertTrue(unknown.get().findViewById(RETRY).isShown());
    }

    /** Without a network the player says it can't play; its retry plays once the network is back. */
    @Test
    public void offlineThePlayerFailsAndRetriesOnceOnline() throws Exception {
        Host.goOffline();
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:audio:2001&type=audio");
        MediaPlayerActivity player = opened.get();
        SRGLetterboxController controller = Player.controller(player);
        Player.until(() -> controller.getFatalError() != null);
        assertEquals("Dieses Medium kann nicht abgespielt werden.", message(player));

        Host.goOnline();
        player.findViewById(RETRY).performClick();
        Player.until(controller::isPlaying);
        // the message goes once the player reports the playback started
        Player.until(() -> message(player) == null);
    }

    /**
     * The LEGAL-blocked segment (4:00 to 7:00) is skipped when playback reaches it and when a seek
     * lands in it, with its reason shown for a moment; a segment row plays from its start, and a
     * segment's own URN opens its media at the segment.
     */
    @Test
    public void blockedSegmentIsSkippedAndSegmentsPlayFromTheirStart() throws Exception {
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:video:1001&type=video&standAlone=false");
        MediaPlayerActivity player = opened.get();
        SRGLetterboxController controller = Player.controller(player);
        Player.until(controller::isPlaying);

        controller.seekTo(235_000);
        Player.wait(Duration.ofSeconds(6));
        assertTrue(controller.getMediaPosition() >= 420_000 && controller.getMediaPosition() < 425_000);
        assertTrue(Host.visibleTexts(player).contains("Dieser Inhalt ist aus rechtlichen Gründen nicht verfügbar."));
        // a blocked segment is marked by the letterbox, not by the player's message line
        assertNull(message(player));

        controller.seekTo(300_000);
        Player.wait(Duration.ofSeconds(1));
        assertTrue(controller.getMediaPosition() >= 420_000 && controller.getMediaPosition() < 425_000);

        showControls(player);
        Player.wait(Duration.ofMillis(100));
        RecyclerView segments = player.findViewById(SEGMENTS);
        segments.scrollToPosition(1);
        Player.wait(Duration.ofMillis(100));
        segments.findViewHolderForAdapterPosition(1).itemView.performClick();
        Player.wait(Duration.ofSeconds(1));
        assertEquals("urn:srf:video:1102", controller.getUrn());
        assertTrue(controller.getMediaPosition() >= 60_000 && controller.getMediaPosition() < 65_000);

        ActivityController<MediaPlayerActivity> segment = Player.open("srf://media?urn=urn:srf:video:1104&type=video");
        SRGLetterboxController segmentController = Player.controller(segment.get());
        Player.until(segmentController::isPlaying);
        assertEquals("urn:srf:video:1001", segmentController.getMediaComposition().findMainChapter().getUrn());
        assertTrue(segmentController.getMediaPosition() >= 420_000);
    }

    /**
     * A live stream plays at its live edge without a duration, shows LIVE, can be rewound in its
     * DVR window and goes back to live from the LIVE button.
     */
    @Test
    public void liveStreamPlaysAtTheLiveEdge() throws Exception {
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:video:1003&type=video");
        MediaPlayerActivity player = opened.get();
        SRGLetterboxController controller = Player.controller(player);
        Player.until(controller::isPlaying);
        // playing, the player hides its controls after a second; from then on a tap shows them
        Player.wait(Duration.ofSeconds(2));
        assertTrue(controller.isLive());
        assertEquals(300_000, (long) controller.getMediaPosition());

        showControls(player);
        TextView live = player.findViewById(LIVE);
        assertTrue(live.isShown());
        assertEquals("", ((TextView) player.findViewById(DURATION)).getText().toString());
        assertFalse(live.isEnabled());

        // 4 x 10 s back
        for (int i = 0; i < 4; i++) {
            player.findViewById(REWIND).performClick();
        }
        Player.wait(Duration.ofSeconds(1));
        assertTrue(controller.getMediaPosition() < 270_000);
        assertTrue(live.isEnabled());
        live.performClick();
        Player.wait(Duration.ofSeconds(1));
        assertEquals(300_000, (long) controller.getMediaPosition());
    }

    /**
     * At its end a media of a composition with more medias proposes the next one, which plays on
     * request; a media alone (here from the link's start time) ends and plays again from its start.
     */
    @Test
    public void completionProposesTheNextMediaOrEnds() throws Exception {
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:video:1005&type=video&standAlone=false");
        MediaPlayerActivity player = opened.get();
        SRGLetterboxController controller = Player.controller(player);
        Player.until(controller::isPlaying);
        controller.seekTo(178_000);
        Player.wait(Duration.ofSeconds(3));
        assertFalse(controller.isPlaying());
        List<String> texts = Host.visibleTexts(player);
        assertTrue(texts.toString(), texts.contains("Als Nächstes") && texts.contains("Nachrichten vom Abend"));
        player.findViewById(NEXT_PLAY).performClick();
        Player.until(controller::isPlaying);
        assertEquals("urn:srf:video:1001", controller.getUrn());

        // the link's start time, in seconds
        ActivityController<MediaPlayerActivity> audio = Player.open("srf://media?urn=urn:srf:audio:2001&type=audio&startTime=177.5");
        SRGLetterboxController audioController = Player.controller(audio.get());
        Player.until(audioController::isPlaying);
        assertTrue(audioController.getMediaPosition() >= 177_500);
        // an audio lets the screen go off
        assertTrue((audio.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        Player.wait(Duration.ofSeconds(3));
        assertFalse(audioController.isPlaying());
        assertEquals(180_000, (long) audioController.getMediaPosition());
        assertFalse(Host.visibleTexts(audio.get()).contains("Als Nächstes"));
        showControls(audio.get());
        audio.get().findViewById(PLAY_PAUSE).performClick();
        Player.wait(Duration.ofSeconds(1));
        assertTrue(audioController.isPlaying());
        assertTrue(audioController.getMediaPosition() < 5_000);
    }

    /** Taps the video where its controls are hidden, which shows them. */
    private static void showControls(MediaPlayerActivity player) {
        if (!player.findViewById(OVERLAY).isShown()) {
            Player.tap(player.findViewById(CONTROLS));
        }
        assertTrue(player.findViewById(OVERLAY).isShown());
    }

    /** The player's message line, when shown. */
    private static String message(MediaPlayerActivity player) {
        TextView message = player.findViewById(R.id.media_player_message);
        return message.isShown() ? message.getText().toString() : null;
    }
}

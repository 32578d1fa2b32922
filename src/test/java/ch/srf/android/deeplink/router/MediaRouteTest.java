package ch.srf.android.deeplink.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ch.srf.android.media.activity.MediaPlayerActivity;
import ch.srf.android.media.activity.command.OpenMediaPlayer;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.MainActivity;
import standin.server.StandInServer;

/**
 * The media links the router takes (J18): which media, from where and whether alone the player is
 * asked to play.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRouteTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void mediaLinksOpenThePlayerWithTheirMediaPositionAndSegments() throws Exception {
        // a media alone from its default position, unless the link says otherwise
        Intent plain = playerIntent("srf://media?urn=urn:srf:video:1001&type=video");
        assertEquals("urn:srf:video:1001", plain.getStringExtra(OpenMediaPlayer.EXTRA_URN));
        assertTrue(plain.getBooleanExtra(OpenMediaPlayer.EXTRA_STAND_ALONE, false));
        assertEquals(-1, plain.getLongExtra(OpenMediaPlayer.EXTRA_START_POSITION, 0));

        // startTime in seconds
        Intent timed = playerIntent("srf://media?urn=urn:srf:audio:2001&type=audio&startTime=12.5&standAlone=false");
        assertEquals("urn:srf:audio:2001", timed.getStringExtra(OpenMediaPlayer.EXTRA_URN));
        assertFalse(timed.getBooleanExtra(OpenMediaPlayer.EXTRA_STAND_ALONE, true));
        assertEquals(12_500, timed.getLongExtra(OpenMediaPlayer.EXTRA_START_POSITION, 0));

        // the former media event links, with the media's id
        assertEquals("urn:srf:video:1005", playerIntent("srf://mediaevent?video_id=1005&type=video").getStringExtra(OpenMediaPlayer.EXTRA_URN));
        assertEquals("urn:srf:audio:2001", playerIntent("srf://mediaevent?audio_id=2001&type=audio").getStringExtra(OpenMediaPlayer.EXTRA_URN));

        // the schema requires the type: a link without it is not taken, the main screen opens
        Activity fallback = Host.launch(Uri.parse("srf://media?urn=urn:srf:video:1001"));
        assertEquals(MainActivity.class, fallback.getClass());
    }

    /** The intent the router starts for the app link, which must be the player's. */
    private static Intent playerIntent(String link) throws Exception {
        Activity router = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(router).getNextStartedActivity();
        }
        assertEquals(MediaPlayerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }
}

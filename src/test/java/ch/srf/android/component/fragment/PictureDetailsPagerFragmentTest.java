/*
 * Checks that a tap the article page's script reports on a gallery image opens the picture pager
 * at that image, with its title, description, source and a position count. Each test loads the
 * article page, reads the id the app sent to it from the scripts recorded by the ScriptsSeen
 * shadow, and then fakes the page's tap through the web view's "srfandroid" JavaScript interface.
 * The second test also checks the scripts the app sends back to the page: taps enabled again after
 * a delay, and the gallery position while swiping and after returning. ScriptsSeen keeps one
 * static list for every web view and test, so a test clears it before the calls it checks.
 */
package ch.srf.android.component.fragment;

import static ch.srf.android.newsapp.activity.SettingsActivityTest.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.R;
import ch.srf.android.component.activity.PopupActivity;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.SettingsActivityTest;
import standin.server.StandInServer;

/** J22: an image tapped in an article page opens the picture pager at that image. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureDetailsPagerFragmentTest.ScriptsSeen.class)
public class PictureDetailsPagerFragmentTest {

    /**
     * The url parameter is percent-encoded so the web address travels as a single query value of
     * the srf link.
     */
    private static final String ARTICLE = "srf://article?id=1646001&url=https%3A%2F%2Fwww.broadcaster.example%2Farticle%2F1646001%2Fwebview";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startAfresh() throws Exception {
        // Runs before every test; ScriptsSeen.scripts is static and is not cleared here, so it
        // still holds the scripts of earlier tests.
        Host.newProcess();
    }

    @Test
    public void anImageTapInAnArticleOpensThePicturesAtThatImage() throws Exception {
        Activity article = Host.launch(Uri.parse(ARTICLE));
        WebView page = pageLoaded(article);

        // Tapping index 1 of 3 images should open the pager at item 1; the count and the titles
        // are one-based, so that item shows "2/3" and "Bild 2".
        imageTapped(page, uuidOf(page), 1, 3);
        Activity pictures = Host.follow(article);
        assertTrue(pictures instanceof PopupActivity);
        assertEquals(1, ((ViewPager) pictures.findViewById(R.id.srflib_fragment_picture_pager)).getCurrentItem());
        List<String> texts = Host.visibleTexts(pictures);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("2/3", "Bild 2", "Beschreibung 2", "Quelle 2")));

        // the device turned: the pictures show once, not twice over each other
        ActivityController<PopupActivity> turned = Robolectric.buildActivity(PopupActivity.class, pictures.getIntent()).setup();
        // Recreating rebuilds the screen from the same intent; exactly one fragment afterwards
        // means the restored fragment is not added a second time.
        turned.recreate();
        Host.idle();
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());
        assertTrue(Host.visibleTexts(turned.get()).contains("Bild 2"));
    }

    @Test
    public void thePageFollowsThePicturesAndTakesOnlyItsOwnImageTaps() throws Exception {
        Activity article = Host.launch(Uri.parse(ARTICLE));
        WebView page = pageLoaded(article);
        String uuid = uuidOf(page);

        // a tap reported with another page's id opens nothing
        imageTapped(page, "00000000-0000-0000-0000-000000000001", 0, 3);
        // Nothing was started, so the next started activity is null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Cleared so that the check below only sees scripts sent after this tap.
        ScriptsSeen.scripts.clear();
        imageTapped(page, uuid, 0, 3);
        // The intent is only taken here; Host.start runs it further down, after the delayed script
        // has been checked.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // a second later the page takes image taps again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // called only matches the exact call text, arguments included.
        assertTrue(ScriptsSeen.scripts.toString(), ScriptsSeen.called("srfandroidfunctions.setProvideImageClickEnabled(true)"));

        Activity pictures = Host.start(opened);
        ViewPager pager = pictures.findViewById(R.id.srflib_fragment_picture_pager);
        // Item 2 is the third image, hence "3/3" and "Bild 3".
        pager.setCurrentItem(2);
        Host.idle();
        assertTrue(Host.visibleTexts(pictures).toString(), Host.visibleTexts(pictures).containsAll(java.util.Arrays.asList("3/3", "Bild 3", "Quelle 3")));
        // the page's gallery follows the swipe
        assertTrue(ScriptsSeen.scripts.toString(), ScriptsSeen.called("srfandroidfunctions.setGalleryPosition(\"gallery-1\",2,true)"));

        // back: the page is told where the pictures were left
        ScriptsSeen.scripts.clear();
        pictures.onBackPressed();
        Host.idle();
        // The result of the finished pictures screen is handed to the article by hand, with the
        // intent that opened it, so the article's result handling runs.
        shadowOf(article).receiveResult(opened, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
        Host.idle();
        // The list was cleared before the back press, so this match comes from the result handling
        // and not from the earlier swipe.
        assertTrue(ScriptsSeen.scripts.toString(), ScriptsSeen.called("srfandroidfunctions.setGalleryPosition(\"gallery-1\",2,true)"));

        // a single picture has no count
        imageTapped(page, uuid, 0, 1);
        Activity single = Host.follow(article);
        // With a count of 1 the index view is hidden rather than showing "1/1".
        assertEquals(View.GONE, single.findViewById(R.id.srflib_fragment_picture_pager_index).getVisibility());
        assertTrue(Host.visibleTexts(single).contains("Bild 1"));
    }

    /** The id the app gave the page (srfandroidfunctions.setUuid after the page loaded). */
    private static String uuidOf(WebView page) {
        String uuid = null;
        // Every recorded script is scanned and a later match overwrites an earlier one, so the id
        // sent last wins over ids left from earlier pages or tests.
        for (String script : ScriptsSeen.scripts) {
            int at = script.indexOf("srfandroidfunctions.setUuid(\"");
            if (at >= 0) {
                at += "srfandroidfunctions.setUuid(\"".length();
                // The id is the text from just after the opening quote up to the next quote.
                uuid = script.substring(at, script.indexOf('"', at));
            }
        }
        assertFalse("the page got no id", uuid == null);
        return uuid;
    }

    /** The page's script reports a tap on an image of its gallery, as srfandroid.js does. */
    private static void imageTapped(WebView page, String uuid, int index, int count) throws Exception {
        // Builds one JSON object per image, with a comma before all but the first; for count 3 the
        // objects get indexes 0 to 2, titles "Bild 1" to "Bild 3" and image numbers counting up
        // from 1646001.
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < count; i++) {
            images.append(i > 0 ? "," : "").append("{\"url\":\"https://www.broadcaster.example/static/cms/images/480w/").append(1646001 + i)
                    .append(".png\",\"title\":\"Bild ").append(i + 1).append("\",\"alt\":\"\",\"description\":\"Beschreibung ").append(i + 1)
                    .append("\",\"source\":\"Quelle ").append(i + 1).append("\",\"index\":").append(i).append(",\"placeholderData\":null}");
        }
        ((SrfAndroid) shadowOf(page).getJavascriptInterface("srfandroid")).onImageClick("{\"uuid\":\"" + uuid + "\",\"id\":\"gallery-1\",\"currentIndex\":"
                + index + ",\"images\":[" + images + "]}");
        // The app handles the tap through the main looper, so idling lets it start the pictures
        // screen before the caller looks.
        Host.idle();
    }

    /** The scripts the app ran in its pages (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptsSeen extends ShadowWebView {
        /**
         * Static and shared by every web view, because the shadow instances are created by
         * Robolectric.
         */
        static final List<String> scripts = new ArrayList<>();

        static boolean called(String call) {
            for (String script : scripts) {
                // Looks for the call between "& " and " :", the form in which it shows up inside
                // the scripts the app sends.
                if (script.contains("& " + call + " :")) {
                    return true;
                }
            }
            return false;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the superclass still does its own handling of the
            // script.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}

package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J12: the eyewitness upload page from the menu; its file request is answered by a chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeWitnessActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void end() {
        StandInServer.get().install();
        ContentRoutes.reset();
    }

    @Test
    public void uploadPagesFileRequestIsAnsweredWithThePickedFile() throws Exception {
        Activity menu = MenuActivityTest.openMenu();
        EyeWitnessActivity eyewitness = (EyeWitnessActivity) MenuActivityTest.open(menu, "Augenzeuge");
        List<String> texts = Host.visibleTexts(eyewitness);
        assertEquals("Augenzeuge", texts.get(0));
        assertTrue(texts.get(1), texts.get(1).startsWith("[web] ") && texts.get(1).endsWith("/article/19218129/webview"));

        // the page's file input: the app asks for camera and storage, then offers photo, video or a file
        List<Uri[]> answers = new ArrayList<>();
        WebView web = eyewitness.getWebViewFragment().getWebViewFacade().getWebView();
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        Host.idle();
        Device.answerPermissions(eyewitness, true);
        Intent chooser = Device.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent[] offered = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, offered[0].getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, offered[1].getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, offered[2].getAction());
        assertNull("one chooser only", Device.nextStartedOrNull());

        // the user picks a file: the page gets it
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(eyewitness).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Host.idle();
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void cameraPhotoAnswersTheRequestDeniedPermissionOrCancelAnswerWithNothing() throws Exception {
        Activity menu = MenuActivityTest.openMenu();
        EyeWitnessActivity eyewitness = (EyeWitnessActivity) MenuActivityTest.open(menu, "Augenzeuge");
        WebView web = eyewitness.getWebViewFragment().getWebViewFacade().getWebView();
        List<Uri[]> answers = new ArrayList<>();

        // the permissions denied: a message, and the page gets no file, once
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        Host.idle();
        Device.answerPermissions(eyewitness, false);
        assertEquals("Ohne Zugriff auf Kamera und Speicher kann keine Datei gewählt werden.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).length);
        assertNull(Device.nextStartedOrNull());

        // granted: the user takes a photo; the camera writes it where the app asked
        answers.clear();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        Host.idle();
        Device.answerPermissions(eyewitness, true);
        Intent chooser = Device.nextStarted();
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the app's file provider ("files": the app's files folder) names the file
        try (OutputStream out = new FileOutputStream(new File(eyewitness.getFilesDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(eyewitness).receiveResult(chooser, Activity.RESULT_OK, null);
        Host.idle();
        // no media store on this device to take the photo: the page gets the photo's own address
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{output}, answers.get(0));

        // the chooser cancelled: no file (the permissions are there now)
        answers.clear();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        Host.idle();
        shadowOf(eyewitness).receiveResult(Device.nextStarted(), Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).length);
    }
}

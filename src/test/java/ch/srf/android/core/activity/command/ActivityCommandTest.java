/*
 * Drives the app's activity commands (SendMail, TextShare, ViewCommand, OpenBrowser) from a screen
 * opened through Host, then checks the intents they start using Robolectric's ShadowActivity. Each
 * test begins with Host.newProcess(). Each command follows the same order: launch, then
 * Host.idle(), then read the next started intent. The builder settings are traced into intent
 * extras: the chooser title and the intent it wraps, the mail fields and device report, the share
 * receiver callback, the fallback chain, the request code, typed arguments and animation keys. The
 * last test also reads an intent back into a command.
 */
package ch.srf.android.core.activity.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import ch.srf.android.Srf;
import ch.srf.android.analytics.receiver.ShareReceiver;
import ch.srf.android.core.Constants;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import standin.server.StandInServer;

/** Activity commands start the intents they describe, from the screen a user is on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCommandTest {

    /**
     * Runs once for the class, before any per-test setup; if StandInServer.start() throws
     * IOException, every test in the class fails.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /**
     * Called before every test, so each one starts from a fresh Host.newProcess() rather than from
     * what an earlier test left behind.
     */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void sendMailStartsTheMailIntentWithTheDeviceReport() throws Exception {
        // The launched activity is where every command starts from; its shadow records each
        // startActivity call in order.
        Activity activity = Host.launch(null);

        // as a mailto link in a page launches it: a chooser around the mail
        assertTrue(new SendMail().address(Uri.parse("mailto:support@broadcaster.example"))
                .title(new StringResource("Mail senden"))
                .subject(new StringResource("Feedback {0}", "App"))
                .choosable(true)
                .launch(activity));
        // the app's screens start activities one message later
        Host.idle();
        // getNextStartedActivity removes the oldest recorded start, so each read uses up one
        // intent; with choosable(true) the first one is the chooser, and the mail intent is nested
        // inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A title StringResource with no arguments comes through unchanged as the chooser's
        // EXTRA_TITLE.
        assertEquals("Mail senden", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The single mailto address becomes a one-element EXTRA_EMAIL array without the mailto
        // scheme.
        assertArrayEquals(new String[]{"support@broadcaster.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The pattern "Feedback {0}" with the argument "App" is filled in to "Feedback App".
        assertEquals("Feedback App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each report line is checked with contains, so other lines and their order do not matter;
        // the body is passed as the assertion message so a failure shows the full text.
        assertTrue(body, body.contains("Gerät: " + Build.MODEL + " (" + Build.MANUFACTURER + ")"));
        assertTrue(body, body.contains("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(body, body.contains("App-Version: " + Srf.Configuration.getVersionName() + " (" + Srf.Configuration.getVersionCode() + ")"));
        assertTrue(body, body.contains("WebView: --- (aktiv: ---)"));

        // attachments, no chooser, own template, a new task
        Uri file = Uri.parse("content://ch.srf.mobile.provider/profiler/day.txt");
        // A second launch on the same activity: the chooser was already read, so the next read
        // returns this mail.
        new SendMail().attachments(Arrays.asList(file))
                .template(new StringResource("Version {7}"))
                .newTask()
                .launch(activity);
        Host.idle();
        Intent multiple = shadowOf(activity).getNextStartedActivity();
        // With attachments the action is ACTION_SEND_MULTIPLE even for a single file, and the URIs
        // travel as an EXTRA_STREAM list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        assertEquals(Arrays.asList(file), multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The custom template replaces the whole default body; its {7} is filled with the version
        // name, so the text is exactly "Version " followed by that name.
        assertEquals("Version " + Srf.Configuration.getVersionName(), multiple.getStringExtra(Intent.EXTRA_TEXT));
        // No address was set, so no EXTRA_EMAIL extra is added at all.
        assertFalse(multiple.hasExtra(Intent.EXTRA_EMAIL));
        // newTask() sets FLAG_ACTIVITY_NEW_TASK; the bit-mask check ignores any other flags that
        // are set.
        assertTrue((multiple.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void textShareStartsTheChooserThatReportsTheTarget() throws Exception {
        Activity activity = Host.launch(null);

        // as the share action runs it
        new TextShare().asEvent("ArticleShare")
                .withTitle(R.string.share_tvp_dialog_title)
                .withText(R.string.share_tvp_template, "Abendnachrichten", "Montag", "19:30", "SRF 1", "https://www.broadcaster.example/x")
                .withSubject(R.string.share_tvp_subject, "Abendnachrichten")
                .toFront()
                .defaultAnim()
                .launch(activity);
        // As with the mail, the started intent is read only after the idle.
        Host.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // withTitle takes a resource id, so the expected value comes from activity.getString and
        // follows whatever the resource text is.
        assertEquals(activity.getString(R.string.share_tvp_dialog_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // toFront() shows up as FLAG_ACTIVITY_REORDER_TO_FRONT on the chooser itself; the
        // chooser's toString is used as the failure message.
        assertTrue(chooser.toString(), (chooser.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The five arguments fill the share template in order: title, day, time and channel, then
        // the link on a new line.
        assertEquals("TV-Tipp: Abendnachrichten, am Montag um 19:30 Uhr auf SRF 1\nhttps://www.broadcaster.example/x", send.getStringExtra(Intent.EXTRA_TEXT));
        // The subject template uses only the title argument.
        assertEquals("TV-Tipp: Abendnachrichten", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // the chooser tells the share receiver the chosen target, with the event name
        assertTrue(chooser.hasExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER) || chooser.hasExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER"));
        // With FLAG_NO_CREATE, getBroadcast returns a PendingIntent only if one already exists for
        // ShareReceiver with the action named after TextShare; otherwise it returns null and
        // assertNotNull fails.
        PendingIntent sender = PendingIntent.getBroadcast(activity, 0,
                new Intent(activity, ShareReceiver.class).setAction(TextShare.class.getSimpleName()), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(sender);
        // The saved intent carries the asEvent name under "eventName", which is how the chosen
        // target is tied back to the event.
        assertEquals("ArticleShare", shadowOf(sender).getSavedIntent().getStringExtra("eventName"));
    }

    @Test
    public void fallbacksResultsAndArgsReachTheIntent() throws Exception {
        Activity activity = Host.launch(null);
        ShadowActivity shadow = shadowOf(activity);

        // nothing handles the first: the alter chain is tried in order, the first that can launches
        Uri page = Uri.parse("https://www.broadcaster.example/news");
        // A browser component is registered with a filter for VIEW https links in the default and
        // browsable categories, so only https pages resolve to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        // Before the browser is registered, nothing resolves the custom scheme: launch returns
        // false and no start is recorded.
        assertFalse(new ViewCommand(Uri.parse("nosuchapp://x")).launch(activity));
        assertNull(shadow.getNextStartedActivity());
        // The activity is added before its intent filter.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The ViewCommand still cannot launch; OpenBrowser(null) is tried next, then OpenBrowser
        // with the page, which resolves to the browser, so launch returns true.
        assertTrue(new ViewCommand(Uri.parse("nosuchapp://x"))
                .alter(new OpenBrowser(null))
                .alter(new OpenBrowser(page.toString()))
                .launch(activity));
        Host.idle();
        Intent started = shadow.getNextStartedActivity();
        // The first started intent carries the page, so the null-URL step started nothing before
        // it.
        assertEquals(page, started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // for a result, with args of several types, the caller and animations
        Date date = new Date(5000L);
        // withArg("none", null) is accepted but adds no extra, as the hasExtra check further down
        // shows.
        new OpenBrowser(page.toString())
                .withArg("text", "a").withArg("number", 3).withArg("long", 4L).withArg("date", date).withArg("none", null)
                .refer(new Referrer("menu"))
                .rightToLeft()
                .forResult(12)
                .launch(activity);
        Host.idle();
        // forResult(12) makes the start a for-result start, so the intent is read from the
        // for-result record together with request code 12.
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(12, forResult.requestCode);
        Intent intent = forResult.intent;
        assertEquals("a", intent.getStringExtra("text"));
        // Each argument keeps its Java type: the Integer is read with getIntExtra, the Long with
        // getLongExtra and the Date as a Serializable.
        assertEquals(3, intent.getIntExtra("number", 0));
        assertEquals(4L, intent.getLongExtra("long", 0));
        assertEquals(date, intent.getSerializableExtra("date"));
        assertFalse(intent.hasExtra("none"));
        // rightToLeft() stores the enter animation from the core library's R, not the app's, under
        // ENTER_ANIM; the default of -1 makes a missing extra fail the check.
        assertEquals(ch.srf.android.R.anim.enter_from_right, intent.getIntExtra(Constants.Params.ENTER_ANIM, -1));
        // The back-pressed flag is written as false; the default of true makes the check fail if
        // the flag is absent.
        assertFalse(intent.getBooleanExtra("param.core.backPressed", true));

        // the receiving side reads it back: reserved keys become the command's state, the rest args
        Context context = activity;
        // intended(intent) loads a received intent into a new ViewCommand, and toIntent rebuilds
        // an intent from that command, so only what the command kept comes back out.
        Intent again = new ViewCommand(page).intended(intent).toIntent(context);
        assertEquals("a", again.getStringExtra("text"));
        assertEquals(date, again.getSerializableExtra("date"));
        // The caller and enter-animation keys are reserved: they are taken into the command's
        // state and not copied out as arguments.
        assertFalse(again.hasExtra("param.core.caller"));
        assertFalse(again.hasExtra(Constants.Params.ENTER_ANIM));
        // The rebuilt intent keeps the ViewCommand's own page as its data, not anything taken from
        // the incoming intent.
        assertEquals(new ArrayList<>(Arrays.asList(page)), new ArrayList<>(Arrays.asList(again.getData())));
    }
}

package ch.srf.android.core.activity.command;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.StringRes;

import ch.srf.android.analytics.receiver.ShareReceiver;
import ch.srf.android.core.util.StringResource;

/**
 * Shares text.
 */
public class TextShare extends ActivityCommand {
  private StringResource text;
  private StringResource subject;
  private StringResource title;
  private String type = "text/plain";

  private String eventName = "Share";

  public TextShare asEvent(String str) {
    this.eventName = str;
    return this;
  }

  public TextShare withTitle(@StringRes int res, Object... arg) {
    title = new StringResource(res, arg);
    return this;
  }

  public TextShare withText(@StringRes int res, Object... arg) {
    text = new StringResource(res, arg);
    return this;
  }

  public TextShare withSubject(@StringRes int res, Object... arg) {
    subject = new StringResource(res, arg);
    return this;
  }

  public TextShare withSubject(String text, Object... arg) {
    subject = new StringResource(text, arg);
    return this;
  }

  @Override
  protected Intent buildIntent(Context context) {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(type);

    // withText and withTitle must be called before launching, because both are compiled without a
    // null check. subject is optional.
    intent.putExtra(Intent.EXTRA_TEXT, text.compile(context));
    if (subject != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject.compile(context));
    }

    if (Build.VERSION.SDK_INT < 22) {
      // no chooser callback available, so report the share immediately
      final Intent broadcastIntent = new Intent();
      broadcastIntent.putExtra("eventName", eventName);
      final ShareReceiver receiver = new ShareReceiver();
      // On these versions the share is counted when the chooser opens, even if the user then
      // cancels.
      receiver.onReceive(context, broadcastIntent);
      return Intent.createChooser(intent, title.compile(context));
    } else {
      // the chooser notifies the receiver once a target is picked
      final Intent broadcastIntent = new Intent(context, ShareReceiver.class);
      broadcastIntent.setAction(TextShare.class.getSimpleName());
      broadcastIntent.putExtra("eventName", eventName);

      // With request code 0 and FLAG_UPDATE_CURRENT, all shares reuse one PendingIntent. The
      // newest eventName replaces the extras of any pending earlier one. Mutable, so the chooser
      // can add the chosen component (Android 12+ requires either mutability flag).
      final PendingIntent sender = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
      return Intent.createChooser(intent, title.compile(context), sender.getIntentSender());
    }

  }

}

/*
 * Opens a Uri with ACTION_VIEW and launches only when some activity resolves that Intent; with no
 * handler, launch falls to the alter chain or returns false.
 */
package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class ViewCommand extends ActivityCommand {
  private Uri uri;

  public ViewCommand(Uri uri) {
    this.uri = uri;
  }

  public ViewCommand(URL URL) {
    this.uri = Uri.parse(URL.toString());
  }

  protected boolean canLaunch(Context context) {
    return buildIntent(context).resolveActivity(context.getPackageManager()) != null;
  }

  @Override
  protected Intent buildIntent(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    return intent;
  }
}

package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web address in a browser.
 */
public class OpenBrowser extends ActivityCommand {
  private String url;

  public OpenBrowser(String url) {
    this.url = url;
  }

  /**
   * Without an app that views the address, launch() goes to the alter chain or returns false.
   */
  @Override
  protected boolean canLaunch(Context context) {
    return url != null && buildIntent(context).resolveActivity(context.getPackageManager()) != null;
  }

  @Override
  protected Intent buildIntent(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    return intent;
  }
}

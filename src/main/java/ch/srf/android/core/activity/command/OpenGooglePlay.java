package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows an app's page in the Play Store app, or on the Play Store web site when that app is
 * missing.
 */
public class OpenGooglePlay extends ActivityCommand {
  private String packageId;

  public OpenGooglePlay(String packageId) {
    this.packageId = packageId;
  }

  @Override
  protected boolean canLaunch(Context context) {
    return packageId != null && buildIntent(context).resolveActivity(context.getPackageManager()) != null;
  }

  @Override
  protected Intent buildIntent(Context context) {
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
    if (market.resolveActivity(context.getPackageManager()) != null) {
      return market;
    }
    return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));
  }
}

/*
 * Opens the app described by an ExternalApp through the Intent that SrfApp returns for it, with
 * the app's scheme as the Intent data.
 */
package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.srf.android.eco.SrfApp;
import ch.srf.android.eco.entity.ExternalApp;

public class OpenSrfApp extends ActivityCommand {
  private ExternalApp externalApp;

  public OpenSrfApp(ExternalApp externalApp) {
    this.externalApp = externalApp;
  }

  @Override
  protected boolean canLaunch(Context context) {
    // Refuses to launch while SrfApp has no Intent, so buildIntent never gets a null Intent to
    // modify.
    return SrfApp.forExternalApp(externalApp, context).getIntent() != null;
  }

  @Override
  protected Intent buildIntent(Context context) {
    Intent intent = SrfApp.forExternalApp(externalApp, context).getIntent();
    intent.setData(Uri.parse(externalApp.getScheme()));

    return intent;
  }
}

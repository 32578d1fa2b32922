/*
 * Opens the forecast for one location in the meteo app, whose Intent comes from
 * SrfApp.getMeteoApp.
 */
package ch.srf.android.core.activity.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.srf.android.eco.SrfApp;

import java.text.MessageFormat;

public class OpenSrfMeteoForecast extends ActivityCommand {
  private String locationId;

  public OpenSrfMeteoForecast(String locationId) {
    this.locationId = locationId;
  }

  @Override
  protected boolean canLaunch(Context context) {
    // Both the app's Intent and a location id are required, so buildIntent never formats a null
    // id.
    return SrfApp.getMeteoApp(context).getIntent() != null && locationId != null;
  }

  @Override
  protected Intent buildIntent(Context context) {
    Intent intent = SrfApp.getMeteoApp(context).getIntent();
    // MessageFormat puts the id in place of {0}, so id 12 gives a forecast path ending in /12.
    intent.setData(Uri.parse(MessageFormat.format("srfmeteo://forecast/{0}", locationId)));

    return intent;
  }
}

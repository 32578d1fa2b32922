package ch.srf.android.component.web.javascript;

import androidx.annotation.Nullable;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

/**
 * Passes the device id and the analytics virtual site to the page. Both go in as script string
 * literals, a missing value as null.
 */
public class SetDeviceInfo extends JSFunction<Void> {

  public SetDeviceInfo(@Nullable String deviceId, @Nullable String virtualSite) {
    super("srfandroidfunctions.setDeviceInfo", null, literal(deviceId), literal(virtualSite));
  }

  static String literal(@Nullable String value) {
    return value != null ? new JsonPrimitive(value).toString() : JsonNull.INSTANCE.toString();
  }
}

package ch.srf.android.component.web.javascript;

import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import ch.srf.android.core.intf.callback.Callback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Tracking bridge exposed to page script under "nativebridge". A page view arrives with result id
 * 1, a page event with id 2; both carry the page's meta data as a JSON object.
 */
public class NativeBridge extends JSCallback<JsonObject> {

  public static final int ID_PAGE_VIEW = 1;
  public static final int ID_PAGE_EVENT = 2;

  public NativeBridge(@Nullable Callback<JSCallback.Result<JsonObject>> callback) {
    super("nativebridge", callback);
  }

  @JavascriptInterface
  public void trackPageView(String json) {
    onReceiveValue(ID_PAGE_VIEW, json);
  }

  @JavascriptInterface
  public void trackPageEvent(String json) {
    onReceiveValue(ID_PAGE_EVENT, json);
  }

  @Override
  protected JsonObject onMapResult(String value) {
    return JsonParser.parseString(value).getAsJsonObject();
  }
}

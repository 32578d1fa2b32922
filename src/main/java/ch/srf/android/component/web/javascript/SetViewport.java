/*
 * Calls the page function srfandroidfunctions.setViewport, whose argument can be built from the
 * WebView's scroll container.
 */
package ch.srf.android.component.web.javascript;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class SetViewport extends JSFunction<Void> {

  /**
   * Builds JSON such as {"top":120,"height":800,"windowHeight":2400} from the parent's scroll
   * offset and height and the WebView's height, or returns null when the direct parent is not a
   * NestedScrollView.
   */
  @Nullable
  public static String toViewport(@NonNull WebView webView) {
    NestedScrollView parentWebView = null;

    if (webView.getParent() instanceof NestedScrollView) {
      parentWebView = (NestedScrollView) webView.getParent();
    }

    if (parentWebView != null) {
      JsonObject value = new JsonObject();
      value.add("top", new JsonPrimitive(parentWebView.getScrollY()));
      value.add("height", new JsonPrimitive(parentWebView.getHeight()));
      value.add("windowHeight", new JsonPrimitive(webView.getHeight()));
      return value.toString();
    }

    return null;
  }

  public SetViewport() {
    super("srfandroidfunctions.setViewport");
  }
}

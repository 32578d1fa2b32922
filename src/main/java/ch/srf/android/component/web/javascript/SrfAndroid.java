/*
 * Serves as the "srfandroid" JavaScript bridge: it injects a script from a raw resource into the
 * page, parses the JSON the page sends for page properties and image clicks with Gson, and pushes
 * the results onto the EventBus. ViewPagerSupport listens for the page-property events and turns
 * horizontal paging of the custom ViewPager on or off according to whether the page at the current
 * position reports that it can scroll sideways. It must be attached to receive events and detached
 * to stop.
 */
package ch.srf.android.component.web.javascript;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import ch.srf.android.R;
import ch.srf.android.component.entity.Gallery;
import ch.srf.android.component.web.Injectable;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Functions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.UUID;

public class SrfAndroid extends JSCallback<SrfAndroid.WebPageProperties> implements Injectable, EventBus.Consumer {

  public SrfAndroid() {
    this(null);
  }

  public SrfAndroid(final Callback<JSCallback.Result<WebPageProperties>> callback) {
    super("srfandroid", callback);
  }

  @Override
  protected WebPageProperties onMapResult(String value) {
    // Fields are matched by their @SerializedName names; malformed JSON makes Gson throw, and
    // nothing here catches it.
    return new Gson().fromJson(value, WebPageProperties.class);
  }

  /**
   * Called by page JavaScript; Android runs such methods on a WebView background thread, not the
   * UI thread.
   */
  @JavascriptInterface
  public void onPagePropertiesUpdate(String value) {
    final WebPageProperties webPageProperties = onMapResult(value);

    // The raw JSON goes to the inherited result handling before the parsed object is broadcast.
    onReceiveValue(1, value);

    // ViewPagerSupport.onEventBusEvent reacts to this event name.
    new EventBus(this).push("event.component.web.webPagePropertiesUpdate", webPageProperties);
  }

  @Override
  public void inject(WebViewFacade webViewFacade) {
    // The script is read from the raw resource and handed to the facade for injection into the
    // page.
    webViewFacade.injectJsContent(AppUtil.getFileContentFromRaw(webViewFacade.getContext(), R.raw.srfandroid));
  }

  @JavascriptInterface
  public void onImageClick(String value) {
    GsonBuilder builder = new GsonBuilder();
    // With this adapter any byte[] field in Gallery is read from a Base64 string rather than a
    // JSON number array.
    builder.registerTypeAdapter(byte[].class, new Base64Deserializer());
    Gson gson = builder.create();
    Gallery gallery = gson.fromJson(value, Gallery.class);
    new EventBus(this).push("event.component.web.webGalleryImageClick", gallery);
  }

  @Override
  public final void onEventBusEvent(EventBus.Event event) {
  }

  private static class Base64Deserializer implements JsonDeserializer<byte[]> {
    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      byte[] data = null;
      // A JSON null yields a null array; otherwise the string is decoded with Base64.DEFAULT.
      if (!json.isJsonNull()) {
        data = Functions.uncheckedException(() -> Base64.decode(json.getAsString(), Base64.DEFAULT));
      }
      return data;
    }
  }

  /**
   * Page state reported as JSON by the page script; the key isViewportScrollX fills
   * canScrollHorizontal.
   */
  public static class WebPageProperties {

    @SerializedName("uuid")
    private UUID uuid;
    @SerializedName("url")
    private String url;
    @SerializedName("title")
    private String title;
    @SerializedName("windowScrollX")
    private float windowScrollX;
    @SerializedName("windowScrollY")
    private float windowScrollY;
    @SerializedName("isViewportScrollX")
    private boolean canScrollHorizontal;

    public UUID getUuid() {
      return uuid;
    }

    /**
     * Offsets arrive as floats and are rounded, so 12.5 becomes 13 and 12.4 becomes 12.
     */
    public int getWindowScrollX() {
      return Math.round(windowScrollX);
    }

    public int getWindowScrollY() {
      return Math.round(windowScrollY);
    }

    public String getUrl() {
      return url;
    }

    public String getTitle() {
      return title;
    }

    public boolean canScrollHorizontal() {
      return canScrollHorizontal;
    }

    @NonNull
    @Override
    public String toString() {
      return "url = " + url + ", "
          + "title = " + title + ", "
          + "canScrollHorizontal = " + canScrollHorizontal + ", "
          + "windowScrollX = " + windowScrollX + ", "
          + "windowScrollY = " + windowScrollY;
    }
  }

  /**
   * Keeps horizontal swiping of the custom ViewPager in line with the web page shown at
   * currentPage. The adapter must implement WebViewFacadeProvider, otherwise only a warning is
   * logged.
   */
  public static class ViewPagerSupport implements ViewPager.OnPageChangeListener, EventBus.Consumer {

    public interface WebViewFacadeProvider {
      WebViewFacade getWebViewFacade(int position);
    }

    private ch.srf.android.component.view.ViewPager viewPager;
    private int currentPage;

    private EventBus eventBus;

    public ViewPagerSupport(ch.srf.android.component.view.ViewPager viewPager) {
      this(viewPager, 0);
    }

    public ViewPagerSupport(ch.srf.android.component.view.ViewPager viewPager, int currentPage) {
      this.viewPager = viewPager;
      this.currentPage = currentPage;
      eventBus = new EventBus(this);
    }

    public void attach() {
      viewPager.addOnPageChangeListener(this);
      eventBus.attach();
    }

    public void detach() {
      viewPager.removeOnPageChangeListener(this);
      eventBus.detach();
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {
      if ("event.component.web.webPagePropertiesUpdate".equals(event.getName())) {
        final WebPageProperties dto = (WebPageProperties) event.getDto();
        if (viewPager.getAdapter() instanceof WebViewFacadeProvider) {
          final WebViewFacade webViewFacade = ((WebViewFacadeProvider) viewPager.getAdapter()).getWebViewFacade(currentPage);

          // Updates from any page other than the current one are ignored, compared by the facade
          // URI string against the reported URL.
          if (webViewFacade != null && String.valueOf(webViewFacade.getUri()).equals(dto.getUrl())) {
            viewPager.setCanScrollHorizontally(dto.canScrollHorizontal());
          }
        } else {
          LogHelper.log(this, LogHelper.WARN, "WebViewFacadeProvider expected", viewPager.getAdapter());
        }
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // Stored first so later property events are matched against the newly selected page.
      this.currentPage = position;

      //without a web view facade disable horizontal scrolling, otherwise fetch the page properties again
      if (viewPager.getAdapter() instanceof WebViewFacadeProvider) {
        final WebViewFacade webViewFacade = ((WebViewFacadeProvider) viewPager.getAdapter()).getWebViewFacade(this.currentPage);
        if (webViewFacade == null) {
          viewPager.setCanScrollHorizontally(false);
        } else {
          WebViewFacade.fetchWebPageProperties(webViewFacade, false);
        }
      } else {
        LogHelper.log(this, LogHelper.WARN, "WebViewFacadeProvider expected", viewPager.getAdapter());
      }
    }

  }
}

package ch.srf.android.component.web.javascript;

/**
 * Asks the page for its properties (url, title, scroll position). The page answers through
 * SrfAndroid.onPagePropertiesUpdate.
 */
public class FetchPageProperties extends JSFunction<Void> {

  public FetchPageProperties() {
    super("srfandroidfunctions.fetchPageProperties");
  }
}

package ch.srf.android.component.web.javascript;

/**
 * Asks the page for its meta data. The page answers through NativeBridge as a page view.
 */
public class FetchMetaData extends JSFunction<Void> {

  public FetchMetaData() {
    super("srfandroidfunctions.fetchMetaData");
  }
}

package ch.srf.android.component.web.javascript;

/**
 * Scrolls the page vertically by a distance, in CSS pixels.
 */
public class ScrollBy extends JSFunction<Void> {

  public ScrollBy(int y, boolean smooth) {
    super("srfandroidfunctions.scrollBy", null, y, smooth);
  }
}

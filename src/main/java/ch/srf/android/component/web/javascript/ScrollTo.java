package ch.srf.android.component.web.javascript;

/**
 * Scrolls the page to a vertical position, in CSS pixels.
 */
public class ScrollTo extends JSFunction<Void> {

  public ScrollTo(int y, boolean smooth) {
    super("srfandroidfunctions.scrollTo", null, y, smooth);
  }
}

package ch.srf.android.component.web.javascript;

/**
 * Moves a gallery of the page to an image. Called with the gallery id (a quoted script string),
 * the image position and the smooth flag; the constructor values are the defaults.
 */
public class SetGalleryPosition extends JSFunction<Void> {

  public SetGalleryPosition(int position, boolean smooth) {
    super("srfandroidfunctions.setGalleryPosition", null, position, smooth);
  }
}

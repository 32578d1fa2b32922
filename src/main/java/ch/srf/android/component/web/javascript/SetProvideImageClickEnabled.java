package ch.srf.android.component.web.javascript;

/**
 * Lets the page report image clicks (SrfAndroid.onImageClick) or stops it. The page stops by
 * itself after a click until it is enabled again.
 */
public class SetProvideImageClickEnabled extends JSFunction<Void> {

  public SetProvideImageClickEnabled(boolean enabled) {
    super("srfandroidfunctions.setProvideImageClickEnabled", null, enabled);
  }
}

package ch.srf.android.component.web.javascript;

import androidx.annotation.NonNull;

/**
 * Switches the autoplay of the page's players. The value provider's toString gives "true" or
 * "false" at the time the function runs, so a page loaded later gets the current setting.
 */
public class SetAutoplayEnabled extends JSFunction<Void> {

  public SetAutoplayEnabled(@NonNull Object valueProvider) {
    super("setAutoplayEnabled", null, valueProvider);
  }
}

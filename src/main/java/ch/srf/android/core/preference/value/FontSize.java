package ch.srf.android.core.preference.value;

import ch.srf.android.core.preference.Prefs;

/**
 * Font size step of the web views (0 to 6); -1 while the user has chosen none.
 */
public class FontSize extends Prefs<Integer> {

  public FontSize() {
    super(Integer.class, -1);
  }
}

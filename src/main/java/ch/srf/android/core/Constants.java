/*
 * Holds shared constants: an android_asset URL pattern whose {0} takes an asset path, and the keys
 * of activity parameters.
 */
package ch.srf.android.core;

import ch.srf.android.Srf;

public class Constants {

  public static String ASSETS_ROOT = "file:///android_asset/{0}";

  public static class Events {
  }

  public static class Params {

    /**
     * Prefixing the application id and "#" makes keys like "<appId>#param.core.exitAnim" unique
     * per app; they are computed when Params loads, so the id must be available by then.
     */
    public static final String EXIT_ANIM = Srf.Configuration.getApplicationId() + "#param.core.exitAnim";
    public static final String ENTER_ANIM = Srf.Configuration.getApplicationId() + "#param.core.enterAnim";
    public static final String EXIT_ANIM_REVERSE = Srf.Configuration.getApplicationId() + "#param.core.exitAnimReverse";
    public static final String ENTER_ANIM_REVERSE = Srf.Configuration.getApplicationId() + "#param.core.enterAnimReverse";

    /**
     * Lists all six keys, two of which carry no application id prefix.
     */
    public static final String[] ACTIVITY_PARAMS = {
      ENTER_ANIM_REVERSE,
      ENTER_ANIM,
      EXIT_ANIM,
      EXIT_ANIM_REVERSE,
      "param.core.backPressed",
      "param.core.caller"
    };
  }
}

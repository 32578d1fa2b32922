package ch.srf.android.core.preference;

import android.app.Application;
import android.content.Context;

import ch.srf.android.Srf;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.preference.store.PreferenceStore;

/**
 * A typed preference stored under its class's simple name. Subclasses (see the value package) fix
 * the type and the default.
 * <pre>
 *   Prefs.getPreference(context, FontSize.class).get().then(size -> ...);
 *   Prefs.getPreference(context, FontSize.class).set(4);
 * </pre>
 */
public abstract class Prefs<T> {

  private final Class<T> type;
  private final T defaultValue;
  private Context context;

  protected Prefs(Class<T> type, T defaultValue) {
    this.type = type;
    this.defaultValue = defaultValue;
  }

  /**
   * A new handle of the preference class, which needs a no-argument constructor.
   */
  public static <P extends Prefs<?>> P getPreference(Context context, Class<P> preferenceClass) {
    try {
      P preference = preferenceClass.getDeclaredConstructor().newInstance();
      ((Prefs<?>) preference).context = context;
      return preference;
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot create preference: " + preferenceClass.getName(), e);
    }
  }

  /**
   * The stored value, or the default; read off the main thread, completed on it.
   */
  public Defer<T> get() {
    return getStore().receive(getKey(), type, defaultValue);
  }

  public void set(T value) {
    getStore().put(getKey(), value);
  }

  protected String getKey() {
    return getClass().getSimpleName();
  }

  /**
   * The configured preference store, or one on the application of the given context when the
   * library is not configured.
   */
  private Store getStore() {
    if (Srf.Configuration != null && Srf.Configuration.getPreferenceStore() != null) {
      return Srf.Configuration.getPreferenceStore();
    }
    return new PreferenceStore((Application) context.getApplicationContext());
  }
}

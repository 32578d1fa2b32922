package ch.srf.android.core.preference;

import ch.srf.android.core.defer.Defer;

/**
 * Key-value store for settings that must outlive the process. The implementation is named by
 * BuildConfig.PREFERENCE_STORE and reached through Srf.Configuration.getPreferenceStore().
 */
public interface Store {

  /**
   * Reads the value stored under the key, or the default when there is none.
   */
  <T> T get(String key, Class<T> type, T defaultValue);

  /**
   * Stores the value under the key; null removes the key.
   */
  void put(String key, Object value);

  /**
   * Like get(), but read off the main thread; the Defer completes on the main thread.
   */
  <T> Defer<T> receive(String key, Class<T> type, T defaultValue);
}

package ch.srf.android.core.intf.support;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.ResourceHelper;

/**
 * Interface for supporting resources.
 *
 */
public interface ResourceSupport {

  /**
   * Provide access to ResourceHelper
   * @return ResourceHelper to be used
   */
  @NonNull ResourceHelper getResourceHelper();
}

package ch.srg.analytics;

import androidx.annotation.Nullable;

/**
 * Supplies the id of the logged-in user with each hit, null when nobody is logged in.
 */
public interface UserIdProvider {

    @Nullable
    String getUserId();
}

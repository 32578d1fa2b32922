package ch.srf.android.shortcut;

import androidx.annotation.NonNull;

import ch.srf.android.shortcut.persistence.OrmDatabase;
import ch.srf.android.shortcut.rule.ExecutionResult;

/**
 * Decides from the measurements whether a shortcut is offered, and with which data.
 */
public interface Rule<T> {

	/**
	 * Runs off the main thread, since it queries the measurement database.
	 */
	@NonNull
	ExecutionResult<T> execute(@NonNull OrmDatabase db, @NonNull GlobalConfig config);
}

package ch.srf.android.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.event.MeasureEvent;
import ch.srf.android.shortcut.rule.ExecutionResult;

/**
 * This is the shortcut definition. The business logic code implements it as required.
 * It defines the rule that decides about the shortcut, how its measurements are
 * created and how the shortcut information is built.
 */
public interface Shortcut<T> {
	/**
	 * Create measurement based on {@link MeasureEvent}.
	 * This is used to create the measurements for the shortcuts over time
	 *
	 * @param measureEvent
	 * @return
	 */
	@Nullable
	Measurement createMeasurement(MeasureEvent measureEvent);

	/**
	 * @return return the quick action rule selected for this particular shortcut.
	 */
	@NonNull
	Rule<T> getRule();

	/**
	 * Database persisted identifier
	 *
	 * @return
	 */
	@NonNull
	String getId();

	/**
	 * The manager calls this only for a result whose isValid() is true. It compares the returned
	 * info's id against removed shortcut ids.
	 */
	@NonNull
	ShortcutInfo createInfo(ExecutionResult<T> result, Context context);
}

/*
 * Turns app events into stored shortcut measurements. For each event, every registered shortcut of
 * the manager may produce one measurement, which is saved at once and remembered under a tag. A
 * later leave for that tag saves a LEAVE copy of each remembered measurement, linked to it as
 * parent, and then forgets the batch. When the whole process stops, a leave runs for the default
 * tag.
 */
package ch.srf.android.shortcut;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.event.MeasureEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the listener to the global events
 */
@RequiresApi
public class ShortcutMeasurer implements LifecycleObserver {

	private ShortcutManager manager;

	/**
	 * Holds one batch per tag. A second measure() with the same tag replaces the earlier batch,
	 * and that batch then never gets LEAVE rows.
	 */
	private Map<String, List<Measurement>> lastEnterEventMeasurements = new HashMap<>();

	/**
	 * Constructor
	 *
	 * @param manager
	 */
	public ShortcutMeasurer(ShortcutManager manager) {
		this.manager = manager;
		// Registering with the process lifecycle makes onStop() run when the app as a whole goes
		// to the background, not per activity.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	/**
	 * Shortcuts returning null are skipped. The list is stored even when empty, and an empty list
	 * makes the matching leave a no-op.
	 */
	public void measure(MeasureEvent measureEvent, String tag) {
		List<Measurement> measurements = new ArrayList<>();
		for (Shortcut shortcut : manager.getShortcuts()) {
			Measurement measurement = shortcut.createMeasurement(measureEvent);
			if (measurement == null) {
				continue;
			}
			measurements.add(measurement);
			manager.getDb().measure(measurement);
		}
		lastEnterEventMeasurements.put(tag, measurements);
	}

	public void measureOnLeave() {
		// Only batches recorded by measure() under this exact tag get a LEAVE here.
		measureOnLeave(".measurements-default");
	}

	public void measureOnLeave(String tag) {
		List<Measurement> measurementsList = lastEnterEventMeasurements
				.get(tag);
		if (measurementsList != null && measurementsList.size() > 0) {
			for (Measurement measurement : measurementsList) {
				Measurement leaveMeasurement = new Measurement(measurement,
						Measurement.Type.LEAVE);
				manager.getDb().measure(leaveMeasurement);
			}
			// Storing null keeps the key but makes a repeated leave do nothing, so each batch
			// yields at most one set of LEAVE rows.
			lastEnterEventMeasurements.put(tag, null);
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onStop() {
		measureOnLeave();
	}

}

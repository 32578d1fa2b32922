package ch.srf.android.shortcut;

/**
 * Global settings of the shortcut management.
 */
public class GlobalConfig {

	private final long manageIntervalMillis;

	private final int deleteThreshold;

	private final long shortcutDelayInMillis;

	private int maxMeasurementAgeInMinutes;

	/**
	 * @param manageIntervalMillis       interval of the alarm that manages the shortcuts
	 * @param deleteThreshold            visits below which a measured shortcut is removed again
	 * @param shortcutDelayInMillis      delay before a measured shortcut is offered
	 * @param maxMeasurementAgeInMinutes age after which measurements are deleted
	 */
	public GlobalConfig(long manageIntervalMillis, int deleteThreshold, long shortcutDelayInMillis, int maxMeasurementAgeInMinutes) {
		this.manageIntervalMillis = manageIntervalMillis;
		this.deleteThreshold = deleteThreshold;
		this.shortcutDelayInMillis = shortcutDelayInMillis;
		this.maxMeasurementAgeInMinutes = maxMeasurementAgeInMinutes;
	}

	public long getManageInternalMillis() {
		return manageIntervalMillis;
	}

	public int getDeleteThreshold() {
		return deleteThreshold;
	}

	public long getShortcutDelayInMillis() {
		return shortcutDelayInMillis;
	}

	public int getMaxMeasurementAgeInMinutes() {
		return maxMeasurementAgeInMinutes;
	}

	public void setMaxMeasurementAgeInMinutes(int maxMeasurementAgeInMinutes) {
		this.maxMeasurementAgeInMinutes = maxMeasurementAgeInMinutes;
	}
}

package ch.srf.android.core.util;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;

import com.google.gson.annotations.SerializedName;

/** Utility to persist preferences
 *
 */
public enum  DevMode
{
	@SerializedName("On") On,
	@SerializedName("Off") Off;

	/** Get the corresponding preferences value
	 * @return value if existing or default otherwise
	 */
	public static DevMode get()
	{
		// The key is the simple class name "DevMode". Values are stored by name, so "Off" is the
		// default when nothing is stored.
		String value = Srf.Configuration.getPreferenceStore().get(DevMode.class.getSimpleName(), String.class, Off.name());

		// valueOf throws IllegalArgumentException if the stored string is not exactly "On" or
		// "Off".
		return DevMode.valueOf(value);
	}

	/** Does the preference value represent the given value
	 * @return true if exists and corresponds to expected value
	 */
	public static boolean is(@NonNull DevMode expected)
	{
		return expected.equals(get());
	}

	/** Store
	 *
	 * @param value to put
	 * @return the stored value
	 */
	public static DevMode store(@NonNull DevMode value)
	{
		Srf.Configuration.getPreferenceStore().put(DevMode.class.getSimpleName(), value.toString());

		return value;
	}
}

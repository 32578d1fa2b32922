package ch.srf.android.core.util;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;

import com.google.gson.annotations.SerializedName;

/** Utility to persist preferences
 *
 */
public enum Environment
{
	/**
	 * Constant names are persisted as preference values; renaming a constant makes old stored
	 * values fail in get().
	 */
	@SerializedName("Prod") Prod,
	@SerializedName("Stage") Stage,
	@SerializedName("Test") Test,
	@SerializedName("Other") Other;

	/**
	 * Is this the production environment
	 * @return true if this is Prod
	 */
	public boolean isProduction()
	{
		// Only Prod is production; Stage, Test and Other are not.
		return Prod.equals(this);
	}

	/** Get the corresponding preferences value
	 * @return value if existing or default otherwise
	 */
	public static Environment get()
	{
		// The configured default environment must be an exact constant name such as "Stage", or
		// valueOf below throws.
		String value = Srf.Configuration.getPreferenceStore().get(Environment.class.getSimpleName(), String.class, Srf.Configuration.getDefaultEnvironment());

		return Environment.valueOf(value);
	}

	/** Does the preference value represent the given value
	 * @return true if exists and corresponds to expected value
	 */
	public static boolean is(@NonNull Environment expected)
	{
		return expected.equals(get());
	}

	/** Store
	 *
	 * @param value to put
	 * @return the stored value
	 */
	public static Environment store(@NonNull Environment value)
	{
		Srf.Configuration.getPreferenceStore().put(Environment.class.getSimpleName(), value.toString());

		return value;
	}
}

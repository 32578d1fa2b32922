/*
 * Holds one host string for each of the prod, stage and test environments, and picks one of them
 * for a given Environment. Value equality and hashing cover all three fields, so Host works as a
 * map key or in sets.
 */
package ch.srf.android.core.util;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Host value per environment (prod/stage/test)
 *
 */
public class Host
{
	private String prod;

	private String stage;

	private String test;

	public Host(String prod, String stage, String test)
	{
		this.prod = prod;
		this.stage = stage;
		this.test = test;
	}

	/**
	 * Host matching to given environment
	 *
	 * @param environment to consider
	 */
	public String valueOf(Environment environment)
	{
		// Other has no case and falls through default to prod. A null environment throws
		// NullPointerException when the switch evaluates it.
		switch (environment)
		{
			case Test:
				return test;
			case Stage:
				return stage;
			default:
			case Prod:
				return prod;
		}
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(prod, stage, test);
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj == null)
		{
			return false;
		}
		else if (obj.getClass() != getClass())
		{
			return false;
		}
		else
		{
			Host other = (Host) obj;

			// Objects.equals treats two null hosts as equal, which matches Objects.hash in
			// hashCode.
			return Objects.equals(prod, other.prod) && Objects.equals(stage, other.stage) && Objects.equals(test, other.test);
		}
	}
}

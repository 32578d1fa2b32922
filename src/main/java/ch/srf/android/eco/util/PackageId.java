/*
 * Holds one package name per environment plus a schema. toString returns the name for the fixed
 * environment, or for the configured one when none was given.
 */
package ch.srf.android.eco.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Environment;

public class PackageId {
	public final String debugSuffix = "debug";

	public final String prod;
	public final String stage;
	public final String test;
	public final String schema;
	public final Environment environment;

	public PackageId(@NonNull String prod, @NonNull String stage, @NonNull String test, @NonNull String schema,
							@Nullable Environment environment) {
		this.prod = prod;
		this.stage = stage;
		this.test = test;
		this.schema = schema;
		this.environment = environment;
	}

	public PackageId(@NonNull String prod, @NonNull String schema) {
		// Passing prod for all three means toString returns prod in every environment.
		this(prod, prod, prod, schema);
	}

	public PackageId(@NonNull String prod, @NonNull String stage, @NonNull String test, @NonNull String schema) {
		this(prod, stage, test, schema, null);
	}

	@Override
	@NonNull
	public String toString() {
		// A null environment is resolved from Srf.Configuration on each call, so the result
		// follows later configuration changes.
		Environment environment = this.environment != null ? this.environment : Environment.valueOf(Srf.Configuration.getEnvironment());

		switch (environment) {
			case Stage:
				return this.stage;
			case Test:
				return this.test;
			// Any environment other than Stage or Test, including Prod, maps to prod.
			default:
				return this.prod;
		}
	}
}

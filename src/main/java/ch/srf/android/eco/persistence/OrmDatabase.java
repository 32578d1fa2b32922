package ch.srf.android.eco.persistence;

import androidx.annotation.NonNull;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.persistence.OrmConfig;
import ch.srf.android.core.persistence.OrmLifeCycleDefault;
import ch.srf.android.eco.entity.ExternalApp;

import java.util.Collections;
import java.util.List;

/**
 * Local cache of the external apps list.
 */
public class OrmDatabase extends ch.srf.android.core.persistence.OrmDatabase<ExternalApp> {

	private static OrmDatabase instance;

	public static synchronized OrmDatabase getInstance() {
		if (instance == null) {
			instance = new OrmDatabase();
		}
		return instance;
	}

	private OrmDatabase() {
		OrmLifeCycleDefault lifeCycle = new OrmLifeCycleDefault();
		lifeCycle.setEntityClasses(Collections.<Class<?>>singletonList(ExternalApp.class));

		OrmConfig ormConfig = new OrmConfig();
		ormConfig.setDatabaseName("srflib.eco.db");
		ormConfig.setDatabaseVersion(1);
		ormConfig.setConfigFileId(R.raw.srflib_ormlite_eco);
		ormConfig.setContext(Srf.Configuration.getApplication());
		ormConfig.setLifeCycle(lifeCycle);
		setOrmConfig(ormConfig);
	}

	/**
	 * The cached apps in the order they were stored, an empty list before the first fetch.
	 */
	@NonNull
	public List<ExternalApp> getExternalApps() {
		return findAll(ExternalApp.class, "id", true);
	}

	/**
	 * Replaces the whole cache with the given apps, in one batch, keeping their order.
	 */
	public synchronized void replaceExternalApps(@NonNull List<ExternalApp> apps) {
		getDao(ExternalApp.class).callBatchTasks(() -> {
			flush(ExternalApp.class);
			for (ExternalApp app : apps) {
				// Stored as new rows: the old ones are gone.
				app.setId(0);
				update(app);
			}
			return null;
		});
	}
}

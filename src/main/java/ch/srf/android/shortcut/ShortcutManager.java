package ch.srf.android.shortcut;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.Srf;
import ch.srf.android.analytics.content.ContentDescriptionFactory;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Environment;
import ch.srf.android.core.util.Functions;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.impl.StaticShortcut;
import ch.srf.android.shortcut.persistence.OrmDatabase;
import ch.srf.android.shortcut.rule.ExecutionResult;
import ch.srf.android.shortcut.tracker.ShortcutTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The shortcut manager is the central management entry point for all shortcut
 * logic. It updates the shortcuts periodically by an
 * interval alarm if configured with it
 * </br>
 * <li>Connect shortcut classes with the management code</li>
 * <li>Configure the global shortcut management settings</li>
 * <li>Delete old dynamic shortcuts from OS Shortcut Manager if exceed</li>
 */
@RequiresApi
public class ShortcutManager {

	private GlobalConfig config;

	private ShortcutAlarm shortcutAlarm;

	private final OrmDatabase db;

	private final List<Shortcut<?>> shortcuts = new ArrayList<>();

	private final ShortcutMeasurer measurer;

	private final AlarmBroadcastReceiver alarmBroadcastReceiver;

	/**
	 * The first getInstance call fixes the instance. Context, factory and database passed on later
	 * calls are ignored.
	 */
	private static ShortcutManager instance;

	/**
	 * Singleton instance getter
	 *
	 * @param context
	 * @return
	 */
	public static ShortcutManager getInstance(Context context) {
		return getInstance(context, new ContentDescriptionFactory(),
				new OrmDatabase());
	}

	/**
	 * Singleton instance getter
	 *
	 * @param context
	 * @param contentDescriptionFactory
	 * @param db
	 * @return
	 */
	public static ShortcutManager getInstance(Context context,
											  ContentDescriptionFactory contentDescriptionFactory, OrmDatabase db) {
		if (instance == null) {
			synchronized (ShortcutManager.class) {
				if (instance == null) {
					instance = new ShortcutManager(context, db,
							contentDescriptionFactory);
				}
			}
		}
		return instance;
	}

	/**
	 * Singleton constructor
	 *
	 * @param context
	 * @param db
	 * @param contentDescriptionFactory
	 */
	private ShortcutManager(final Context context, OrmDatabase db,
							ContentDescriptionFactory contentDescriptionFactory) {
		// without a measurement DAO only static shortcuts can be supported
		try {
			// This runs before the field initializer default is read, and initializers run before
			// the constructor body. So setting the flag to false here sticks, and later
			// addShortcuts calls drop non-static shortcuts.
			db.testDao(Measurement.class);
		} catch (Exception e) {
			LogHelper.log(ShortcutManager.class, LogHelper.ERROR,
					"Could not get DAO for dynamic shortcut measurements.");
			isDynamicShortcutsFeatureAvailable = false;
		}
		this.db = db;
		measurer = new ShortcutMeasurer(this);
		ShortcutTracker shortcutTracker = new ShortcutTracker(measurer,
				contentDescriptionFactory);
		Srf.Configuration.getAnalyticsContext()
				.setTracker("shortcutFramework", shortcutTracker);

		// Each alarm broadcast runs manageShortcuts on an async task. The receiver finishes only
		// when that deferred work completes.
		alarmBroadcastReceiver = new AlarmBroadcastReceiver(
				() -> DeferFactory.getInstance().forAsyncTask(
						() -> {
							try {
								manageShortcuts(context);
							} catch (Exception e) {
								LogHelper.log(ShortcutManager.class, LogHelper.ERROR,
										"Managing shortcuts failed: " + e);
							}
							return null;
						}));

		// Must come before setEnabled, because setEnabled calls start() on the alarm created here.
		setGlobalConfig(new DefaultConfig());
		setEnabled(true);
	}

	/**
	 * Link the global configuration.
	 * The configuration can be used to defined some management details
	 *
	 * @param config
	 */
	public void setGlobalConfig(@NonNull GlobalConfig config) {
		this.config = config;
		// The new alarm uses the same broadcast PendingIntent as any earlier one, so scheduling it
		// replaces the old interval rather than adding a second alarm.
		this.shortcutAlarm = new ShortcutAlarm(config.getManageInternalMillis());
		shortcutAlarm.start();
	}

	/**
	 * Return current configuration for the shortcut management
	 *
	 * @return
	 */
	public GlobalConfig getGlobalConfig() {
		return config;
	}

	/**
	 * Returns the implemented shortcuts registed for this shortcut manager
	 * instance
	 *
	 * @return
	 */
	public List<Shortcut<?>> getShortcuts() {
		// Returns the live registration list, not a copy.
		return shortcuts;
	}

	/**
	 * Synchronized so overlapping alarm runs cannot interleave their remove and set calls.
	 */
	private synchronized void manageShortcuts(Context context) {
		android.content.pm.ShortcutManager shortcutManager = Srf.Configuration
				.getApplication().getSystemService(
						android.content.pm.ShortcutManager.class);
		// If the system service is missing or rate limiting is active, the whole run is skipped,
		// including the measurement cleanup.
		if (shortcutManager == null || shortcutManager.isRateLimitingActive()) {
			return;
		}
		getDb().deleteOldMeasurements(
				getGlobalConfig().getMaxMeasurementAgeInMinutes());
		List<ShortcutInfo> shortcutInfos = new ArrayList<>();
		List<String> removed = new ArrayList<>();
		// Valid results produce an info. A valid non-static shortcut also marks for removal every
		// static shortcut that names its class as replacement. Invalid shortcuts are removed by
		// id.
		for (Shortcut<?> shortcut : shortcuts) {
			ExecutionResult<?> result = shortcut.getRule().execute(db, config);
			if (result.isValid()) {
				shortcutInfos.add(((Shortcut) shortcut).createInfo(result, context));
				if (shortcut instanceof StaticShortcut) {
					continue;
				}
				for (StaticShortcut staticShortcut : getStaticShortcuts()) {
					if (shortcut.getClass() == staticShortcut
							.getReplacementClass()) {
						removed.add(staticShortcut.getId());
					}
				}
			} else {
				removed.add(shortcut.getId());
			}
		}
		// Removed ids are filtered out of the new list, so a replaced static shortcut is not
		// republished in the same run.
		if (removed.size() > 0) {
			for (Iterator<ShortcutInfo> iter = shortcutInfos.iterator(); iter
					.hasNext(); ) {
				if (removed.contains(iter.next().getId())) {
					iter.remove();
				}
			}
			shortcutManager.removeDynamicShortcuts(removed);
		}
		if (shortcutInfos.size() > 0) {
			// Trims from the front, so earlier-registered shortcuts are dropped first. Example: 6
			// infos with a limit of 4 drops the first 2.
			while (shortcutInfos.size() > shortcutManager
					.getMaxShortcutCountPerActivity()) {
				shortcutInfos.remove(0);
			}
			Functions.uncheckedException(() -> shortcutManager
					.setDynamicShortcuts(shortcutInfos));
		}
	}

	private boolean isDynamicShortcutsFeatureAvailable = true;

	/**
	 * Register the custom shortcuts
	 *
	 * @param shortcuts
	 */
	public void addShortcuts(Shortcut<?>... shortcuts) {
		List<Shortcut<?>> added = new ArrayList<>(Arrays.asList(shortcuts));
		// Checked only at registration time. Non-static shortcuts are silently discarded when the
		// measurement DAO was unavailable.
		if (!isDynamicShortcutsFeatureAvailable) {
			for (Iterator<Shortcut<?>> iter = added
					.iterator(); iter.hasNext(); ) {
				Shortcut<?> element = iter.next();
				if (!(element instanceof StaticShortcut)) {
					iter.remove();
				}
			}
		}
		this.shortcuts.addAll(added);
	}

	/**
	 * Sets if the shortcuts should be updated by alarm
	 *
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		Context context = Srf.Configuration.getApplication();
		if (enabled) {
			IntentFilter intentFilter = new IntentFilter(
					"ch.srf.android.shortcuts.MANAGE");
			context.registerReceiver(alarmBroadcastReceiver, intentFilter);
			shortcutAlarm.start();
		} else {
			// Only valid after an earlier enable: Android throws when unregistering a receiver
			// that is not registered.
			context.unregisterReceiver(alarmBroadcastReceiver);
			shortcutAlarm.stop();
		}
	}

	/**
	 * Return the database instance for the execution of querying the data for
	 * the shortcuts
	 *
	 * @return
	 */
	public OrmDatabase getDb() {
		return db;
	}

	public List<StaticShortcut> getStaticShortcuts() {
		List<StaticShortcut> staticShortcuts = new ArrayList<>();
		for (Shortcut<?> shortcut : shortcuts) {
			if (shortcut instanceof StaticShortcut) {
				staticShortcuts.add((StaticShortcut) shortcut);
			}
		}
		return staticShortcuts;
	}

	/**
	 * Alarm for process the shortcuts
	 */
	private static class ShortcutAlarm {

		long interval;

		/**
		 * Constructor
		 *
		 * @param interval
		 */
		ShortcutAlarm(long interval) {
			this.interval = interval;
		}

		/**
		 * Start the shortcut alarm
		 */
		public void start() {
			Context context = Srf.Configuration.getApplication();
			AlarmManager alarmManager = (AlarmManager) (context
					.getSystemService(Context.ALARM_SERVICE));
			// The first trigger is the current time, so a run happens right away. Production uses
			// inexact repeating, which lets the system batch it. Other builds fire exactly.
			if (Environment.get().isProduction()) {
				Objects.requireNonNull(alarmManager).setInexactRepeating(
						AlarmManager.RTC, System.currentTimeMillis(), interval,
						createPendingIntent(context));
			} else {
				Objects.requireNonNull(alarmManager).setRepeating(
						AlarmManager.RTC, System.currentTimeMillis(), interval,
						createPendingIntent(context));
			}
		}

		/**
		 * Stop the shortcut alarm
		 */
		public void stop() {
			Context context = Srf.Configuration.getApplication();
			AlarmManager alarmManager = (AlarmManager) (context
					.getSystemService(Context.ALARM_SERVICE));
			Objects.requireNonNull(alarmManager).cancel(
					createPendingIntent(context));
		}

		/**
		 * The same action and request code 0 on every call make stop() match the alarm that
		 * start() scheduled. FLAG_CANCEL_CURRENT replaces any existing intent; Android 12 and later
		 * refuse one without FLAG_IMMUTABLE or FLAG_MUTABLE.
		 */
		private PendingIntent createPendingIntent(Context context) {
			Intent intent = new Intent("ch.srf.android.shortcuts.MANAGE");
			return PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
	}

	/**
	 * Process Alarm broadcasts
	 */
	private static class AlarmBroadcastReceiver extends BroadcastReceiver {

		interface Command {
			Defer<Void> execute();
		}

		Command command;

		/**
		 * Constructor
		 */
		AlarmBroadcastReceiver(Command command) {
			this.command = command;
		}


		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("ch.srf.android.shortcuts.MANAGE".equals(action)) {
				// goAsync keeps the broadcast alive past onReceive until the deferred work calls
				// finish.
				final PendingResult pendingResult = goAsync();
				command.execute().then((v) -> pendingResult.finish());
			}
		}

	}

	/**
	 * Default configuration values for production and debug
	 */
	private static class DefaultConfig extends GlobalConfig {

		public DefaultConfig() {
			// These are int products: 24*60*60*1000 = 86,400,000 and 5*24*60*60*1000 = 432,000,000
			// fit, but 25 days (2,160,000,000) would overflow. Also, 14*24*60 = 20,160 minutes.
			super(Environment.get().isProduction() ? 24 * 60 * 60 * 1000 : 2000, //24 hours in production
					//short update in debug mode
					Environment.get().isProduction() ? 10 : 1,
					Environment.get().isProduction() ? 5 * 24 * 60 * 60 * 1000 : 0, //5 days in production
					Environment.get().isProduction() ? 14 * 24 * 60 : 2); //keep measurements for 14 days in production, 2 minutes in debug mode
		}

	}
}

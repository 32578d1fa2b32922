/*
 * Runs the upgrade path for an ORMLite database holding Article, Bookmark and Setting rows.
 * onConfigure creates a migration for those three entities and keeps the Defer that
 * migration.finish() returns, and onDatabaseReady hands that Defer out. onUpgrade picks the step
 * for the new version. Each step first runs the step below it while the old version is older, so
 * the steps apply oldest first, and most of them delete, create or rewrite Setting rows by name.
 * Every upgrade and downgrade ends with migration.start(), so onConfigure must already have run.
 */
package ch.srf.android.newsapp.persistence;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.persistence.OrmHelper;
import ch.srf.android.core.persistence.OrmLifeCycleDefault;
import ch.srf.android.core.util.Assertion;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.entity.Setting;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * The bean context and the Android context are injected through the aware interfaces; the context
 * is needed to build the migration and to show the toast.
 */
public class OrmLifeCycle extends OrmLifeCycleDefault implements BeanContextAware, ContextAware {

	/**
	 * Stays null until onConfigure runs; onDatabaseReady covers that case.
	 */
	private Defer<Void>	onDatabaseReady;
	private BeanContext beanContext;
	/**
	 * Set in onConfigure and used by onUpgrade, onDowngrade and the bookmark step; calling any of
	 * these before onConfigure would find it null.
	 */
	private OrmHelper.Migration migration;
	private Context context;

	/**
	 * Schema version numbers in ascending order; each step compares oldVersion against these to
	 * decide whether the earlier steps still need to run.
	 */
	private final int DB_VERSION_5_1_2 = 63;
	private final int DB_VERSION_5_2 = 64;
	private final int DB_VERSION_5_4 = 66;
	private final int DB_VERSION_5_4_1 = 67;
	private final int DB_VERSION_5_6 = 68;
	private final int DB_VERSION_5_7_5 = 70;
	private final int DB_VERSION_5_8_1 = 71;
	private final int DB_VERSION_5_8_2 = 73;
	private final int DB_VERSION_5_9 = 74;
	private final int DB_VERSION_6_0 = 81;
	private final int DB_VERSION_6_1 = 83;
	private final int DB_VERSION_6_1_1 = 84;
	private final int DB_VERSION_6_2 = 85;
	private final int DB_VERSION_6_2_2 = 86;

	public Defer<Void> onDatabaseReady() {

		// Before onConfigure, callers get a new Defer on which done() has been called, instead of
		// null.
		return onDatabaseReady == null ? new Defer<Void>().done() : onDatabaseReady;
	}

	@Override
	public void setBeanContext(BeanContext beanContext) {
		this.beanContext = beanContext;
	}

	@Override
	public BeanContext getBeanContext() {
		return beanContext;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void onConfigure(OrmHelper ormHelper) {

		super.onConfigure(ormHelper);

		// Article, Bookmark and Setting are the entity classes this migration covers.
		migration = ormHelper.createMigration(getContext(), Article.class, Bookmark.class, Setting.class);

		onDatabaseReady = migration.finish();
	}

	@Override
	public void onUpgrade(OrmHelper ormHelper, int oldVersion, int newVersion) {

		// Only the new version picks the entry step, and that step walks down to oldVersion
		// itself. A newVersion that matches no case runs no step, but the toast and
		// migration.start() below still happen.
		switch (newVersion) {

			case DB_VERSION_5_1_2:

				onUpgradeTo512(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_2:

				onUpgradeTo52(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_4:

				onUpgradeTo54(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_4_1:

				onUpgradeTo541(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_6:

				onUpgradeTo56(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_7_5:

				onUpgradeTo575(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_8_1:

				onUpgradeTo581(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_8_2:

				onUpgradeTo582(ormHelper, oldVersion);
				break;

			case DB_VERSION_5_9:

				onUpgradeTo59(ormHelper, oldVersion);
				break;

			case DB_VERSION_6_0:

				onUpgradeTo60(ormHelper, oldVersion);
				break;

			case DB_VERSION_6_1:

				onUpgradeTo61(ormHelper, oldVersion);
				break;

			case DB_VERSION_6_1_1:

				onUpgradeTo611(ormHelper, oldVersion);
				break;

			case DB_VERSION_6_2:

				onUpgradeTo62(ormHelper, oldVersion);
				break;

			case DB_VERSION_6_2_2:

				onUpgradeTo622(ormHelper, oldVersion);
				break;
		}

		// The upgrade must not run on the main thread, because this block asserts that and then
		// sleeps 4000 ms after showing the restart message, before migration.start() runs. The
		// block is passed to Functions.uncheckedException with the label and LogHelper.DEBUG.
		Functions.uncheckedException(() -> {

			Assertion.assertNotInMainThread();

			new Toaster(context).show(R.string.message_migration_restart);

			Thread.sleep(4000);

		}, "abort show migration message", LogHelper.DEBUG );

		migration.start();
	}

	@Override
	public void onDowngrade(OrmHelper ormHelper, int oldVersion, int newVersion) {

		// A downgrade changes no rows here; it only starts the migration.
		migration.start();
	}

	private void onUpgradeTo622(OrmHelper ormHelper, int oldVersion) {

		// Example: going from 64 to 86 enters here, runs 62, which runs 611, and so on down to 54.
		// At 54 the check 64 < 64 fails, so 52 and 512 are skipped, and the deletes then run from
		// 54 upward.
		if (oldVersion < DB_VERSION_6_2) {
			onUpgradeTo62(ormHelper, oldVersion);
		}

		Setting pushNewsEnabled = getSetting("pushNewsEnabled", ormHelper);
		Setting pushNewsBackgroundEnabled = getSetting("pushNewsBackgroundEnabled", ormHelper);
		Setting pushNewsUpdateEnabled = getSetting("pushNewsUpdateEnabled", ormHelper);

		// A missing push setting counts as enabled, so the morning update is switched on only when
		// none of the three is present and false.
		if ((pushNewsEnabled == null || pushNewsEnabled.getBoolean())
				&& (pushNewsBackgroundEnabled == null || pushNewsBackgroundEnabled.getBoolean())
				&& (pushNewsUpdateEnabled == null || pushNewsUpdateEnabled.getBoolean())) {

			Setting pushNewsUpdateMorningEnabled = getSetting("pushNewsUpdateMorningEnabled", ormHelper);
			// Whether the row already exists is captured before the null branch replaces the
			// variable, so the right call (update or create) is made afterwards.
			boolean morningSettingExists = pushNewsUpdateMorningEnabled != null;
			if (pushNewsUpdateMorningEnabled == null) {
				pushNewsUpdateMorningEnabled = new Setting();
				pushNewsUpdateMorningEnabled.setName("pushNewsUpdateMorningEnabled");
				pushNewsUpdateMorningEnabled.setDatatype("boolean");
				pushNewsUpdateMorningEnabled.setRole("user");
				pushNewsUpdateMorningEnabled.setSort(14);
			}

			pushNewsUpdateMorningEnabled.setValue(Boolean.TRUE);

			if (morningSettingExists) {
				updateSetting(pushNewsUpdateMorningEnabled, ormHelper);
			} else {
				createSetting(pushNewsUpdateMorningEnabled, ormHelper);
			}
		}
	}

	private void onUpgradeTo62(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_6_1_1) {
			onUpgradeTo611(ormHelper, oldVersion);
		}

		// Deleting a name that has no row removes zero rows and does not stop the chain, so names
		// repeated across steps are harmless.
		deleteSetting("tooltipPushEnabled", ormHelper);
	}

	private void onUpgradeTo611(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_6_1) {
			onUpgradeTo61(ormHelper, oldVersion);
		}

		deleteSetting("appRated", ormHelper);
		deleteSetting("appStartCount", ormHelper);
		deleteSetting("fontSize", ormHelper);
		deleteSetting("landingPageLayout", ormHelper);
		deleteSetting("topMenu", ormHelper);
		deleteSetting("pushEnabled", ormHelper);
		deleteSetting("feedbackCardEnabled", ormHelper);
		deleteSetting("swissTxtEnabled", ormHelper);
		deleteSetting("teaserShowTimestamp", ormHelper);
		deleteSetting("testLiveCenterTeaserEnabled", ormHelper);
		deleteSetting("testVoteTeaserEnabled", ormHelper);
		deleteSetting("useNewArticleWebViewEnabled", ormHelper);
	}

	private void onUpgradeTo61(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_6_0) {
			onUpgradeTo60(ormHelper, oldVersion);
		}

		deleteSetting("appConfig", ormHelper);
		deleteSetting("topMenu", ormHelper);
	}

	private void onUpgradeTo60(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_9) {
			onUpgradeTo59(ormHelper, oldVersion);
		}

		deleteSetting("fontSize", ormHelper);
		deleteSetting("feedbackCardEnabled", ormHelper);
		deleteSetting("landingPageLayout", ormHelper);
		deleteSetting("pushEnabled", ormHelper);
		deleteSetting("appStartCount", ormHelper);
		deleteSetting("appRated", ormHelper);
		deleteSetting("swissTxtEnabled", ormHelper);
		deleteSetting("testLiveCenterTeaserEnabled", ormHelper);
		deleteSetting("testVoteTeaserEnabled", ormHelper);
		deleteSetting("landingPageImagesEnabled", ormHelper);
	}

	private void onUpgradeTo59(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_8_2) {
			onUpgradeTo582(ormHelper, oldVersion);
		}
	}

	private void onUpgradeTo582(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_8_1) {
			onUpgradeTo581(ormHelper, oldVersion);
		}

		// The whole bookmark move runs through Functions.uncheckedException with the label
		// "migrate bookmarks".
		Functions.uncheckedException(() -> {

			Dao<Bookmark, Integer> bookmarkDao = ormHelper.getDao(Bookmark.class);
			Dao<Article, Integer> articleDao = ormHelper.getDao(Article.class);

			// The article ids must be read before the DELETE below, because that statement removes
			// every bookmark row.
			List<Integer> articleIds = bookmarkDao.queryRaw("SELECT article_id FROM bookmark", (columns, resultColumns) -> Integer.parseInt(resultColumns[0])).getResults();

			bookmarkDao.executeRaw("DELETE FROM bookmark");

			// The Bookmark storage is flushed before the loop, so afterwards it holds only the
			// entries built here.
			migration.flushStorage(Bookmark.class.getName());

			for (int id : articleIds) {

				Article article = articleDao.queryForId(id);

				// A bookmark whose article row is gone is dropped. For example, ids [5, 9] with no
				// article 9 leave one stored entry.
				if (article != null) {

					// Each rebuilt bookmark gets the current time, not its earlier one.
					Bookmark bookmark = new Bookmark(article, new Date());

					migration.addToStorage(Bookmark.class.getName(), bookmark.toJsonString());
				}
			}

		}, "migrate bookmarks");
	}

	private void onUpgradeTo581(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_8_1) {
			onUpgradeTo575(ormHelper, oldVersion);
		}
	}

	private void onUpgradeTo575(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_7_5) {
			onUpgradeTo56(ormHelper, oldVersion);
		}

		deleteSetting("useNewArticleWebViewEnabled", ormHelper);
	}

	private void onUpgradeTo56(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_6) {
			onUpgradeTo541(ormHelper, oldVersion);
		}
	}

	private void onUpgradeTo541(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_4_1) {
			onUpgradeTo54(ormHelper, oldVersion);
		}

		deleteSetting("swissTxtEnabled", ormHelper);
	}

	private void onUpgradeTo54(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_2) {
			onUpgradeTo52(ormHelper, oldVersion);
		}

		deleteSetting("appStartCount", ormHelper);
		deleteSetting("appRated", ormHelper);
	}

	private void onUpgradeTo52(OrmHelper ormHelper, int oldVersion) {

		if (oldVersion < DB_VERSION_5_1_2) {
			onUpgradeTo512(ormHelper, oldVersion);
		}

		deleteSetting("testLiveCenterTeaserEnabled", ormHelper);
		deleteSetting("testVoteTeaserEnabled", ormHelper);
	}

	private void onUpgradeTo512(OrmHelper ormHelper, int oldVersion) {

		// This is the lowest step and has no earlier step to call.
		deleteSetting("swissTxtEnabled", ormHelper);

		Setting setting = getSetting("pushEnabled", ormHelper);

		// Without a pushEnabled row, no new push settings are created here.
		if (setting != null) {

			Setting newSetting = new Setting();
			newSetting.setName("pushNewsEnabled");
			newSetting.setDatatype("boolean");
			newSetting.setRole("user");
			newSetting.setSort(11);
			// pushEnabled is split into two settings, news and sport (sort 11 and 12), and both
			// copy its boolean. The old row is deleted only after both are created.
			newSetting.setValue(setting.getBoolean());

			createSetting(newSetting, ormHelper);

			newSetting = new Setting();
			newSetting.setName("pushSportEnabled");
			newSetting.setDatatype("boolean");
			newSetting.setRole("user");
			newSetting.setSort(12);
			newSetting.setValue(setting.getBoolean());

			createSetting(newSetting, ormHelper);

			deleteSetting("pushEnabled", ormHelper);
		}
	}

	@Nullable
	private Setting getSetting(String name, OrmHelper ormHelper) {

		// queryForFirst gives the first row whose name column equals name, or null when there is
		// none.
		Setting result = (Setting) Functions.uncheckedException(() -> {

			Dao<Setting, Integer> settingDao = ormHelper.getDao(Setting.class);

			QueryBuilder<Setting, Integer> queryBuilder = settingDao.queryBuilder();

			queryBuilder.where().eq("name", name);

			return queryBuilder.queryForFirst();

		}, "error query setting");

		if (LogHelper.isEnabled(LogHelper.INFO)) LogHelper.log(this, LogHelper.INFO, "got setting for name - name: {0}", result);

		return result;
	}

	private void updateSetting(@NonNull Setting setting, @NonNull OrmHelper ormHelper) {

		Functions.uncheckedException(() -> {

			Dao<Setting, Integer> settingDao = ormHelper.getDao(Setting.class);

			// Rows are matched by the id already held in the Setting object, so only a setting
			// loaded from the table should be passed here.
			settingDao.update(setting);

			if (LogHelper.isEnabled(LogHelper.INFO)) LogHelper.log(this, LogHelper.INFO, "setting created: {0}", setting);

		},"error update setting: " + setting);
	}

	private void createSetting(@NonNull Setting setting, @NonNull OrmHelper ormHelper) {

		Functions.uncheckedException(() -> {

			Dao<Setting, Integer> settingDao = ormHelper.getDao(Setting.class);

			// Inserts a new row. Callers only pass settings they built themselves after finding no
			// existing row, or, in the split step, fresh push settings.
			settingDao.create(setting);

			if (LogHelper.isEnabled(LogHelper.INFO)) LogHelper.log(this, LogHelper.INFO, "setting created: {0}", setting);

		}, "error create setting: " + setting);
	}

	private void deleteSetting(@NonNull String name, @NonNull OrmHelper ormHelper) {

		Functions.uncheckedException(() -> {

			Dao<Setting, Integer> settingDao = ormHelper.getDao(Setting.class);

			DeleteBuilder<Setting, Integer> deleteBuilder = settingDao.deleteBuilder();

			// Every row with this name is removed, and the number of rows removed is logged below.
			deleteBuilder.where().eq("name", name);

			int result = deleteBuilder.delete();

			if (LogHelper.isEnabled(LogHelper.INFO)) LogHelper.log(this, LogHelper.INFO, "settings deleted: {0}", result);

		}, "error delete setting: " + name);
	}
}

package ch.srf.android.newsapp.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.persistence.OrmConfig;
import ch.srf.android.core.persistence.OrmHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.application.Application;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.util.SettingsUtil;
import standin.server.StandInServer;

/**
 * J24: a database of an older version is migrated: its rows are dumped, the database is rebuilt,
 * the app restarts and the rows come back. The app ends its process to restart
 * (ProcessPhoenix.triggerRebirth, then Runtime.exit): here the host refuses the exit to the
 * thread that opens the database, and "the new process" opens the database again.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void anOlderDatabaseIsRebuiltAndKeepsBookmarksAndSettingsAcrossTheRestart() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        OrmDatabase db = userData(app);
        // settings that the upgrade steps of 6.2 and 6.2.2 change
        putSetting(db, "tooltipPushEnabled", true);
        putSetting(db, "pushNewsUpdateMorningEnabled", false);

        // version 6.1.1 (database 84) opens its database as version 86
        OrmHelper reborn = restartAfterOpening(app, db.getOrmConfig(), 84);

        assertEquals(86, reborn.getReadableDatabase().getVersion());
        assertKept(reborn);
        assertNull(setting(reborn, "tooltipPushEnabled"));
        assertTrue(setting(reborn, "pushNewsUpdateMorningEnabled").getBoolean());
        assertFalse(new File(new File(app.getFilesDir(), "migration"), Bookmark.class.getName()).exists());
    }

    @Test
    public void aNewerDatabaseIsRebuiltTooWhenAnOlderAppOpensIt() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        OrmDatabase db = userData(app);

        OrmHelper reborn = restartAfterOpening(app, db.getOrmConfig(), 90);

        assertEquals(86, reborn.getReadableDatabase().getVersion());
        assertKept(reborn);
    }

    /** What a user has: a bookmark and a chosen region. */
    private static OrmDatabase userData(Application app) throws InterruptedException {
        awaitStart(app);
        AtomicBoolean bookmarked = new AtomicBoolean();
        BeanConfig.bookmarkReducerBean.get(app).createBookmark("1701006", new Callback2<>(b -> {
            bookmarked.set(true);
            return b;
        }));
        SettingsUtil.applyRegionTeaserRegionId(app, "region-graubuenden");
        Host.idle();
        assertTrue(bookmarked.get());
        return BeanConfig.ormDatabaseBean.get(app);
    }

    /**
     * The database file is made one of the given version, then the app opens it (off the main
     * thread) and asks to end its process to restart; "the new process" opens it again.
     *
     * @return the new process's database, once the dumped rows are back
     */
    private static OrmHelper restartAfterOpening(Application app, OrmConfig config, int version) throws Exception {
        config.getHelper().close();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("newsapp.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.setVersion(version);
        file.close();

        // The app's background threads are held while the old process runs: what it queued there
        // (its own Migration.finish) ends with it instead of restoring into the files it wrote.
        ThreadPoolExecutor background = ReflectionHelpers.getStaticField(DeferFactory.class, "executor");
        CountDownLatch processEnded = new CountDownLatch(1);
        for (int i = 0; i < background.getMaximumPoolSize(); i++) {
            background.execute(() -> Functions.uncheckedException(() -> processEnded.await(1, TimeUnit.MINUTES)));
        }
        Throwable ended = openDatabase(new OrmHelper(config));
        background.getQueue().clear();
        processEnded.countDown();
        assertTrue(String.valueOf(ended), ended instanceof ExitRequested);
        Host.idle();
        Intent phoenix = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", phoenix.getComponent().getClassName());
        List<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(MainActivity.class.getName(), restart.get(0).getComponent().getClassName());
        assertTrue(new File(new File(app.getFilesDir(), "migration"), Bookmark.class.getName()).exists());

        OrmHelper reborn = new OrmHelper(config);
        assertNull(openDatabase(reborn));
        AtomicBoolean ready = new AtomicBoolean();
        ((OrmLifeCycle) config.getLifeCycle()).onDatabaseReady().then(v -> ready.set(true));
        while (!ready.get()) {
            Host.idle();
        }
        return reborn;
    }

    private static void assertKept(OrmHelper reborn) throws Exception {
        List<Bookmark> bookmarks = reborn.getDao(Bookmark.class).queryForAll();
        assertEquals(1, bookmarks.size());
        assertEquals("1701006", bookmarks.get(0).getArticle().getExternalId());
        assertEquals("region-graubuenden", setting(reborn, "regionalTeaserRegionId").getString());
    }

    /** Thrown where the process would end. */
    static final class ExitRequested extends SecurityException {
        ExitRequested(int status) {
            super("exit " + status);
        }
    }

    /**
     * Opens the database on a thread of its own, as the app's loaders do; an exit asked for there
     * is refused and ends that thread only.
     *
     * @return what ended the opening, or null
     */
    private static Throwable openDatabase(OrmHelper helper) throws InterruptedException {
        AtomicReference<Throwable> ended = new AtomicReference<>();
        Thread opener = new Thread(() -> {
            try {
                helper.getWritableDatabase();
            } catch (Throwable t) {
                ended.set(t);
            }
        }, "database");
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (Thread.currentThread() == opener) {
                    throw new ExitRequested(status);
                }
            }
        });
        try {
            opener.start();
            opener.join(30000);
        } finally {
            System.setSecurityManager(host);
        }
        return ended.get();
    }

    private static void awaitStart(Application app) throws InterruptedException {
        AtomicBoolean started = new AtomicBoolean();
        app.onStarted().then(v -> started.set(true));
        while (!started.get()) {
            Host.idle();
        }
    }

    private static void putSetting(OrmDatabase db, String name, boolean value) {
        Setting setting = db.getSetting(name);
        if (setting == null) {
            setting = new Setting();
            setting.setName(name);
            setting.setDatatype("boolean");
            setting.setRole("user");
            setting.setSort(99);
        }
        setting.setValue(value);
        db.updateSetting(setting);
    }

    private static Setting setting(OrmHelper helper, String name) throws Exception {
        List<Setting> found = new ArrayList<>(helper.getDao(Setting.class).queryForEq("name", name));
        return found.isEmpty() ? null : found.get(0);
    }
}

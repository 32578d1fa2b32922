/*
 * Checks the database that OrmHelper opens for the app, and a Migration that carries rows across a
 * rebuild. Article, bookmark and setting rows are written, then createMigration(...).start() runs;
 * the test checks the dump files, that the database file is gone, and that exactly one restart was
 * counted by the ProcessPhoenix shadow. A fresh OrmConfig is then built as the restarted process
 * would build it, and createMigration(...).finish() on the new helper loads the dumps back. finish
 * completes through a Defer, so Host.idle() runs before the restored rows are checked.
 */
package ch.srf.android.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.ArticleState;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.entity.NewsTickerItem;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.entity.WeatherInfo;

import com.j256.ormlite.dao.Dao;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.server.StandInServer;

/**
 * The app's database as OrmHelper opens it (the ormConfig bean of newsapp_beans.xml), and the
 * Migration rule: rows dumped to files, the database deleted and the process restarted, then the
 * rows restored into the rebuilt database, foreign keys included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrmHelperTest.ShadowProcessPhoenix.class)
public class OrmHelperTest {

    /** The restart that ends Migration.start() would end the JVM here: it is counted instead. */
    @Implements(ProcessPhoenix.class)
    public static class ShadowProcessPhoenix {
        /**
         * Static, because triggerRebirth is static; the test reads the count before and after
         * start() rather than assuming it starts at zero.
         */
        static int rebirths;

        @Implementation
        protected static void triggerRebirth(Context context) {
            rebirths++;
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void createsTheTablesAndMigratesRowsThroughARebuild() throws Exception {
        Host.idle();
        Context app = RuntimeEnvironment.getApplication();
        // The helper comes from the app's configured database bean, so its tables are the ones the
        // app itself created.
        OrmConfig config = BeanConfig.ormDatabaseBean.get(app).getOrmConfig();
        OrmHelper helper = config.getHelper();
        // Uses containsAll, so any extra tables in the database do not matter.
        assertTrue(tables(helper).containsAll(Arrays.asList("article", "articlestate", "bookmark", "newstickeritem", "setting", "weatherinfo")));

        // rows with a gap in the article ids and a bookmark pointing at an article after the gap
        Dao<Article, Long> articles = helper.getDao(Article.class);
        Dao<Bookmark, Long> bookmarks = helper.getDao(Bookmark.class);
        Dao<Setting, Long> settings = helper.getDao(Setting.class);
        Article gone = article("gone");
        articles.create(gone);
        articles.create(article("kept"));
        Article bookmarked = article("bookmarked");
        articles.create(bookmarked);
        // After the delete two articles remain, which matches the two dump lines expected later.
        articles.delete(gone);
        Date created = new Date(1700000000000L);
        bookmarks.create(new Bookmark(bookmarked, created));
        Setting setting = new Setting();
        setting.setName("migrationTestEnabled");
        setting.setValue(Boolean.TRUE);
        setting.setRole(Setting.ROLE_USER);
        setting.setSort(99);
        settings.create(setting);
        // The settings are counted after the insert rather than assumed to be one; the dump file
        // and the restored table must both match this total.
        long settingCount = settings.countOf();

        // The current count is saved so the check after start() is relative to whatever the static
        // field already held.
        int rebirths = ShadowProcessPhoenix.rebirths;
        // Only Article, Bookmark and Setting are migrated; the checks below show that start()
        // writes the dumps, removes the database and asks for one restart.
        helper.createMigration(app, Article.class, Bookmark.class, Setting.class).start();

        // dumped one row a line, database deleted, restart asked for
        File dir = new File(app.getFilesDir(), "migration");
        // One line per row: two articles after the delete, one bookmark, and every setting; each
        // file in files/migration is named by the entity's full class name.
        assertEquals(2, Files.readAllLines(new File(dir, Article.class.getName()).toPath()).size());
        assertEquals(1, Files.readAllLines(new File(dir, Bookmark.class.getName()).toPath()).size());
        assertEquals(settingCount, Files.readAllLines(new File(dir, Setting.class.getName()).toPath()).size());
        assertFalse(app.getDatabasePath(config.getDatabaseName()).exists());
        assertEquals(rebirths + 1, ShadowProcessPhoenix.rebirths);

        // the restarted process: the database is built anew, then the rows restored
        helper.close();
        // Built by hand from the first config's name, version and config file id, with a life
        // cycle listing all six entity classes, so the tables are created again and start out
        // empty.
        OrmConfig rebuilt = new OrmConfig();
        rebuilt.setContext(app);
        rebuilt.setDatabaseName(config.getDatabaseName());
        rebuilt.setDatabaseVersion(config.getDatabaseVersion());
        rebuilt.setConfigFileId(config.getConfigFileId());
        OrmLifeCycleDefault lifeCycle = new OrmLifeCycleDefault();
        lifeCycle.setEntityClasses(Arrays.<Class<?>>asList(Article.class, ArticleState.class, Bookmark.class, NewsTickerItem.class, Setting.class, WeatherInfo.class));
        rebuilt.setLifeCycle(lifeCycle);
        OrmHelper newHelper = rebuilt.getHelper();
        assertTrue(tables(newHelper).contains("bookmark"));
        assertEquals(0, newHelper.getDao(Article.class).countOf());

        boolean[] finished = new boolean[1];
        // finish() returns a Defer; the flag is checked only after Host.idle() so that any posted
        // completion has run.
        newHelper.createMigration(app, Article.class, Bookmark.class, Setting.class).finish().then(v -> finished[0] = true);
        Host.idle();
        assertTrue(finished[0]);

        Dao<Article, Long> newArticles = newHelper.getDao(Article.class);
        Dao<Bookmark, Long> newBookmarks = newHelper.getDao(Bookmark.class);
        Dao<Setting, Long> newSettings = newHelper.getDao(Setting.class);
        assertEquals(2, newArticles.countOf());
        List<Bookmark> restored = newBookmarks.queryForAll();
        assertEquals(1, restored.size());
        // The restored bookmark resolves its article, so the link survives the rebuild; its
        // article id equals the name given to that article.
        assertNotNull("bookmark keeps its article", restored.get(0).getArticle());
        assertEquals("bookmarked", restored.get(0).getArticle().getTitle());
        assertEquals("bookmarked", restored.get(0).getArticleId());
        // Compared in whole seconds, so losing the millisecond part in storage does not fail the
        // check.
        assertEquals(created.getTime() / 1000, restored.get(0).getCreatedAt().getTime() / 1000);
        assertEquals(settingCount, newSettings.countOf());
        Setting restoredSetting = newSettings.queryForEq("name", "migrationTestEnabled").get(0);
        // The Boolean value and the sort order survive the trip through the dump file.
        assertEquals(Boolean.TRUE, restoredSetting.getBoolean());
        assertEquals(Integer.valueOf(99), restoredSetting.getSort());
        // each file restored once
        assertFalse(new File(dir, Article.class.getName()).exists());
        assertFalse(new File(dir, Bookmark.class.getName()).exists());
        newHelper.close();
    }

    /**
     * Uses the same name for the external id and the title, so the later checks by title and by
     * article id both match it.
     */
    private static Article article(String name) {
        Article article = new Article();
        article.setExternalId(name);
        article.setTitle(name);
        return article;
    }

    /**
     * Reads the table names from sqlite_master; try-with-resources closes the cursor.
     */
    private static Set<String> tables(OrmHelper helper) {
        Set<String> names = new HashSet<>();
        // The type is bound as a parameter, so indexes and views are left out.
        try (Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}

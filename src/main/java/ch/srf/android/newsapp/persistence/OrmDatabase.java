/*
 * Data access for the app on top of a generic ORMLite-backed entity store. It offers typed reads
 * and writes for articles, article states, bookmarks, settings, news ticker items and weather
 * info, each passing a field name and value to the base class's find, update, delete, count and
 * flush helpers. Batch writes run inside the DAO's callBatchTasks, so a whole list goes through in
 * one batch. cleanUp removes article states older than 30 days and ticker items older than one
 * day, and it asserts that it is not on the main thread.
 */
package ch.srf.android.newsapp.persistence;

import ch.srf.android.bean.intf.CleanableBean;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.util.Assertion;
import ch.srf.android.core.util.Functions;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.ArticleState;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.entity.NewsTickerItem;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.entity.WeatherInfo;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrmDatabase extends ch.srf.android.core.persistence.OrmDatabase<Entity> implements CleanableBean {

	/**
	 * Only the ticker item type is flushed here; weather info has its own deleteWeatherInfo.
	 */
	public void flushCachedData() {
		flush(NewsTickerItem.class);
	}

	@Override
	public void cleanUp() {
		Assertion.assertNotInMainThread();

		getOrmConfig().getHelper().getReadableDatabase();

		// Both cutoffs count back from now. The calendar is created again before the second
		// cutoff, so the 1-day cutoff is not taken from the 30-day one.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -30);

		deleteBefore(ArticleState.class, "date", cal.getTime());

		cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);

		deleteBefore(NewsTickerItem.class, "date", cal.getTime());
	}

	/**
	 * Merges the remote list by uuid. An unknown uuid is stored through update. A known uuid with
	 * a different date reuses the local row id, so that row is overwritten. A known uuid with an
	 * equal date is skipped. Local items missing from the list are kept.
	 */
	public void setNewsTickerItems(final List<NewsTickerItem> remoteItems) {
		getDao(NewsTickerItem.class).callBatchTasks(() -> {
			for (NewsTickerItem remoteItem : remoteItems) {
				NewsTickerItem localItem = (NewsTickerItem) findSingle(NewsTickerItem.class, "uuid", remoteItem.getUuid());
				if (localItem == null) {
					update(remoteItem);
				}
				else if (!localItem.getDate().equals(remoteItem.getDate())) {
					remoteItem.setId(localItem.getId());
					update(remoteItem);
				}
			}
			return null;
		});
	}

	public List<NewsTickerItem> getNewsTickerItems() {
		return toEntityList(findAll(NewsTickerItem.class, "date", false));
	}

	public void deleteBookmark(Article article) {
		deleteBookmark(article.getExternalId());
	}

	/**
	 * Deletes every bookmark whose articleId equals the given external id.
	 */
	public void deleteBookmark(String externalId) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("articleId", externalId);
		delete(Bookmark.class, conditions);
	}

	public void updateBookmark(Bookmark bookmark) {
		// The article is saved before the bookmark that refers to it.
		updateArticle(bookmark.getArticle());
		update(bookmark, true);
	}

	public Bookmark getBookmark(Article article) {
		return (Bookmark) findSingle(Bookmark.class, "articleId", article.getExternalId());
	}

	/**
	 * The page number counts from 0: page 2 with a page size of 20 skips 40 rows and returns the
	 * next 20, newest createdAt first.
	 */
	public Collection<Bookmark> getBookmarks(final long page, final long pageSize) {
		return Functions.checkedException(() -> toEntityList(getDao(Bookmark.class).queryBuilder()
				.offset(page * pageSize).limit(pageSize)
				.orderBy("createdAt", false).query()));
	}

	public long getBookmarkCount() {
		return getCount(Bookmark.class);
	}

	public long getBookmarkCount(String articleId) {
		return getCount(Bookmark.class, "articleId", articleId);
	}

	public Article updateArticle(Article article) {
		return (Article) update(article);
	}

	public Article getArticle(String externalId) {
		return (Article) findSingle(Article.class, "externalId", externalId);
	}

	public ArticleState updateArticleState(ArticleState articleState) {
		return (ArticleState) update(articleState);
	}

	public ArticleState getArticleState(String externalId) {
		return (ArticleState) findSingle(ArticleState.class, "externalId", externalId);
	}

	public void updateSetting(Setting setting) {
		update(setting);
	}

	public void deleteSetting(Setting setting) {
		delete(setting);
	}

	public Setting getSetting(String name) {
		return (Setting) findSingle(Setting.class, "name", name);
	}

	/**
	 * Settings are keyed by name and read in sort order, so a requested name with no row is simply
	 * absent, and if two rows share a name the later one wins.
	 */
	public Map<String, Setting> getSettings(Set<String> names) {
		Map<String, Setting> settings = new HashMap<String, Setting>();
		for (Entity entity : findAll(Setting.class, "name", names, "sort", true)) {
			Setting setting = (Setting) entity;
			settings.put(setting.getName(), setting);
		}
		return settings;
	}

	public Map<String, Setting> getSettings() {
		Map<String, Setting> settings = new HashMap<String, Setting>();
		for (Entity entity : findAll(Setting.class, "sort", true)) {
			Setting setting = (Setting) entity;
			settings.put(setting.getName(), setting);
		}
		return settings;
	}

	public void deleteWeatherInfo() {
		flush(WeatherInfo.class);
	}

	public WeatherInfo updateWeatherInfo(WeatherInfo weatherInfo) {
		return (WeatherInfo) update(weatherInfo);
	}

	/**
	 * Each info is written through updateWeatherInfo in one batch, and the method returns the
	 * collection it was given, not the results of the updates.
	 */
	public Collection<WeatherInfo> updateWeatherInfos(final Collection<WeatherInfo> weatherInfos) {
		getDao(WeatherInfo.class).callBatchTasks(() -> {
			for (WeatherInfo weatherInfo : weatherInfos) {
				updateWeatherInfo(weatherInfo);
			}
			return null;
		});
		return weatherInfos;
	}

	/**
	 * Returns at most limit entries, earliest first, dated strictly after a point 3 hours before
	 * the given date. Example: 12:00 with a limit of 5 gives the first five entries after 09:00.
	 */
	public Collection<WeatherInfo> getWeatherInfo(final Date date, final long limit) {
		return Functions.checkedException(() -> {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.HOUR, -3);

			List<WeatherInfo> results = new ArrayList<WeatherInfo>();
			QueryBuilder builder = getDao(WeatherInfo.class).queryBuilder();
			builder.orderBy("date", true).limit(limit);
			builder.where().gt("date", cal.getTime());
			for (Entity result : (List<Entity>) builder.query()) {
				results.add((WeatherInfo) result);
			}
			return results;
		});
	}
}

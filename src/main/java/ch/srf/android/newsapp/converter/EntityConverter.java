/*
 * Builds the app's entity objects from menu items and from JSON read through JsonHelper:
 * navigation trees, articles, hourly weather entries and TV shows. Each public method fills one
 * entity and returns it without storing it; toWeatherInfos calls toWeatherInfo once per hour, and
 * toArticle lets getArticle set the shared article fields before adding its own. toNavItem and
 * toArticle time their work with a Profiler that is started first and stopped just before
 * returning.
 */
package ch.srf.android.newsapp.converter;

import ch.srf.android.core.util.Profiler;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.entity.TvShow;
import ch.srf.android.newsapp.entity.WeatherInfo;
import ch.srf.android.newsapp.helper.JsonHelper;
import ch.srf.android.newsapp.menu.LandingPageMenuItem;
import ch.srf.android.newsapp.menu.MenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityConverter {

	/**
	 * Converts a menu item and, recursively, all its children. Landing-page items are named by
	 * their id and keep their url; other items are named by their title and get no uri.
	 */
	public NavItem toNavItem(MenuItem menuItem, NavItem parent) {
		Profiler profiler = new Profiler().start();
		String id = (menuItem instanceof LandingPageMenuItem) ? ((LandingPageMenuItem) menuItem).getId() : menuItem.getTitle() ;
		NavItem navItem = new NavItem();
		navItem.setTitle(menuItem.getTitle());
		navItem.setLevel(menuItem.getLevel(false));
		navItem.setPresentation(menuItem.getPresentation());
		navItem.setName(id);
		navItem.setUri( (menuItem instanceof LandingPageMenuItem) ? ((LandingPageMenuItem) menuItem).getUrl() : null);
		// A passed parent wins. Otherwise the menu item's own parent is converted by a separate
		// call given null, which builds that parent's own ancestors and children as well.
		if (parent != null) {
			navItem.setParent(parent);
		} else if (menuItem.getParent() != null) {
			navItem.setParent(this.toNavItem(menuItem.getParent(), null));
		}
		for (MenuItem child : menuItem.getChildren()) {
			navItem.addToChildren(this.toNavItem(child, navItem));
		}
		profiler.out("to nav item (from menu item)").stop();
		return navItem;
	}

	public Article toArticle(JsonHelper helper, Article article) {
		Profiler profiler = new Profiler().start();
		// Must come before getDate below, which parses modificationDate with this pattern; the
		// pattern ends in a numeric zone offset such as +0100.
		helper.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		article = this.getArticle(helper, article);
		article.setPublishedAt(helper.getDate("modificationDate"));
		article.setMediaIcon(helper.getString("mediaIcon"));
		article.setTopic(helper.getString("kicker"));
		JsonHelper subHourglassObject = helper.getObject("representationLinks");
		if (subHourglassObject != null) {
			article.setUrl(subHourglassObject.getString("webview"));
		}
		// A teaserLayout of -1 gives TEASER_TYPE_S, any other present value gives TEASER_TYPE_M,
		// and a missing layout also gives TEASER_TYPE_S.
		if (helper.getString("teaserLayout") != null){
			if(helper.getInteger("teaserLayout") == -1) {
				article.setTeaserType(Article.TEASER_TYPE_S);
			} else {
				article.setTeaserType(Article.TEASER_TYPE_M);
			}
		} else {
			article.setTeaserType(Article.TEASER_TYPE_S);
		}
		profiler.out("to article").stop();
		return article;
	}
	
	/**
	 * Returns one WeatherInfo per forecast.hour entry, in list order, and every entry shares the
	 * same geolocation object.
	 */
	public Collection<WeatherInfo> toWeatherInfos(JsonHelper helper) {
		JsonHelper geolocationHelper = helper.getObject("geolocation");
		JsonHelper forecastHelper = helper.getObject("forecast");
	    Collection<JsonHelper> forecastHours = forecastHelper.getObjectList("hour");
	    List<WeatherInfo> forecast = new ArrayList<>();
	    for (JsonHelper forecastHour : forecastHours) {
			forecast.add(this.toWeatherInfo(forecastHour, geolocationHelper));
		}
		return forecast;
	}

	public WeatherInfo toWeatherInfo(JsonHelper hourHelper, JsonHelper geolocationHelper) {
		JsonHelper colorScheme = hourHelper.getObject("cur_color");
		WeatherInfo weatherInfo = new WeatherInfo();
		weatherInfo.setBackgroundColor(colorScheme.getString("background_color"));
		weatherInfo.setCentigrade(colorScheme.getInteger("temperature"));
		weatherInfo.setForegroundColor(colorScheme.getString("text_color"));
		weatherInfo.setLocationId(geolocationHelper.getString("id"));
		JsonHelper geolocationName = null;
	    Collection<JsonHelper> geolocationNames = geolocationHelper.getObjectList("geolocation_names");
	    // The first entry with translation_type "orig" is taken, but any entry whose language
	    // equals 49.0 replaces it, and the last such entry wins. If neither kind is found,
	    // default_name is used.
	    for (JsonHelper geolocationNameHelper : geolocationNames) {
		    if (geolocationName == null && "orig".equals(geolocationNameHelper.getString("translation_type"))) {
			    geolocationName = geolocationNameHelper;
		    }
		    if (49.0 == geolocationNameHelper.getDouble("language")) {
			    geolocationName = geolocationNameHelper;
		    }
	    }
	    weatherInfo.setLocationName(geolocationName != null ? geolocationName.getString("name") : geolocationHelper.getString("default_name"));
		weatherInfo.setSymbol(hourHelper.getInteger("SYMBOL_CODE"));
	    weatherInfo.setDate(hourHelper.getDate("local_date_time"));
		return weatherInfo;
	}
	
	public TvShow toTvShow(JsonHelper helper) {
		TvShow tvShow = new TvShow();
		tvShow.setTitle(helper.getString("title"));
		tvShow.setChannelId(helper.getString("channelId"));
		tvShow.setChannelName(helper.getObject("channelDetails").getString("title"));
		tvShow.setEnd(helper.getDate("end"));
		tvShow.setExternalId(helper.getString("id"));
		tvShow.setProgramId(helper.getString("programId"));
		tvShow.setStart(helper.getDate("start"));
		tvShow.setSubtitle(helper.getString("subTitle"));
		tvShow.setWebUrl(helper.getString("linkDetail"));
		return tvShow;
	}

	/**
	 * A null article is replaced by a new one, so callers must use the returned object rather than
	 * the one they passed in.
	 */
	private Article getArticle(JsonHelper helper, Article article) {
		if(article == null) {
			article = new Article();
		}
		article.setExternalId(helper.getLong("contentId").toString());
		article.setTitle(helper.getString("title"));

		JsonHelper subHourglassObject = helper.getObject("image").getObject("variations");
		final String placeholder = "file:///android_asset/heroImage-placeholder.jpg";
		if (subHourglassObject != null) {
			// Long-form articles take the 1280w and square_large variations, others take 480w and
			// square_small. A missing wide image falls back to the bundled placeholder, while the
			// square url may stay null.
			String imageUrl = subHourglassObject.getString(helper.getBoolean("isLongform") ? "1280w" : "480w");
			String imageSquareUrl = subHourglassObject.getString(helper.getBoolean("isLongform") ? "square_large" : "square_small");
			article.setImageUrl(imageUrl != null ? imageUrl : placeholder);
			article.setSquareImageUrl(imageSquareUrl);
		} else {
			article.setImageUrl("file:///android_asset/heroImage-placeholder.jpg");
		}

		// The permalink becomes webUrl, which is kept apart from the webview link that toArticle
		// stores as url.
		subHourglassObject = helper.getObject("representationLinks");
		if (subHourglassObject != null) {
			article.setWebUrl(subHourglassObject.getString("permalink"));
		}
		return article;
	}

}

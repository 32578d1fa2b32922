package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the news app's web service (ws.newsapp.example) for the article info and the news
 * ticker; its weather paths are in {@link WeatherRoutes}. Paths:
 * <ul>
 * <li>{@code /articleinfo/{id}}: the article with that numeric id, as the app's article converter
 * reads it (contentId, title, kicker, modificationDate, mediaIcon, teaserLayout, isLongform,
 * image.variations, representationLinks); its texts from content/articles.json (template
 * (id + id / 6) mod 12), its links, images and date computed from the id.</li>
 * <li>{@code /newsticker}: the ticker's items, newest first (uuid, title, date, description,
 * category), from content/newsticker.json and the items a test added.</li>
 * </ul>
 */
final class NewsServiceRoutes {

    static final String HOST = "ws.newsapp.example";

    private static final DateTimeFormatter ARTICLE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final DateTimeFormatter TICKER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");

    private static JsonArray articleTemplates;
    /** Items added by tests, newest first. */
    private static final List<JsonObject> addedTickerItems = new ArrayList<>();
    /** Titles changed by tests, by article id. */
    private static final Map<Long, String> changedTitles = new HashMap<>();

    private NewsServiceRoutes() {
    }

    static void register(StandInServer server) {
        server.route(HOST, "/articleinfo/", NewsServiceRoutes::articleInfo);
        server.route(HOST, "/newsticker", NewsServiceRoutes::newsTicker);
    }

    private static StandInServer.Response articleInfo(StandInServer.Request request) {
        String id = request.path.substring("/articleinfo/".length());
        if (!id.matches("\\d{1,15}")) {
            return StandInServer.Response.status(404);
        }
        return StandInServer.Response.json(article(Long.parseLong(id)).toString());
    }

    private static StandInServer.Response newsTicker(StandInServer.Request request) throws IOException {
        if (!request.path.equals("/newsticker") && !request.path.equals("/newsticker/")) {
            return StandInServer.Response.status(404);
        }
        JsonArray items = new JsonArray();
        synchronized (NewsServiceRoutes.class) {
            for (JsonObject item : addedTickerItems) {
                items.add(item);
            }
        }
        JsonArray data = JsonParser.parseString(StandInServer.data("content/newsticker.json")).getAsJsonObject().getAsJsonArray("items");
        for (JsonElement element : data) {
            JsonObject source = element.getAsJsonObject();
            items.add(tickerItem(source.get("uuid").getAsString(), source.get("title").getAsString(),
                    ContentRoutes.START.minusMinutes(source.get("minutesAgo").getAsLong()),
                    source.get("description").getAsString(), source.get("category").getAsString()));
        }
        return StandInServer.Response.json(items.toString());
    }

    /** The article info of an article id. */
    static JsonObject article(long id) {
        JsonObject template = template(id);
        String cms = "https://" + ContentRoutes.CMS_HOSTS[0];
        JsonObject article = new JsonObject();
        article.addProperty("contentId", id);
        String changedTitle;
        synchronized (NewsServiceRoutes.class) {
            changedTitle = changedTitles.get(id);
        }
        article.addProperty("title", changedTitle != null ? changedTitle : template.get("title").getAsString());
        article.addProperty("kicker", template.get("kicker").getAsString());
        // dated up to twelve hours before the server's start, by id
        article.addProperty("modificationDate", ContentRoutes.START.minusMinutes(id % 720).format(ARTICLE_DATE));
        if (template.has("mediaIcon")) {
            article.addProperty("mediaIcon", template.get("mediaIcon").getAsString());
        }
        article.addProperty("teaserLayout", template.get("teaserLayout").getAsInt());
        article.addProperty("isLongform", template.has("isLongform") && template.get("isLongform").getAsBoolean());
        JsonObject variations = new JsonObject();
        for (String variant : new String[]{"480w", "1280w", "square_small", "square_large"}) {
            variations.addProperty(variant, cms + "/static/cms/images/" + variant + "/" + id + ".png");
        }
        JsonObject image = new JsonObject();
        image.add("variations", variations);
        article.add("image", image);
        JsonObject links = new JsonObject();
        links.addProperty("webview", cms + "/article/" + id + "/webview");
        links.addProperty("permalink", cms + "/news/artikel/" + id);
        article.add("representationLinks", links);
        return article;
    }

    /** The lead text of an article id (shown on its page). */
    static String lead(long id) {
        return template(id).get("lead").getAsString();
    }

    static synchronized String addTickerItem(String title, String description, String category) {
        String uuid = UUID.randomUUID().toString();
        addedTickerItems.add(0, tickerItem(uuid, title, ZonedDateTime.now(ContentRoutes.ZONE),
                description != null ? description : "", category != null ? category : ""));
        return uuid;
    }

    static synchronized void setArticleTitle(String articleId, String title) {
        changedTitles.put(Long.parseLong(articleId), title);
    }

    static synchronized void reset() {
        addedTickerItems.clear();
        changedTitles.clear();
    }

    private static JsonObject tickerItem(String uuid, String title, ZonedDateTime date, String description, String category) {
        JsonObject item = new JsonObject();
        item.addProperty("uuid", uuid);
        item.addProperty("title", title);
        item.addProperty("date", date.format(TICKER_DATE));
        item.addProperty("description", description);
        item.addProperty("category", category);
        return item;
    }

    private static synchronized JsonObject template(long id) {
        if (articleTemplates == null) {
            try {
                articleTemplates = JsonParser.parseString(StandInServer.data("content/articles.json")).getAsJsonObject().getAsJsonArray("articles");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // (id + id / 6): the ids a section page teases (one apart, or six apart) get different texts
        return articleTemplates.get((int) ((id + id / 6) % articleTemplates.size())).getAsJsonObject();
    }
}

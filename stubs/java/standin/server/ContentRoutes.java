package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the broadcaster's CMS web host (www., www-stage. and www-test.broadcaster.example) for the
 * app's own content, and the feedback form host. Paths:
 * <ul>
 * <li>{@code /static/mobile/newsappconf/app_config_{prod|stage|dev}_{major}_{minor}.json}: the app
 * configuration (content/app_config.json): the "update" prompt and the "menu" of nav items; for
 * stage and dev the page links name that environment's CMS host.</li>
 * <li>{@code /static/mobile/newsappconf/imprint/*.html}: the imprint page.</li>
 * <li>{@code /landingpage/{id}/webview}: a section page teasing six articles.</li>
 * <li>{@code /article/{id}/webview} and {@code /news/artikel/{id}}: an article's page.</li>
 * <li>{@code /news/neueste-artikel}: the latest articles; {@code /play/radio/news}: the radio
 * news page.</li>
 * <li>{@code /static/cms/images/{variant}/{id}.png}: the articles' images (one placeholder).</li>
 * <li>feedback.example {@code /app/form/...}: the feedback form; {@code /app/form/submit/...} its
 * thanks page.</li>
 * </ul>
 * The article info and the news ticker are in {@link NewsServiceRoutes}, the TV programme in
 * {@link TvRoutes}, the weather in {@link WeatherRoutes}. Tests change the served state through
 * the static methods here.
 */
public final class ContentRoutes {

    static final String[] CMS_HOSTS = {"www.broadcaster.example", "www-stage.broadcaster.example", "www-test.broadcaster.example"};

    static final String FEEDBACK_HOST = "feedback.example";

    /** The time zone of the content (programme days, forecast hours, dates). */
    static final ZoneId ZONE = ZoneId.of("Europe/Zurich");

    /** The server's start, to the minute: ticker and article dates count back from it. */
    static final ZonedDateTime START = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES);

    private static final String CONFIG_PREFIX = "/static/mobile/newsappconf/";
    private static final Pattern CONFIG_FILE = Pattern.compile("app_config_(prod|stage|dev)_(\\d+)_(\\d+)\\.json");
    private static final Pattern LANDING_PAGE = Pattern.compile("/landingpage/(\\d{1,9})/webview");
    private static final Pattern ARTICLE_PAGE = Pattern.compile("/(?:article/(\\d{1,15})/webview|news/artikel/(\\d{1,15}))");
    private static final Pattern IMAGE = Pattern.compile("/static/cms/images/[a-z0-9_]+/\\d{1,15}\\.png");

    /** The update prompt's minimum version set by a test, or null for the data file's. */
    private static String minVersion;
    /** Whether the update prompt offers "later"; a test may take it away. */
    private static boolean updateDismissible = true;

    private ContentRoutes() {
    }

    static void register(StandInServer server) {
        for (String host : CMS_HOSTS) {
            server.route(host, CONFIG_PREFIX + "app_config_", ContentRoutes::appConfig);
            server.route(host, CONFIG_PREFIX + "imprint/", ContentRoutes::imprint);
            server.route(host, "/landingpage/", ContentRoutes::landingPage);
            server.route(host, "/article/", ContentRoutes::articlePage);
            server.route(host, "/news/artikel/", ContentRoutes::articlePage);
            server.route(host, "/news/neueste-artikel", ContentRoutes::latestArticles);
            server.route(host, "/play/radio/news", request -> page("Radio-Nachrichten",
                    "<p>Die aktuellen Nachrichten zum Hören, jede volle Stunde neu.</p>"));
            server.route(host, "/static/cms/images/", ContentRoutes::image);
        }
        server.route(FEEDBACK_HOST, "/app/form/", ContentRoutes::feedback);
    }

    /* the state tests change */

    /**
     * Sets the app configuration's minimum version (the app is 6.5.1: "9.0" asks for an update),
     * and whether its prompt offers "later"; null restores the data file's.
     */
    public static synchronized void setUpdate(String minVersion, boolean dismissible) {
        ContentRoutes.minVersion = minVersion;
        ContentRoutes.updateDismissible = dismissible;
    }

    /**
     * Adds an item on top of the news ticker, dated now, so the next poll finds new items.
     *
     * @return the new item's uuid
     */
    public static String addNewsTickerItem(String title, String description, String category) {
        return NewsServiceRoutes.addTickerItem(title, description, category);
    }

    /** Changes an article's title in its article info (as an edit in the CMS would). */
    public static void setArticleTitle(String articleId, String title) {
        NewsServiceRoutes.setArticleTitle(articleId, title);
    }

    /** Restores the served state of the data files. */
    public static void reset() {
        setUpdate(null, true);
        NewsServiceRoutes.reset();
    }

    /* the routes */

    /** The app configuration; the environment in the file name chooses the host of the links. */
    private static StandInServer.Response appConfig(StandInServer.Request request) throws IOException {
        Matcher m = CONFIG_FILE.matcher(request.path.substring(CONFIG_PREFIX.length()));
        if (!m.matches()) {
            return StandInServer.Response.status(404);
        }
        String host = "stage".equals(m.group(1)) ? CMS_HOSTS[1] : "dev".equals(m.group(1)) ? CMS_HOSTS[2] : CMS_HOSTS[0];
        JsonObject config = JsonParser.parseString(StandInServer.data("content/app_config.json").replace(CMS_HOSTS[0], host)).getAsJsonObject();
        JsonObject update = config.getAsJsonObject("update");
        synchronized (ContentRoutes.class) {
            if (minVersion != null) {
                update.addProperty("minVersion", minVersion);
            }
            if (!updateDismissible) {
                update.remove("laterButton");
            }
        }
        return StandInServer.Response.json(config.toString());
    }

    private static StandInServer.Response imprint(StandInServer.Request request) throws IOException {
        if (!request.path.endsWith(".html")) {
            return StandInServer.Response.status(404);
        }
        return StandInServer.Response.text("text/html; charset=utf-8", StandInServer.data("content/imprint.html"));
    }

    /** A section page: its title from the app configuration's nav item, and six article teasers. */
    private static StandInServer.Response landingPage(StandInServer.Request request) throws IOException {
        Matcher m = LANDING_PAGE.matcher(request.path);
        if (!m.matches()) {
            return StandInServer.Response.status(404);
        }
        long id = Long.parseLong(m.group(1));
        String title = navTitle(request.path);
        StringBuilder body = new StringBuilder("<ul>\n");
        for (long articleId : articleIds(id)) {
            body.append(teaser(request.host, articleId));
        }
        body.append("</ul>\n");
        return page(title != null ? title : "Übersicht " + id, body.toString());
    }

    /** An article's page, with its title and lead as the article info gives them. */
    private static StandInServer.Response articlePage(StandInServer.Request request) throws IOException {
        Matcher m = ARTICLE_PAGE.matcher(request.path);
        if (!m.matches()) {
            return StandInServer.Response.status(404);
        }
        long id = Long.parseLong(m.group(1) != null ? m.group(1) : m.group(2));
        JsonObject article = NewsServiceRoutes.article(id);
        return page(article.get("title").getAsString(),
                "<p class=\"kicker\">" + escape(article.get("kicker").getAsString()) + "</p>\n"
                        + "<p class=\"lead\">" + escape(NewsServiceRoutes.lead(id)) + "</p>\n"
                        + "<img src=\"" + escape(article.getAsJsonObject("image").getAsJsonObject("variations").get("480w").getAsString()) + "\" alt=\"\">\n");
    }

    /** The ten latest articles: the first teasers of the sections, newest first. */
    private static StandInServer.Response latestArticles(StandInServer.Request request) throws IOException {
        if (!request.path.equals("/news/neueste-artikel") && !request.path.equals("/news/neueste-artikel/")) {
            return StandInServer.Response.status(404);
        }
        StringBuilder body = new StringBuilder("<ul>\n");
        long[] sections = {1646, 1701, 1702, 1703, 1704};
        for (int k = 0; k < 2; k++) {
            for (long section : sections) {
                body.append(teaser(request.host, articleIds(section)[k]));
            }
        }
        body.append("</ul>\n");
        return page("Neueste Artikel", body.toString());
    }

    private static StandInServer.Response image(StandInServer.Request request) throws IOException {
        if (!IMAGE.matcher(request.path).matches()) {
            return StandInServer.Response.status(404);
        }
        return StandInServer.png("content/images/teaser.png");
    }

    /** The feedback form (its parameters shown back), and the thanks page after it is sent. */
    private static StandInServer.Response feedback(StandInServer.Request request) {
        if (request.path.startsWith("/app/form/submit/")) {
            return page("Vielen Dank", "<p>Ihre Rückmeldung ist angekommen.</p>");
        }
        StringBuilder body = new StringBuilder("<form method=\"post\" action=\"https://" + FEEDBACK_HOST + "/app/form/submit/"
                + escape(request.path.substring("/app/form/".length())) + "\">\n");
        for (java.util.Map.Entry<String, String> parameter : request.query.entrySet()) {
            body.append("<input type=\"hidden\" name=\"").append(escape(parameter.getKey())).append("\" value=\"")
                    .append(escape(parameter.getValue())).append("\">\n");
        }
        body.append("<p><label>Ihre Rückmeldung<br><textarea name=\"text\"></textarea></label></p>\n")
                .append("<p><button type=\"submit\">Senden</button></p>\n</form>\n");
        return page("Feedback", body.toString());
    }

    /* helpers shared by the content routes */

    /**
     * The articles a section page teases: six ids below the section's id; a section that is one of
     * the article structure's rubrics (eco/rubrics.json: 1701 to 1706, in order) gets articles that
     * the structure files under that rubric (id mod 6 = the rubric's index).
     */
    static long[] articleIds(long landingPageId) {
        long[] ids = new long[6];
        long base = landingPageId * 1000;
        for (int k = 0; k < ids.length; k++) {
            if (landingPageId >= 1701 && landingPageId <= 1706) {
                long rubric = landingPageId - 1701;
                ids[k] = base + 6 * (k + 1) + Math.floorMod(rubric - base, 6);
            } else {
                ids[k] = base + k + 1;
            }
        }
        return ids;
    }

    /** The title of the nav item whose link has this path, or null. */
    private static String navTitle(String path) throws IOException {
        JsonObject config = JsonParser.parseString(StandInServer.data("content/app_config.json")).getAsJsonObject();
        return navTitle(config.getAsJsonArray("menu"), path);
    }

    private static String navTitle(JsonArray nodes, String path) {
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            if (node.has("url") && node.get("url").getAsString().endsWith(path)) {
                return node.get("title").getAsString();
            }
            if (node.has("nodes")) {
                String title = navTitle(node.getAsJsonArray("nodes"), path);
                if (title != null) {
                    return title;
                }
            }
        }
        return null;
    }

    private static String teaser(String host, long articleId) {
        JsonObject article = NewsServiceRoutes.article(articleId);
        return "<li><a href=\"https://" + host + "/article/" + articleId + "/webview\"><span class=\"kicker\">"
                + escape(article.get("kicker").getAsString()) + "</span> "
                + escape(article.get("title").getAsString()) + "</a></li>\n";
    }

    /** A small HTML page. */
    static StandInServer.Response page(String title, String body) {
        return StandInServer.Response.text("text/html; charset=utf-8", "<!DOCTYPE html>\n<html lang=\"de\">\n<head>\n"
                + "<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + escape(title) + "</title>\n</head>\n<body>\n<h1>" + escape(title) + "</h1>\n"
                + body + "</body>\n</html>\n");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A path segment, decoded. */
    static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (IOException | IllegalArgumentException e) {
            return segment;
        }
    }
}

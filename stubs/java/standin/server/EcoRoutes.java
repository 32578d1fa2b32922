package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Plays the CMS host for the library's own requests: the external apps list
 * (BuildConfig.EXTERNAL_APP_URL) with the app icons it names, and the structure (rubrics) of an
 * article.
 */
final class EcoRoutes {

    private static final String[] CMS_HOSTS = {"www.broadcaster.example", "www-stage.broadcaster.example", "www-test.broadcaster.example"};

    private static final String APPS_PATH = "/static/mobile/newsappconf/meteo/";

    private static final String STRUCTURE_PREFIX = "/webservice/cms/article/";

    private EcoRoutes() {
    }

    static void register(StandInServer server) {
        for (String host : CMS_HOSTS) {
            server.route(host, APPS_PATH + "apps.json", request -> StandInServer.Response.json(StandInServer.data("eco/apps.json")));
            server.route(host, APPS_PATH + "icons/", request -> icon(request.path.substring((APPS_PATH + "icons/").length())));
            server.route(host, STRUCTURE_PREFIX, EcoRoutes::articleStructure);
        }
    }

    private static StandInServer.Response icon(String name) throws IOException {
        if (!name.matches("[a-z0-9_-]+\\.png")) {
            return StandInServer.Response.status(404);
        }
        return StandInServer.png("eco/icons/" + name);
    }

    /**
     * /webservice/cms/article/{id}/structure: the article's main rubric, chosen by its id among
     * the rubrics, then the home rubric every article also belongs to.
     */
    private static StandInServer.Response articleStructure(StandInServer.Request request) throws IOException {
        String rest = request.path.substring(STRUCTURE_PREFIX.length());
        if (!rest.matches("\\d+/structure")) {
            return StandInServer.Response.status(404);
        }
        String articleId = rest.substring(0, rest.indexOf('/'));
        JsonObject data = JsonParser.parseString(StandInServer.data("eco/rubrics.json")).getAsJsonObject();
        JsonArray rubrics = data.getAsJsonArray("rubrics");
        long id = Long.parseLong(articleId.length() > 18 ? articleId.substring(articleId.length() - 18) : articleId);
        JsonArray assigned = new JsonArray();
        assigned.add(rubrics.get((int) (id % rubrics.size())));
        assigned.add(data.getAsJsonObject("home"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", articleId);
        answer.add("rubrics", assigned);
        return StandInServer.Response.json(answer.toString());
    }
}

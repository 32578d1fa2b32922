package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Plays the decision server of the A/B-testing SDK (its stand-in in com.bridador.flagship.main),
 * for any environment id, all POST with a JSON body:
 * <ul>
 * <li>{@code /<envId>/campaigns} {visitorId}: the campaigns of flagship/campaigns.json that the
 * visitor is allocated to, each with its one variation. The visitor falls in bucket
 * (visitor id mod 100), or (hash mod 100) for an id that is no number; the variations take the
 * buckets in turn by their allocation (20 each: visitor 0-19 gets the first, 60-79 the fourth).</li>
 * <li>{@code /<envId>/activate} and {@code /<envId>/hits} {visitorId, hits: [...]}: takes the hits,
 * answers how many it took.</li>
 * </ul>
 */
final class FlagshipRoutes {

    static final String HOST = "decision.abtest.example";

    private FlagshipRoutes() {
    }

    static void register(StandInServer server) {
        server.route(HOST, "/", FlagshipRoutes::handle);
    }

    private static StandInServer.Response handle(StandInServer.Request request) throws IOException {
        String[] parts = request.path.split("/");
        if (parts.length != 3 || parts[1].isEmpty()) {
            return null;
        }
        String operation = parts[2];
        if (!"campaigns".equals(operation) && !"activate".equals(operation) && !"hits".equals(operation)) {
            return null;
        }
        if (!"POST".equals(request.method)) {
            return StandInServer.Response.status(405);
        }
        JsonObject body;
        try {
            JsonElement element = JsonParser.parseString(request.bodyText());
            body = element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            body = null;
        }
        if (body == null || !body.has("visitorId") || !body.get("visitorId").isJsonPrimitive()) {
            return StandInServer.Response.status(400);
        }
        String visitorId = body.get("visitorId").getAsString();
        if ("campaigns".equals(operation)) {
            return campaigns(visitorId);
        }
        JsonElement hits = body.get("hits");
        if (hits == null || !hits.isJsonArray() || hits.getAsJsonArray().size() == 0) {
            return StandInServer.Response.status(400);
        }
        for (JsonElement hit : hits.getAsJsonArray()) {
            if (!hit.isJsonObject() || !hit.getAsJsonObject().has("type")) {
                return StandInServer.Response.status(400);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("received", hits.getAsJsonArray().size());
        return StandInServer.Response.json(answer.toString());
    }

    private static StandInServer.Response campaigns(String visitorId) throws IOException {
        int bucket = bucket(visitorId);
        JsonArray allocated = new JsonArray();
        JsonObject data = JsonParser.parseString(StandInServer.data("flagship/campaigns.json")).getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("campaigns")) {
            JsonObject campaign = element.getAsJsonObject();
            int upper = 0;
            for (JsonElement variationElement : campaign.getAsJsonArray("variations")) {
                JsonObject variation = variationElement.getAsJsonObject();
                upper += variation.get("allocation").getAsInt();
                if (bucket < upper) {
                    allocated.add(allocation(campaign, variation));
                    break;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("visitorId", visitorId);
        answer.add("campaigns", allocated);
        return StandInServer.Response.json(answer.toString());
    }

    private static JsonObject allocation(JsonObject campaign, JsonObject variation) {
        JsonObject modifications = new JsonObject();
        modifications.addProperty("type", "JSON");
        modifications.add("value", variation.get("modifications").deepCopy());
        JsonObject chosen = new JsonObject();
        chosen.addProperty("id", variation.get("id").getAsString());
        chosen.addProperty("reference", variation.has("reference") && variation.get("reference").getAsBoolean());
        chosen.add("modifications", modifications);
        JsonObject result = new JsonObject();
        result.addProperty("id", campaign.get("id").getAsString());
        result.addProperty("variationGroupId", campaign.get("variationGroupId").getAsString());
        result.add("variation", chosen);
        return result;
    }

    private static int bucket(String visitorId) {
        try {
            return (int) Math.floorMod(Long.parseLong(visitorId), 100L);
        } catch (NumberFormatException e) {
            return Math.floorMod(visitorId.hashCode(), 100);
        }
    }
}

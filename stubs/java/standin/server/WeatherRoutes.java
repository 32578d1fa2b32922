package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plays the weather paths of the news app's web service (ws.newsapp.example) and the weather
 * portal's forecast page (www.weather-portal.example). The places are in content/locations.json;
 * a location id is "lat,lng". Paths:
 * <ul>
 * <li>{@code /meteo/geolocations/near/{lat}/{lng}}: the three places nearest to the coordinates,
 * nearest first (id, default_name, geolocation_names, distance in km).</li>
 * <li>{@code /meteo/forecast/{lat},{lng}}: the forecast for that location id, named after the
 * nearest place: "geolocation" (id, default_name, geolocation_names) and "forecast.hour", 24
 * hours from the current one (local_date_time, SYMBOL_CODE of meteo_symbols.csv, cur_color with
 * temperature, background_color and text_color).</li>
 * <li>www.weather-portal.example {@code /meteo/wetter/{name}/{lat},{lng}}: the same forecast as a
 * page.</li>
 * </ul>
 */
final class WeatherRoutes {

    static final String PORTAL_HOST = "www.weather-portal.example";

    private static final String NEAR_PREFIX = "/meteo/geolocations/near/";
    private static final String FORECAST_PREFIX = "/meteo/forecast/";
    private static final String PORTAL_PREFIX = "/meteo/wetter/";

    private static final DateTimeFormatter HOUR_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    /** The weather of the day runs through these symbols, three hours each (codes of meteo_symbols.csv). */
    private static final int[] SYMBOLS = {1, 2, 3, 2, 4, 3, 1, 7, 6, 2};
    private static final int SUN = 1;
    private static final int SUN_CLOUD = 2;
    private static final int RAIN = 4;
    private static final int SNOW = 5;
    private static final int MOON = 8;

    private WeatherRoutes() {
    }

    static void register(StandInServer server) {
        server.route(NewsServiceRoutes.HOST, NEAR_PREFIX, WeatherRoutes::near);
        server.route(NewsServiceRoutes.HOST, FORECAST_PREFIX, WeatherRoutes::forecast);
        server.route(PORTAL_HOST, PORTAL_PREFIX, WeatherRoutes::portalPage);
    }

    private static StandInServer.Response near(StandInServer.Request request) throws IOException {
        String[] parts = request.path.substring(NEAR_PREFIX.length()).split("/");
        double[] point = parts.length == 2 ? coordinates(ContentRoutes.decode(parts[0]), ContentRoutes.decode(parts[1])) : null;
        if (point == null) {
            return StandInServer.Response.status(404);
        }
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement element : locations()) {
            places.add(element.getAsJsonObject());
        }
        places.sort((a, b) -> Double.compare(distance(point, a), distance(point, b)));
        JsonArray answer = new JsonArray();
        for (JsonObject place : places.subList(0, Math.min(3, places.size()))) {
            JsonObject geolocation = geolocation(place.get("lat").getAsString() + "," + place.get("lng").getAsString(), place);
            geolocation.addProperty("distance", Math.round(distance(point, place) * 10) / 10.0);
            answer.add(geolocation);
        }
        return StandInServer.Response.json(answer.toString());
    }

    private static StandInServer.Response forecast(StandInServer.Request request) throws IOException {
        String id = ContentRoutes.decode(request.path.substring(FORECAST_PREFIX.length()));
        double[] point = locationId(id);
        if (point == null) {
            return StandInServer.Response.status(404);
        }
        JsonObject place = nearest(point);
        JsonObject answer = new JsonObject();
        answer.add("geolocation", geolocation(id, place));
        JsonObject forecast = new JsonObject();
        forecast.add("hour", hours(place));
        answer.add("forecast", forecast);
        return StandInServer.Response.json(answer.toString());
    }

    private static StandInServer.Response portalPage(StandInServer.Request request) throws IOException {
        String[] parts = request.path.substring(PORTAL_PREFIX.length()).split("/");
        double[] point = parts.length == 2 ? locationId(ContentRoutes.decode(parts[1])) : null;
        if (point == null) {
            return StandInServer.Response.status(404);
        }
        JsonObject place = nearest(point);
        StringBuilder body = new StringBuilder("<ul>\n");
        for (JsonElement element : hours(place)) {
            JsonObject hour = element.getAsJsonObject();
            body.append("<li>").append(ZonedDateTime.parse(hour.get("local_date_time").getAsString(), HOUR_DATE).format(DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN)))
                    .append(": ").append(hour.getAsJsonObject("cur_color").get("temperature").getAsInt()).append(" °C</li>\n");
        }
        body.append("</ul>\n");
        return ContentRoutes.page("Wetter " + place.get("name").getAsString(), body.toString());
    }

    /** 24 hours from the current one at the place. */
    private static JsonArray hours(JsonObject place) throws IOException {
        int placeIndex = 0;
        JsonArray locations = locations();
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getAsJsonObject().get("name").equals(place.get("name"))) {
                placeIndex = i;
            }
        }
        int base = place.get("baseTemperature").getAsInt();
        ZonedDateTime time = ZonedDateTime.now(ContentRoutes.ZONE).truncatedTo(ChronoUnit.HOURS);
        JsonArray hours = new JsonArray();
        for (int i = 0; i < 24; i++, time = time.plusHours(1)) {
            int hour = time.getHour();
            // warmest in late July and at 15:00, coldest in late January and at 03:00
            int temperature = base + (int) Math.round(-10 * Math.cos(2 * Math.PI * (time.getDayOfYear() - 20) / 365.0)
                    + 4 * Math.sin(2 * Math.PI * (hour - 9) / 24.0));
            int symbol = SYMBOLS[(placeIndex * 3 + time.getDayOfYear() + hour / 3) % SYMBOLS.length];
            if ((hour < 6 || hour >= 21) && (symbol == SUN || symbol == SUN_CLOUD)) {
                symbol = MOON;
            }
            if (symbol == RAIN && temperature <= 1) {
                symbol = SNOW;
            }
            JsonObject color = new JsonObject();
            color.addProperty("temperature", temperature);
            color.addProperty("background_color", temperature <= 0 ? "#2F6FD0" : temperature < 10 ? "#7FB8EA" : temperature < 20 ? "#F2C744" : temperature < 30 ? "#F08A24" : "#D9342B");
            color.addProperty("text_color", temperature <= 0 || temperature >= 30 ? "#FFFFFF" : "#141414");
            JsonObject entry = new JsonObject();
            entry.addProperty("local_date_time", time.format(HOUR_DATE));
            entry.addProperty("SYMBOL_CODE", symbol);
            entry.add("cur_color", color);
            hours.add(entry);
        }
        return hours;
    }

    private static JsonObject geolocation(String id, JsonObject place) {
        JsonObject geolocation = new JsonObject();
        geolocation.addProperty("id", id);
        geolocation.addProperty("default_name", place.get("name").getAsString());
        JsonObject name = new JsonObject();
        name.addProperty("name", place.get("name").getAsString());
        name.addProperty("translation_type", "orig");
        // German
        name.addProperty("language", 49);
        JsonArray names = new JsonArray();
        names.add(name);
        geolocation.add("geolocation_names", names);
        return geolocation;
    }

    private static JsonObject nearest(double[] point) throws IOException {
        JsonObject nearest = null;
        for (JsonElement element : locations()) {
            JsonObject place = element.getAsJsonObject();
            if (nearest == null || distance(point, place) < distance(point, nearest)) {
                nearest = place;
            }
        }
        return nearest;
    }

    /** Kilometres between the point and the place (equirectangular, fine at this scale). */
    private static double distance(double[] point, JsonObject place) {
        double lat = Double.parseDouble(place.get("lat").getAsString());
        double lng = Double.parseDouble(place.get("lng").getAsString());
        double x = Math.toRadians(lng - point[1]) * Math.cos(Math.toRadians((lat + point[0]) / 2));
        double y = Math.toRadians(lat - point[0]);
        return Math.sqrt(x * x + y * y) * 6371;
    }

    /** "lat,lng" as coordinates, or null. */
    private static double[] locationId(String id) {
        String[] parts = id.split(",");
        return parts.length == 2 ? coordinates(parts[0], parts[1]) : null;
    }

    private static double[] coordinates(String lat, String lng) {
        try {
            double[] point = {Double.parseDouble(lat), Double.parseDouble(lng)};
            return Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180 ? point : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonArray locations() throws IOException {
        return JsonParser.parseString(StandInServer.data("content/locations.json")).getAsJsonObject().getAsJsonArray("locations");
    }
}

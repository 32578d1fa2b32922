package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Plays the TV programme of the broadcaster's CMS web host (www., www-stage., www-test.
 * broadcaster.example). Today's programme (content/tv.json): per channel 12 slots of 90 minutes
 * from 06:00, show id = 1000 * (channel number) + slot (1000 to 1011, 2000 to 2011, 3000 to 3011).
 * Paths:
 * <ul>
 * <li>{@code /programm/tv/api/show/{id}}: the show's info as the app's TV show converter reads it
 * (id, title, subTitle, channelId, channelDetails.title, programId, start, end, linkDetail).</li>
 * <li>{@code /programm/tv/api/show/{id}.ics}: the show as a calendar event (UTC times).</li>
 * <li>{@code /programm/tv/app}: the overview page; {@code /programm/tv/app/sender/{channel}}: a
 * channel's page (a channel id ending in "-1", "-2" or "-info" names the first, second or info
 * channel), whose shows link to their pages as the app's webview links (srf://webview?url=...,
 * which the app's TV pages open as detail pages); {@code /programm/tv/app/sendung/{id}}: a show's
 * page with its calendar link.</li>
 * </ul>
 */
final class TvRoutes {

    private static final String API_PREFIX = "/programm/tv/api/show/";
    private static final String APP_PATH = "/programm/tv/app";
    private static final int SLOTS = 12;
    private static final int SLOT_MINUTES = 90;

    private static final DateTimeFormatter SHOW_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final DateTimeFormatter ICS_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    private static final DateTimeFormatter PAGE_TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN);

    private TvRoutes() {
    }

    static void register(StandInServer server) {
        for (String host : ContentRoutes.CMS_HOSTS) {
            server.route(host, API_PREFIX, TvRoutes::showApi);
            server.route(host, APP_PATH, TvRoutes::page);
        }
    }

    private static StandInServer.Response showApi(StandInServer.Request request) throws IOException {
        String rest = request.path.substring(API_PREFIX.length());
        boolean ics = rest.endsWith(".ics");
        JsonObject show = show(request.host, ics ? rest.substring(0, rest.length() - 4) : rest);
        if (show == null) {
            return StandInServer.Response.status(404);
        }
        return ics ? StandInServer.Response.text("text/calendar; charset=utf-8", ics(show)) : StandInServer.Response.json(show.toString());
    }

    private static StandInServer.Response page(StandInServer.Request request) throws IOException {
        String rest = request.path.substring(APP_PATH.length());
        if (rest.isEmpty() || rest.equals("/")) {
            StringBuilder body = new StringBuilder();
            JsonArray channels = tv().getAsJsonArray("channels");
            for (int c = 0; c < channels.size(); c++) {
                body.append(channelSchedule(request.host, c));
            }
            return ContentRoutes.page("TV-Programm heute", body.toString());
        }
        if (rest.startsWith("/sender/")) {
            int c = channelIndex(ContentRoutes.decode(rest.substring("/sender/".length())));
            return c < 0 ? StandInServer.Response.status(404) : ContentRoutes.page("TV-Programm heute", channelSchedule(request.host, c));
        }
        if (rest.startsWith("/sendung/")) {
            JsonObject show = show(request.host, rest.substring("/sendung/".length()));
            if (show == null) {
                return StandInServer.Response.status(404);
            }
            ZonedDateTime start = ZonedDateTime.parse(show.get("start").getAsString(), SHOW_DATE);
            ZonedDateTime end = ZonedDateTime.parse(show.get("end").getAsString(), SHOW_DATE);
            return ContentRoutes.page(show.get("title").getAsString(),
                    "<p class=\"subtitle\">" + ContentRoutes.escape(show.get("subTitle").getAsString()) + "</p>\n"
                            + "<p class=\"time\">" + start.format(PAGE_TIME) + " – " + end.format(PAGE_TIME) + ", "
                            + ContentRoutes.escape(show.getAsJsonObject("channelDetails").get("title").getAsString()) + "</p>\n"
                            + "<p><a href=\"https://" + request.host + API_PREFIX + show.get("id").getAsString() + ".ics\">Im Kalender eintragen</a></p>\n");
        }
        return StandInServer.Response.status(404);
    }

    /** The show with that id today, or null when there is none. */
    private static JsonObject show(String host, String id) throws IOException {
        if (!id.matches("\\d{4}")) {
            return null;
        }
        int number = Integer.parseInt(id);
        int c = number / 1000 - 1;
        int slot = number % 1000;
        JsonObject tv = tv();
        JsonArray channels = tv.getAsJsonArray("channels");
        if (c < 0 || c >= channels.size() || slot >= SLOTS) {
            return null;
        }
        JsonArray shows = tv.getAsJsonArray("shows");
        JsonObject template = shows.get((c * 5 + slot) % shows.size()).getAsJsonObject();
        JsonObject channel = channels.get(c).getAsJsonObject();
        ZonedDateTime start = LocalDate.now(ContentRoutes.ZONE).atTime(6, 0).atZone(ContentRoutes.ZONE).plusMinutes((long) slot * SLOT_MINUTES);
        JsonObject show = new JsonObject();
        show.addProperty("id", id);
        show.addProperty("title", template.get("title").getAsString());
        show.addProperty("subTitle", template.get("subTitle").getAsString());
        show.addProperty("channelId", "sender-" + channel.get("key").getAsString());
        JsonObject channelDetails = new JsonObject();
        channelDetails.addProperty("title", channel.get("title").getAsString());
        show.add("channelDetails", channelDetails);
        show.addProperty("programId", template.get("programId").getAsString());
        show.addProperty("start", start.format(SHOW_DATE));
        show.addProperty("end", start.plusMinutes(template.get("minutes").getAsLong()).format(SHOW_DATE));
        show.addProperty("linkDetail", "https://" + host + APP_PATH + "/sendung/" + id);
        return show;
    }

    private static String ics(JsonObject show) {
        ZonedDateTime start = ZonedDateTime.parse(show.get("start").getAsString(), SHOW_DATE);
        ZonedDateTime end = ZonedDateTime.parse(show.get("end").getAsString(), SHOW_DATE);
        return "BEGIN:VCALENDAR\r\n"
                + "VERSION:2.0\r\n"
                + "PRODID:-//Stand-in//TV-Programm//DE\r\n"
                + "BEGIN:VEVENT\r\n"
                + "UID:show-" + show.get("id").getAsString() + "-" + start.toLocalDate() + "@broadcaster.example\r\n"
                + "DTSTAMP:" + ZonedDateTime.now(ZoneOffset.UTC).format(ICS_DATE) + "\r\n"
                + "DTSTART:" + start.withZoneSameInstant(ZoneOffset.UTC).format(ICS_DATE) + "\r\n"
                + "DTEND:" + end.withZoneSameInstant(ZoneOffset.UTC).format(ICS_DATE) + "\r\n"
                + "SUMMARY:" + icsText(show.get("title").getAsString()) + "\r\n"
                + "DESCRIPTION:" + icsText(show.get("subTitle").getAsString()) + "\r\n"
                + "LOCATION:" + icsText(show.getAsJsonObject("channelDetails").get("title").getAsString()) + "\r\n"
                + "URL:" + show.get("linkDetail").getAsString() + "\r\n"
                + "END:VEVENT\r\n"
                + "END:VCALENDAR\r\n";
    }

    /** A query value, encoded. */
    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String icsText(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static String channelSchedule(String host, int c) throws IOException {
        JsonObject channel = tv().getAsJsonArray("channels").get(c).getAsJsonObject();
        StringBuilder html = new StringBuilder("<h2>" + ContentRoutes.escape(channel.get("title").getAsString()) + "</h2>\n<ul>\n");
        for (int slot = 0; slot < SLOTS; slot++) {
            JsonObject show = show(host, Integer.toString(1000 * (c + 1) + slot));
            html.append("<li>").append(ZonedDateTime.parse(show.get("start").getAsString(), SHOW_DATE).format(PAGE_TIME))
                    .append(" <a href=\"srf://webview?url=").append(ContentRoutes.escape(encode(show.get("linkDetail").getAsString()))).append("\">")
                    .append(ContentRoutes.escape(show.get("title").getAsString())).append("</a></li>\n");
        }
        return html.append("</ul>\n").toString();
    }

    /** The channel a channel id names: its key, or ending in "-" and its key; -1 for none. */
    private static int channelIndex(String channelId) throws IOException {
        String id = channelId.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        JsonArray channels = tv().getAsJsonArray("channels");
        for (int c = 0; c < channels.size(); c++) {
            String key = channels.get(c).getAsJsonObject().get("key").getAsString();
            if (id.equals(key) || id.endsWith("-" + key)) {
                return c;
            }
        }
        return -1;
    }

    private static JsonObject tv() throws IOException {
        return JsonParser.parseString(StandInServer.data("content/tv.json")).getAsJsonObject();
    }
}

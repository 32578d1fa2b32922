package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays the collection server of TagCommander (its stand-in in com.tagcommander.lib posts each hit,
 * form-encoded, to /collect with the site and container as query). Each accepted hit is kept, in
 * arrival order, for whoever wants to see what was reported.
 */
public final class AnalyticsRoutes {

    static final String HOST = "tagcommander.broadcaster.example";

    private static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<>());

    private AnalyticsRoutes() {
    }

    static void register(StandInServer server) {
        server.route(HOST, "/collect", request -> {
            if (!"POST".equals(request.method)) {
                return StandInServer.Response.status(405);
            }
            String site = request.query.get("tc_s");
            String container = request.query.get("tc_c");
            if (site == null || container == null || site.isEmpty() || container.isEmpty()) {
                return StandInServer.Response.status(400);
            }
            Map<String, String> hit = StandInServer.query(new String(request.body, StandardCharsets.UTF_8));
            hit.put("tc_s", site);
            hit.put("tc_c", container);
            HITS.add(hit);
            return StandInServer.Response.status(204);
        });
    }

    /** The TagCommander hits received so far, oldest first, each with its site and container. */
    public static List<Map<String, String>> hits() {
        synchronized (HITS) {
            return new ArrayList<>(HITS);
        }
    }
}

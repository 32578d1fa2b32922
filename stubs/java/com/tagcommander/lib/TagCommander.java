// Stand-in for the TagCommander SDK (com.tagcommander.lib.TagCommander), which no registry serves.
// Only the members the app calls. Each sendData() posts one hit, form-encoded, to the collection
// server of the site; the stand-in server plays that server.
package com.tagcommander.lib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TagCommander {

    static final String COLLECT_URL = "https://tagcommander.broadcaster.example/collect";

    private static final String TAG = "TagCommander";

    /** One sender for every container, so hits leave in the order they were sent. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TagCommander hits");
        thread.setDaemon(true);
        return thread;
    });

    private final int siteId;
    private final int containerId;
    private final Map<String, String> permanentData = new LinkedHashMap<>();
    private final Map<String, String> data = new LinkedHashMap<>();

    public TagCommander(int siteId, int containerId, Context context) {
        this.siteId = siteId;
        this.containerId = containerId;
        TCPredefinedVariables.getInstance().init(context);
    }

    /** Data sent with every hit of this container. */
    public synchronized void addPermanentData(String key, String value) {
        permanentData.put(key, value);
    }

    /** Data for the next hit only. */
    public synchronized void addData(String key, String value) {
        data.put(key, value);
    }

    /**
     * Sends one hit: the predefined variables, the permanent data and the data added since the
     * last hit (later ones win on equal keys). The data is cleared; the hit leaves in the
     * background.
     */
    public void sendData() {
        Map<String, String> hit = new LinkedHashMap<>(TCPredefinedVariables.getInstance().getData());
        synchronized (this) {
            hit.putAll(permanentData);
            hit.putAll(data);
            data.clear();
        }
        String url = COLLECT_URL + "?tc_s=" + siteId + "&tc_c=" + containerId;
        SENDER.execute(() -> post(url, hit));
    }

    private static void post(String url, Map<String, String> hit) {
        HttpURLConnection connection = null;
        try {
            byte[] body = encode(hit).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                Log.w(TAG, "hit refused - status: " + status);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "hit not sent: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> hit) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : hit.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}

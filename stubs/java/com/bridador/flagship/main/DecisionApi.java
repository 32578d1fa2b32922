// Part of the stand-in for the A/B-testing SDK (com.bridador.flagship.main), which no registry
// serves: its calls to the decision server.
package com.bridador.flagship.main;

import androidx.annotation.NonNull;

import com.bridador.flagship.database.HitData;
import com.bridador.flagship.database.ModificationData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The decision server of one environment: {@code POST <base>/<envId>/campaigns} answers the
 * campaigns a visitor takes part in, {@code /activate} and {@code /hits} take stored hits.
 */
final class DecisionApi {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // Requests are few and far apart: no connection is kept, each one takes the network as it is.
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final String environmentUrl;
    private final String sdkVersion;

    DecisionApi(@NonNull String baseUrl, @NonNull String envId, @NonNull String sdkVersion) {
        this.environmentUrl = baseUrl + "/" + envId;
        this.sdkVersion = sdkVersion;
    }

    /**
     * The modifications of every variation the visitor is allocated to, one per modification key.
     */
    @NonNull
    List<ModificationData> fetchModifications(@NonNull String visitorId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("visitorId", visitorId);
        JsonObject answer = post("/campaigns", body);
        List<ModificationData> modifications = new ArrayList<>();
        JsonElement campaigns = answer.get("campaigns");
        if (campaigns == null || !campaigns.isJsonArray()) {
            throw new IOException("decision answer without campaigns: " + answer);
        }
        for (JsonElement element : campaigns.getAsJsonArray()) {
            JsonObject campaign = element.getAsJsonObject();
            JsonObject variation = campaign.getAsJsonObject("variation");
            JsonObject values = variation.getAsJsonObject("modifications").getAsJsonObject("value");
            boolean reference = variation.has("reference") && variation.get("reference").getAsBoolean();
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                modifications.add(new ModificationData(value.getKey(), visitorId,
                        campaign.get("id").getAsString(),
                        campaign.get("variationGroupId").getAsString(),
                        variation.get("id").getAsString(),
                        value.getValue().toString(),
                        reference));
            }
        }
        return modifications;
    }

    /**
     * Sends stored hits to {@code /<path>} in one request; the server has taken them when this
     * returns.
     */
    void send(@NonNull String path, @NonNull String visitorId, @NonNull List<HitData> hits) throws IOException {
        JsonArray items = new JsonArray();
        for (HitData hit : hits) {
            JsonObject item = JsonParser.parseString(hit.content).getAsJsonObject();
            item.addProperty("timestamp", hit.timestamp);
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("visitorId", visitorId);
        body.add("hits", items);
        post("/" + path, body);
    }

    @NonNull
    private JsonObject post(@NonNull String path, @NonNull JsonObject body) throws IOException {
        Request request = new Request.Builder()
                .url(environmentUrl + path)
                .header("x-sdk-version", sdkVersion)
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("decision server answered " + response.code() + " for " + request.url());
            }
            ResponseBody responseBody = response.body();
            String text = responseBody != null ? responseBody.string() : "";
            JsonElement answer = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            if (!answer.isJsonObject()) {
                throw new IOException("decision server answered no object for " + request.url());
            }
            return answer.getAsJsonObject();
        } catch (IllegalStateException | com.google.gson.JsonParseException e) {
            throw new IOException("unreadable answer for " + request.url(), e);
        }
    }
}

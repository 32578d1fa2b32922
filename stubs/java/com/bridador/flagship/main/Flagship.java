// Stand-in for the A/B-testing SDK's entry point (com.bridador.flagship.main.Flagship), which no
// registry serves: the visitor's decisions (modifications) from the decision server, and hits
// stored in the SDK's Room database (com.bridador.flagship.database) until the server has them.
package com.bridador.flagship.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.bridador.flagship.R;
import com.bridador.flagship.api.Hit;
import com.bridador.flagship.database.Database;
import com.bridador.flagship.database.HitDao;
import com.bridador.flagship.database.HitData;
import com.bridador.flagship.database.ModificationDao;
import com.bridador.flagship.database.ModificationData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The A/B-testing SDK. Everything goes through its companion ({@link #Companion}, also reachable
 * as {@link #Companion_2}): {@link Companion#start} once the app runs, then modifications and hits.
 */
public final class Flagship {

    public static final Companion Companion = new Companion();

    /** The same companion under its second name. */
    public static final Companion Companion_2 = Companion;

    private Flagship() {
    }

    public static final class Companion {

        private static final String TAG = "Flagship";
        private static final String DECISION_URL = "https://decision.abtest.example";
        private static final String DATABASE_NAME = "flagship.db";
        private static final String PREFERENCES = "com.bridador.flagship";
        private static final String KEY_VISITOR_ID = "visitorId";
        private static final String TYPE_ACTIVATION = "ACTIVATION";
        private static final int STATUS_PENDING = 0;
        private static final int STATUS_SENDING = 1;
        private static final int BATCH_SIZE = 20;

        /** Database and network work, one task after the other. */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flagship");
            thread.setDaemon(true);
            return thread;
        });
        private volatile Session session;

        private Companion() {
        }

        /**
         * Starts the SDK for a visitor: the modifications stored for the visitor apply at once,
         * then those the decision server answers replace them, and stored hits are sent. A later
         * start replaces the running one.
         *
         * @param envId     the environment whose campaigns apply
         * @param visitorId the visitor, a number; null keeps this installation's own visitor
         * @param onReady   run on the main thread once the decisions are there (or the server
         *                  could not be reached)
         */
        public void start(@NonNull Context context, @NonNull String envId, @Nullable String visitorId, @Nullable Runnable onReady) {
            Context application = context.getApplicationContext();
            String visitor = visitorId != null ? visitorId : installationVisitorId(application);
            try {
                // The hits table is read by the visitor as a number.
                Long.parseLong(visitor);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("visitor id must be a number: " + visitor, e);
            }
            Database database = Room.databaseBuilder(application, Database.class, DATABASE_NAME).build();
            DecisionApi api = new DecisionApi(DECISION_URL, envId, application.getString(R.string.BridaDorVersion));
            Session previous = session;
            Session current = new Session(envId, visitor, database, api);
            session = current;
            executor.execute(() -> {
                if (previous != null) {
                    previous.database.close();
                }
                ModificationDao modificationDao = database.modificationDao();
                current.apply(modificationDao.getAllModifications(visitor));
                try {
                    List<ModificationData> modifications = api.fetchModifications(visitor);
                    database.runInTransaction(() -> {
                        modificationDao.deleteAllModifications(visitor);
                        modificationDao.insertModifications(modifications);
                    });
                    current.modifications.clear();
                    current.apply(modifications);
                } catch (IOException e) {
                    Log.w(TAG, "decisions not fetched, stored ones apply", e);
                }
                flush(current);
                if (onReady != null) {
                    new Handler(Looper.getMainLooper()).post(onReady);
                }
            });
        }

        /**
         * The value of a modification for the visitor, or the default when the visitor has none
         * under this key, its value is of another type than the default or the SDK is not started.
         *
         * @param activate also report to the server that the visitor has seen the variation
         */
        public <T> T getModification(@NonNull String key, T defaultValue, boolean activate) {
            Session current = session;
            ModificationData modification = current != null ? current.modifications.get(key) : null;
            if (modification == null) {
                return defaultValue;
            }
            T value = convert(modification.value, defaultValue);
            if (value == null) {
                Log.w(TAG, "modification " + key + " is not of the default's type: " + modification.value);
                return defaultValue;
            }
            if (activate) {
                JsonObject content = new JsonObject();
                content.addProperty("type", TYPE_ACTIVATION);
                content.addProperty("campaignId", modification.campaignId);
                content.addProperty("variationGroupId", modification.variationGroupId);
                content.addProperty("variationId", modification.variationId);
                store(current, TYPE_ACTIVATION, content);
            }
            return value;
        }

        /**
         * Stores the hit for the visitor and sends the stored hits. A hit before start is dropped.
         */
        public void sendHit(@NonNull Hit hit) {
            Session current = session;
            if (current == null) {
                Log.w(TAG, "not started, hit dropped: " + hit.toJson());
                return;
            }
            store(current, hit.getType(), hit.toJson());
        }

        private void store(@NonNull Session current, @NonNull String type, @NonNull JsonObject content) {
            long timestamp = System.currentTimeMillis();
            executor.execute(() -> {
                current.database.hitDao().insertHit(new HitData(null, current.envId, current.visitorId, timestamp, type, content.toString(), STATUS_PENDING));
                flush(current);
            });
        }

        /**
         * Sends the visitor's stored hits, activations first, in batches; the server's hits are
         * removed. Hits the server didn't take stay for the next flush.
         */
        private void flush(@NonNull Session current) {
            HitDao hitDao = current.database.hitDao();
            long visitor = Long.parseLong(current.visitorId);
            try {
                List<HitData> batch;
                while (!(batch = hitDao.getNonSentActivations(visitor, BATCH_SIZE)).isEmpty()) {
                    send(current, "activate", batch);
                }
                // All activations are gone now, so these are the other hits.
                while (!(batch = hitDao.getNonSentHits(visitor, BATCH_SIZE)).isEmpty()) {
                    send(current, "hits", batch);
                }
            } catch (IOException e) {
                Log.w(TAG, "hits not sent, they stay stored", e);
            }
        }

        private void send(@NonNull Session current, @NonNull String path, @NonNull List<HitData> batch) throws IOException {
            HitDao hitDao = current.database.hitDao();
            List<Long> ids = new ArrayList<>();
            for (HitData hit : batch) {
                ids.add(hit.id);
            }
            hitDao.updateHitStatus(ids, STATUS_SENDING);
            try {
                current.api.send(path, current.visitorId, batch);
            } catch (IOException e) {
                hitDao.updateHitStatus(ids, STATUS_PENDING);
                throw e;
            }
            hitDao.removeHits(ids);
        }

        @NonNull
        private static String installationVisitorId(@NonNull Context context) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String visitorId = preferences.getString(KEY_VISITOR_ID, null);
            if (visitorId == null) {
                visitorId = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
                preferences.edit().putString(KEY_VISITOR_ID, visitorId).apply();
            }
            return visitorId;
        }

        /**
         * The JSON value as the default's type, or null when it is not of that type.
         */
        @SuppressWarnings("unchecked")
        @Nullable
        private static <T> T convert(@NonNull String json, T defaultValue) {
            JsonElement element = JsonParser.parseString(json);
            if (defaultValue == null || !element.isJsonPrimitive()) {
                return null;
            }
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            Object value = null;
            if (defaultValue instanceof Integer && primitive.isNumber()) {
                value = primitive.getAsInt();
            } else if (defaultValue instanceof Long && primitive.isNumber()) {
                value = primitive.getAsLong();
            } else if (defaultValue instanceof Double && primitive.isNumber()) {
                value = primitive.getAsDouble();
            } else if (defaultValue instanceof Boolean && primitive.isBoolean()) {
                value = primitive.getAsBoolean();
            } else if (defaultValue instanceof String && primitive.isString()) {
                value = primitive.getAsString();
            }
            return (T) value;
        }
    }

    /** One started visitor: its environment, database, server and current modifications. */
    private static final class Session {
        final String envId;
        final String visitorId;
        final Database database;
        final DecisionApi api;
        final Map<String, ModificationData> modifications = new ConcurrentHashMap<>();

        Session(String envId, String visitorId, Database database, DecisionApi api) {
            this.envId = envId;
            this.visitorId = visitorId;
            this.database = database;
            this.api = api;
        }

        void apply(@NonNull List<ModificationData> data) {
            for (ModificationData modification : data) {
                modifications.put(modification.key, modification);
            }
        }
    }
}

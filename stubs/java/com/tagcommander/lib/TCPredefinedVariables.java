// Stand-in for the TagCommander SDK (com.tagcommander.lib.TCPredefinedVariables), which no
// registry serves. Only the members the app calls: variables sent with every hit, among them the
// visitor's unique identifier, kept across starts in the app's preferences.
package com.tagcommander.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class TCPredefinedVariables {

    private static final String PREFERENCES = "tagcommander";
    private static final String UNIQUE_ID = "unique_id";

    private static TCPredefinedVariables instance;

    private final Map<String, String> variables = new LinkedHashMap<>();
    private String uniqueIdentifier;

    public static synchronized TCPredefinedVariables getInstance() {
        if (instance == null) {
            instance = new TCPredefinedVariables();
        }
        return instance;
    }

    private TCPredefinedVariables() {
    }

    /** Reads (or creates and stores) the visitor's unique identifier. */
    synchronized void init(Context context) {
        if (uniqueIdentifier != null || context == null) {
            return;
        }
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(UNIQUE_ID, id).apply();
        }
        uniqueIdentifier = id;
    }

    /** A variable sent with every hit, such as "#TC_APPLICATION_NAME#". */
    public synchronized void addData(String key, String value) {
        variables.put(key, value);
    }

    /** The visitor id; before any TagCommander instance exists, one for this run only. */
    public synchronized String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            uniqueIdentifier = UUID.randomUUID().toString();
        }
        return uniqueIdentifier;
    }

    /** The variables of a hit, their names without the surrounding '#'. */
    synchronized Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("TC_UNIQUEID", getUniqueIdentifier());
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            data.put(variable.getKey().replace("#", ""), variable.getValue());
        }
        return data;
    }
}

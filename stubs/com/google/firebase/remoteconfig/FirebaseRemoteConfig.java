// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// Values are the defaults set, overlaid by what a fetch activates. A fetch reads a JSON object of
// key to value from the URL in the system property firebase.remoteconfig.url (a local server or
// a file: URL); with no such setting, or on a read error, the fetch fails. Within the minimum
// fetch interval a fetch succeeds without reading. Tasks complete on a background thread.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseRemoteConfig {
    private static final Map<String, FirebaseRemoteConfig> instances = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private long minimumFetchIntervalMillis = 12 * 60 * 60 * 1000L;
    private long lastFetchMillis = -1;

    public static FirebaseRemoteConfig getInstance() {
        return instanceFor("[DEFAULT]");
    }

    public static FirebaseRemoteConfig getInstance(FirebaseApp app) {
        return instanceFor(app.getName());
    }

    private static FirebaseRemoteConfig instanceFor(String appName) {
        synchronized (instances) {
            FirebaseRemoteConfig config = instances.get(appName);
            if (config == null) instances.put(appName, config = new FirebaseRemoteConfig());
            return config;
        }
    }

    public Task<Void> setConfigSettingsAsync(RemoteConfigSettings settings) {
        synchronized (this) { minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000; }
        return done();
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        synchronized (this) {
            defaults.clear();
            for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return done();
    }

    /** Completes with true when fetched values were activated, false when the interval kept the last ones. */
    public Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        new Thread(() -> {
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (lastFetchMillis >= 0 && now - lastFetchMillis < minimumFetchIntervalMillis) {
                    task.setResult(false);
                    return;
                }
            }
            try {
                Map<String, String> fetched = fetch();
                synchronized (this) {
                    activated.clear();
                    activated.putAll(fetched);
                    lastFetchMillis = now;
                }
                task.setResult(true);
            } catch (Exception e) {
                task.setException(e);
            }
        }).start();
        return task;
    }

    private static Map<String, String> fetch() throws IOException, org.json.JSONException {
        String source = System.getProperty("firebase.remoteconfig.url");
        if (source == null || source.isEmpty()) throw new IOException("No remote config source set (firebase.remoteconfig.url)");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(source).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, String.valueOf(json.get(key)));
        }
        return values;
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase();
        // The real SDK also counts t and y as true; here they give false.
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Values come back as plain strings, where the real method maps each key to a
     * FirebaseRemoteConfigValue.
     */
    public synchronized Map<String, String> getAll() {
        Map<String, String> all = new TreeMap<>(defaults);
        all.putAll(activated);
        return all;
    }

    private static Task<Void> done() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}

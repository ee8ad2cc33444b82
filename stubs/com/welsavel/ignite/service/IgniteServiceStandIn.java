/*
 * Stand-in for the Ignite service app (package com.welsavel.ignite.service), which the Ignite SDK
 * binds over AIDL (remote.IIgniteService). A plain bound service:
 * - authorize gives a session (a random token valid for an hour) to any client with a non-empty
 *   id and secret, and refuses the others;
 * - getApplications lists the applications installed on this device, from its cache when asked;
 * - install accepts a well-formed package name and reports its task (scheduled, started, 50 and
 *   100 percent, done) one step a main-looper turn; this device installs nothing;
 * - getProperty gives the device's DTID (random, kept until resetDtId, which tells the listeners);
 * - trackEvent keeps the clients' events in events.
 * Requests with a token that this service did not give are refused.
 */
package com.welsavel.ignite.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.welsavel.ignite.cl.aidl.client.models.Application;
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress;
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse;
import com.welsavel.ignite.cl.aidl.client.models.PropertyDetails;
import com.welsavel.ignite.cl.aidl.client.models.Session;
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo;
import com.welsavel.ignite.cl.aidl.client.models.error.Error;
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import remote.AuthCallback;
import remote.IIgniteService;
import remote.PropertyChangeCallback;

public class IgniteServiceStandIn extends Service {
    private static final long SESSION_MILLIS = 60 * 60 * 1000L;

    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final List<PropertyChangeCallback> dtIdListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String cachedApplications;
    private volatile PropertyDetails dtId = newDtId();

    private final IIgniteService.Stub binder = new IIgniteService.Stub() {
        @Override
        public void authorize(String apiKey, String secret, Bundle metadata, AuthCallback callback) {
            if (apiKey == null || apiKey.isEmpty() || secret.isEmpty()) {
                callback.onAuthError(new Error(Error.UNAUTHORISED, "Unknown client", null, null));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            callback.onSessionUpdated(new Session(token, System.currentTimeMillis() + SESSION_MILLIS));
        }

        @Override
        public Bundle getApplications(String token, Bundle params, Bundle action, boolean useCache) {
            Bundle answer = new Bundle();
            if (!tokens.contains(token)) {
                answer.putInt(IIgniteService.KEY_ERROR_CODE, Error.UNAUTHORISED);
                answer.putString(IIgniteService.KEY_ERROR_MESSAGE, "Unknown session");
                return answer;
            }
            if (!useCache || cachedApplications == null) {
                cachedApplications = installedApplications();
            }
            answer.putString(IIgniteService.KEY_APPLICATIONS, cachedApplications);
            return answer;
        }

        @Override
        public void install(String token, String packageName, Bundle extras,
                            IResponseCallback<InstallationResponse, InstallationProgress, InstallationError> callback) {
            Application application = new Application(packageName, null);
            if (!tokens.contains(token)) {
                callback.onError(new InstallationError(Error.UNAUTHORISED, "Unknown session", null, null, application));
                return;
            }
            if (!packageName.matches("[A-Za-z][\\w]*(\\.[A-Za-z][\\w]*)+")) {
                callback.onError(new InstallationError(Error.INVALID_REQUEST, "Not a package name: " + packageName,
                        null, null, application));
                return;
            }
            String taskId = UUID.randomUUID().toString();
            TaskInfo task = new TaskInfo(taskId, application);
            List<Runnable> steps = new ArrayList<>();
            steps.add(() -> callback.onScheduled(task));
            steps.add(() -> callback.onStart(task));
            steps.add(() -> callback.onProgress(new InstallationProgress(application, 50f)));
            steps.add(() -> callback.onProgress(new InstallationProgress(application, 100f)));
            steps.add(() -> callback.onSuccess(new InstallationResponse(taskId, application)));
            post(steps);
        }

        @Override
        public PropertyDetails getProperty(String token, String name, PropertyChangeCallback onChange) {
            if (!tokens.contains(token) || !"DTID".equals(name)) {
                return null;
            }
            if (onChange != null) {
                dtIdListeners.add(onChange);
            }
            return dtId;
        }

        @Override
        public void trackEvent(String packageName, int code, String message) {
            events.add(packageName + " " + code + (message == null ? "" : " " + message));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The device's DTID changes (as after a reset of the device's ids); the listeners are told. */
    public void resetDtId() {
        dtId = newDtId();
        for (PropertyChangeCallback listener : dtIdListeners) {
            listener.onPropertyChanged("DTID");
        }
    }

    private static PropertyDetails newDtId() {
        return new PropertyDetails("DTID", UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    private void post(List<Runnable> steps) {
        if (steps.isEmpty()) {
            return;
        }
        main.post(() -> {
            steps.remove(0).run();
            post(steps);
        });
    }

    private String installedApplications() {
        JSONArray applications = new JSONArray();
        PackageManager packageManager = getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            try {
                applications.put(new JSONObject().put("packageName", info.packageName)
                        .put("title", String.valueOf(packageManager.getApplicationLabel(info))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return applications.toString();
    }
}

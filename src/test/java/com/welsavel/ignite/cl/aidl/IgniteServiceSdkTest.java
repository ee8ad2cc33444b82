package com.welsavel.ignite.cl.aidl;

import static com.welsavel.ignite.cl.aidl.IgniteTestHost.await;
import static com.welsavel.ignite.cl.aidl.IgniteTestHost.installServiceApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback;
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo;
import com.welsavel.ignite.cl.aidl.client.models.error.Error;
import com.welsavel.ignite.service.IgniteServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connecting to the Ignite service app: authorisation, its applications, the device's properties. */
@RunWith(RobolectricTestRunner.class)
public class IgniteServiceSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what a callback is told, one line each. */
    static class Recorder implements IConnectionCallback, IResponseCallback<Object, Object, Error> {
        final List<String> calls = new ArrayList<>();

        public void onConnected() { calls.add("connected"); }
        public void onDisconnected(String error) { calls.add("disconnected " + error); }
        public void onScheduled(TaskInfo taskInfo) { calls.add("scheduled"); }
        public void onStart(TaskInfo taskInfo) { calls.add("start"); }
        public void onProgress(Object progress) { calls.add("progress"); }
        public void onSuccess(Object result) { calls.add("success " + result); }
        public void onError(Error error) { calls.add("error " + error.getCode() + " " + error.getMessage()); }
    }

    private Recorder connect(String clientId, String secret) throws InterruptedException {
        IgniteServiceSdk.init(app, clientId, secret);
        Recorder recorder = new Recorder();
        IgniteServiceSdk.instance().connect(recorder);
        // Only the first callback is awaited; later ones may still be added to calls.
        await(() -> !recorder.calls.isEmpty());
        return recorder;
    }

    private String oneDtId() {
        // Null until the service has given the device id; otherwise a JSON string.
        return app.getSharedPreferences("SERVICE_LAYER_SHARED_PREF", Context.MODE_PRIVATE).getString("KEY_ONE_DT_ID", null);
    }

    @Test
    public void authorisedAppListsTheServicesApplications() throws Exception {
        IgniteServiceStandIn serviceApp = installServiceApp();
        Recorder connection = connect("list-client", "secret");
        assertEquals("[connected]", connection.calls.toString());
        assertTrue(IgniteServiceSdk.instance().isConnected());
        await(() -> serviceApp.events.contains(app.getPackageName() + " 110003")
                && serviceApp.events.contains(app.getPackageName() + " 110000"));

        Recorder applications = new Recorder();
        // The raw cast lets the Object-typed Recorder stand in for the typed callback the method
        // takes.
        IgniteServiceSdk.instance().getApplications((IResponseCallback) applications, new Bundle());
        await(() -> !applications.calls.isEmpty());
        // The first callback's text must list this app among the service's applications.
        assertTrue(applications.calls.get(0).contains("packageName=" + app.getPackageName()));
    }

    @Test
    public void serviceRefusesAnAppWithoutItsSecret() throws Exception {
        installServiceApp();
        // An empty secret gets the connection refused as an unknown client, and the SDK then
        // reports itself not connected.
        assertEquals("[disconnected Unknown client]", connect("refused-client", "").calls.toString());
        assertFalse(IgniteServiceSdk.instance().isConnected());

        Recorder install = new Recorder();
        IgniteServiceSdk.instance().install("com.example.game", (IResponseCallback) install, new Bundle());
        await(() -> !install.calls.isEmpty());
        // Install while disconnected fails at once with code 1 and no scheduled or start
        // callbacks.
        assertEquals("[error 1 Ignite service not connected]", install.calls.toString());
    }

    @Test
    public void withoutTheServiceAppTheConnectionFails() throws Exception {
        // No installServiceApp call here, so there is no service to bind to.
        assertEquals("[disconnected Ignite service not available]", connect("absent-client", "secret").calls.toString());
    }

    @Test
    public void installReportsTheServicesTaskAndRefusesABadPackageName() throws Exception {
        installServiceApp();
        connect("install-client", "secret");
        Recorder install = new Recorder();
        IgniteServiceSdk.instance().install("com.example.game", (IResponseCallback) install, new Bundle());
        // Waits for exactly five callbacks: scheduled, start, two progress and success.
        await(() -> install.calls.size() == 5);
        // The regex drops everything from the success line's response text on, e.g. success
        // InstallationResponse{...} becomes success; that line is last, so nothing else is cut.
        assertEquals("scheduled, start, progress, progress, success", String.join(", ", install.calls).replaceAll(" InstallationResponse.*", ""));

        Recorder bad = new Recorder();
        IgniteServiceSdk.instance().install("not a package", (IResponseCallback) bad, new Bundle());
        await(() -> !bad.calls.isEmpty());
        // A name with spaces is refused with code 4, and the message repeats the name.
        assertEquals("[error 4 Not a package name: not a package]", bad.calls.toString());
    }

    @Test
    public void theDevicesDtIdIsKeptUntilTheServiceChangesIt() throws Exception {
        IgniteServiceStandIn serviceApp = installServiceApp();
        connect("dtid-client", "secret");
        await(() -> oneDtId() != null);
        // The stored value holds the property name, its value and a lastUpdated time above zero.
        JSONObject dtId = new JSONObject(oneDtId());
        assertEquals("DTID", dtId.getString("property_name"));
        assertNotEquals("", dtId.getString("property_value"));
        assertTrue(dtId.getLong("lastUpdated") > 0);

        serviceApp.resetDtId();
        // Checked without await, so the reset takes effect before resetDtId returns.
        assertEquals(null, oneDtId());
    }
}

package com.welsavel.ignite.cl.aidl.jobs;

import static com.welsavel.ignite.cl.aidl.IgniteTestHost.await;
import static com.welsavel.ignite.cl.aidl.IgniteTestHost.installServiceApp;
import static com.welsavel.ignite.cl.aidl.IgniteTestHost.jobParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;

import app.service.ServiceLayerPreferences;

import com.welsavel.ignite.aidl.sdk.R;
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk;
import com.welsavel.ignite.service.IgniteServiceStandIn;
import com.welsavel.ignite.service.UpdateServerStandIn;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Ignite update job as Android runs it: JobScheduler, the job service and the receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterJobsTest {
    /**
     * The tests expect the SDK to schedule its job under this id, so every pending-job lookup uses
     * it.
     */
    private static final int JOB_ID = 987656789;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any test swaps the default, so that
     * `stopUpdateServer` can put it back.
     */
    private final SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private UpdateServerStandIn server;

    @Before
    public void startUpdateServer() throws Exception {
        // The update server named by the SDK's setting, trusted by this device.
        server = new UpdateServerStandIn(Uri.parse(app.getString(R.string.serviceApiApkFetchUrl)).getPort(), 60000);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
    }

    @After
    public void stopUpdateServer() {
        // The server is stopped first, and then the device's trust is restored so that the next
        // test starts from the default.
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
    }

    private boolean broadcast(String action) {
        // Looks at every broadcast the application has sent so far, not just the latest one, and
        // matches the action exactly.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * Starts the job with the client id and secret extras. By the `JobService` contract, a return
     * of true means the work continues asynchronously and the job finishes later.
     */
    private AppUpdaterJobService runJob(String clientId) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("KEY_APP_CLIENT_ID", clientId);
        extras.putString("KEY_APP_CLIENT_SECRET", "secret");
        AppUpdaterJobService job = Robolectric.setupService(AppUpdaterJobService.class);
        assertTrue(job.onStartJob(jobParameters(JOB_ID, extras)));
        return job;
    }

    @Test
    public void jobInstallsTheUpdateThatTheServerHas() throws Exception {
        IgniteServiceStandIn serviceApp = installServiceApp();
        // Gives the server a version 1000 for this package, so the check finds an update to offer.
        server.setLatestVersion(app.getPackageName(), 1000);
        // Without this opt-in, `onStartJob` returns false, as `jobStopsWithoutTheUsersOptIn`
        // shows.
        new ServiceLayerPreferences(app).setAutoUpdateOptIn(true);

        AppUpdaterJobService job = runJob("update-client");

        // The success broadcast marks the end of the asynchronous flow; only after it are the
        // recorded requests inspected.
        await(() -> broadcast("com.welsavel.ignite.ACTION_APP_UPDATE_SUCCESS"));
        // Parses the first request the server received and checks that both its package name and
        // its calling package name are this app's.
        JSONObject request = new JSONObject(server.requests.get(0));
        assertEquals(app.getPackageName(), request.getString("packageName"));
        assertEquals(app.getPackageName(), request.getJSONObject("metadata").getString("callingPackageName"));
        assertTrue(new ServiceLayerPreferences(app).getAppUpdateStart());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(serviceApp.events.contains(app.getPackageName() + " 110009"));
    }

    @Test
    public void jobInstallsNothingWhenThisBuildIsTheLatest() throws Exception {
        installServiceApp();
        new ServiceLayerPreferences(app).setAutoUpdateOptIn(true);

        // No version was set on the server in this test, so the check finds nothing newer.
        AppUpdaterJobService job = runJob("latest-client");

        await(() -> shadowOf(job).getIsJobFinished());
        // Exactly one request, the version check, means nothing was downloaded.
        assertEquals(1, server.requests.size());
        // One more idle runs any main-thread work posted after the job finished, so the negative
        // assertions below cannot pass too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new ServiceLayerPreferences(app).getAppUpdateStart());
        assertFalse(broadcast("com.welsavel.ignite.ACTION_APP_UPDATE_SUCCESS"));
    }

    @Test
    public void jobStopsWithoutTheUsersOptIn() throws Exception {
        AppUpdaterJobService job = Robolectric.setupService(AppUpdaterJobService.class);
        // Covers two cases: opt-in never set, and then opt-in explicitly false. Both must return
        // false and leave the server untouched.
        assertFalse(job.onStartJob(jobParameters(JOB_ID, new PersistableBundle())));
        new ServiceLayerPreferences(app).setAutoUpdateOptIn(false);
        assertFalse(job.onStartJob(jobParameters(JOB_ID, new PersistableBundle())));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void autoUpdateSchedulesAndCancelsTheJob() {
        // `init` must come before `instance()`, and its client id is what the scheduled job's
        // extras are expected to carry.
        IgniteServiceSdk.init(app, "schedule-client", "secret");
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        IgniteServiceSdk.instance().setAutoUpdate(true, "{\"paymentPartner\":\"partner\"}");
        JobInfo job = scheduler.getPendingJob(JOB_ID);
        assertNotNull(job);
        assertEquals("schedule-client", job.getExtras().getString("KEY_APP_CLIENT_ID"));
        // The scheduled job must require charging.
        assertTrue(job.isRequireCharging());
        assertTrue(broadcast("com.welsavel.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED"));

        IgniteServiceSdk.instance().setAutoUpdate(false, null);
        assertNull(scheduler.getPendingJob(JOB_ID));
        assertTrue(broadcast("com.welsavel.ignite.ACTION_APP_UPDATE_JOB_CANCELLED"));
    }

    @Test
    public void packageReplacementReschedulesOnlyAfterTheSdksUpdate() {
        IgniteServiceSdk.init(app, "replaced-client", "secret");
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());

        // With the update-start flag unset, a replacement broadcast schedules nothing.
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(JOB_ID));

        // Once the flag is set, the same broadcast reschedules the job with the init client id,
        // and the flag reads false afterwards.
        new ServiceLayerPreferences(app).setAppUpdateStart(true);
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("replaced-client", scheduler.getPendingJob(JOB_ID).getExtras().getString("KEY_APP_CLIENT_ID"));
        assertFalse(new ServiceLayerPreferences(app).getAppUpdateStart());
    }
}

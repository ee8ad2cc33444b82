// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate.AppUpdateManager).
// The store is not rebuilt: no update is available unless a test calls setAvailableVersionCode with
// a version above the installed one. Starting a flow then downloads it (DOWNLOADING, DOWNLOADED to
// the listeners); completeUpdate installs it. State is shared by all managers of the process;
// tasks and listeners run on the main looper.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppUpdateManager {
    private static final List<InstallStateListener> listeners = new CopyOnWriteArrayList<>();
    private static int availableVersionCode;
    private static int installStatus = InstallStatus.UNKNOWN;
    private static boolean flowStarted;
    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /** Test hook: the version the store offers (0 for none). */
    public static synchronized void setAvailableVersionCode(int versionCode) {
        availableVersionCode = versionCode;
        installStatus = InstallStatus.UNKNOWN;
        flowStarted = false;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Task<AppUpdateInfo> task = new Task<>();
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            synchronized (AppUpdateManager.class) {
                int availability = availableVersionCode <= installed ? UpdateAvailability.UPDATE_NOT_AVAILABLE
                        : flowStarted ? UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS : UpdateAvailability.UPDATE_AVAILABLE;
                task.setResult(new AppUpdateInfo(availability, availableVersionCode, installStatus));
            }
        } catch (PackageManager.NameNotFoundException e) {
            task.setException(e);
        }
        return task;
    }

    public void registerListener(InstallStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE || !info.isUpdateTypeAllowed(appUpdateType)) return false;
        synchronized (AppUpdateManager.class) {
            flowStarted = true;
        }
        // The activity and request code go unused. No store screen opens and no result reaches
        // onActivityResult, and the download finishes at once for either update type, while Play
        // Core runs the flow through the store's screens.
        setStatus(InstallStatus.DOWNLOADING);
        setStatus(InstallStatus.DOWNLOADED);
        return true;
    }

    public Task<Void> completeUpdate() {
        Task<Void> task = new Task<>();
        synchronized (AppUpdateManager.class) {
            if (installStatus != InstallStatus.DOWNLOADED) {
                task.setException(new IllegalStateException("No downloaded update to install"));
                return task;
            }
        }
        // Nothing restarts here; in Play Core, completing a flexible update restarts the app.
        setStatus(InstallStatus.INSTALLING);
        setStatus(InstallStatus.INSTALLED);
        synchronized (AppUpdateManager.class) {
            availableVersionCode = 0;
            flowStarted = false;
        }
        task.setResult(null);
        return task;
    }

    private static void setStatus(int status) {
        synchronized (AppUpdateManager.class) {
            installStatus = status;
        }
        InstallState state = new InstallState(status);
        Handler main = new Handler(Looper.getMainLooper());
        for (InstallStateListener listener : listeners) main.post(() -> listener.onStateUpdate(state));
    }
}

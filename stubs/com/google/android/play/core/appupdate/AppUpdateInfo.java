// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate.AppUpdateInfo).
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int availableVersionCode;
    private final int installStatus;

    AppUpdateInfo(int updateAvailability, int availableVersionCode, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int installStatus() {
        return installStatus;
    }

    /** Both update types are offered whenever an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // The type argument is ignored; in Play Core, the update types allowed depend on the
        // update on offer.
        return updateAvailability != com.google.android.play.core.install.model.UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }
}

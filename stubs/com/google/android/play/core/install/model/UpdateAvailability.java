// Stand-in for Play Core in-app updates (com.google.android.play.core.install.model.UpdateAvailability).
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    private UpdateAvailability() {}

    /**
     * Play Core's UNKNOWN (0) is absent here.
     */
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
}

/* Stand-in for Play Core's AppUpdateInfo: what the Play Store knows of an update of the app. */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int updatePriority;
    private final int installStatus;

    AppUpdateInfo(int availableVersionCode, int updateAvailability, int updatePriority, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.updatePriority = updatePriority;
        this.installStatus = installStatus;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int updatePriority() {
        return updatePriority;
    }

    public int installStatus() {
        return installStatus;
    }
}

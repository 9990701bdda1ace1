/* Stand-in for Play Core's AppUpdateManager, whose service is the Play Store app. The store offers the version of
   this app that a test or the start runner's `store-update` step has published (publishUpdate), with its priority;
   there is no update otherwise. The phone has the app's own versionCode installed until an update is installed.
   A flexible update downloads at once (DOWNLOADING, then DOWNLOADED to the listeners) and completeUpdate installs it;
   an immediate one shows the store's full-screen flow, which installs it when closed; until then the store reports
   that update as in progress (DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS), even once the app's screen is gone. The store
   keeps this in the app's SharedPreferences (play_store_stand_in), as the real one keeps it on the device. */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.sollavo.stubs.AdStandIns;
import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static final long DOWNLOAD_SIZE = 4_000_000;

    private final Context context;
    private final SharedPreferences store;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        store = store(context);
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("play_store_stand_in", Context.MODE_PRIVATE);
    }

    /** The Play Store publishes that version of the app with that priority (0 to 5); for tests and the start runner. */
    public static void publishUpdate(Context context, int versionCode, int priority) {
        store(context).edit().putInt("version", versionCode).putInt("priority", priority).apply();
    }

    private int installedVersion() {
        try {
            int own = (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return store.getInt("installed", own);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(() -> {
            int version = store.getInt("version", 0);
            boolean newer = version > installedVersion();
            boolean immediate = store.getInt("immediate", 0) == version;
            return new AppUpdateInfo(version,
                    !newer ? UpdateAvailability.UPDATE_NOT_AVAILABLE
                            : immediate ? UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS : UpdateAvailability.UPDATE_AVAILABLE,
                    store.getInt("priority", 0),
                    newer && store.getInt("downloaded", 0) == version ? InstallStatus.DOWNLOADED : InstallStatus.UNKNOWN);
        });
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        int version = info.availableVersionCode();
        if (updateType == AppUpdateType.IMMEDIATE) {
            store.edit().putInt("immediate", version).apply();
            AdStandIns.showFullScreen(activity, "Updating to version " + version + " (Play Store stand-in)", "Install",
                    () -> store.edit().putInt("installed", version).apply());
        } else {
            AdStandIns.later(() -> report(InstallStatus.DOWNLOADING, DOWNLOAD_SIZE / 2));
            AdStandIns.later(() -> {
                store.edit().putInt("downloaded", version).apply();
                report(InstallStatus.DOWNLOADED, DOWNLOAD_SIZE);
            });
        }
        // Always true here; Play Core returns false when the update type is not allowed for that
        // info.
        return true;
    }

    /** Installs a downloaded update. */
    public void completeUpdate() {
        // Here the app keeps running after the install; Play Core restarts it to finish a flexible
        // update.
        int downloaded = store.getInt("downloaded", 0);
        if (downloaded <= installedVersion()) return;
        report(InstallStatus.INSTALLING, DOWNLOAD_SIZE);
        store.edit().putInt("installed", downloaded).apply();
        report(InstallStatus.INSTALLED, DOWNLOAD_SIZE);
    }

    private void report(int status, long bytes) {
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(status, bytes, DOWNLOAD_SIZE));
        }
    }
}

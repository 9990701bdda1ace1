/*
 * Switches the data store's current station, stopping any playback or buffering first, then asks
 * the store for the new station's playing songs and current show. One shared instance is created
 * on the first getInstance call and keeps the listener passed then. After a switch it registers
 * itself for CURRENT_SHOW_NOTIFICATION; when a ShowModel arrives it tells the
 * StationSwitchListener and unregisters. The station array is read once, in the constructor, so
 * switchToStation steps through that snapshot rather than a fresh list.
 */
package com.sollavo.v2.auto;

import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.StopParams;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

public class StationSwitcher implements DataStore.ModelsListener {

    private static StationSwitcher instance;
    private String currentStationId;
    private StationInfo[] stationsList;
    private int currentStationIndex;
    private DataStore.ModelsListener modelsListener;
    private boolean shouldAutoStart = false;

    private StationSwitcher(DataStore.ModelsListener modelsListener) {
        this.modelsListener = modelsListener;
        stationsList = SollavoDataStore.getInstance().getStationsInfo();
    }

    /**
     * The first caller's listener is kept for good; the argument has no effect on later calls
     * because the existing instance is returned as is.
     */
    public static StationSwitcher getInstance(DataStore.ModelsListener modelsListener) {
        if (instance == null) {
            instance = new StationSwitcher(modelsListener);
        }

        return instance;
    }

    /**
     * Buffering counts as playing, so a switch also stops a stream that has not started sounding
     * yet; the service instance is null-checked before its own state is read.
     */
    private boolean isPlaying() {
        if (PlaybackService.getInstance() != null) {
            return PlaybackService.getInstance().isPlaying() || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
        }
        return PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
    }

    public int getStationIndex() {
        return currentStationIndex;
    }

    @Override
    public void onModelFetchFailed(String key, Throwable error) {

    }

    @Override
    public void onModelFetched(String key, Object model) {
        // Only a ShowModel ends the switch; any other model delivered here is ignored and the
        // registration stays in place.
        if (model instanceof ShowModel) {
            listener.onStationSwitchedSuccess();

            try {
                // Unregistering after the first show keeps later show updates from firing the
                // switch callback again; a failure here is only printed.
                SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean playSelectedStation(final String stationID) {
        return playSelectedStation(stationID, false);
    }

    StationSwitchListener listener;

    public void setOnStationSwitchedListener(StationSwitchListener listener) {
        this.listener = listener;
    }

    public void setStationIndex(int index) {
        this.currentStationIndex = index;
    }

    /**
     * Example: with five stations at index 4, step +1 gives 5, which is clamped back to 4, so
     * stepping past either end replays the edge station, and that is no switch if it is already
     * current.
     */
    public void switchToStation(int step) {
        // Move by the given step, clamped to the station list bounds
        currentStationIndex += step;
        if (currentStationIndex < 0) {
            currentStationIndex = 0;
        } else if (currentStationIndex >= stationsList.length) {
            currentStationIndex = stationsList.length - 1;
        }
        playSelectedStation(stationsList[currentStationIndex].getId());
    }


    /**
     * Returns true only when the id differs from the data store's current station; a null or empty
     * id returns false and changes nothing, not even the index.
     */
    public boolean playSelectedStation(final String stationId, boolean fromAlarm) {
        if (TextUtils.isEmpty(stationId)) return false;
        currentStationId = SollavoDataStore.getInstance().getCurrentStationId();

        boolean needSwitch = !TextUtils.equals(currentStationId, stationId);
        Logger.logE("ERROR: Should do switch between stations - " + needSwitch);
        if (needSwitch) {
            if (isPlaying()) {
                // The stop clears the old show and passes fromAlarm on; nothing is stopped when
                // playback is idle.
                StopParams stopParams = new StopParams();
                stopParams.setClearShow(true);
                stopParams.setAlarm(fromAlarm);
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext(), stopParams);
            }
            // The station is set before the fetch calls, which take no station argument of their
            // own.
            SollavoDataStore.getInstance().setCurrentStation(stationId);
            SollavoDataStore.getInstance().getPlayingSongs();
            SollavoDataStore.getInstance().getCurrentShow();

            try {
                // Registration errors are only printed, so the method still returns true and the
                // index is still updated.
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION");
                if (modelsListener != null) {
                    SollavoDataStore.getInstance().registerListeners(modelsListener, "PLAYING_SONGS_NOTIFICATION");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The index is re-read from the data store even when no switch happened, so it follows a
        // station chosen elsewhere.
        setStationIndex(SollavoDataStore.getInstance().getCurrentStationIndex());
        return needSwitch;
    }

    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }
}

package com.garnovik;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garnovik.bean.SessionEventBean;
import com.garnovik.enums.AudioTrackField;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;
import com.garnovik.utils.DataProviderUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.util.HashMap;

public class GarnoVik implements Player.Listener, Listeners.CallBack, LifecycleEventObserver {
    public static final String TrackArtwork = AudioTrackField.ARTWORK.getKey();
    public static final String TrackName = AudioTrackField.NAME.getKey();
    public static final String TrackURL = AudioTrackField.URL.getKey();
    public static final String TrackDesc = AudioTrackField.DESCRIPTION.getKey();
    public static final String AppVersion = AudioTrackField.APP_VERSION.getKey();
    private static GarnoVik INSTANCE;
    private final Context mContext;
    private final SessionManager sessionManager;
    private ExoPlayer simpleExoPlayer;
    private boolean isPlaying;
    private int oldVol;
    private final HashMap<String, String> data = new HashMap<>();

    private GarnoVik(Context context, GarnoVikConfig config) {
        // The application context is kept rather than the caller's, so a passed activity is not
        // held by this long-lived singleton.
        mContext = context.getApplicationContext();
        // A null or empty API key fails construction, so INSTANCE stays null and init can be
        // retried.
        if (config.getApiKey() == null || config.getApiKey().isEmpty()) {
            throw new IllegalArgumentException("Api key is empty");
        }
        sessionManager = new SessionManager(config);
        initListener();
        initException();
        // The app version is stored through addData, so it lands in the data map and is sent with
        // every session's info.
        addData(AudioTrackField.APP_VERSION.getKey(), config.getApplicationVersion());
    }

    private void addStartInfo() {
        SessionEventBean startEvent = newSessionObj();
        startEvent.setType(EventType.device_battery.name());
        startEvent.setInfo(DataProviderUtils.getBatteryPercentage(mContext));
        sessionManager.logSessionEvent(startEvent);
        Listeners.getInstance().handleBluetooth();
        Listeners.getInstance().handleWifi(mContext);
        Listeners.getInstance().handleAeroplane(mContext);
    }


    public static GarnoVik getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, GarnoVikConfig config) {
        synchronized (GarnoVik.class) {
            // Only the first call creates the instance; later calls are ignored even with a
            // different config, and getInstance returns null until init has run.
            if (INSTANCE == null) {
                if (context == null) {
                    throw new RuntimeException("Audio Monster SDK cannot be initialised: Context is null");
                }
                INSTANCE = new GarnoVik(context, config);
                // Preferences are created after the instance, so constructor steps must not depend
                // on PreferenceHelper.
                PreferenceHelper.createInstance(context);
            }
        }
    }

    private void initException() {
        // This saves the current session, then hands the throwable on to the default handler the
        // app had set, or ends the process with status 1 when there was none.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            sessionManager.saveCurrentSession();
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
        });
    }

    private void initListener() {
        // Listeners must be initialised before the startup steps below and before addStartInfo,
        // which fetches the Listeners instance.
        Listeners.init(mContext, sessionManager, this);
        // Observing the process lifecycle reports whole-app foreground and background moves, not
        // single activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Any failure while reading network or wifi details is swallowed, so a missing service or
        // permission never stops construction.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getActiveNetworkInfo();
            // A wifi-on event is logged only when the active network is wifi at startup; later
            // changes arrive through onWifiStatusChanged.
            if (wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                final WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ssid = wm.getConnectionInfo().getSSID();
                SessionEventBean startEvent = newSessionObj();
                startEvent.setInfo(ssid);
                startEvent.setType(EventType.device_wifi_on.name());
                sessionManager.logSessionEvent(startEvent);
            }
        } catch (Exception ignored) {

        }
    }

    /* Data add methods */
    public void addData(String key, String value) {
        // A null or empty key is ignored without logging.
        if (!TextUtils.isEmpty(key)) {
            Log.d("AMonster", "Put value: [" + value + "] into the key: [" + key + "]");
            // These keys are logged at once as timed session events and are not kept in the data
            // map; every other key is stored, and a repeated key overwrites its earlier value.
            switch (key) {
                case "PLAYER_AD_INJECTED":
                    SessionEventBean player_ad_injected = newSessionObj();
                    player_ad_injected.setType(EventType.player_ad_injected.name());
                    player_ad_injected.setInfo(value);
                    sessionManager.logSessionEvent(player_ad_injected);
                    break;
                case "PLAYER_AD_DONE":
                    SessionEventBean player_ad_done = newSessionObj();
                    player_ad_done.setType(EventType.player_ad_done.name());
                    player_ad_done.setInfo(value);
                    sessionManager.logSessionEvent(player_ad_done);
                    break;
                case "PLAYER_FORWARD":
                    SessionEventBean player_forward = newSessionObj();
                    player_forward.setType(EventType.player_forward.name());
                    player_forward.setInfo(value);
                    sessionManager.logSessionEvent(player_forward);
                    break;
                case "PLAYER_BACKWARD":
                    SessionEventBean player_backward = newSessionObj();
                    player_backward.setType(EventType.player_backward.name());
                    player_backward.setInfo(value);
                    sessionManager.logSessionEvent(player_backward);
                    break;
                case "PLAYER_TRACK_SHARED":
                    SessionEventBean player_track_shared = newSessionObj();
                    player_track_shared.setType(EventType.player_track_shared.name());
                    player_track_shared.setInfo(value);
                    sessionManager.logSessionEvent(player_track_shared);
                    break;
                case "PLAYER_SPEED":
                    SessionEventBean player_speed = newSessionObj();
                    player_speed.setType(EventType.player_speed.name());
                    player_speed.setInfo(value);
                    sessionManager.logSessionEvent(player_speed);
                    break;
                default:
                    data.put(key, value);
                    break;
            }
        }
    }

    /* Activity Life Cycle*/
    public void appGoingToDestroy() {
        Log.d("KK", "SAVED-des");
        // The collected data is attached before saving so the stored session carries it; the map
        // is never cleared, so values carry over into later sessions.
        sessionManager.addInfo(data);
        sessionManager.saveCurrentSession();
    }

    public void appGoingToStop() {
        Log.d("KK", "SAVED");
        sessionManager.addInfo(data);
        sessionManager.saveCurrentSession();
    }

    public void appInPauseState() {
        SessionEventBean event = newSessionObj();
        event.setType(EventType.app_position_back.name());
        sessionManager.logSessionEvent(event);
    }

    public void appInResumeState() {
        SessionEventBean event = newSessionObj();
        event.setType(EventType.app_position_front.name());
        sessionManager.logSessionEvent(event);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns 0 when no player is attached.
     */
    public long getTotalDuration() {
        if (simpleExoPlayer != null)
            return simpleExoPlayer.getDuration();
        else return 0;
    }

    /**
     * A null player clears the reference without adding a listener; an earlier player loses this
     * listener, so only the attached player's events arrive.
     */
    public void initPlayer(ExoPlayer simpleExoPlayer) {
        if (this.simpleExoPlayer != null) {
            this.simpleExoPlayer.removeListener(this);
        }
        this.simpleExoPlayer = simpleExoPlayer;
        if (this.simpleExoPlayer != null) {
            this.simpleExoPlayer.addListener(this);
        }
    }

    public SessionEventBean newSessionObj() {
        SessionEventBean bean = new SessionEventBean();
        // The event is stamped in whole seconds of playback, for example 65400 ms gives 65;
        // without a player the field keeps its default.
        if (simpleExoPlayer != null)
            bean.setSecondOccured(simpleExoPlayer.getCurrentPosition() / 1000);
        return bean;
    }

    @Override
    public void onSongEnd() {
        /* The session closes as "auto" when playback reached the full duration, otherwise as "manual". */
        Log.d("AMonster", "GarnoVik: Session End. Fill the data and send data to server");
        sessionManager.addInfo(data);
        // The session closes as "auto" only when the player position equals the duration exactly;
        // with no player attached it is always "manual".
        sessionManager.sessionClose(simpleExoPlayer!= null && simpleExoPlayer.getDuration() == simpleExoPlayer.getCurrentPosition()? "auto": "manual");
    }

    @Override
    public void onSongStart() {
        Log.d("AMonster", "Start new session");
        sessionManager.sessionStart();
        // A volume read failure leaves oldVol at its previous value.
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // The cast to float comes before the division so the ratio keeps its fraction, for
            // example 7 of 15 gives about 46.67 and truncates to 46; integer division would give 0
            // for every level below maximum.
            float value = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*100;
            oldVol = (int) value;
        } catch (Exception ignored) {

        }
        // Start info is logged after sessionStart so the battery and device events belong to the
        // new session.
        addStartInfo();
    }

    @Override
    public void onSongStateChanged(boolean state) {
        SessionEventBean songState = newSessionObj();
        if (state) {
            songState.setInfo("play_manual");
            songState.setType(EventType.player_play.name());
        } else {
            songState.setInfo("pause_manual");
            songState.setType(EventType.player_pause.name());
        }
        sessionManager.logSessionEvent(songState);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_RESUME:
                appInResumeState();
                break;
            case ON_PAUSE:
                appInPauseState();
                break;
            case ON_DESTROY:
                appGoingToDestroy();
                break;
            case ON_STOP:
                appGoingToStop();
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The player can repeat the same playing flag; only real transitions are logged as play or
        // pause events.
        if (this.isPlaying == isPlaying) {
            return;
        }
        this.isPlaying = isPlaying;
        onSongStateChanged(isPlaying);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_IDLE:
            // Both idle and ended close the session, so stopping or releasing the player counts as
            // an end too.
            case Player.STATE_ENDED:
                onSongEnd();
                Log.i("AMonster", "Session finished");
                break;
            default:
                // Playback states other than idle or ended start a session only when the player is
                // actually playing and none is live yet, so repeated buffering or ready callbacks
                // never open a second session.
                if (simpleExoPlayer.isPlaying() && !sessionManager.isSessionLive()) {
                    onSongStart();
                    Log.i("AMonster", "New session started well");
                } else {
                    Log.d("AMonster", "Current position: " + simpleExoPlayer.getCurrentPosition() / 1000 + " seconds");
                }
                break;
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Toggling play-when-ready can start playback without a state change, so the same guard
        // runs here; it assumes a player was attached through initPlayer, since a null player
        // throws.
        if (simpleExoPlayer.isPlaying() && !sessionManager.isSessionLive()) {
            onSongStart();
            Log.i("AMonster", "New session started well");
        }
    }

    @Override
    public void onWifiStatusChanged(boolean state, String name) {
        SessionEventBean wifiTypeBean = newSessionObj();
        if (state) {
            wifiTypeBean.setType(EventType.device_wifi_on.name());
        } else {
            wifiTypeBean.setType(EventType.device_wifi_off.name());
        }
        wifiTypeBean.setInfo(name);
        sessionManager.logSessionEvent(wifiTypeBean);
    }


    @Override
    public void onBluetoothStatusChanged(boolean state, String name) {
        SessionEventBean bluetooth = newSessionObj();
        if (state) {
            bluetooth.setType(EventType.device_bluetooth_on.name());
            // The device name is recorded only when bluetooth turns on.
            bluetooth.setInfo(name);
        } else {
            bluetooth.setType(EventType.device_bluetooth_off.name());
        }
        sessionManager.logSessionEvent(bluetooth);
    }

    @Override
    public void onBatterInfo(int level) {
        SessionEventBean battery = newSessionObj();
        battery.setInfo(level + "%");
        battery.setType(EventType.device_battery.name());
        sessionManager.logSessionEvent(battery);
    }

    @Override
    public void onScreenLockChanged(boolean state) {
        SessionEventBean screen = newSessionObj();
        if (state) {
            screen.setType(EventType.app_lock_screen.name());
        } else {
            screen.setType(EventType.app_unlock_screen.name());
        }
        sessionManager.logSessionEvent(screen);
    }

    @Override
    public void onHeadPhoneStatusChanged(boolean state) {
        SessionEventBean headphones = newSessionObj();
        if (state) {
            headphones.setType(EventType.device_headphones_on.name());
        } else {
            headphones.setType(EventType.device_headphones_off.name());
        }
        sessionManager.logSessionEvent(headphones);
    }

    @Override
    public void onAirplaneModeChanged(boolean state) {
        SessionEventBean airplaneMode = newSessionObj();
        if (state) {
            airplaneMode.setType(EventType.device_airplane_mode_on.name());
        } else {
            airplaneMode.setType(EventType.device_airplane_mode_off.name());
        }
        sessionManager.logSessionEvent(airplaneMode);
    }

    @Override
    public void onDeviceDataStatusChanged(boolean state) {
        SessionEventBean deviceData = newSessionObj();
        if (state) {
            deviceData.setType(EventType.device_data_on.name());
        } else {
            deviceData.setType(EventType.device_data_off.name());
        }
        sessionManager.logSessionEvent(deviceData);
    }

    @Override
    public void onUSBStatusChanged(boolean state) {
        SessionEventBean usb = newSessionObj();
        if (state) {
            usb.setType(EventType.device_usb_on.name());
        } else {
            usb.setType(EventType.device_usb_off.name());
        }
        sessionManager.logSessionEvent(usb);
    }

    @Override
    public void onVolumeChanged(int percent) {
        SessionEventBean volume = newSessionObj();
        volume.setInfo(percent + "%");
        // Only a change against the last known percent is logged, and that percent is then
        // updated, so an equal value logs nothing. Before the first session start oldVol is 0, so
        // any nonzero volume counts as up.
        if(oldVol > percent) {
            volume.setType(EventType.device_volume_down.name());
            oldVol = percent;
            sessionManager.logSessionEvent(volume);
        } else if(oldVol < percent) {
            volume.setType(EventType.device_volume_up.name());
            oldVol = percent;
            sessionManager.logSessionEvent(volume);
        }
    }

}

/*
 * Static facade that turns playback commands (play, prepare, pause, resume, stop, skip, change
 * URL, sleep timer) into action Intents for PlaybackService, and answers state queries by reading
 * the running service instance, with defaults when none exists. Most commands record a last action
 * in a static field mirrored to preferences, and later commands consult it to decide whether to
 * stop first or return early. Most commands also send a server log for the show held in
 * PlaybackDataStore. Command intents go through startService, which posts to the main looper and
 * then chooses an alarm, a foreground start or a plain start.
 */
package com.sollavo.core.player.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.alarm.playback.PlaybackAlarmManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.Constants;
import com.sollavo.core.player.StopParams;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.EnumSet;

public class PlaybackServiceHelper {

    private static final String TAG = "ServiceHelper";
    /**
     * Wall-clock millis stamped by prepare, play, the next/previous button methods and
     * changePlayedShow when their intent is built; skipTo and the sleep timer leave it alone.
     */
    private static long startPlayingTime;
    /**
     * Null until the first setLastAction in this process; the field is private and only written
     * through setLastAction, so the preference copy follows it.
     */
    private static String lastAction = null;

    /**
     * With no service instance the state is INITIAL, so this reports idle; the two extra checks
     * re-read the service state, so a change between reads makes the result false.
     */
    public static boolean isIdle() {
        PlaybackState state = getPlaybackState();
        EnumSet<PlaybackState> idle = EnumSet.of(PlaybackState.PAUSED, PlaybackState.INITIAL, PlaybackState.ERROR);

        return idle.contains(state) && !isPlaying() && !isBuffering();
    }

    /**
     * False whenever the service instance does not exist.
     */
    public static boolean isPlayingPreroll() {
        boolean isPrerollActive = false;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            isPrerollActive = playbackService.getPlayingPreroll();
        }
        return isPrerollActive;
    }

    public static boolean isPlaying() {
        return (getPlaybackState() == PlaybackState.PLAYING);
    }

    public static boolean isBuffering() {
        return (getPlaybackState() == PlaybackState.LOADING);
    }

    /**
     * INITIAL is the fallback when the service has not been created, so every query here treats a
     * missing service as not playing.
     */
    public static PlaybackState getPlaybackState() {
        PlaybackState state = PlaybackState.INITIAL;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            state = playbackService.getPlaybackState();
        }

        return state;
    }

    /**
     * Uses show.isLive() alone as the continuous flag, whereas the overloads taking a source or
     * preroll require isEndless() and isLive().
     */
    public static void play(Context context, ShowModel show) {

        play(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null, false);
    }

    public static void play(Context context, ShowModel show, String source) {

        // Example: a live show that is not endless gives false here, but true through
        // play(Context, ShowModel).
        boolean isContinuous = show.isEndless() && show.isLive();

        play(context, show.getStreamUrl(), show.getPrerollUrl(), isContinuous, source, false);
    }

    public static void play(Context context, String streamUrl) {

        play(context, streamUrl, null, false, null, false);
    }

    /**
     * preroll is dereferenced, so a null preroll throws NullPointerException; its audio URL takes
     * the place of any preroll on a show.
     */
    public static void play(Context context, String streamUrl, PrerollModel preroll) {
        play(context, streamUrl, preroll.getAudioUrl(), false, null, false);
    }

    public static void play(Context context, ShowModel show, PrerollModel preroll) {
        boolean isContinuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), preroll.getAudioUrl(), isContinuous, null, false);
    }

    public static void play(Context context, ShowModel show, PrerollModel preroll, String source) {
        boolean isContinuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), preroll.getAudioUrl(), isContinuous, source, false);
    }

    public static void prepare(Context context, ShowModel show) {
        prepare(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    /**
     * Stops first when the last action was PLAY; that stop clears the played show unless the
     * client is on-demand only, in which case the log below finds no show and is skipped.
     */
    private static void prepare(Context context, String streamUrl, String prerollUrl, boolean isContinuous,
            String origin) {
        Logger.logD("ServiceHelper: Prepare player");

        if (getLastAction() != null && getLastAction().equals(Constants.ACTION_PLAY)) {
            Logger.logD("ServiceHelper: Should stop player before preparing");
            stop(context);

        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                // Logged with the PLAY action and the streamUrl argument, not the stored show's
                // own URL.
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, streamUrl,
                        show.getName(), isContinuous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded as PREPARE, so a later resume is not short-circuited and a later play does not
        // stop because of this call.
        setLastAction(Constants.ACTION_PREPARE);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_PREPARE);
        service.putExtra(Constants.STREAM_URL_KEY, streamUrl);
        // TextUtils.isEmpty treats both null and "" as absent, so no source extra is added for
        // either.
        if (!TextUtils.isEmpty(origin)) {
            service.putExtra(Constants.SOURCE_KEY, origin);
        }
        if (prerollUrl != null)
            service.putExtra(Constants.PREROLL_URL_KEY, prerollUrl);

        service.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        startPlayingTime = System.currentTimeMillis();

        // Prepare is never treated as alarm-triggered, so on Android 12+ it can take the alarm
        // route from the background.
        startService(context, service, false);
    }

    private static void play(Context context, String streamUrl, String prerollUrl, boolean isContinuous, String origin,
            boolean fromAlarm) {
        // Example: last action PAUSE but the service still reports LOADING, so shouldStop is true
        // and a stop goes out first.
        boolean shouldStop = TextUtils.equals(getLastAction(), Constants.ACTION_PLAY) || isPlaying()
                || isBuffering();
        Logger.logD("ServiceHelper: Play for stream [" + streamUrl + "] called");

        if (shouldStop) {
            Logger.logD("ServiceHelper: Should stop player before start");
            // Stops with clearShow and keepBuffering both true; the stop intent is posted to the
            // main looper before the play intent below, and posted runnables run in order.
            stop(context, true, true);
        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, streamUrl,
                        show.getName(), isContinuous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the stop, which itself writes STOP, so PLAY is the value left behind.
        setLastAction(Constants.ACTION_PLAY);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_PLAY);
        service.putExtra(Constants.STREAM_URL_KEY, streamUrl);
        if (origin != null && !origin.isEmpty()) {
            service.putExtra(Constants.SOURCE_KEY, origin);
        }
        if (prerollUrl != null) {
            service.putExtra(Constants.PREROLL_URL_KEY, prerollUrl);
        }

        service.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        startPlayingTime = System.currentTimeMillis();

        Logger.logD("ServiceHelper: Try to play selected stream in play");
        // An alarm-triggered play passes true so startService skips the alarm route it would
        // otherwise use in the background.
        startService(context, service, fromAlarm);
    }

    public static void playLive(Context context) {
        playLive(context, false);
    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, boolean fromAlarm) {
        Logger.logD("ServiceHelper: Play called for live stream");

        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        if (currentShow != null) {
            // Live playback is always flagged continuous and carries no preroll.
            play(context, currentShow.getStreamUrl(), null, true, null, fromAlarm);
        }
        PlaybackDataStore.getInstance().setPlayedShow(currentShow);
    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, PrerollModel preroll) {
        Logger.logD("ServiceHelper: Play live stream with preroll");

        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        if (currentShow != null) {
            // preroll is only dereferenced when a current show exists.
            play(context, currentShow.getStreamUrl(), preroll.getAudioUrl(), true, null, false);
        }
        // Set after play, as in playLive(Context, boolean): a play that stops another stream
        // first clears the played show.
        PlaybackDataStore.getInstance().setPlayedShow(currentShow);
    }

    /**
     * Sends the pause intent whatever the current state; the log's continuous flag is isLive() &&
     * isEndless() of the stored show.
     */
    public static void pause(Context context) {
        Logger.logD("ServiceHelper: Pause playback");

        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        setLastAction(Constants.ACTION_PAUSE);
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE,
                        show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_PAUSE);
        startService(context, service, false);
    }

    /**
     * Returns early when the last action is PLAY, without logging or changing the last action.
     */
    public static void resume(Context context) {
        Logger.logD("ServiceHelper: Resume playback");

        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        if (getLastAction() != null && getLastAction().equals(Constants.ACTION_PLAY)) {
            return;
        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME,
                        show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when no intent follows: a resume while not PAUSED still leaves RESUME as the
        // last action, so a later play will not stop first on that ground.
        setLastAction(Constants.ACTION_RESUME);

        if (getPlaybackState() == PlaybackState.PAUSED) {
            Intent service = new Intent(context, PlaybackService.class);
            service.setAction(Constants.ACTION_RESUME);
            startService(context, service, false);
        }
    }

    /**
     * Defaults: clear the played show, no keepBuffering, no station switch, no forced focus
     * release.
     */
    public static void stop(Context context) {

        stop(context, true);
    }

    public static void stop(Context context, boolean clearPlayedShow) {

        StopParams stopParams = new StopParams();
        stopParams.setClearShow(clearPlayedShow);
        stopParams.setKeepBuffering(false);
        stopParams.setStationSwitch(false);
        stopParams.setReleaseFocus(false);
        stop(context, stopParams);
    }

    public static void stop(Context context, boolean clearPlayedShow, boolean keepBuffering) {
        StopParams stopParams = new StopParams();
        stopParams.setClearShow(clearPlayedShow);
        stopParams.setKeepBuffering(keepBuffering);
        stopParams.setStationSwitch(false);
        stopParams.setReleaseFocus(false);
        stop(context, stopParams);
    }

    /**
     * Order: log the stop for the stored show, record STOP, build the intent, clear the show, then
     * dispatch; failures in logging are swallowed separately so they never block the stop.
     */
    public static void stop(Context context, StopParams stopParams) {
        boolean clearPlayedShow = stopParams.getClearShow();
        Logger.logD("ServiceHelper: Stop playback. Clear now playing show: " + clearPlayedShow);

        try {
            if (context == null) {
                context = SollavoApplication.getAppContext();
            }
            try {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                    ServerLogHelper.getInstance(context).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP,
                            show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            setLastAction(Constants.ACTION_STOP);

            Intent service = new Intent(context, PlaybackService.class);
            service.setAction(Constants.ACTION_STOP);
            // These keys are plain string literals rather than Constants, so the service must read
            // the same spellings.
            service.putExtra("isStationSwitch", stopParams.getStationSwitch());
            service.putExtra("keepBuffering", stopParams.getKeepBuffering());
            service.putExtra("forceFocusAbandon", stopParams.getReleaseFocus());

            // Runs on the calling thread while the intent is only posted, so the show is already
            // cleared when the service handles STOP.
            clearShowIfNeeded(clearPlayedShow);

            startService(context, service, stopParams.isAlarm());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or posting falls back to stopping an existing service
            // instance directly.
            if (PlaybackService.getInstance() != null) { //to stop service if it exists
                PlaybackService.getInstance().stopSelf();
            }
        }
    }

    /**
     * The played show is kept for on-demand-only clients; if reading the client features throws,
     * the flag stays false and the show is cleared.
     */
    public static void clearShowIfNeeded(boolean clearPlayedShow) {
        if (clearPlayedShow) {
            boolean isOnDemandOnly = false;
            try {
                isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isOnDemandOnly) {
                Logger.logD("ServiceHelper: Clear now playing show");
                PlaybackDataStore.getInstance().setPlayedShow(null);
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    public static void nextButtonPressed(Context context) {
        Logger.logD("ServiceHelper: Next button pressed");

        setLastAction(Constants.ACTION_PLAY);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_SKIP_TO_NEXT);
        service.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, false);

        startPlayingTime = System.currentTimeMillis();
        startService(context, service, false);
    }

    @SuppressLint("StringFormatInvalid")
    public static void previousButtonPressed(Context context) {
        Logger.logD("ServiceHelper: Previous button pressed");

        setLastAction(Constants.ACTION_PLAY);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_SKIP_TO_PREVIOUS);
        service.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, false);

        startPlayingTime = System.currentTimeMillis();
        startService(context, service, false);
    }

    /**
     * Any action other than SKIP_TO_NEXT is logged as PREVIOUS; the raw action string becomes the
     * last action.
     */
    public static void skipTo(Context context, String action, PlayerWrapper.State state) {
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ServerLogHelper.PlayAction playAction;
                if (Constants.ACTION_SKIP_TO_NEXT.equals(action)) {
                    playAction = ServerLogHelper.PlayAction.ACTION_NEXT;
                } else {
                    playAction = ServerLogHelper.PlayAction.ACTION_PREVIOUS;
                }
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(playAction, show.getStreamUrl(), show.getName(),
                        show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setLastAction(action);
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(action);
        // PlayerWrapper.State is an enum and therefore Serializable, which is how it travels as an
        // extra.
        service.putExtra(Constants.PLAYBACK_STATE_KEY, state);

        startService(context, service, false);
    }

    /**
     * Bypasses startService: the intent is started immediately on the calling thread, with no
     * alarm route; running in the background is only logged.
     */
    public static void startSleepTimer(Context context, long eta) {
        Logger.logD("ServiceHelper: Start sleep timer");

        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_SLEEPTIMER_START);
        service.putExtra("sleepTimerTime", eta);
        if (SollavoApplication.isAppBackground()) {
            Logger.logD("Application is trying to start Sleep Timer in the background");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start foreground service");
        } else {
            context.startService(service);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start service");
        }
    }

    /**
     * Same dispatch path as startSleepTimer, with no extras.
     */
    public static void stopSleepTimer(Context context) {
        Logger.logD("ServiceHelper: Stop sleep timer");
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_SLEEPTIMER_STOP);

        if (SollavoApplication.isAppBackground()) {
            Logger.logD("Application is trying to stop Sleep Timer in the background");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start foreground service");
        } else {
            context.startService(service);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start service");
        }

    }

    /**
     * Zero when no service instance exists.
     */
    public static int getPosition() {
        int position = 0;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            position = playbackService.getPosition();
        }

        return position;
    }

    /**
     * Zero when no service instance exists.
     */
    public static int getDuration() {
        int duration = 0;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            duration = playbackService.getDuration();
        }
        return duration;
    }

    /**
     * show must be non-null: the log call is guarded, but the intent extras below dereference it
     * outside the try.
     */
    public static void changePlayedShow(Context context, ServerLogHelper.PlayAction action, ShowModel show) {
        Logger.logD("ServiceHelper: Change played show");

        try {
            ServerLogHelper.getInstance(context).sendPlaybleLog(action, show.getStreamUrl(), show.getName(),
                    show.isLive() && show.isEndless());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded as PREPARE although the intent action is CHANGE_URL.
        setLastAction(Constants.ACTION_PREPARE);
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(Constants.ACTION_CHANGE_URL);
        service.putExtra(Constants.STREAM_URL_KEY, show.getStreamUrl());
        // Unlike play, an empty preroll URL is omitted, not only a null one.
        if (!TextUtils.isEmpty(show.getPrerollUrl())) {
            service.putExtra(Constants.PREROLL_URL_KEY, show.getPrerollUrl());
        }
        service.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();

        startService(context, service, false);
    }

    /**
     * Posts to the main looper, so callers on any thread are accepted; a null context makes the
     * posted runnable do nothing.
     */
    private static void startService(Context context, Intent service, boolean fromAlarm) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (context != null) {
                // Read when the runnable runs, not when startService was called, so a stop posted
                // just before can change the outcome.
                boolean isPlayerActive = isPlaying() || isBuffering();

                // On Android 12+ a foreground service can't be started from the background, so use an alarm instead
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !fromAlarm && !isPlayerActive
                        && (SollavoApplication.isAppBackground() || !GcmRegisterUtils.checkAppInForeground(context))) {

                    // Example: Android 13, app in background, player idle, not from an alarm, so
                    // the intent is handed to PlaybackAlarmManager; if the player were PLAYING it
                    // would start directly as a foreground service.
                    PlaybackAlarmManager.INSTANCE.startPlaybackAlarm(context, service);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    context.startForegroundService(service);
                    Logger.logD("PlaybackServiceHelper: Start foreground service");

                } else {

                    context.startService(service);
                    Logger.logD("PlaybackServiceHelper: Start service");

                }
            }
        });
    }

    public static String getLastAction() {
        return lastAction;
    }

    /**
     * Also persisted, while getLastAction reads only the static field, which starts as null in
     * each new process.
     */
    public static void setLastAction(String lastAction) {
        PlaybackServiceHelper.lastAction = lastAction;
        PreferenceSettings.getInstance().setLastPlayedAction(PlaybackServiceHelper.lastAction);
    }

    public static long getStartPlayingTime() {
        return startPlayingTime;
    }

}

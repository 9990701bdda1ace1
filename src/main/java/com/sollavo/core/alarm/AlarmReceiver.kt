/*
 * Receives broadcasts that carry either a playback command or a wake-up or reminder alarm.
 * onReceive creates the notification helper and then routes by action. Playback actions are copied
 * into an intent for PlaybackService. Anything else goes to handleAlarmIntent. A reminder only
 * posts a notification. A wake-up alarm takes a wake lock, registers a station-switch listener and
 * calls startAlarm. startAlarm picks the alarm station, the cached current show or a network
 * request, then posts the alarm notification, sets the volume and arms the stop timer and the next
 * alarm.
 */
package com.sollavo.core.alarm

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.sollavo.core.alarm.worker.AlarmWorker
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.ShowModel
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.requests.CurrentShowRequest
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.AlarmActivity
import com.sollavo.v2.activities.SplashActivity
import com.sollavo.v2.auto.StationSwitcher
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.WakeLocker
import com.bralevio.v2.rc.R

public class AlarmReceiver : BroadcastReceiver() {

    /**
     * Created anew at the start of each onReceive, before any handler runs. handleAlarmIntent and
     * startAlarm dereference it with !!, so calling them without going through onReceive throws.
     */
    private var notificationHelper: NotificationHelper? = null

    ///
    /// Setup Alarm's volume based on stored settings value
    ///
    private fun configAlarmVolume(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val alarmsVolume: Int = PreferenceSettings.getInstance().readAlarmVolume(context)

        Logger.logD("AlarmReceiver: Set Alarm volume to $alarmsVolume")
        // The stored value is passed straight in as an index for the music stream, not the alarm
        // stream. Flags of 0 mean no volume UI is shown.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            alarmsVolume,
            0
        )
    }

    private fun handleAlarmIntent(context: Context, intent: Intent) {
        // A reminder needs a TITLE_KEY extra, because a missing title throws on title!!.
        // MESSAGE_KEY is only logged.
        if (intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false)) {
            val title = intent.getStringExtra("TITLE_KEY")
            val message = intent.getStringExtra("MESSAGE_KEY")

            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message))

            notificationHelper!!.showAlarmNotification(title!!, SplashActivity::class.java, false)
        } else {
            // The listener starts playback when startAlarm switches to the alarm station.
            // startAlarm itself starts playback only when no switch happened, so the listener has
            // to be in place before startAlarm is called.
            Logger.logD("AlarmReceiver: now should launch the alarm activity")

            // Step 1: Power up device with "WakeLock"
            WakeLocker.getInstance().acquire(context)

            // Step 2: Store context in [AlarmWakeUpManager]
            AlarmWakeUpManager.getInstance().setContext(context)

            // Step 3: Setup switch station listener (via [StationSwitcher])
            StationSwitcher.getInstance(null).setOnStationSwitchedListener {
                // Handle station switched event
                Logger.logD("AlarmReceiver: Received current show after station switch.")
                // Checking isPlaying avoids a second playLive call while the stream is already
                // playing or buffering.
                if (!isPlaying()) {
                    Logger.logD("AlarmReceiver: Start play")
                    PlaybackServiceHelper.playLive(context, true)
                }
            }

            // Step 4: Handle different scenarios to start alarm:
            // 4.1: Try to start play alarm station if needed
            // 4.2: Start play current show if it exists
            startAlarm(context)
        }
    }

    /**
     * Rebuilds the broadcast as a PlaybackService intent with the same action and extras, so the
     * service gets the command as if it had been started directly. It is started as a foreground
     * service, which on API 26+ obliges the service to call startForeground shortly afterwards.
     */
    private fun handlePlaybackIntent(context: Context, intent: Intent) {
        Logger.logD("AlarmReceiver: This is a playback alarm. Probably app is in the background and it's Android 12+")
        val playbackIntent = Intent(context, PlaybackService::class.java)
        playbackIntent.action = intent.action
        val extras = intent.extras
        if (extras != null) {
            playbackIntent.putExtras(extras)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(playbackIntent)
        }
    }

    /**
     * A null action, or any action not in this list, gives false, so the broadcast is treated as a
     * wake-up or reminder alarm.
     */
    private fun isPlaybackAlarm(action: String?): Boolean {
        return when(action) {
            Constants.ACTION_RESUME,
            Constants.ACTION_SLEEPTIMER_START,
            Constants.ACTION_PAUSE,
            Constants.ACTION_SKIP_TO_NEXT,
            Constants.ACTION_STOP,
            Constants.ACTION_SLEEPTIMER_STOP,
            Constants.ACTION_SKIP_TO_PREVIOUS,
            Constants.ACTION_VOLUME_SET,
            Constants.ACTION_MUTE,
            Constants.ACTION_UNMUTE,
            Constants.ACTION_PLAY,
            Constants.ACTION_CHANGE_URL,
            Constants.ACTION_PREPARE -> true
            else -> false
        }
    }

    /**
     * Playback counts as active if the service instance reports playing, or if the helper reports
     * playing or buffering. A null service instance gives false instead of throwing.
     */
    private fun isPlaying(): Boolean {
        return PlaybackService.instance?.isPlaying() ?: false ||
                PlaybackServiceHelper.isPlaying() ||
                PlaybackServiceHelper.isBuffering()
    }

    private fun onHandleIntent(context: Context, intent: Intent) {
        val params: MutableMap<String, Any?> = HashMap()
        for (key in intent.extras!!.keySet()) {
            params[key] = intent.extras!![key]
        }
        try {
            val data = Data.Builder()
                .putAll(params)
                .build()
            val oneTimeWorkRequest = OneTimeWorkRequest.Builder(AlarmWorker::class.java)
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requests the show for the currently stored station, caches it in SollavoDataStore and starts
     * live playback if nothing is active yet. On failure the callback sends the same request
     * again, and this repeats until one attempt succeeds.
     */
    private fun requestForCurrentShow(context: Context) {
        val currentShowRequest = CurrentShowRequest(SollavoDataStore.getInstance().currentStationId)
        currentShowRequest.send(object : ModelRequest.ResponseHandler {
            override fun onSuccess(request: ModelRequest, model: Model) {
                Logger.logD("AlarmReceiver: Received current show")
                // The cast throws ClassCastException if the response model is not a ShowModel.
                val showModel = model as ShowModel
                SollavoDataStore.getInstance().setCurrentShow(showModel)

                if (!isPlaying()) {
                    Logger.logD("AlarmReceiver: Start Playing")
                    PlaybackServiceHelper.playLive(context, true)
                }
            }
            override fun onFailure(request: ModelRequest, error: Throwable, content: String) {
                Logger.logD("AlarmReceiver: Failed to receive current show. retry request")
                requestForCurrentShow(context)
            }
        })
    }

    private fun startAlarm(context: Context) {
        // Switch to the alarm's station if it's defined
        val alarmStationSwitched = StationSwitcher.getInstance(null).playSelectedStation(
            PreferenceSettings.getInstance().alarmsStation,
            true
        )

        // A false result from playSelectedStation means no switch took place, so the
        // station-switch listener will not start playback. The cached current show, or a request
        // for it, is used instead.
        if (!alarmStationSwitched) {
            // If [alarmStationSwitched] is false, play the current show or request it first
            if (SollavoDataStore.getInstance().currentShow != null) {
                if (!isPlaying()) {
                    PlaybackServiceHelper.playLive(context, true)
                }
                Logger.logD("AlarmReceiver: Current show exists. Start Playing")
            } else {
                // No current show yet, so request it and start playing once it arrives
                Logger.logD("AlarmReceiver: Current show not exists. Request for current show")
                requestForCurrentShow(context)
            }
        }

        // Show the notification with "Sounding the alarm" type
        val alarmText = LocaleUtils.getInstance().getString(R.string.alarm_notification_text)
        // The localized template gets the current station name put into its format specifier, and
        // tapping the notification opens AlarmActivity.
        notificationHelper!!.showAlarmNotification(
            String.format(alarmText, SollavoDataStore.getInstance().currentStationName),
            AlarmActivity::class.java,
            true
        )
        configAlarmVolume(context)

        // Start the process of stop the alarm by timer
        AlarmWakeUpManager.getInstance().isProrogue = false
        // isProrogue is cleared first, so configureStopTimer sees it as false for this new alarm.
        AlarmWakeUpManager.getInstance().configureStopTimer()

        // A false result means no further alarm was scheduled, so the stored flag is cleared to
        // match.
        if (!AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed()) {
            Logger.logD("AlarmReceiver: Next Alarm NOT exists. ")
            PreferenceSettings.getInstance().isAlarmExists = false
        }
    }

    /**
     * The alarm path posts notifications through the helper, so it is created before routing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Logger.logD("AlarmReceiver: onReceive has been called")
        notificationHelper = NotificationHelper(context)

        if (isPlaybackAlarm(intent.action)) {
            handlePlaybackIntent(context, intent)
        } else {
            handleAlarmIntent(context, intent)
        }

        // The result code only has meaning when the broadcast was sent as an ordered broadcast.
        resultCode = Activity.RESULT_OK
    }
}

package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.alarm.AlarmReceiver;
import com.sollavo.core.notification.NotificationHelper;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.Calendar;

/**
 * The wake-up alarm: it schedules the alarm with AlarmManager to AlarmReceiver, stops the ringing after a while,
 * and snoozes.
 */
public class AlarmWakeUpManager {

    /**
     * Intent extra read back by the receiver; true marks the ringing as a snoozed reminder rather
     * than the daily alarm.
     */
    public static final String IS_REMINDER_ALARM = "IS_REMINDER_ALARM";
    /** The alarm rings (plays) this long unless it is dismissed or snoozed first. */
    static final long STOP_DELAY_MS = 30 * 60_000L;
    /**
     * Snooze time, 10 * 60,000 = 600,000 ms.
     */
    static final long SNOOZE_DELAY_MS = 10 * 60_000L;
    /**
     * Every alarm uses this code and the same receiver, and extras don't count when PendingIntents
     * are matched, so a snooze replaces the pending daily alarm and one cancel removes either.
     */
    private static final int ALARM_REQUEST_CODE = 7;

    private static AlarmWakeUpManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setContext; scheduling, cancelling and the stop timer's playback stop all need it
     * set first.
     */
    private Context context;
    private final Runnable stopRinging = () -> {
        Logger.logD("AlarmWakeUpManager: the alarm rang long enough, stop it");
        stopAlarm();
        PlaybackServiceHelper.stop(context);
    };
    /** Whether the alarm that rings now was put off (snoozed). */
    private boolean prorogue;

    public static synchronized AlarmWakeUpManager getInstance() {
        if (instance == null) {
            instance = new AlarmWakeUpManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isProrogue() {
        return prorogue;
    }

    public void setProrogue(boolean prorogue) {
        this.prorogue = prorogue;
    }

    public void configureStopTimer() {
        // Removing first keeps a single stop queued, so calling this again restarts the full 30
        // minutes.
        handler.removeCallbacks(stopRinging);
        handler.postDelayed(stopRinging, STOP_DELAY_MS);
    }

    /** The alarm stops ringing: its stop timer and its notification go. */
    public void stopAlarm() {
        handler.removeCallbacks(stopRinging);
        if (context != null) {
            new NotificationHelper(context).cancelAlarmNotification();
        }
    }

    /** Playback stops and the alarm rings again after the snooze time. */
    public void snoozeAlarm(boolean reminder) {
        // The flag stays set until setProrogue(false) clears it.
        prorogue = true;
        PlaybackServiceHelper.stop(context);
        schedule(System.currentTimeMillis() + SNOOZE_DELAY_MS, reminder);
    }

    /** While the alarm is on, it is scheduled for its next time; when it is off, a set alarm goes and this is false. */
    public boolean setupNextAlarmIfNeed() {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        if (!settings.isAlarmExists()) {
            // Matches whichever alarm is pending, a snoozed reminder included, because the extra
            // is not compared.
            alarmManager().cancel(pendingIntent(false));
            return false;
        }
        schedule(nextAlarmTime(System.currentTimeMillis(), settings.getAlarmTime()), false);
        return true;
    }

    /** The first time after now at that minute of the day. */
    static long nextAlarmTime(long now, int minuteOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries over month and year ends and keeps the wall-clock time across a
        // daylight-saving change.
        if (calendar.getTimeInMillis() <= now) calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

    private void schedule(long at, boolean reminder) {
        // Wakes the device and fires at the exact time even in Doze.
        alarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent(reminder));
        Logger.logD("AlarmWakeUpManager: alarm set for " + at);
    }

    private PendingIntent pendingIntent(boolean reminder) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(IS_REMINDER_ALARM, reminder);
        // FLAG_UPDATE_CURRENT writes the new reminder extra into an existing PendingIntent;
        // Android 12 and later require a mutability flag.
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}

package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bralevio.v2.rc.R;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.alarm.AlarmReceiver;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.core.player.worker.WorkerHelper;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.SettingsFragment;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** J19, J20, J30: the wake-up alarm that the settings page sets, and playback started from the background. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    @Rule
    public AppRule rule = new AppRule();

    private final PreferenceSettings settings = PreferenceSettings.getInstance();

    private ShadowAlarmManager alarms() {
        // The shadow lists and fires alarms without real time passing.
        return shadowOf((AlarmManager) rule.phone.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The main screen's settings page, with the full-screen ad that the page change shows closed. */
    private SettingsFragment openSettings() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        rule.phone.settle();
        TabsBaseActivity main = (TabsBaseActivity) rule.phone.top();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tab is found by its text, not by its index.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Settings".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        rule.phone.settle();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    /** The row with that title on the settings page. */
    private static View row(SettingsFragment page, String title) {
        // Only rows laid out on screen are children, so a row scrolled out of view is not found.
        for (int i = 0; i < page.getListView().getChildCount(); i++) {
            View row = page.getListView().getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static String value(SettingsFragment page, String title) {
        return ((TextView) row(page, title).findViewById(R.id.preference_value)).getText().toString();
    }

    private void pickStation(SettingsFragment page, int position) throws Exception {
        row(page, "Alarm station").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        rule.phone.settle();
    }

    /** The phone's clock reaches the next wake-up alarm, which it fires. */
    private void alarmTimeComes() throws Exception {
        // This fires the earliest scheduled alarm, so an alarm must already be scheduled.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        rule.phone.waitSeconds(2);
    }

    private String streamUrl() {
        return rule.server.getUrl() + "/streams/live.wav";
    }

    @Test
    public void settingsRowsShowTheirValues() throws Exception {
        // The alarm time is in minutes since midnight: 6 * 60 + 5 = 365 shows as 06:05.
        settings.setAlarmTime(6 * 60 + 5);
        SettingsFragment page = openSettings();
        assertEquals("06:05", value(page, "Alarm time"));
        // With no station picked, the row reads "Current station".
        assertEquals("Current station", value(page, "Alarm station"));

        pickStation(page, 1);
        assertEquals("Sollavo Talk", value(page, "Alarm station"));
        // The row shows the station's name, while its id is what gets stored.
        assertEquals("sollavo-talk", settings.getAlarmsStation());
    }

    @Test
    public void alarmSetOnTheSettingsPageRingsWithTheAlarmStationUntilDismissed() throws Exception {
        SettingsFragment page = openSettings();
        pickStation(page, 1);
        row(page, "Alarm time").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        // The picked time is kept only once the positive button is pressed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alarm is switched on after the time is set, so it is scheduled for 06:30.
        row(page, "Wake-up alarm").performClick();
        rule.phone.settle();
        assertEquals("06:30", value(page, "Alarm time"));
        assertTrue(settings.isAlarmExists());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // The screen is stopped so that the alarm rings with the app in the background.
        rule.phone.activities.peek().pause().stop();
        alarmTimeComes();
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals("sollavo-talk", SollavoDataStore.getInstance().getCurrentStationId());
        assertTrue(rule.phone.notifications().contains("Sollavo Radio / Wake up! Sollavo Talk is playing"));
        // Ringing schedules the next alarm at the same minute.
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("the next alarm is set", 30, at.get(Calendar.MINUTE));

        rule.phone.tapNotification("Wake up!");
        rule.phone.settle();
        AlarmActivity ringing = (AlarmActivity) rule.phone.top();
        assertEquals("Sollavo Talk", ((TextView) ringing.findViewById(R.id.alarm_station)).getText().toString());
        ringing.findViewById(R.id.alarm_dismiss).performClick();
        rule.phone.settle();
        // Dismissing returns to the main screen and removes the notification, while playback goes
        // on.
        assertTrue(rule.phone.top() instanceof TabsBaseActivity);
        assertTrue(rule.phone.notifications().stream().noneMatch(n -> n.contains("Wake up!")));
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void snoozeStopsTheAlarmWhichRingsAgainAfterTheSnoozeTime() throws Exception {
        // The alarm is switched on first, because setupNextAlarmIfNeed schedules nothing while it
        // is off.
        settings.setAlarmExists(true);
        AlarmWakeUpManager.getInstance().setContext(rule.phone.app);
        AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed();
        alarmTimeComes();
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());

        rule.phone.tapNotification("Wake up!");
        rule.phone.settle();
        rule.phone.top().findViewById(R.id.alarm_snooze).performClick();
        rule.phone.settle();
        // Snooze stops playback and clears the notification.
        assertFalse(PlaybackServiceHelper.isPlaying());
        assertTrue(rule.phone.notifications().isEmpty());
        assertTrue(AlarmWakeUpManager.getInstance().isProrogue());
        // The snooze alarm is due in more than 9 and at most 10 minutes, which allows for the time
        // spent since it was set.
        long in = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("in 10 minutes: " + in, in > 9 * 60_000 && in <= 10 * 60_000);

        alarmTimeComes();
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        // After the second ring there is exactly one wake-up notification, not one per ring.
        assertEquals(1, rule.phone.notifications().stream().filter(n -> n.contains("Wake up!")).count());
    }

    @Test
    public void nextAlarmIsTheNextTimeOfItsMinuteAndGoesWhenSwitchedOff() {
        AlarmWakeUpManager alarm = AlarmWakeUpManager.getInstance();
        alarm.setContext(rule.phone.app);
        settings.setAlarmExists(true);
        Calendar now = Calendar.getInstance();
        // This is minutes since midnight, the unit that setAlarmTime takes.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        // Two minutes ahead, wrapped past midnight: at 23:59, 1439 + 2 = 1441 % 1440 = 1. Part of
        // the current minute has already gone, so the gap is over 60 s and at most 120 s.
        settings.setAlarmTime((minute + 2) % (24 * 60));
        assertTrue(alarm.setupNextAlarmIfNeed());
        long in = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("later today: " + in, in > 60_000 && in <= 120_000);

        // This is one minute ago, so the next time is tomorrow. At 10:00:30 with 09:59 set, the
        // gap is 23 h 58 min 30 s.
        settings.setAlarmTime((minute + 24 * 60 - 1) % (24 * 60));
        assertTrue(alarm.setupNextAlarmIfNeed());
        in = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("tomorrow: " + in, in > 23 * 3600_000L && in <= 24 * 3600_000L);
        // Scheduling again replaces the earlier alarm rather than adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());

        settings.setAlarmExists(false);
        // When switched off it returns false and removes the scheduled alarm.
        assertFalse(alarm.setupNextAlarmIfNeed());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmReceiverHandsPlayerActionsToTheServiceAndShowsReminders() throws Exception {
        rule.phone.app.sendBroadcast(new Intent(rule.phone.app, AlarmReceiver.class)
                .setAction("com.sollavo.core.player.action.CHANGE_URL").putExtra("STREAM_URL_KEY", streamUrl()));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the intent off the list, so the later check sees only what
        // the reminder starts.
        Intent started = shadowOf(rule.phone.app).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.sollavo.core.player.action.CHANGE_URL", started.getAction());
        assertEquals(streamUrl(), started.getStringExtra("STREAM_URL_KEY"));
        // A player action shows no wake-up notification.
        assertTrue("no wake-up alarm rings", rule.phone.notifications().isEmpty());

        rule.phone.app.sendBroadcast(new Intent(rule.phone.app, AlarmReceiver.class)
                .putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true).putExtra("TITLE_KEY", "Your show starts"));
        shadowOf(Looper.getMainLooper()).idle();
        // A reminder starts no service; it only shows its notification.
        assertNull(shadowOf(rule.phone.app).getNextStartedService());
        assertEquals("[Sollavo Radio / Your show starts]", rule.phone.notifications().toString());
        rule.phone.tapNotification("Your show starts");
        rule.phone.settle();
        // Tapping the reminder opens the main screen.
        assertTrue(rule.phone.top() instanceof TabsBaseActivity);
    }

    @Test
    public void playRequestFromTheBackgroundGoesThroughAnAlarmAndPlays() throws Exception {
        // The app is in the background: none of its screens is started
        PlaybackServiceHelper.play(rule.phone.app, streamUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // No service is started directly. peek leaves the list as it is, and an alarm aimed at
        // AlarmReceiver is scheduled instead.
        assertNull(shadowOf(rule.phone.app).peekNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Within 2 s that alarm has fired and is gone, and playback has started.
        rule.phone.waitSeconds(2);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void silentPushStartsThePlaybackServiceThroughTheWorker() throws Exception {
        AppRule.installProviders();
        WorkerHelper.INSTANCE.startPlaybackWorker(rule.phone.app, new Intent(rule.phone.app, PlaybackService.class)
                .setAction("com.sollavo.core.player.action.PLAY").putExtra("STREAM_URL_KEY", streamUrl()));
        // the worker runs on WorkManager's threads, once its database is up: the phone waits for it up to 30 s
        for (int i = 0; i < 30 && PlaybackService.getInstance() == null; i++) rule.phone.settle();
        // Once the service exists, 2 s more let it reach PLAYING.
        rule.phone.waitSeconds(2);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
    }
}

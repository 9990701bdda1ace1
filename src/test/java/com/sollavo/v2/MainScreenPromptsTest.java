package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.rating.RatingPresenter;
import com.sollavo.v2.utils.PermissionUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/** J32-J36: the prompts that the main screen starts (battery, rating, notification permission, update, consent). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = StartRunner.PHONE_CLOCK_PACKAGES)
public class MainScreenPromptsTest {

    @Rule
    public AppRule rule = new AppRule();

    private TabsBaseActivity start() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        // Runs the work the screen posted while starting, so the prompts it opens are showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (TabsBaseActivity) rule.phone.top();
    }

    /** The showing dialog with a view of that text, or null. */
    private static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            // getShownDialogs keeps dialogs that were since dismissed, so only those still showing
            // are searched.
            if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // The match is case-insensitive and by containment: "Consent" finds a title as well as
            // a button, and the first such dialog is returned.
            if (!found.isEmpty()) return dialog;
        }
        return null;
    }

    /** Taps the button of that text. */
    private static void tap(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only a Button is tapped, since a title may hold the same text; get() throws when the
        // dialog has no such button.
        found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void firstRunOfThePhone() {
        // Clearing both preference files makes the app see a first run; the server address is set
        // again afterwards, as the clear removed the settings.
        rule.phone.app.getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).edit().clear().commit();
        rule.phone.app.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceSettings.getInstance().setServerUrl(rule.server.getUrl());
    }

    @Test
    public void batteryDialogYesOpensTheBatterySettingsOnce() throws Exception {
        firstRunOfThePhone();
        TabsBaseActivity activity = start();
        Dialog battery = dialogWith("Keep playing in the background");
        assertNotNull(battery);
        tap(battery, "Yes");
        Intent settings = shadowOf(rule.phone.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        // The settings screen must name the app's own package.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        // The screen is finished and dropped, so the next start is a new screen that must not ask
        // again.
        activity.finish();
        rule.phone.settle();
        start();
        assertNull(dialogWith("Keep playing in the background"));
    }

    @Test
    public void batteryDialogIsNotShownWhenTheAppIgnoresOptimisationOrWasAnsweredNo() throws Exception {
        firstRunOfThePhone();
        PowerManager power = (PowerManager) rule.phone.app.getSystemService(Context.POWER_SERVICE);
        // An app already ignoring battery optimisation is not asked.
        shadowOf(power).setIgnoringBatteryOptimizations(rule.phone.app.getPackageName(), true);
        start().finish();
        rule.phone.settle();
        assertNull(dialogWith("Keep playing in the background"));

        shadowOf(power).setIgnoringBatteryOptimizations(rule.phone.app.getPackageName(), false);
        start();
        tap(dialogWith("Keep playing in the background"), "No");
        // Drains every started activity; none of them may be the battery settings.
        for (Intent started; (started = shadowOf(rule.phone.app).getNextStartedActivity()) != null; ) {
            assertNotEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        }
        rule.phone.top().finish();
        rule.phone.settle();
        start();
        assertNull(dialogWith("Keep playing in the background"));
    }

    @Test
    public void ratingDialogShowsThreeDaysAfterTheFirstRunAndRateFallsBackToTheWebStore() throws Exception {
        TabsBaseActivity activity = start();
        assertNull(dialogWith("Enjoying the radio?"));
        // The clock moves on while the screen is stopped, and the restart checks the rating
        // schedule again.
        rule.phone.activities.peek().pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        rule.phone.activities.peek().restart().resume();
        tap(dialogWith("Enjoying the radio?"), "Rate");
        Intent rate = shadowOf(rule.phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // No app on the phone handles market links, so the web store address is opened.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), rate.getDataString());
    }

    @Test
    public void rateOpensTheStoreAppWhenThePhoneHasOne() {
        String market = "market://details?id=" + rule.phone.app.getPackageName();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        // The store activity and its market filter make the market link resolve.
        shadowOf(rule.phone.app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(rule.phone.app.getPackageManager()).addIntentFilterForActivity(store, filter);
        Intent[] opened = new Intent[1];
        new RatingPresenter(new RatingPresenter.RatingDialogClickListener() {
            // Only handleIntent is of use here: it receives the intent that createRateIntent
            // builds.
            public void onRateButtonClicked(android.content.DialogInterface d) {}
            public void onNeverButtonClick(android.content.DialogInterface d) {}
            public void onLaterButtonClick(android.content.DialogInterface d) {}
            public void handleIntent(Intent intent) {
                opened[0] = intent;
            }
        }).createRateIntent();
        assertEquals(market, opened[0].getDataString());
    }

    @Test
    public void ratingScheduleLaterWaitsThreeDaysAndNeverStopsIt() {
        RatingPresenter presenter = new RatingPresenter(null);
        assertFalse(presenter.canShowDialog());
        // One minute short of three days after the first run the dialog still may not show; at
        // three days it may.
        ShadowSystemClock.advanceBy(Duration.ofDays(3).minusMinutes(1));
        assertFalse(presenter.canShowDialog());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(presenter.canShowDialog());
        // false is "later": three more days from now; true is "never": not even 30 days on.
        presenter.scheduleNextLaunch(false);
        assertFalse(presenter.canShowDialog());
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertTrue(presenter.canShowDialog());
        presenter.scheduleNextLaunch(true);
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        assertFalse(presenter.canShowDialog());
    }

    @Test
    public void deniedNotificationPermissionShowsTheRationaleOnce() throws Exception {
        TabsBaseActivity activity = start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The first denial sets the rationale flag, so the app explains and asks again; the second
        // clears it, so no explanation follows.
        rule.phone.answerPermission(false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(dialogWith("Notifications are off"), "Allow");
        rule.phone.answerPermission(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogWith("Notifications are off"));
    }

    @Test
    public void permissionResultIsADenialWhenAnyPermissionIsDenied() throws Exception {
        PermissionUtils permissions = new PermissionUtils();
        // True means a denial: one denied permission is enough, whatever the others got.
        assertFalse(permissions.handlePermissionResult(Map.of(Manifest.permission.POST_NOTIFICATIONS, true)));
        assertTrue(permissions.handlePermissionResult(Map.of(Manifest.permission.POST_NOTIFICATIONS, false,
                Manifest.permission.RECORD_AUDIO, true)));
        shadowOf(rule.phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, the main screen asks for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void flexibleUpdateDownloadsAndRestartInstallsIt() throws Exception {
        // Version 506006 at priority 2, which takes the flexible flow.
        AppUpdateManager.publishUpdate(rule.phone.app, 506006, 2);
        Activity activity = start();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> restart = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(restart, "Restart", View.FIND_VIEWS_WITH_TEXT);
        restart.get(0).performClick();
        // Restart installs the update and stores its version as the last stable one.
        assertEquals(506006, PreferenceSettings.getInstance().requestLastStableVersion());
        assertEquals(506006, rule.phone.app.getSharedPreferences("play_store_stand_in", 0).getInt("installed", 0));
    }

    @Test
    public void priorityFourTakesTheImmediateFlowAndAVersionIsOfferedOnce() throws Exception {
        // The version already stored as last stable is not offered again, even at priority 4.
        PreferenceSettings.getInstance().storeLastStableVersion(506006);
        AppUpdateManager.publishUpdate(rule.phone.app, 506006, 4);
        start();
        assertNull(dialogWith("Updating to version"));
        AppUpdateManager.publishUpdate(rule.phone.app, 506007, 4);
        // Pausing and resuming makes the screen look for updates again and find 506007.
        rule.phone.activities.peek().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogWith("Updating to version 506007"));
    }

    @Test
    public void anImmediateUpdateUnderWayGoesOnWhenTheMainScreenStartsAgain() throws Exception {
        AppUpdateManager.publishUpdate(rule.phone.app, 506007, 4);
        start();
        Dialog flow = dialogWith("Updating to version 506007");
        assertNotNull(flow);
        // the main screen is gone while the update runs, and the user starts the app again
        rule.phone.top().finish();
        rule.phone.settle();
        start();
        // The latest dialog must be a new one shown by the new screen, still naming the update.
        Dialog resumed = ShadowDialog.getLatestDialog();
        assertNotSame(flow, resumed);
        ArrayList<View> text = new ArrayList<>();
        resumed.getWindow().getDecorView().findViewsWithText(text, "Updating to version 506007", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text.isEmpty());
    }

    @Test
    public void consentFormShowsWhileRequiredAndGoesOnceGiven() throws Exception {
        firstRunOfThePhone();
        // Marking the battery prompt as shown keeps it from appearing with the consent form on
        // this first run.
        PreferenceSettings.getInstance().setBatteryDialogDisplayed();
        start();
        tap(dialogWith("Consent"), "Consent");
        assertNull(dialogWith("Consent"));
        rule.phone.top().finish();
        rule.phone.settle();
        start();
        assertNull(dialogWith("Consent"));
    }
}

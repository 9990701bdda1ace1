package com.sollavo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlayerHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The phone under the app, for the start runner and the tests: it creates the activities and services that the app
 * starts, fires due alarms, delivers media keys and changes of audio focus, and tells the player's state.
 */
public class Phone {

    /**
     * The slice of time by which waitSeconds moves the clocks forward.
     */
    private static final long STEP_MS = 50;

    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> denials = new HashMap<>();
    /**
     * How far the phone's wall clock is ahead of the real one: the waited time. A wall-clock alarm is due when the
     * phone's clock has moved on from its setting as far as the alarm was set ahead; as the app reads the real clock,
     * the phone then lets that reach the alarm's time too.
     */
    private long wallClockAheadMs;
    /**
     * The wall-clock lead when an alarm was first seen, so its delay counts from then.
     */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> aheadWhenSet = new HashMap<>();
    /**
     * Compared as FilterComparison, that is by action, data, type, component and categories but
     * not extras.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private final Map<String, Integer> startIds = new HashMap<>();

    /**
     * The host's part: start what the app asked for, fire due alarms, drop finished activities; then wait for
     * answers from background threads until the main thread has had nothing to do for a second.
     */
    void settle() throws InterruptedException {
        // Twenty idle rounds in a row, each sleeping 50 ms, make the second of quiet; any host
        // work starts the count again, and 1000 rounds end it regardless.
        for (int round = 0, quiet = 0; round < 1000 && quiet < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (hostWork()) {
                quiet = 0;
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                Thread.sleep(50);
            }
        }
    }

    /** The host's part, once; true when there was something to do. */
    private boolean hostWork() throws InterruptedException {
        boolean acted = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
            acted = true;
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // A start with an intent that matches a bound one runs no command.
            if (binds.contains(new Intent.FilterComparison(next))) continue;
            startService(next);
            acted = true;
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A copy, since firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            aheadWhenSet.putIfAbsent(alarm, wallClockAheadMs);
            // For example an alarm seen with the lead at 0 and set 60 000 ms ahead of the real
            // clock becomes due once 60 s have been waited, as the lead then makes up the 60 000.
            long now = wall ? System.currentTimeMillis() + wallClockAheadMs - aheadWhenSet.get(alarm) : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                // Sleeps until the real clock reaches the trigger, so the app reads the alarm's
                // time; the max keeps a past trigger from giving a negative sleep.
                if (wall) Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
                if (alarm.operation != null) System.out.println("(phone: alarm goes off: " + shadowOf(alarm.operation).getSavedIntent() + ")");
                alarms.fireAlarm(alarm);
                acted = true;
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> service : new ArrayList<>(services.entrySet())) {
            int stopId = shadowOf(service.getValue().get()).getStopSelfId();
            // stopSelf() stops at once (id 0); stopSelf(id) only when id is the latest start; a
            // bound service is never destroyed here.
            if (shadowOf(service.getValue().get()).isStoppedBySelf() && (stopId == 0 || stopId == startIds.get(service.getKey()))
                    && binds.stream().noneMatch(bind -> bind.getIntent().getComponent().getClassName().equals(service.getKey()))) {
                services.remove(service.getKey()).destroy();
                acted = true;
            }
        }
        // Only finishing activities on top are dropped; one finishing below a live one waits until
        // it reaches the top.
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            Activity finished = activities.pop().pause().stop().destroy().get();
            // The activity below gets the result, then restarts and resumes.
            if (!activities.isEmpty()) deliverResult(finished, activities.peek().get());
            if (!activities.isEmpty()) activities.peek().restart().resume();
            acted = true;
        }
        return acted;
    }

    /** An activity started for a result hands its result to the one that started it. */
    private static void deliverResult(Activity finished, Activity caller) {
        try {
            // receiveResult throws when the finished activity was not started for a result by the
            // caller.
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started with startActivity: no result
        }
    }

    void startActivity(Intent intent) {
        ComponentName component = resolve(intent, true);
        // The permission prompt opens no activity; a test answers it with answerPermission.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("(phone: asks the user for " + String.join(", ",
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ")");
            return;
        }
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(intent.getAction())) {
            System.out.println("(phone: the speech recognizer listens)");
            // Kept so that speak can answer this request.
            speechRequest = intent;
            return;
        }
        if (component == null) {
            System.out.println("(phone: no app handles " + intent + ")");
            return;
        }
        // The screen on top pauses and stops before the new one is set up over it.
        if (!activities.isEmpty()) activities.peek().pause().stop();
        activities.push(Robolectric.buildActivity(load(component).asSubclass(Activity.class), intent).setup());
    }

    private void startService(Intent intent) {
        ComponentName component = resolve(intent, false);
        if (component == null) return;
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            // One service per class name: later starts reuse it and only run another command.
            controller = Robolectric.buildService(load(component).asSubclass(Service.class), intent).create();
            services.put(component.getClassName(), controller);
        }
        // stopSelf(startId) stops the service only when no start came after that one
        controller.withIntent(intent).startCommand(0, startIds.merge(component.getClassName(), 1, Integer::sum));
    }

    /**
     * Another app binds the app's service with that intent: the service is created if it does not run, gives its
     * binder, and runs on while it is bound. The bind starts no command.
     */
    IBinder bind(Intent intent) {
        ComponentName component = resolve(intent, false);
        // Nothing removes a bind, so a bound service keeps running until close.
        binds.add(new Intent.FilterComparison(intent));
        return services.computeIfAbsent(component.getClassName(),
                name -> Robolectric.buildService(load(component).asSubclass(Service.class), intent).create()).get()
                .onBind(intent);
    }

    private ComponentName resolve(Intent intent, boolean activity) {
        // An explicit component is used as it is, without a lookup.
        if (intent.getComponent() != null) return intent.getComponent();
        List<ResolveInfo> found = activity ? app.getPackageManager().queryIntentActivities(intent, 0)
                : app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) return null;
        // When several components match, the first is taken.
        ResolveInfo info = found.get(0);
        return info.activityInfo != null
                ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Class<?> load(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone ends the app's activities and services. */
    void close() {
        while (!activities.isEmpty()) activities.pop().pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity on top, or null. */
    Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** A media key pressed on a headset or a car: the phone hands it to the app's media button receiver. */
    void mediaButton(int keyCode) {
        // Sent to the receiver by class; only the key press is delivered, with no release.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private Intent speechRequest;

    /** The phone's speech recognizer hears the text and hands it to the activity that asked for it. */
    void speak(String text) {
        // The result goes to the activity now on top, with the request it sent.
        shadowOf(top()).receiveResult(speechRequest, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text))));
    }

    private NetworkInfo network;

    /** The phone's network goes off, or comes back as it was; the connectivity manager tells the app it changed. */
    void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved only when it goes off, and turning it on restores that one.
        if (!on && manager.getActiveNetworkInfo() != null) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The user picks a cast device in the route chooser: its media route is selected. */
    void cast(String device) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (route.getName().equals(device)) {
                route.select();
                return;
            }
        }
        // A misspelt device name fails the test instead of doing nothing.
        throw new IllegalStateException("the phone finds no cast device " + device);
    }

    /** The user stops casting in the route controller: the cast route is unselected. */
    void castEnd() {
        MediaRouter.getInstance(app).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
    }

    /** Another app takes the audio focus (AUDIOFOCUS_LOSS...) or gives it back (AUDIOFOCUS_GAIN). */
    void focus(int change) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The change reaches the listener of the app's latest focus request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    /**
     * Lets the phone's time run on by that many seconds, a little at a time, so that the app's background threads
     * (the player's among them) keep up with it.
     */
    void waitSeconds(double seconds) throws InterruptedException {
        settle();
        // A 0.12 s wait runs steps of 50, 50 and 20 ms; the seconds are truncated to whole
        // milliseconds.
        for (long left = (long) (seconds * 1000); left > 0; left -= STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(STEP_MS, left), TimeUnit.MILLISECONDS);
            // The wall-clock lead grows by the same slice as the main looper's clock.
            wallClockAheadMs += Math.min(STEP_MS, left);
            hostWork();
            // The other live loopers run their due work, so background handlers keep pace.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            // A real millisecond for the threads that have no looper.
            Thread.sleep(1);
        }
        settle();
    }

    /** The player's state and position, as the app reads them. */
    String player() {
        int position = PlaybackServiceHelper.getPosition() / 1000;
        // A position of 125 000 ms reads as the state, then 2:05.
        return PlaybackServiceHelper.getPlaybackState() + " " + position / 60 + ":" + String.format("%02d", position % 60);
    }

    /** The playback service's player, or null while the service has none. */
    static PlayerHelper playerHelper() throws Exception {
        if (PlaybackService.getInstance() == null) return null;
        // The field behind the Kotlin lazy property; isInitialized lets this read return null
        // without creating the manager.
        Field delegate = PlaybackService.class.getDeclaredField("playbackManager$delegate");
        delegate.setAccessible(true);
        kotlin.Lazy<?> manager = (kotlin.Lazy<?>) delegate.get(PlaybackService.getInstance());
        if (!manager.isInitialized()) return null;
        Field helper = manager.getValue().getClass().getDeclaredField("playerHelper");
        helper.setAccessible(true);
        return (PlayerHelper) helper.get(manager.getValue());
    }

    /** The address that the app's player plays, or null while the playback service has no player. */
    static String stream() throws Exception {
        PlayerHelper helper = playerHelper();
        return helper == null ? null : helper.getDataSource();
    }

    /** The phone's clock moves on by that many days. */
    void days(int days) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofDays(days));
        // Lets the app react to what is due at the new time.
        settle();
    }

    /**
     * The user answers the system's permission prompt that the top activity asked for. After a first denial the
     * system tells the app to show a rationale; after a second it does not.
     */
    void answerPermission(boolean allow) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                        denials.merge(permission, 1, Integer::sum) == 1);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The results go straight to the activity; granted permissions stay granted for the app.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user taps the posted notification whose title or text holds that text: its intent is sent. */
    void tapNotification(String text) throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Title and text are joined, so the text may be in either; a missing one reads as
            // "null".
            if ((notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                // Only the first matching notification is tapped.
                notification.contentIntent.send();
                return;
            }
        }
        throw new IllegalStateException("no notification: " + text);
    }

    /** The app's posted notifications: their titles and texts. */
    List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }
}

package com.sollavo.v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.worker.WorkerHelper;
import com.sollavo.stubs.RadioServer;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start runner: does the host's part (the phone) for the app under Robolectric.
 * It launches SplashActivity, creates the activities and services that the app starts, fires due alarms,
 * follows an optional script (-Dscript=FILE, one step a line) and, after each step, prints the screen's
 * visible text and saves a screenshot under target/screens/.
 * Steps: tap ID [N] | tap-text TEXT | type ID TEXT | back | wait SECONDS | home (the app goes to the background)
 * | front (it comes back) | media-button KEY (PLAY, PAUSE, STOP, NEXT, PREVIOUS, HEADSETHOOK)
 * | focus-loss [transient|duck] (another app takes the audio focus) | focus-gain (it gives it back)
 * | days N (the phone's clock moves on) | permission allow|deny (the answer to the system's permission prompt)
 * | store-update VERSION PRIORITY (the Play Store publishes an update of the app)
 * | notification TEXT (the user taps the notification that holds TEXT) | push ACTION (a silent push with a player action)
 * | auto (Android Auto connects and shows the root's children) | auto-open ID | auto-play ID | auto-search QUERY
 * | auto-next | auto-previous (the car's buttons)
 * | network off|on (the phone loses its network, and with it the server, or gets it back)
 * | cast NAME (the user picks a cast device) | cast-end (stops casting)
 * | speak TEXT (the speech recognizer's answer)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = StartRunner.PHONE_CLOCK_PACKAGES)
public class StartRunner {

    /** App code that reads the wall clock as the phone's clock, which the `days` step moves (Robolectric's SystemClock). */
    static final String PHONE_CLOCK_PACKAGES = "com.sollavo.v2.dialogs.rating";

    private final Phone phone = new Phone();
    private Car car;
    /** What the car shows after its step. */
    private List<MediaItem> carItems = new ArrayList<>();
    private int step = 0;
    private RadioServer server;
    private int toastsShown = 0;

    @Test
    public void run() throws Exception {
        // The phone's log, which stubs/bin/logcat dumps
        String logBuffer = System.getenv("LOGCAT_BUFFER");
        // The log goes to the buffer file with autoflush, so each line is in the file as soon as
        // it is written.
        if (logBuffer != null) ShadowLog.stream = new PrintStream(new FileOutputStream(logBuffer), true);
        String data = System.getProperty("data");
        // -Ddata picks the server's data folder; without it the default data is served.
        server = RadioServer.start(data == null ? RadioServer.DEFAULT_DATA : new File(data));
        PreferenceSettings.getInstance().setServerUrl(server.getUrl());
        // The live stream API is served by the same server.
        PreferenceSettings.getInstance().setTritonUrl(server.getUrl() + "/api/livestream?version=1.9");
        AppRule.installProviders();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(phone.app, SplashActivity.class);
        phone.startActivity(launch);
        phone.settle();
        // The first screen is printed before any step; without a script the run ends there.
        show("start");
        String script = System.getProperty("script");
        if (script == null || script.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            act(line);
            // Each step settles before the screen is printed.
            phone.settle();
            show(line);
        }
    }

    private void act(String line) throws Exception {
        // The command is the first word; the rest stays whole, so a text may hold spaces.
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": {
                // tap ID [N]: the N-th visible view with that id (the first if N is left out)
                String[] idNth = arg.split("\\s+");
                // A one-element array lets the lambda count the matches; the N-th visible match in
                // depth-first order is tapped. N of 0 or more than the matches finds nothing and
                // ends the run. Views with no id (0 or less) never match.
                int[] seen = {idNth.length > 1 ? Integer.parseInt(idNth[1]) : 1};
                click(find(screen(), v -> v.getId() > 0 && idNth[0].equals(idName(v)) && --seen[0] == 0, "id " + arg));
                break;
            }
            case "tap-text":
                click(find(screen(), v -> v instanceof TextView && arg.equals(String.valueOf(((TextView) v).getText())), "text " + arg));
                break;
            case "type": {
                String[] idText = arg.split("\\s+", 2);
                View v = find(screen(), x -> x instanceof EditText && idText[0].equals(idName(x)), "field " + idText[0]);
                ((EditText) v).setText(idText.length > 1 ? idText[1] : "");
                break;
            }
            case "back": {
                Dialog dialog = topDialog();
                // Back goes to a showing dialog first, and only without one to the top activity.
                if (dialog != null) dialog.onBackPressed();
                else if (phone.top() != null) phone.top().onBackPressed();
                break;
            }
            case "home":
                // The top activity is paused, then stopped, as when the user goes home; front
                // restarts and resumes it.
                phone.activities.peek().pause().stop();
                break;
            case "front":
                phone.activities.peek().restart().resume();
                break;
            case "wait":
                phone.waitSeconds(Double.parseDouble(arg));
                break;
            case "media-button":
                // The name is tried with the MEDIA_ prefix first, then without it: PLAY gives
                // KEYCODE_MEDIA_PLAY, HEADSETHOOK gives KEYCODE_HEADSETHOOK.
                phone.mediaButton(KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + arg.toUpperCase()) != KeyEvent.KEYCODE_UNKNOWN
                        ? KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + arg.toUpperCase())
                        : KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase()));
                break;
            case "focus-loss":
                // Any argument other than transient or duck is a lasting loss.
                phone.focus(arg.equals("transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        : arg.equals("duck") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : AudioManager.AUDIOFOCUS_LOSS);
                break;
            case "speak":
                phone.speak(arg);
                break;
            case "network":
                phone.network(arg.equals("on"));
                server.setReachable(arg.equals("on"));
                break;
            case "focus-gain":
                phone.focus(AudioManager.AUDIOFOCUS_GAIN);
                break;
            case "days":
                phone.days(Integer.parseInt(arg));
                break;
            case "permission":
                phone.answerPermission(arg.equals("allow"));
                break;
            case "store-update": {
                String[] versionPriority = arg.split("\\s+");
                // Both the version and the priority must be given as numbers, or the step throws.
                AppUpdateManager.publishUpdate(phone.app, Integer.parseInt(versionPriority[0]), Integer.parseInt(versionPriority[1]));
                break;
            }
            case "notification":
                phone.tapNotification(arg);
                break;
            case "push":
                // A silent push: the push service's handler hands the player intent to the playback worker
                WorkerHelper.INSTANCE.startPlaybackWorker(phone.app, new Intent(phone.app, PlaybackService.class)
                        .setAction(arg.contains(".") ? arg : "com.sollavo.core.player.action." + arg));
                break;
            case "cast":
                phone.cast(arg);
                break;
            case "cast-end":
                phone.castEnd();
                break;
            case "auto":
                car = new Car(phone, Car.ANDROID_AUTO);
                carItems = car.connect();
                break;
            case "auto-open":
                // The car steps after auto need an earlier auto step to have connected the car.
                carItems = car.open(arg);
                break;
            case "auto-play":
                car.play(arg);
                break;
            case "auto-search":
                carItems = car.search(arg);
                break;
            case "auto-next":
            case "auto-previous":
                car.command(parts[0].equals("auto-next") ? "onNext" : "onPrevious");
                break;
            default:
                // An unknown step ends the run.
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** The window on top: a showing dialog, else the top activity. */
    private View screen() {
        Dialog dialog = topDialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        // Null when no activity is open; find then reports the view as not on the screen.
        return phone.top() == null ? null : phone.top().getWindow().getDecorView();
    }

    /** The dialog on top: the last shown one that still shows, or null. */
    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in the list, so the newest one still showing is looked for from
        // the end.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private String idName(View v) {
        try {
            // A view whose id has no resource name gets an empty name, which no script id matches.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private interface Match {
        boolean test(View v);
    }

    private static View find(View root, Match match, String what) {
        View found = root == null ? null : search(root, match);
        if (found == null) throw new IllegalStateException("not on the screen: " + what);
        return found;
    }

    private static View search(View v, Match match) {
        // A hidden view is skipped with all its children.
        if (!v.isShown()) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View v) {
        // A list's items are clicked through the list, since only performItemClick reaches its
        // item listener.
        if (v.getParent() instanceof AdapterView) {
            // an item of a list (a dialog's list among them): the list hands the click to its listener
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
            return;
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private void show(String title) throws Exception {
        step++;
        System.out.println("== step " + step + ": " + title);
        Activity top = phone.top();
        System.out.println("   activity: " + (top == null ? "none" : top.getClass().getSimpleName()));
        System.out.println("   player: " + phone.player());
        if (Phone.stream() != null) System.out.println("   stream: " + Phone.stream());
        for (MediaItem item : carItems) System.out.println("   car: " + Car.describe(item));
        // Car items are printed once, after the step that fetched them.
        carItems = new ArrayList<>();
        for (String notification : phone.notifications()) System.out.println("   notification: " + notification);
        // A toast is printed only if a new one has been shown since the last step.
        if (ShadowToast.shownToastCount() > toastsShown) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        if (top == null) return;
        View decor = top.getWindow().getDecorView();
        printText(decor);
        int w = decor.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(decor, canvas, w, h, false);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("   dialog:");
            printText(dialogView);
            // A half-black layer (alpha 0x80) dims the activity under the dialog.
            canvas.drawColor(0x80000000);
            // A dialog narrower than the screen is measured to wrap its content and drawn centred.
            draw(dialogView, canvas, w, h, dialog.getWindow().getAttributes().width != ViewGroup.LayoutParams.MATCH_PARENT);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are numbered step-01.png, step-02.png and so on.
        File file = new File(dir, String.format("step-%02d.png", step));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void draw(View view, Canvas canvas, int w, int h, boolean wrap) {
        int mode = wrap ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        int save = canvas.save();
        // Centres the view; a view measured to the full screen gets an offset of 0.
        canvas.translate((w - view.getMeasuredWidth()) / 2f, (h - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        // Undoes the translation, so the next view is drawn from the canvas's origin.
        canvas.restoreToCount(save);
    }

    private static void printText(View v) {
        // Only the text of visible views is printed, in depth-first order.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}

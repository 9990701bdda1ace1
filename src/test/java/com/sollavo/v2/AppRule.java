package com.sollavo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.RadioServer;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Each test: a data store that holds no models and no chosen station yet, no played show or last player action, the
 * server stand-in, which the app's server setting points at, and the phone, whose services and activities end with the
 * test.
 */
public class AppRule extends ExternalResource {

    public RadioServer server;
    public Phone phone;

    @Override
    protected void before() throws Throwable {
        // The data store is a process-wide singleton that outlives each test's app, so its private
        // models map and loading set are emptied here; otherwise one test's models or pending
        // loads would carry into the next.
        java.lang.reflect.Field models = DataStore.class.getDeclaredField("models");
        java.lang.reflect.Field loading = DataStore.class.getDeclaredField("loading");
        models.setAccessible(true);
        loading.setAccessible(true);
        ((java.util.Map<?, ?>) models.get(SollavoDataStore.getInstance())).clear();
        ((java.util.Set<?>) loading.get(SollavoDataStore.getInstance())).clear();
        SollavoDataStore.getInstance().setCurrentStation(null);
        PlaybackServiceHelper.setLastAction(null);
        // The phone's media routes and the cast device start anew with each test's app, as the framework's statics do
        for (java.lang.reflect.Field global : new java.lang.reflect.Field[]{
                androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal"),
                com.google.android.gms.cast.framework.CastContext.class.getDeclaredField("sharedInstance")}) {
            global.setAccessible(true);
            global.set(null, null);
        }
        PlaybackDataStore.getInstance().setPlayedShow(null);
        server = RadioServer.start(RadioServer.DEFAULT_DATA);
        // Written before the Phone is made, so the app points at this test's server from its first
        // start.
        PreferenceSettings.getInstance().setServerUrl(server.getUrl());
        phone = new Phone();
        // A phone whose user has answered the main screen's first-run prompts (consent form, battery optimisation)
        PreferenceSettings.getInstance().setBatteryDialogDisplayed();
        // This goes through phone.app, so it can only run after the Phone exists.
        phone.app.getSharedPreferences("ump_stand_in", 0).edit().putBoolean("obtained", true).apply();
        // Robolectric's log output goes to standard output, where it shows with the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Override
    protected void after() {
        phone.close();
        server.stop();
    }

    /** The server serves a copy of its data in the folder, whose client features also hold the given values. */
    public void serveFeatures(File folder, Map<String, Object> features) throws Exception {
        Path data = folder.toPath();
        // Files.walk lists a folder before its contents, so each directory is created before files
        // are copied into it. Files.copy fails on a file that already exists, so the folder must
        // not already hold this data.
        try (Stream<Path> files = Files.walk(RadioServer.DEFAULT_DATA.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(RadioServer.DEFAULT_DATA.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
            }
        }
        Path clientFeatures = data.resolve("api/clientFeatures.json");
        JSONObject json = new JSONObject(Files.readString(clientFeatures));
        // A given value replaces the feature of the same name; features not given keep the default
        // data's values.
        for (Map.Entry<String, Object> feature : features.entrySet()) json.put(feature.getKey(), feature.getValue());
        Files.writeString(clientFeatures, json.toString());
        // The server restarts on the copied folder and may get a new URL, so the server setting is
        // written again.
        server.stop();
        server = RadioServer.start(folder);
        PreferenceSettings.getInstance().setServerUrl(server.getUrl());
    }

    /** The phone's part at the app's start: it creates the app's content providers (androidx.startup's among them). */
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: WorkManager, which its provider starts, is not yet there (its statics outlive a test's app)
        java.lang.reflect.Field workManager = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        workManager.set(null, null);
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        org.robolectric.shadows.ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // Every provider the package manager lists for the app is created, in the order it lists
        // them.
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Runs the main looper until the condition holds (answers come from OkHttp's threads), at most 5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give at most 5 s of real time. Each round idles the main looper, so
        // answers posted from other threads run. The condition is checked once more after the
        // loop, so a condition met in the last round still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}

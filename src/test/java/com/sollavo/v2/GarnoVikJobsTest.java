package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.garnovik.GarnoVik;
import com.garnovik.bean.SessionEventBean;
import com.garnovik.bean.SessionRequest;
import com.garnovik.helper.PreferenceHelper;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J16 listening analytics: the server's client features turn GarnoVik on, and it keeps the sessions the user listens. */
@RunWith(RobolectricTestRunner.class)
public class GarnoVikJobsTest {

    @Rule
    public AppRule rule = new AppRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExpandedPlayerActivity player;

    /** Each test's app is a new process: the SDK's singletons start anew. */
    @Before
    public void newProcess() throws Exception {
        // Clearing the static INSTANCE field of each SDK singleton keeps an earlier test's SDK
        // state out of this one; a class here without such a field fails every test with
        // NoSuchFieldException.
        for (Class<?> sdk : new Class<?>[]{com.garnovik.GarnoVik.class, Class.forName("com.garnovik.Listeners"), PreferenceHelper.class}) {
            java.lang.reflect.Field instance = sdk.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The server's client features turn the audio SDK on; the main screen loads them, then the player screen prepares a show. */
    private void openPlayerWithTheSdkOn() throws Exception {
        rule.serveFeatures(folder.getRoot(), Map.of("audio_sdk_available", true, "audio_sdk_key", "key-1",
                "client_id", "client-1", "application_id", "app-1"));

        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        // The player screen opens only after the client features have arrived, so it finds the SDK
        // turned on.
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ShowModel show = new ShowModel(new JSONObject().put("id", "talk").put("name", "Talk").put("description", "About talk")
                .put("stream_url", rule.server.getUrl() + "/streams/talk.wav"));
        rule.phone.startActivity(new Intent(rule.phone.app, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show));
        // The second lets the player screen prepare the show before a test taps it; the screen is
        // already on top, as startActivity pushes it at once.
        rule.phone.waitSeconds(1);
        player = (ExpandedPlayerActivity) rule.phone.top();
    }

    private void tap(int id) throws Exception {
        player.findViewById(id).performClick();
        // Two seconds let the player and the SDK's threads act on the click before the next step.
        rule.phone.waitSeconds(2);
    }

    private static List<String> types(SessionRequest session) {
        List<String> types = new ArrayList<>();
        // The event types in the order the session holds them.
        for (SessionEventBean event : session.getSessionEvents()) types.add(event.getType());
        return types;
    }

    @Test
    public void playForwardSpeedHeadphonesPauseAndStopMakeOneClosedSession() throws Exception {
        openPlayerWithTheSdkOn();
        tap(R.id.player_play_pause);
        tap(R.id.player_forward);
        ((RecyclerView) player.findViewById(R.id.player_speeds)).getChildAt(4).performClick();
        // A plug state of 1 is logged as device_headphones_on.
        rule.phone.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        rule.phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        rule.phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        rule.phone.waitSeconds(1);
        // A pause leaves the session open; only the stop below closes it.
        assertTrue(PreferenceHelper.getInstance().getClosedSessions().isEmpty());
        tap(R.id.player_stop);

        List<SessionRequest> closed = PreferenceHelper.getInstance().getClosedSessions();
        assertEquals(1, closed.size());
        List<String> types = types(closed.get(0));
        // the seek pauses the playing player while it buffers the new position
        assertEquals(List.of("player_play", "player_pause", "player_forward", "player_play", "player_speed",
                        "device_headphones_on", "device_battery", "player_pause"),
                types.subList(types.indexOf("player_play"), types.size()));
        assertEquals("Talk", closed.get(0).getFileTitle());
        assertEquals(30, closed.get(0).getTotalDuration());
    }

    @Test
    public void aSessionClosedOfflineIsClosedWhenTheNetworkComesBack() throws Exception {
        openPlayerWithTheSdkOn();
        tap(R.id.player_play_pause);
        // Both the phone's network and the server go away, so the stop happens offline.
        rule.phone.network(false);
        rule.server.setReachable(false);
        tap(R.id.player_stop);
        // The session stopped offline is not closed but kept as the no-internet session until the
        // network returns.
        assertTrue(PreferenceHelper.getInstance().getClosedSessions().isEmpty());
        String id = PreferenceHelper.getInstance().getNoInternetCurrentSession().getId();

        rule.phone.network(true);
        rule.server.setReachable(true);
        rule.phone.settle();
        assertNull(PreferenceHelper.getInstance().getNoInternetCurrentSession());
        assertEquals(id, PreferenceHelper.getInstance().getClosedSessions().get(0).getId());
    }

    @Test
    public void aPlayerTakenFromTheSdkPausesWithoutIt() throws Exception {
        openPlayerWithTheSdkOn();
        tap(R.id.player_play_pause);
        // The SDK loses the player; the second tap must still pause playback without it.
        GarnoVik.getInstance().initPlayer(null);
        tap(R.id.player_play_pause);
        assertEquals(PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void anUncaughtExceptionStillReachesTheAppsOwnHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reported = new ArrayList<>();
        // Set before the SDK is turned on, so a handler the SDK puts in place afterwards finds
        // this one as the app's own.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> reported.add(throwable));
        try {
            openPlayerWithTheSdkOn();
            tap(R.id.player_play_pause);
            Throwable crash = new IllegalStateException("crash");
            // Whichever handler is the default now must hand on this crash exactly once and
            // unchanged.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), reported);
        } finally {
            // Restored so later tests in the same JVM keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aRepeatedWifiOnIsLoggedOnce() {
        PreferenceHelper.createInstance(rule.phone.app);
        SessionRequest session = new SessionRequest();
        for (String type : new String[]{"device_wifi_on", "device_wifi_on", "device_wifi_off", "device_wifi_on", "player_play", "player_play"}) {
            SessionEventBean event = new SessionEventBean();
            event.setType(type);
            session.addEvent(event);
        }
        // Only a device_wifi_on straight after another is dropped; one after device_wifi_off
        // stays, and a repeated player_play stays too.
        assertEquals(List.of("device_wifi_on", "device_wifi_off", "device_wifi_on", "player_play", "player_play"), types(session));
    }
}

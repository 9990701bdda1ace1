package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.player.chromecast.CastPlayerWrapper;
import com.sollavo.core.player.playback.PlayerWrapper;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlayerType;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.auto.PackageValidator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J17 Android Auto and J18 Chromecast, with the phone, the car and the cast device under the app. */
@RunWith(RobolectricTestRunner.class)
public class CarAndCastJobsTest {

    @Rule
    public AppRule rule = new AppRule();

    private static String shown(List<MediaItem> items) {
        List<String> texts = new ArrayList<>();
        for (MediaItem item : items) texts.add(Car.describe(item));
        return texts.toString();
    }

    private static String played() {
        // getPlayedShow() is null until something has played, so this is only called after a play.
        return PlaybackServiceHelper.getPlaybackState() + " " + PlaybackDataStore.getInstance().getPlayedShow().getName();
    }

    @Test
    public void androidAutoBrowsesSearchesPlaysAndSwitchesStations() throws Exception {
        Car car = new Car(rule.phone, Car.ANDROID_AUTO);
        assertEquals("[sollavo-fm \"Sollavo FM\" (folder), sollavo-talk \"Sollavo Talk\" (folder)]", shown(car.connect()));
        assertEquals("[sollavo-fm \"LIVE\" (playable), sollavo-fmOn_Demand \"On Demand\" (folder)]",
                shown(car.open("sollavo-fm")));
        // A search that finds nothing still answers. searchTyped throws when no answer comes at
        // all.
        assertEquals("a search that finds nothing is answered", "[]", shown(car.search("zebra")));
        assertEquals("[2 \"History Hour: Rome\" (playable)]", shown(car.search("history")));
        car.play("2");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING History Hour: Rome", played());

        car.open("sollavo-talk");
        assertEquals("[0 \"Morning Debate: Cities\" (playable)]", shown(car.open("sollavo-talkOn_Demand")));
        car.play("0");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Morning Debate: Cities", played());

        car.open("sollavo-fm");
        // A station's live item has the station's own id as its media id.
        car.play("sollavo-fm");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Sollavo FM Live", played());
        // onNext moves to the next station (FM to Talk), and onPrevious moves back. The current
        // station id follows.
        car.command("onNext");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Sollavo Talk Live", played());
        car.command("onPrevious");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Sollavo FM Live", played());
        assertEquals("sollavo-fm", SollavoDataStore.getInstance().getCurrentStationId());
    }

    @Test
    public void aSearchTypedOnAStationWhosePodcastsAreNotLoadedFindsNothing() throws Exception {
        Car car = new Car(rule.phone, Car.ANDROID_AUTO);
        car.connect();
        car.open("sollavo-fm");
        car.play("sollavo-fm");
        rule.phone.waitSeconds(1);
        assertEquals("[2 \"History Hour: Rome\" (playable)]", shown(car.search("history")));
        car.command("onNext");
        rule.phone.waitSeconds(1);
        assertEquals("sollavo-talk", SollavoDataStore.getInstance().getCurrentStationId());
        // This is the typed search alone, without the spoken onPlayFromSearch first. On Talk,
        // whose podcasts are not loaded, it finds nothing.
        assertEquals("[]", shown(car.searchTyped("history")));
    }

    @Test
    public void onlyTheAppItselfAndAndroidAutoMayBrowse() throws Exception {
        PackageValidator validator = new PackageValidator(rule.phone.app);
        assertTrue(validator.isCallerAllowed(rule.phone.app, rule.phone.app.getPackageName(), android.os.Process.myUid()));
        // The app's own package with a different uid is refused, so the check needs the package
        // and the uid to match together.
        assertFalse(validator.isCallerAllowed(rule.phone.app, rule.phone.app.getPackageName(), 10555));
        Car other = new Car(rule.phone, "com.example.player");
        // A package that is not allowed still connects, but it gets the empty root, which has no
        // children.
        assertEquals("[]", shown(other.connect()));
        assertEquals("sollavo.media.root.empty", other.root());
    }

    private ShowModel show(String id, boolean live) throws Exception {
        // A live show is also endless. The stream URL points at this test's server.
        return new ShowModel(new JSONObject().put("id", id).put("name", "Show " + id).put("summary", "About " + id)
                .put("stream_url", rule.server.getUrl() + "/streams/" + id + ".wav").put("is_live", live).put("is_endless", live));
    }

    private ExpandedPlayerActivity openPlayer(ShowModel show) throws Exception {
        // The player is opened only after the client features have arrived from the server.
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        rule.phone.startActivity(new Intent(rule.phone.app, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show));
        rule.phone.waitSeconds(2);
        return (ExpandedPlayerActivity) rule.phone.top();
    }

    /** A cast player on the session that casting to Living room connects. */
    private CastPlayerWrapper castPlayerOnLivingRoom() throws Exception {
        // The shared CastContext is fetched first and settled, so its session manager exists
        // before the cast starts.
        SessionManager sessions = CastContext.getSharedInstance(rule.phone.app).getSessionManager();
        rule.phone.settle();
        rule.phone.cast("Living room");
        rule.phone.waitSeconds(1.5);
        return new CastPlayerWrapper(rule.phone.app, sessions);
    }

    private static RemoteMediaClient device() {
        CastSession session = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession();
        // This is null when no cast session is current, for example after castEnd.
        return session == null ? null : session.getRemoteMediaClient();
    }

    private static String text(ExpandedPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void castingContinuesThePlayedShowOnTheDeviceAndEndingComesBackToThePhone() throws Exception {
        ExpandedPlayerActivity player = openPlayer(show("talk", false));
        assertEquals(PlayerType.EXO_PLAYER, PlaybackService.getInstance().getPlayerType());
        rule.phone.cast("Living room");
        // Settling alone lets no time pass, so the label is caught while the session is still
        // connecting.
        rule.phone.settle();
        assertEquals("Connecting to Living room", text(player, R.id.player_cast));
        rule.phone.waitSeconds(1);
        assertEquals(PlayerType.CAST_PLAYER, PlaybackService.getInstance().getPlayerType());
        rule.phone.waitSeconds(3);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals("Show talk", device().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Playing on Living room", text(player, R.id.player_cast));
        int position = PlaybackServiceHelper.getPosition();
        rule.phone.waitSeconds(3);
        // Over 3 s, the position must move at least 2500 ms, leaving 500 ms of slack for the
        // device's playback.
        assertTrue(PlaybackServiceHelper.getPosition() >= position + 2500);

        rule.phone.castEnd();
        rule.phone.waitSeconds(1);
        // Ending the cast stops the playback service. Play then starts it again on the phone's
        // ExoPlayer.
        assertEquals("the playback service has ended", null, PlaybackService.getInstance());
        assertEquals(null, device());
        assertEquals("", text(player, R.id.player_cast));
        player.findViewById(R.id.player_play_pause).performClick();
        rule.phone.waitSeconds(2);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals(PlayerType.EXO_PLAYER, PlaybackService.getInstance().getPlayerType());
    }

    @Test
    public void afterTheCarPlayedAStationCastingContinuesTheShowThePhonePlays() throws Exception {
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        Car car = new Car(rule.phone, Car.ANDROID_AUTO);
        car.connect();
        car.open("sollavo-fm");
        car.play("sollavo-fm");
        rule.phone.waitSeconds(2);
        openPlayer(show("talk", false));
        assertEquals("PLAYING Show talk", played());
        rule.phone.cast("Living room");
        rule.phone.waitSeconds(4);
        assertEquals(PlayerType.CAST_PLAYER, PlaybackService.getInstance().getPlayerType());
        assertEquals("PLAYING Show talk", played());
        assertEquals("Show talk", device().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test
    public void aShowChangedWhileCastingGoesToTheDeviceWithItsOwnTitle() throws Exception {
        ExpandedPlayerActivity player = openPlayer(show("morning-2", false));
        rule.phone.cast("Living room");
        rule.phone.waitSeconds(3);
        player.findViewById(R.id.player_next).performClick();
        rule.phone.waitSeconds(3);
        // morning-3 is the show that follows morning-2 in the server's data. The device gets that
        // show's own stream and title.
        assertEquals("morning-3", PlaybackDataStore.getInstance().getPlayedShow().getId());
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals(rule.server.getUrl() + "/streams/morning-3.wav", device().getMediaInfo().getContentId());
        assertEquals("Morning Show: Wednesday", device().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test
    public void theDevicesStatusesBecomePlayerStates() throws Exception {
        CastPlayerWrapper player = castPlayerOnLivingRoom();
        List<PlayerWrapper.State> states = new ArrayList<>();
        player.setStateListener((wrapper, state, message) -> states.add(state));
        player.setDataSource(rule.server.getUrl() + "/streams/talk.wav");
        player.prepareAsync(true);
        rule.phone.settle();
        // Right after prepareAsync, with no time passed, the state is LOADING; 1.5 s later the
        // device plays.
        assertEquals(PlaybackState.LOADING, PlaybackState.Companion.convert(player.getState()));
        rule.phone.waitSeconds(1.5);
        assertEquals(PlaybackState.PLAYING, PlaybackState.Companion.convert(player.getState()));
        device().pause();
        rule.phone.settle();
        assertEquals(PlaybackState.PAUSED, PlaybackState.Companion.convert(player.getState()));
        // A pause made on the device is recorded as the app's own pause action.
        assertEquals("com.sollavo.core.player.action.PAUSE", PlaybackServiceHelper.getLastAction());
        device().play();
        rule.phone.settle();
        device().stop();
        rule.phone.settle();
        // Each device status reaches the listener as a state: play gives STARTED and stop gives
        // IDLE.
        assertEquals("[PREPARING, STARTED, PAUSED, STARTED, IDLE]", states.toString());
    }

    @Test
    public void aCastPlayerFollowsTheDeviceAfterAStopAChangedStreamAndANewSession() throws Exception {
        CastPlayerWrapper player = castPlayerOnLivingRoom();
        player.setStateListener((wrapper, state, message) -> { });
        String talk = rule.server.getUrl() + "/streams/talk.wav";
        player.setDataSource(talk);
        player.prepareAsync(true);
        rule.phone.waitSeconds(1.5);
        // After a stop and a reset, the same wrapper prepares again and still follows the device's
        // statuses.
        player.stop();
        player.reset();
        player.setDataSource(talk);
        player.prepareAsync(true);
        rule.phone.waitSeconds(1.5);
        device().pause();
        rule.phone.settle();
        assertEquals("after a stop the device's statuses still show", PlaybackState.PAUSED,
                PlaybackState.Companion.convert(player.getState()));

        player.changePlayedUrl(rule.server.getUrl() + "/streams/news.wav");
        rule.phone.waitSeconds(1.5);
        assertEquals(rule.server.getUrl() + "/streams/news.wav", device().getMediaInfo().getContentId());

        // The session ends and a new one starts. The same wrapper then plays on the new session's
        // device.
        rule.phone.castEnd();
        rule.phone.settle();
        rule.phone.cast("Living room");
        rule.phone.waitSeconds(1.5);
        player.reset();
        player.setDataSource(talk);
        player.prepareAsync(true);
        rule.phone.waitSeconds(1.5);
        assertTrue("the new session's device plays", device().isPlaying());
        assertEquals(PlaybackState.PLAYING, PlaybackState.Companion.convert(player.getState()));
    }
}

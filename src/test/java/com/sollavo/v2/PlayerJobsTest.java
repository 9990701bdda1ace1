package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.playback.ExoPlayerWrapper;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6, J7, J10, J11, J13, J14, J29: the player screen and the playback service, with the phone under them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @Rule
    public AppRule rule = new AppRule();

    private ShowModel show(String id, boolean live) throws Exception {
        return new ShowModel(new JSONObject().put("id", id).put("name", "Show " + id).put("description", "About " + id)
                .put("stream_url", rule.server.getUrl() + "/streams/" + id + ".wav").put("is_live", live).put("is_endless", live));
    }

    private ExpandedPlayerActivity openPlayer(ShowModel show, boolean autoplay) throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, autoplay).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show));
        rule.phone.waitSeconds(1);
        return (ExpandedPlayerActivity) rule.phone.top();
    }

    private void tap(ExpandedPlayerActivity player, int id) throws Exception {
        player.findViewById(id).performClick();
        rule.phone.waitSeconds(1);
    }

    private static int seconds() {
        return PlaybackServiceHelper.getPosition() / 1000;
    }

    private void sendToService(String action, float volume) throws Exception {
        rule.phone.app.startService(new Intent(rule.phone.app, PlaybackService.class).setAction(action)
                .putExtra("VOLUME_KEY", volume));
        rule.phone.settle();
    }

    @Test
    public void heroOpensThePlayerWhichPlaysTheLiveShowOnItsTwoPages() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        RecyclerView list = rule.phone.top().findViewById(R.id.home_list);
        AppRule.waitFor(() -> list.getAdapter().getItemCount() == 4);
        View hero = list.getChildAt(0).findViewById(R.id.hero_title);
        while (!hero.isClickable()) hero = (View) hero.getParent();
        hero.performClick();
        rule.phone.waitSeconds(2);

        ExpandedPlayerActivity player = (ExpandedPlayerActivity) rule.phone.top();
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals("Sollavo FM Live", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        assertEquals("Playing", ((TextView) player.findViewById(R.id.player_state)).getText().toString());
        assertTrue(rule.phone.notifications().toString(), rule.phone.notifications().contains("Sollavo FM Live / The festival, live"));
        ViewPager pager = player.findViewById(R.id.player_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        rule.phone.settle();
        assertEquals("Live from the summer festival, all weekend.",
                ((TextView) player.findViewById(R.id.player_description)).getText().toString());
    }

    @Test
    public void onDemandShowPlaysItsPrerollFirst() throws Exception {
        openPlayer(show("morning-1", false), true);
        assertTrue(PlaybackServiceHelper.isPlayingPreroll());
        rule.phone.waitSeconds(4);
        assertFalse(PlaybackServiceHelper.isPlayingPreroll());
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals(rule.server.getUrl() + "/streams/morning-1.wav", Phone.playerHelper().getDataSource());
    }

    @Test
    public void liveWithAPrerollWhileAShowPlaysKeepsTheStationsShowAsThePlayedShow() throws Exception {
        openPlayer(show("talk", false), true);
        SollavoDataStore.getInstance().getCurrentShow();
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        PlaybackServiceHelper.playLive(rule.phone.app,
                new PrerollModel(new JSONObject().put("audio_url", rule.server.getUrl() + "/streams/preroll.wav?seconds=3")));
        rule.phone.waitSeconds(1);
        assertSame(SollavoDataStore.getInstance().getCurrentShow(), PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Test
    public void withTheServerDownTheStreamFails() throws Exception {
        rule.server.stop();
        ExpandedPlayerActivity player = openPlayer(show("news", false), true);
        rule.phone.waitSeconds(15);
        assertFalse(PlaybackServiceHelper.isPlaying());
        assertEquals("Playback failed", ((TextView) player.findViewById(R.id.player_state)).getText().toString());
    }

    @Test
    public void prepareDoesNotPlayThenPlayPauseResumeAndStop() throws Exception {
        ExpandedPlayerActivity player = openPlayer(show("talk", false), false);
        rule.phone.waitSeconds(2);
        assertFalse(PlaybackServiceHelper.isPlaying());
        assertEquals(0, seconds());

        tap(player, R.id.player_play_pause);
        rule.phone.waitSeconds(2);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        tap(player, R.id.player_play_pause);
        assertEquals(PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState());
        int paused = seconds();
        rule.phone.waitSeconds(3);
        assertEquals(paused, seconds());
        tap(player, R.id.player_play_pause);
        rule.phone.waitSeconds(2);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertTrue(seconds() > paused);
        tap(player, R.id.player_stop);
        assertEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }

    /** The players' threads that run now. */
    private static long playbackThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void stopEndsTheServiceAndReleasesItsPlayers() throws Exception {
        long before = playbackThreads();
        ExpandedPlayerActivity player = openPlayer(show("talk", false), true);
        rule.phone.waitSeconds(2);
        tap(player, R.id.player_stop);
        for (int i = 0; i < 100 && playbackThreads() > before; i++) Thread.sleep(20);
        assertEquals("players left running", before, playbackThreads());
        assertNull(PlaybackService.getInstance());
    }

    @Test
    public void muteVolumeAndAudioFocus() throws Exception {
        openPlayer(show("live", true), true);
        rule.phone.waitSeconds(1);
        sendToService("com.sollavo.core.player.action.VOLUME_SET", 0.5f);
        assertEquals(0.5f, Phone.playerHelper().getVolume(), 0.001f);
        sendToService("com.sollavo.core.player.action.MUTE", 0);
        assertEquals(0.001f, Phone.playerHelper().getVolume(), 0.0001f);
        sendToService("com.sollavo.core.player.action.UNMUTE", 0);
        assertEquals(0.5f, Phone.playerHelper().getVolume(), 0.001f);

        rule.phone.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        rule.phone.settle();
        assertEquals(PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState());
        rule.phone.focus(AudioManager.AUDIOFOCUS_GAIN);
        rule.phone.waitSeconds(2);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());

        float volume = Phone.playerHelper().getVolume();
        rule.phone.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.001f, Phone.playerHelper().getVolume(), 0.0001f);
        rule.phone.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(volume, Phone.playerHelper().getVolume(), 0.001f);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void mediaKeysPauseAndResumeAndOnlyTheirOwnActionsCountAsManual() throws Exception {
        openPlayer(show("live", true), true);
        rule.phone.waitSeconds(1);
        rule.phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        rule.phone.settle();
        assertEquals(PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState());
        rule.phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        rule.phone.waitSeconds(2);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());

        int manual = manualLogs();
        PlaybackServiceHelper.pause(rule.phone.app);
        rule.phone.waitSeconds(1);
        assertEquals(PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState());
        assertEquals("a pause from the app is not a media button press", manual, manualLogs());
    }

    private int manualLogs() throws Exception {
        int manual = 0;
        for (String body : rule.server.received("log")) {
            if (new JSONObject(body).optBoolean("manual")) manual++;
        }
        return manual;
    }

    @Test
    public void stoppedShowResumesFromItsPosition() throws Exception {
        ExpandedPlayerActivity player = openPlayer(show("morning-2", false), true);
        rule.phone.waitSeconds(7);
        int stoppedAt = seconds();
        assertTrue(stoppedAt >= 6);
        tap(player, R.id.player_stop);
        tap(player, R.id.player_play_pause);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertTrue("resumed at " + seconds(), seconds() >= stoppedAt);
    }

    @Test
    public void backForwardAndSpeed() throws Exception {
        ExpandedPlayerActivity player = openPlayer(show("morning-3", false), true);
        rule.phone.waitSeconds(2);
        int start = seconds();
        tap(player, R.id.player_forward);
        assertTrue(seconds() >= start + 15);
        tap(player, R.id.player_back);
        assertTrue(seconds() < start + 15);

        RecyclerView speeds = player.findViewById(R.id.player_speeds);
        speeds.getChildAt(4).performClick();
        rule.phone.waitSeconds(1);
        int before = seconds();
        rule.phone.waitSeconds(2);
        assertEquals("1.5", ((TextView) speeds.getChildAt(4)).getText().toString());
        assertTrue(seconds() > before);
        ExoPlayerWrapper wrapper = (ExoPlayerWrapper) Phone.playerHelper().getPlayerWrapper();
        assertEquals(1.5f, wrapper.getCurrentPlaybackParameters().speed, 0.01f);
    }
}

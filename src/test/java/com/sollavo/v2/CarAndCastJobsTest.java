package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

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
        return PlaybackServiceHelper.getPlaybackState() + " " + PlaybackDataStore.getInstance().getPlayedShow().getName();
    }

    @Test
    public void androidAutoBrowsesSearchesPlaysAndSwitchesStations() throws Exception {
        Car car = new Car(rule.phone, Car.ANDROID_AUTO);
        assertEquals("[sollavo-fm \"Sollavo FM\" (folder), sollavo-talk \"Sollavo Talk\" (folder)]", shown(car.connect()));
        assertEquals("[sollavo-fm \"LIVE\" (playable), sollavo-fmOn_Demand \"On Demand\" (folder)]",
                shown(car.open("sollavo-fm")));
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
        car.play("sollavo-fm");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Sollavo FM Live", played());
        car.command("onNext");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Sollavo Talk Live", played());
        car.command("onPrevious");
        rule.phone.waitSeconds(1);
        assertEquals("PLAYING Sollavo FM Live", played());
        assertEquals("sollavo-fm", SollavoDataStore.getInstance().getCurrentStationId());
    }

    @Test
    public void onlyTheAppItselfAndAndroidAutoMayBrowse() throws Exception {
        PackageValidator validator = new PackageValidator(rule.phone.app);
        assertTrue(validator.isCallerAllowed(rule.phone.app, rule.phone.app.getPackageName(), android.os.Process.myUid()));
        assertFalse(validator.isCallerAllowed(rule.phone.app, rule.phone.app.getPackageName(), 10555));
        Car other = new Car(rule.phone, "com.example.player");
        assertEquals("[]", shown(other.connect()));
        assertEquals("sollavo.media.root.empty", other.root());
    }
}

package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.stubs.RadioServer;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void homePageShowsTheFeedSectionsInOrderWithTheirTiles() throws Exception {
        TabsBaseActivity activity = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.home_list);
        // Four rows: the hero at 0, then the sections.
        AppRule.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Without a measure and a layout the list creates no children and getChildAt gives null;
        // 4000 px is tall enough for all four rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);

        // the hero row, then the sections
        View first = list.getChildAt(1);
        assertEquals("Listen again", ((TextView) first.findViewById(R.id.section_title)).getText().toString());
        RecyclerView tiles = first.findViewById(R.id.section_tiles);
        // the section's types (listen_again, stream) and its collection ("morning")
        assertEquals(3, tiles.getAdapter().getItemCount());
        assertEquals("Podcasts", ((TextView) list.getChildAt(2).findViewById(R.id.section_title)).getText().toString());
        RecyclerView podcasts = list.getChildAt(2).findViewById(R.id.section_tiles);
        assertEquals("Tech Talk", ((TextView) podcasts.getChildAt(0).findViewById(R.id.home_tile_title)).getText().toString());
        assertEquals("Weekly gadgets", ((TextView) podcasts.getChildAt(0).findViewById(R.id.home_tile_subtitle)).getText().toString());
    }

    @Test
    public void serverDownShowsTheLocalizedFailureAndRetries() throws Exception {
        // The server stops before the screen is built, so the first load fails.
        app.server.stop();
        TabsBaseActivity activity = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        TextView error = activity.findViewById(R.id.home_error);
        AppRule.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The home page could not be loaded. Tap to try again.", error.getText().toString());

        // A new server may listen at another address, so the settings are pointed at it before the
        // retry.
        app.server = RadioServer.start(RadioServer.DEFAULT_DATA);
        PreferenceSettings.getInstance().setServerUrl(app.server.getUrl());
        // Tapping the error message loads the home page again.
        error.performClick();
        RecyclerView list = activity.findViewById(R.id.home_list);
        AppRule.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(error.getVisibility() == View.GONE);
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aClosedMainScreensHeroNoLongerSwitchesToItsAdWhenTheAppComesBack() throws Exception {
        AppRule.installProviders();
        ActivityController<TabsBaseActivity> closed = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        RecyclerView list = closed.get().findViewById(R.id.home_list);
        AppRule.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // The ad view is taken from the screen that is about to close, so it can be checked after
        // that screen is gone.
        View ad = list.getChildAt(0).findViewById(R.id.heroAd);
        // the hero's ad switcher starts 5 s on, then the screen is closed
        idleFor(5);
        closed.pause().stop().destroy();
        idleFor(1);

        // the app comes back with a new main screen; the closed one's hero would show its ad 10 s on
        ActivityController<TabsBaseActivity> reopened = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        // One second past the 10 s at which the closed hero would have shown its ad.
        idleFor(10 + 1);
        // Read before the cleanup below, which may change the views.
        int shown = ad.getVisibility();
        // The app goes to the background again, as it was when the test began
        reopened.pause().stop().destroy();
        idleFor(1);
        // Asserted only after the cleanup, so a failure still leaves the app in the background.
        assertNotEquals(View.VISIBLE, shown);
    }
}

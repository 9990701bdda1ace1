package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashHandsItsExtrasOnToTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SollavoApplication);
        // Before any activity has started, the app counts as being in the background.
        assertTrue(SollavoApplication.isAppBackground());
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("station_to_load", "7");
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = splashController.get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("station_to_load"));
        assertTrue(splash.isFinishing());
        // The splash is destroyed before the main screen is built, so the background checks below
        // follow the main screen alone.
        splashController.pause().stop().destroy();

        ActivityController<TabsBaseActivity> main = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        assertEquals("Sollavo Radio", main.get().getSupportActionBar().getTitle().toString());
        assertFalse(SollavoApplication.isAppBackground());
        // Stopping the main screen without destroying it is enough to put the app back in the
        // background.
        main.pause().stop();
        assertTrue(SollavoApplication.isAppBackground());
    }
}

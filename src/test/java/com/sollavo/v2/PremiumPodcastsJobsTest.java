package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.bralevio.v2.rc.R;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J27 premium podcasts, with the subscription (J39) in front of their premium episodes. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPodcastsJobsTest {

    @Rule
    public AppRule rule = new AppRule();

    @Before
    public void noPurchase() {
        BillingClient.clearPurchasesForTest();
    }

    /** The premium page of the main screen, and a tap on its first podcast. */
    private PremiumPodcastsActivity openFirstPodcast() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        TabsBaseActivity main = (TabsBaseActivity) rule.phone.top();
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        rule.phone.settle();
        RecyclerView podcasts = main.findViewById(R.id.videosList);
        assertEquals(2, podcasts.getAdapter().getItemCount());
        podcasts.getChildAt(0).performClick();
        rule.phone.settle();
        return (PremiumPodcastsActivity) rule.phone.top();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutSubscriptionAPremiumEpisodeOffersItAndTheFreeOnePlays() throws Exception {
        PremiumPodcastsActivity podcast = openFirstPodcast();
        assertEquals("Deep Dive Stories", text(podcast, R.id.premium_title));
        assertEquals("sub1", podcast.getIntent().getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY));
        assertEquals("Subscribe for $3.99 a month and listen to every premium episode", text(podcast, R.id.premium_state));
        RecyclerView episodes = podcast.findViewById(R.id.premium_episodes);
        assertEquals(3, episodes.getAdapter().getItemCount());

        episodes.getChildAt(1).performClick();
        rule.phone.settle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Subscribe for $3.99 a month and listen to every premium episode",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertFalse(PlaybackServiceHelper.isPlaying());
        offer.dismiss();

        episodes.getChildAt(0).performClick();
        rule.phone.waitSeconds(3);
        assertTrue(rule.phone.top() instanceof ExpandedPlayerActivity);
        assertEquals("Deep Dive: Trailer", PreferenceSettings.getInstance().getRecentPosts().get(0).getTitle());
    }

    @Test
    public void aSubscriberPlaysAPremiumEpisodeWhichGoesIntoTheRecentList() throws Exception {
        BillingClient.addPurchaseForTest("sub1", BillingClient.ProductType.SUBS, "token-1");
        PremiumPodcastsActivity podcast = openFirstPodcast();
        assertEquals("You are subscribed", text(podcast, R.id.premium_state));
        assertEquals("token-1", new JSONObject(rule.server.received("subscribeToken").get(0)).getString("token"));
        assertEquals("the client features are asked for again", 2, rule.server.received("clientFeatures").size());

        ((RecyclerView) podcast.findViewById(R.id.premium_episodes)).getChildAt(1).performClick();
        rule.phone.waitSeconds(5);
        assertEquals("Deep Dive: The Lighthouse", text(rule.phone.top(), R.id.player_title));
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals("Deep Dive: The Lighthouse", PreferenceSettings.getInstance().getRecentPosts().get(0).getTitle());
    }
}

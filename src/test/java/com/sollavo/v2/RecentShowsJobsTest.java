package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.RecentShowsFragment;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J26 recent shows and J31 the lists' divider. */
@RunWith(RobolectricTestRunner.class)
public class RecentShowsJobsTest {

    @Rule
    public AppRule rule = new AppRule();

    private TabsBaseActivity main;

    /** Posts played earlier, the last one written on top of the list. */
    private void played(String... idsAndTitles) throws Exception {
        for (int i = 0; i < idsAndTitles.length; i += 2) {
            String id = idsAndTitles[i];
            JSONObject show = new JSONObject().put("id", id).put("name", idsAndTitles[i + 1])
                    .put("stream_url", rule.server.getUrl() + "/streams/" + id + ".wav");
            JSONObject post = new JSONObject().put("title", idsAndTitles[i + 1]).put("show", show);
            if (id.startsWith("video")) post.put("type", "video").put("click_url", rule.server.getUrl() + "/images/" + id);
            PreferenceSettings.getInstance().writePostToRecentList(new PostModel(post));
        }
    }

    private RecyclerView openRecent() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        main = (TabsBaseActivity) rule.phone.top();
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        rule.phone.settle();
        return main.findViewById(R.id.videosList);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.post_title)).getText().toString());
        }
        return titles;
    }

    private static SearchView searchView(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void tapPlaysTheShowAndAVideoStopsPlaybackForTheWebScreen() throws Exception {
        played("video-1", "Studio Session", "talk-1", "Morning Talk");
        RecyclerView list = openRecent();
        assertEquals(List.of("Morning Talk", "Studio Session"), titles(list));

        list.getChildAt(0).performClick();
        rule.phone.waitSeconds(5);
        assertTrue(rule.phone.top() instanceof ExpandedPlayerActivity);
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
        assertEquals("Morning Talk", ((TextView) rule.phone.top().findViewById(R.id.player_title)).getText().toString());

        rule.phone.top().finish();
        rule.phone.settle();
        ((RecyclerView) main.findViewById(R.id.videosList)).getChildAt(1).performClick();
        rule.phone.settle();
        assertEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
        assertTrue(rule.phone.top() instanceof WebActivity);
        assertEquals(rule.server.getUrl() + "/images/video-1", rule.phone.top().getIntent().getStringExtra(WebActivity.URL));
    }

    @Test
    public void searchDropsLeadingSignsIgnoresCaseAndStaysAfterARefresh() throws Exception {
        played("history-1", "#1 History Hour: Rome", "kitchen-1", "Kitchen Radio: Bread", "tech-1", "Tech Talk: Rome");
        RecyclerView list = openRecent();
        searchView(main.getWindow().getDecorView()).setQuery("HISTORY", false);
        rule.phone.settle();
        assertEquals(List.of("#1 History Hour: Rome"), titles(list));
        searchView(main.getWindow().getDecorView()).setQuery("rome", false);
        rule.phone.settle();
        assertEquals(List.of("Tech Talk: Rome", "#1 History Hour: Rome"), titles(list));

        ((RecentShowsFragment) main.getSupportFragmentManager().findFragmentById(R.id.page_container)).onRefresh();
        rule.phone.settle();
        assertEquals(List.of("Tech Talk: Rome", "#1 History Hour: Rome"), titles(list));
    }

    @Test
    public void offlineOnlyDownloadedShowsStay() throws Exception {
        played("history-1", "History Hour: Rome", "kitchen-1", "Kitchen Radio: Bread");
        java.lang.reflect.Field folder = ShowsDownloadManager.class.getDeclaredField("folder");
        folder.setAccessible(true);
        File downloads = (File) folder.get(ShowsDownloadManager.getInstance(rule.phone.app));
        downloads.mkdirs();
        String stream = rule.server.getUrl() + "/streams/history-1.wav";
        new File(downloads, Integer.toHexString(stream.hashCode())).createNewFile();
        shadowOf((ConnectivityManager) rule.phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView list = openRecent();
        assertEquals(List.of("History Hour: Rome"), titles(list));
    }

    @Test
    public void goingOfflineWithNoDownloadedShowEmptiesTheList() throws Exception {
        played("kitchen-1", "Kitchen Radio: Bread");
        RecyclerView list = openRecent();
        assertEquals(List.of("Kitchen Radio: Bread"), titles(list));
        rule.phone.network(false);
        ((RecentShowsFragment) main.getSupportFragmentManager().findFragmentById(R.id.page_container)).onRefresh();
        rule.phone.settle();
        assertEquals(List.of(), titles(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void listsDrawTheirOwnDivider() throws Exception {
        played("history-1", "History Hour: Rome");
        RecyclerView list = openRecent();
        DividerItemDecoration divider = (DividerItemDecoration) list.getItemDecorationAt(0);
        assertEquals(0xFFBDBDBD, ((GradientDrawable) divider.getDrawable()).getColor().getDefaultColor());
    }
}

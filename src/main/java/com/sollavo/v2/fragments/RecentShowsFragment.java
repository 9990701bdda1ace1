/*
 * Lists recently played posts that are kept in preferences, with swipe to refresh, title search
 * and a clear-filters button. setVideos reloads the list on resume and on refresh, keeping only
 * downloaded shows when offline, sends a copy to the adapter, reapplies any query in the search
 * view and, when the client features allow player items, passes the list to the full player.
 * Search filters _videos into a new list for the adapter, so _videos itself always stays complete
 * and clearing the filter restores it. A video post stops playback and opens either the
 * YouTube-based player or a web page; any other post opens the expanded player with its show.
 * setupCreatedView must run before setVideos, because the views it assigns are used there without
 * null checks.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment
        implements GenericListAdapter.GenericListListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    /**
     * The full, unfiltered recent list; the adapter only ever receives a copy of it or a filtered
     * subset.
     */
    private ArrayList<PostModel> _videos;

    private RecyclerView videosList;
    protected GenericListAdapter videosAdapter;

    View empty;
    SwipeRefreshLayout swipe;
    String filterType;

    Button clearFilters;
    private View mProgressBar;

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), LocaleUtils.getInstance().getString(message), Toast.LENGTH_LONG).show();
    }

    SearchView searchView;
    /**
     * Matches a leading run of characters that are neither Latin letters nor Hebrew letters (alef
     * to tav), so "12. Morning Show" is compared as "Morning Show".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";

    /**
     * Reloads recent posts from preferences; offline, only posts whose show is downloaded are
     * kept, so only those can play.
     */
    private void setVideos() {

        Logger.logD("RecentShowsFragment SetVideos");
        // Offline branch: posts are played from downloaded shows, so any other post would fail to
        // play.
        if (!ConnectionListener.getInstance().checkConnection()) {
            // Offline: keep only the recent posts whose shows are downloaded
            List<PostModel> savedPosts = PreferenceSettings.getInstance().getRecentPosts();
            if (_videos == null) {
                _videos = new ArrayList<>();
            } else {
                // Reuses and empties the existing list so the offline filter starts from nothing.
                _videos.clear();
            }
            for (PostModel item : savedPosts) {
                // Posts without a show are dropped, because the download status is looked up by
                // show.
                if (item.getShow() != null && ShowsDownloadManager.getInstance(getContext()).getStatus(item.getShow()) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                    _videos.add(item);
                }
            }

        } else {
            // Online, every recent post is kept, in a new list each time, so a list handed out
            // earlier is left unchanged.
            _videos = new ArrayList<>(PreferenceSettings.getInstance().getRecentPosts());
        }
        // An empty result empties the adapter too, so no earlier post stays on screen beside the
        // empty view below.
        if (_videos != null && _videos.size() > 0) {
            update();
            if (isAdded() && getActivity() != null) {
                // Reapplies the current query after the reload, because update() has just put the
                // full list back into the adapter.
                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                    showSearch(searchView.getQuery().toString());
                }
                ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                // Missing client features count as not playable, so the full player keeps whatever
                // list it had before.
                boolean isMiniPlayable = features != null && features.isPlayerItemsAvailable();
                if (isMiniPlayable) {
                    FullPlayerUtils.getInstance().setPosts(_videos);
                }
            }
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
        } else {
            // Still calls update so that the adapter reflects the reload; when _videos is empty,
            // the adapter gets an empty copy.
            update();
        }
        mProgressBar.setVisibility(View.GONE);
        // Besides stopping the spinner, this shows the empty view when _videos is null or has no
        // items.
        setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void retryMainModelRequest() {
    }

    protected void doSearch(String filter) {
        showSearch(filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logD("RecentShowsFragment onResume");
        setVideos();
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void setParentSearchView(SearchView sv) {
        searchView = sv;
    }

    /**
     * clone gives the adapter a shallow copy, so later filtering or clearing of _videos does not
     * change the rows shown; a null argument leaves the adapter's items as they were.
     */
    void setVideos(ArrayList<PostModel> posts) {
        if (posts != null) {
            videosAdapter.setItems((ArrayList<PostModel>) posts.clone());
        }
    }

    /**
     * Reads _videos, not the adapter, so a search with no matches still hides the empty view.
     */
    void setRefreshing(boolean refreshing) {
        empty.setVisibility(_videos != null && _videos.size() > 0
                ? View.GONE
                : View.VISIBLE);
        swipe.setRefreshing(refreshing);
    }

    @Override
    public void setPodcastsResult(String result) {
    }

    void showSearch(String searchString) {
        onSearchShow(searchString);
    }

    @Override
    public void searchProcessing(String filter) {
        AnalyticsHelper.searchSearch("recentshows");
        doSearch(filter);
    }

    @Override
    public String analyticsEventName() {
        return "tab-recent-shows";
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    public RecyclerView getScrollView() {
        return videosList;
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
    }

    @Override
    public void notifiedModelFetched(String key, Object model) {
    }

    @Override
    public void refreshPage(ShowModel show, SongModel playlist, boolean resetAutoplay) {
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        videosList = view.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);
        filterType = "";
        clearFilters = view.findViewById(R.id.clearFilters);
        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.clear_filters_title));
        clearFilters.setOnClickListener(this);
        empty = view.findViewById(R.id.emptyView);
        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
        mProgressBar = view.findViewById(R.id.loadingProgressBar);
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(this.getClass());
        // Reloads only when this page exists in the client features; otherwise the spinner is
        // just stopped.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            PageModel drawerModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            if (drawerModel != null) {
                setVideos();

            } else {
                setRefreshing(false);
            }
        } else {
            setRefreshing(false);
        }
    }

    public void update() {
        onUpdated();
    }

    public void onUpdated() {
        setVideos(_videos);
    }

    /**
     * Keeps posts whose stripped title contains the query, ignoring case; for example, the query
     * "news" keeps "#3 Daily News", because the stripped title "Daily News" contains it. An empty
     * query restores the full list.
     */
    public void onSearchShow(String query) {
        Logger.logD("V adapter onSearchShow");
        // Before the first load there is nothing to filter, so the adapter is left untouched.
        if (_videos == null) return;
        List<PostModel> searchedList = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            for (PostModel post : _videos) {
                String title = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    // A title shorter than the query cannot contain it, so the length test skips
                    // those titles before the case-insensitive contains check.
                    if (title.length() >= query.length()
                            && title.toLowerCase().contains(query.toLowerCase())) {
                        searchedList.add(post);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            searchedList.addAll(_videos);
        }
        // Passes a new list so that the adapter never holds a reference to searchedList.
        videosAdapter.setItems(new ArrayList<>(searchedList));
    }

    /**
     * Check clear filter and call clears
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.clearFilters) {
            // Restores the full list in the adapter; the text in the search view is not changed.
            onUpdated();
        }
    }

    @Override
    public void onItemClick(Model model, int pos) {
    }

    @Override
    public void onItemClick(Model model, View view, int pos) {

        AnalyticsHelper.recentShowsItemSelected(pos);
        // The cast assumes the adapter only holds PostModel items.
        onPostClicked((PostModel) model, view);
    }

    protected void onPostClicked(PostModel model, View view) {
        if (model.getType() == PostModel.Type.VIDEO) {
            // Stops current audio playback before a video opens.
            PlaybackServiceHelper.stop(getActivity().getApplicationContext());
            // With the YouTube app present, the video plays in the expanded player; otherwise its
            // click URL opens in the web screen.
            if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
                Intent intent = ExpandedPlayerActivity.getVideoIntent(getContext(), model.getClickURL(), model.getTitle(), model.getSummary(), false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            } else {
                Intent intent = WebActivity.getWebActivityIntent(getActivity(), model.getClickURL(), null,
                        false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            }
        }
        else {
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra(ExpandedPlayerActivity.AUTOPLAY, true);
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            // Non-video posts play through their show, with autoplay on and with deep-link and
            // home use turned off.
            intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, model.getShow());
            intent.putExtra("continuousPlay", model.isContinuousPlay());
            if (model.getCalendar() != null){
                intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(model.getCalendar()));
            }
            intent.putExtra("source", getPageSourceValue());
            // Stores this page's source in preferences as well as in the intent.
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }
}

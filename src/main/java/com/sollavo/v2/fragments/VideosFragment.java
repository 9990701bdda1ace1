package com.sollavo.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.adapter.GenericListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of posts from the server, of the page's content type and source; pull to refresh loads them again, the
 * search keeps those whose title holds the query.
 */
public abstract class VideosFragment extends BaseFragment
        implements GenericListAdapter.GenericListListener, SwipeRefreshLayout.OnRefreshListener {

    protected static final String TAG = "VideosFragment";

    protected PlayerBaseActivity parent;
    /** The page is the one the user looks at. */
    protected boolean isActuallyVisible;

    private RecyclerView videosList;
    private GenericListAdapter videosAdapter;
    private SwipeRefreshLayout swipe;
    private View empty;
    private View progressBar;
    private SearchView searchView;
    private List<PostModel> posts = new ArrayList<>();

    protected abstract PostsModel.Type getContentType();

    /** The name the page hears the data store under for its posts. */
    protected abstract String getNotificationType();

    protected abstract void onPostClicked(PostModel model, View view, int pos);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must be a PlayerBaseActivity; any other host throws ClassCastException
        // here.
        parent = (PlayerBaseActivity) getActivity();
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
        // This page has no filters, so their clear button is hidden.
        view.findViewById(R.id.clearFilters).setVisibility(View.GONE);
        empty = view.findViewById(R.id.emptyView);
        progressBar = view.findViewById(R.id.loadingProgressBar);
        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActuallyVisible = true;
        // Each resume shows the posts held now, without forcing a fetch.
        loadPosts(false);
    }

    @Override
    public void onPause() {
        isActuallyVisible = false;
        super.onPause();
    }

    @Override
    protected String getListenerId() {
        // The page listens under its notification type rather than the class name.
        return getNotificationType();
    }

    private void loadPosts(boolean force) {
        PostsModel model = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), force);
        // With force, or with a null model, nothing is shown yet; the posts come through
        // notifiedModelFetched.
        if (model != null && !force) showPosts(model.getPosts());
    }

    private void showPosts(List<PostModel> loaded) {
        // posts keeps the full list. The adapter gets only what the search keeps.
        posts = loaded;
        hideErrorContainer();
        progressBar.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        empty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        // The current query is applied again, so new posts follow it. Without a search view, every
        // post is shown.
        doSearch(searchView == null ? "" : searchView.getQuery().toString());
    }

    @Override
    public void onRefresh() {
        loadPosts(true);
    }

    @Override
    protected void retryMainModelRequest() {
        loadPosts(true);
    }

    @Override
    public void notifiedModelFetched(String key, Object model) {
        // Keys are matched by the prefix of this content type's request type. A null videosList
        // means the view is not built yet, so nothing is touched.
        if (model instanceof PostsModel && key.startsWith(getContentType().getRequestType()) && videosList != null) {
            showPosts(((PostsModel) model).getPosts());
        }
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
        if (key.startsWith(getContentType().getRequestType()) && videosList != null) {
            progressBar.setVisibility(View.GONE);
            swipe.setRefreshing(false);
            showErrorContainer();
        }
    }

    /** Keeps the posts whose title holds the query, whatever the case; an empty query keeps all. */
    protected void doSearch(String filter) {
        List<PostModel> found = new ArrayList<>();
        for (PostModel post : posts) {
            if (TextUtils.isEmpty(filter) || post.getTitle().toLowerCase().contains(filter.toLowerCase())) found.add(post);
        }
        videosAdapter.setItems(found);
    }

    @Override
    public void onItemClick(Model model, int pos) {
    }

    @Override
    public void onItemClick(Model model, View view, int pos) {
        // The adapter is only given posts, so the cast holds.
        onPostClicked((PostModel) model, view, pos);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void setPodcastsResult(String result) {
    }

    @Override
    public RecyclerView getScrollView() {
        return videosList;
    }
}

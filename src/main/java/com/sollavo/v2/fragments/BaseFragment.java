package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.decoration.ActivityItemDecoration;

/**
 * A page of the main screen: it builds its view, takes the main screen's search, hears the data store while it is
 * shown and keeps a divider between the rows of its list.
 */
public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {

    public abstract void showToast(String message);

    protected abstract void retryMainModelRequest();

    /** The main screen's search field, whose query the page keeps to. */
    public abstract void setParentSearchView(SearchView searchView);

    public abstract void setPodcastsResult(String result);

    /** The main screen's search, handed to the page. */
    public abstract void searchProcessing(String filter);

    public abstract String analyticsEventName();

    public abstract PageModel.Type getDrawerItemType();

    public abstract RecyclerView getScrollView();

    public abstract void notifiedModelFetchFailed(String key, Throwable error);

    public abstract void notifiedModelFetched(String key, Object model);

    public abstract void refreshPage(ShowModel show, SongModel playlist, boolean resetAutoplay);

    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    private View errorContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return onViewCreate(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Found before setupCreatedView, so the show and hide helpers already work during a
        // subclass's setup. A layout without this id leaves it null, and they then do nothing.
        errorContainer = view.findViewById(R.id.errorContainer);
        setupCreatedView(view, savedInstanceState);
        // Read after setupCreatedView, since subclasses make their list there. A page that gives
        // no list gets no divider.
        RecyclerView list = getScrollView();
        if (list != null) {
            list.addItemDecoration(new ActivityItemDecoration(getContext(), DividerItemDecoration.VERTICAL,
                    ContextCompat.getDrawable(getContext(), R.drawable.list_divider)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page hears fetch results only between resume and pause, so a page that is not shown
        // hears none.
        SollavoDataStore.getInstance().registerListeners(this, getListenerId());
    }

    @Override
    public void onPause() {
        // The id must be the one registered under in onResume, or the listener stays registered.
        SollavoDataStore.getInstance().unregisterListeners(this, getListenerId());
        super.onPause();
    }

    /** The name the page hears the data store under. */
    protected String getListenerId() {
        // By default there is one id per class. VideosFragment gives its notification type
        // instead.
        return getClass().getName();
    }

    @Override
    public void onModelFetched(String key, Object model) {
        notifiedModelFetched(key, model);
    }

    @Override
    public void onModelFetchFailed(String key, Throwable error) {
        notifiedModelFetchFailed(key, error);
    }

    protected void showErrorContainer() {
        if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        if (errorContainer != null) errorContainer.setVisibility(View.GONE);
    }

    /** The page's source, as the server names it in the client features; empty when it names none. */
    protected String getPageSourceValue() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        PageModel page = features == null ? null : features.getPageModel(getDrawerItemType());
        // Empty rather than null when the features or this page's entry are missing, so callers
        // can pass it on as it is.
        return page == null ? "" : page.getSource();
    }
}

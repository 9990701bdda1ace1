/*
 * Premium podcast variant of the videos list that supplies its own content type, notification
 * type, analytics name and drawer type. A tap on a post opens the premium podcasts screen with the
 * post's title, subtitle, image, source, an optional date and a SKU name. A search runs only while
 * the fragment is actually visible, and refreshPage does nothing here.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.bralevio.v2.rc.R;

public class PodcastsPremiumFragment extends VideosFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS_PREMIUM;
    }

    @Override
    protected String getNotificationType() {
        return "PODCAST_PREMIUM_POSTS_NOTIFICATION";
    }

    @Override
    protected void onPostClicked(PostModel model, View view, int pos) {
        // The analytics report uses the on-demand event with the tapped position.
        AnalyticsHelper.ondemandItemSelected(pos);
        Log.d(TAG, "User pressed on premium post. Selected Post name is " + model.getTitle());
        Intent intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, model.getTitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, model.getSubtitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, model.getImageUrl());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, model.getSource());
        // A date extra is added only when the post has a calendar, so the receiving screen must
        // cope without it.
        if (model.getCalendar() != null){
            intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(model.getCalendar()));
        }
        // The value comes from the fragment's "skuName" argument, and "sub1" is used when there
        // are no arguments at all; with arguments that lack the key, getString returns null and
        // the extra is null.
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, getArguments() != null ? getArguments().getString("skuName") : "sub1");
        parent.startActivity(intent, null, true, false, false);
        // Slides the new screen up while the current one holds in place.
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void refreshPage(ShowModel show, SongModel playlist, boolean resetAutoplay) {
    }

    @Override
    public void searchProcessing(String filter) {
        // A search typed while another tab is in view is ignored, so only the visible tab reports
        // and filters.
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(filter);
        }
    }

    @Override
    public String analyticsEventName() {
        return "tab-podcast-premium";
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST_PREMIUM;
    }
}

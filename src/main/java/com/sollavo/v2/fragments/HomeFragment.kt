package com.sollavo.v2.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.adapter.home.HomeSectionsAdapter
import com.sollavo.v2.adapter.home.HomeTilesAdapter
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.view.hero.SectionHeroView

/**
 * The home page: the sections of tiles of the server's feed.
 */
class HomeFragment : Fragment(), DataStore.ModelsListener, HomeTilesAdapter.OnItemClickListener {

    private lateinit var adapter: HomeSectionsAdapter
    private lateinit var error: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        error = view.findViewById(R.id.home_error)
        // Tapping the error retries with force set.
        error.setOnClickListener { loadFeed(true) }
        adapter = HomeSectionsAdapter(requireContext(), viewLifecycleOwner.lifecycle)
        adapter.setOnItemClickListener(this)
        val list: RecyclerView = view.findViewById(R.id.home_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // Registered here and unregistered in onDestroyView, so results that come while the page
        // is paused still reach the view.
        SollavoDataStore.getInstance().registerListeners(this, TAG)
        // Asked after registering, so a fetch that ends in between is still heard.
        loadFeed(false)
    }

    override fun onResume() {
        super.onResume()
        // Ad requests are allowed only while the page is resumed.
        adapter.setAllowAdRequest(true)
    }

    override fun onPause() {
        adapter.setAllowAdRequest(false)
        super.onPause()
    }

    override fun onDestroyView() {
        SollavoDataStore.getInstance().unregisterListeners(this, TAG)
        super.onDestroyView()
    }

    /** The hero row reads the ads of the client features, so the feed is asked for once they are there. */
    private fun loadFeed(force: Boolean) {
        error.visibility = View.GONE
        // Without client features nothing is asked. Their CLIENT_FEATURES_KEY result calls this
        // again.
        if (SollavoDataStore.getInstance().clientFeatures != null) {
            // A null reply leaves the list as it is, and a later FEED_KEY result fills it.
            SollavoDataStore.getInstance().getFeed(force)?.let { adapter.setFeeds(it) }
        }
    }

    override fun onModelFetched(key: String, model: Any) {
        when (key) {
            SollavoDataStore.FEED_KEY -> adapter.setFeeds(model as FeedModel)
            // The features are there now, so the feed is asked for without force.
            SollavoDataStore.CLIENT_FEATURES_KEY -> loadFeed(false)
        }
    }

    override fun onModelFetchFailed(key: String, error: Throwable) {
        // Either failure leaves the feed unloaded, so both show the tappable error.
        if (key == SollavoDataStore.FEED_KEY || key == SollavoDataStore.CLIENT_FEATURES_KEY) {
            this.error.text = LocaleUtils.getInstance().getLocalizedString(R.string.home_load_failed)
            this.error.visibility = View.VISIBLE
        }
    }

    override fun onTileClick(model: TileModel?, position: Int, tileView: View?) = open(model?.clickUrl)

    override fun onLongTileClick(model: TileModel?, position: Int, tileView: View?) {}

    /** A banner with a show opens the player, which plays it; any other opens its address. */
    override fun onHeroClick(model: ShowModel?, showView: View?) {
        val hero = (showView as? SectionHeroView)?.currentHero()
        // The click's own model comes first. Without one, the hero the banner view shows now is
        // used.
        val show = model ?: hero?.show
        if (show == null) return open(hero?.clickUrl)
        startActivity(Intent(requireContext(), ExpandedPlayerActivity::class.java)
            .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
            .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show))
    }

    private fun open(url: String?) {
        // A null or empty address is ignored.
        if (!TextUtils.isEmpty(url)) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        private const val TAG = "HomeFragment"
    }
}

package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.decoration.ActivityItemDecoration
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.presenters.SubscriptionPresenter
import com.sollavo.v2.utils.SubscriptionEventImpl

/**
 * A premium podcast and its episodes, from its list source. A free episode, or any episode for a subscriber, plays
 * and goes into the recent list; otherwise a tap offers the subscription.
 */
class PremiumPodcastsActivity : PlayerBaseActivity(), DataStore.ModelsListener, GenericListAdapter.GenericListListener {

    private lateinit var subscription: SubscriptionPresenter
    private lateinit var episodes: GenericListAdapter
    private lateinit var state: TextView
    /**
     * Lazy, so the intent is read only on first use. It is null when the caller set no source.
     */
    private val source by lazy { intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_podcasts)
        title = intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY)
        findViewById<TextView>(R.id.premium_title).text = title
        findViewById<TextView>(R.id.premium_description).text = intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY)
        findViewById<SimpleDraweeView>(R.id.premium_image).setImageURI(intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY))
        state = findViewById(R.id.premium_state)
        episodes = GenericListAdapter(this, PageModel.Type.PODCAST_PREMIUM, this)
        findViewById<RecyclerView>(R.id.premium_episodes).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = episodes
            addItemDecoration(ActivityItemDecoration(context, DividerItemDecoration.VERTICAL,
                ContextCompat.getDrawable(context, R.drawable.list_divider)))
        }
        // The SKU extra names the product this screen checks. onSubscriptionValid shows the
        // subscribed message in the state line.
        subscription = SubscriptionPresenter(this, intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY),
            object : SubscriptionEventImpl() {
                override fun onSubscriptionFound(purchaseToken: String) {
                    state.text = purchaseToken
                }

                override fun onSubscriptionValid() {
                    state.text = LocaleUtils.getInstance().getString(R.string.subscribed_message)
                }
            })
        // Registered before the request below, so its answer cannot arrive before anyone listens.
        // onDestroy removes it under the same TAG.
        SollavoDataStore.getInstance().registerListeners(this, TAG)
        val stationId = SollavoDataStore.getInstance().currentStationId
        // Asks for this list source's podcast posts for the current station. The answer arrives in
        // onModelFetched.
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, null, stationId, true)
    }

    override fun onDestroy() {
        SollavoDataStore.getInstance().unregisterListeners(this, TAG)
        super.onDestroy()
    }

    override fun onModelFetched(key: String, model: Any) {
        // The data store is shared, so fetches with other keys reach this listener too. Only
        // podcast posts are kept, and each one replaces the shown list.
        if (model is PostsModel && key.startsWith(PostsModel.Type.PODCASTS.requestType)) episodes.setItems(model.posts)
    }

    /**
     * A failed fetch leaves the list as it was.
     */
    override fun onModelFetchFailed(key: String, error: Throwable) {}

    override fun onItemClick(model: Model, pos: Int) {}

    override fun onItemClick(model: Model, view: View, pos: Int) {
        // Every item of this list must be a PostModel. Anything else throws ClassCastException.
        val post = model as PostModel
        // isSubscribed is read at the tap, so a subscription confirmed while the screen is open
        // counts.
        if (!post.show.isPremium || subscription.isSubscribed) {
            // Written before the player opens, so the recent list has the post even if playback
            // fails.
            PreferenceSettings.getInstance().writePostToRecentList(post)
            // Opens with the transition, keeps this screen, and leaves the back stack as it is.
            startActivity(Intent(this, ExpandedPlayerActivity::class.java)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, post.show)
                .putExtra("source", source), null, true, false, false)
        } else {
            subscription.showDialog()
        }
    }

    @Deprecated("The subscription model takes the sign-in screen's answer here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Unlike TabsBaseActivity, this passes on results of every request code.
        subscription.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val TAG = "PremiumPodcastsActivity"
    }
}

package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.v2.view.hero.SectionHeroView
import com.sollavo.v2.viewholder.hero.ScrollHeroViewHolder

/**
 * The home page: one row of tiles per section of the feed, scrolling or in a grid as the section says.
 */
class HomeSectionsAdapter(context: Context, lifecycle: Lifecycle) :
    HomeTilesAdapter<HomeViewHolder>(context, lifecycle) {

    private var feed: FeedModel? = null
    private var listener: OnItemClickListener? = null
    private var allowAdRequest = false

    override fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean) {
        feed = feedModel
        // With updateAdapter false, the new feed shows only once something else redraws the rows.
        if (updateAdapter) notifyDataSetChanged()
    }

    private fun hasHero(): Boolean = feed?.heroes?.isNotEmpty() == true

    /**
     * With 3 sections and at least one hero there are 4 rows. Without a feed there are 0.
     */
    override fun getItemsCount(): Int = (feed?.sections?.size ?: 0) + if (hasHero()) 1 else 0

    override fun getItemType(position: Int): Int = if (isHeader(position)) HERO_ROW else SECTION_ROW

    // The hero row comes first; the sections follow it.
    override fun getTilePosition(position: Int): Int = if (hasHero()) position - 1 else position

    /**
     * Only row 0 can be the hero row, and only while the feed has heroes.
     */
    override fun isHeader(position: Int): Boolean = position == 0 && hasHero()

    override fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder =
        if (viewType == HERO_ROW)
            /**
             * This row type is only created while hasHero is true, so feed is set here. The
             * context must be a FragmentActivity or the cast throws. A hero tap reports no post,
             * only the view.
             */
            ScrollHeroViewHolder(SectionHeroView(context), context as FragmentActivity, feed!!.heroes) { heroView, _ ->
                listener?.onHeroClick(null, heroView)
            }
        else
            SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_section, parent, false))

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The ad flag is applied again on every bind, because a recycled hero view may hold an
        // older value.
        if (holder is ScrollHeroViewHolder) holder.heroView.setAllowAdRequest(allowAdRequest)
    }

    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
        // Only the hero row uses the flag, so only row 0 is redrawn; without heroes nothing
        // changes.
        if (hasHero()) notifyItemChanged(0)
    }

    // The home page shows no played song, current show or search results.
    override fun setPlayingSong(song: SongModel?) {}

    override fun setCurrentShow(show: ShowModel?) {}

    override fun removeObserver() {}

    override fun search(query: String) {}

    inner class SectionViewHolder(itemView: View) : HomeViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.section_title)
        private val tiles: RecyclerView = itemView.findViewById(R.id.section_tiles)

        override fun onBindView(position: Int) {
            // The feed must be set, and a listener given through setOnItemClickListener, before
            // any section is bound, or the !! throws.
            val section = feed!!.sections[position]
            title.text = section.title
            // An empty title hides the header instead of leaving a blank line.
            title.visibility = if (section.title.isEmpty()) View.GONE else View.VISIBLE
            // The layout manager and adapter are replaced on every bind, so a recycled row takes
            // the new section's layout.
            tiles.layoutManager = if (section.scroll)
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            else
                GridLayoutManager(context, maxOf(section.itemsPerRaw, 1))
            tiles.adapter = ScrollTilesAdapter(context, section, feed!!.getTiles(section), listener!!)
        }

        /**
         * The section row ignores taps on itself; only its tiles reach the listener.
         */
        override fun handleClick(v: View) {}
    }

    companion object {
        /**
         * View types: 1 for the hero row, 0 for every section.
         */
        private const val SECTION_ROW = 0
        private const val HERO_ROW = 1
    }
}

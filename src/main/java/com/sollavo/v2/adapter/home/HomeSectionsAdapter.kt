package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel

/**
 * The home page: one row of tiles per section of the feed, scrolling or in a grid as the section says.
 */
class HomeSectionsAdapter(context: Context, lifecycle: Lifecycle) :
    HomeTilesAdapter<HomeSectionsAdapter.SectionViewHolder>(context, lifecycle) {

    private var feed: FeedModel? = null
    private var listener: OnItemClickListener? = null

    override fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean) {
        feed = feedModel
        if (updateAdapter) notifyDataSetChanged()
    }

    override fun getItemsCount(): Int = feed?.sections?.size ?: 0

    override fun getItemType(position: Int): Int = 0

    override fun getTilePosition(position: Int): Int = position

    override fun isHeader(position: Int): Boolean = false

    override fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): SectionViewHolder =
        SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_section, parent, false))

    // Hero rows, ads, the played song and show and search join the home page with their own areas.
    override fun setAllowAdRequest(allowAdRequest: Boolean) {}

    override fun setPlayingSong(song: SongModel?) {}

    override fun setCurrentShow(show: ShowModel?) {}

    override fun removeObserver() {}

    override fun search(query: String) {}

    inner class SectionViewHolder(itemView: View) : HomeViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.section_title)
        private val tiles: RecyclerView = itemView.findViewById(R.id.section_tiles)

        override fun onBindView(position: Int) {
            val section = feed!!.sections[position]
            title.text = section.title
            title.visibility = if (section.title.isEmpty()) View.GONE else View.VISIBLE
            tiles.layoutManager = if (section.scroll)
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            else
                GridLayoutManager(context, maxOf(section.itemsPerRaw, 1))
            tiles.adapter = ScrollTilesAdapter(context, section, feed!!.getTiles(section), listener!!)
        }

        override fun handleClick(v: View) {}
    }
}

/*
 * An abstract RecyclerView adapter that sends the standard callbacks to hooks a subclass supplies:
 * getItemCount goes to getItemsCount, getItemViewType to getItemType, and onCreateViewHolder to
 * createHolder. When binding, each holder gets a tile position that getTilePosition derives from
 * the adapter position, so adapter rows and tile indices may differ.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.Logger

abstract class HomeTilesAdapter<T : HomeViewHolder>(val context: Context, val lifecycle: Lifecycle) :
    RecyclerView.Adapter<T>() {

    abstract fun setAllowAdRequest(allowAdRequest: Boolean)
    abstract fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean = true)
    abstract fun getItemsCount(): Int

    abstract fun getItemType(position: Int): Int

    abstract fun getTilePosition(position: Int): Int
    abstract fun isHeader(position: Int): Boolean
    abstract fun setPlayingSong(song: SongModel?)
    abstract fun setCurrentShow(show: ShowModel?)
    abstract fun removeObserver()
    abstract fun setOnItemClickListener(listener: OnItemClickListener)
    abstract fun search(query: String)
    abstract fun createHolder(parent: ViewGroup, viewType: Int): T

    override fun getItemCount(): Int = getItemsCount()

    override fun getItemViewType(position: Int) = getItemType(position)

    /**
     * Starts at 0. Every assignment rebinds all rows through notifyDataSetChanged, even when the
     * width is unchanged.
     */
    var parentWidth = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: T, position: Int) {
        Logger.logD("${this.javaClass.simpleName} : BindViewHolder with position - $position")
        // The holder receives the translated tile index, not the raw adapter position.
        holder.onBindView(getTilePosition(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return createHolder(parent, viewType)
    }

    /**
     * Tile callbacks pass the model, its position and the tapped view. Hero clicks pass a
     * ShowModel and no position.
     */
    interface OnItemClickListener {
        fun onTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onLongTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onHeroClick(model: ShowModel?, showView: View?)
    }
}

/*
 * Binds one game tile in a two-column grid. It sizes and pads the item from its adapter position,
 * then sets the image and title, translates the title, and reports the game type when tapped.
 */
package com.sollavo.v2.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.game.`object`.GameObject
import com.bralevio.rc.games.GameType
import com.bralevio.rc.games.extension.localize
import com.bralevio.v2.rc.R

class GameViewHolder(view: View, private val gameClick: (GameType) -> Unit): RecyclerView.ViewHolder(view) {

    private var gameImage: ImageView = view.findViewById(R.id.field_image)
    private var gameTitle: TextView = view.findViewById(R.id.game_title)

    private fun setupViewItem(game: GameObject) {
        gameImage.setImageResource(game.gameImageRes)
        gameTitle.setText(game.gameTitleRes)
        // The title resource may hold a "::" key, which `localize` replaces with translated text.
        // It must run after `setText`.
        gameTitle.localize(LocaleUtils.getInstance())
    }

    private fun setupViewItemSize(position: Int) {
        val params = itemView.layoutParams as ViewGroup.MarginLayoutParams

        var padding = itemView.context.resources.getDimension(R.dimen.medium_padding).toInt()
        // Two items per row
        params.width = (itemView.context.resources.displayMetrics.widthPixels - padding * 2) / 2

        // Even positions form the left column, with half padding on the right. Odd positions form
        // the right column, with half padding on the left. Together this leaves one full padding
        // between the columns.
        val left = when (position % 2) {
            0 -> 0
            1 -> padding / 2
            else -> padding / 2
        }
        val right = when (position % 2) {
            0 -> padding / 2
            1 -> 0
            else -> padding / 2
        }
        // Only the first row gets full top padding; later rows use half, so rows sit one
        // padding apart.
        val top = when (position / 2) {
            0 -> padding
            1 -> padding / 2
            else -> padding / 2
        }
        // Every row has half bottom padding.
        val bottom = when (position / 2) {
            0 -> padding / 2
            1 -> padding / 2
            else -> padding / 2
        }

        // The spacing is applied as padding inside the item, so it sits within the width computed
        // above.
        itemView.setPadding(left, top, right, bottom)
        // Assigning `layoutParams` back is what applies the new width.
        itemView.layoutParams = params
    }

    fun onBind(position: Int, game: GameObject) {
        setupViewItemSize(position)
        setupViewItem(game)

        // The listener is replaced on every bind, so a recycled view reports the game it currently
        // shows.
        itemView.setOnClickListener {
            gameClick(game.gameType)
        }
    }
}

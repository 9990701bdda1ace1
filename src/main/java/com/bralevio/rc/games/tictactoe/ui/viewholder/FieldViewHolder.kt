/*
 * Binds one board cell: it shows the player's image tinted with color and reports taps with the
 * cell's position. On every bind it also resizes and pads the cell so the cells form a square grid
 * across the screen width. Row and column come from position and type.rowCount.
 */
package com.bralevio.rc.games.tictactoe.ui.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType

class FieldViewHolder(
    view: View,
    private val color: Int,
    private val itemClick: (Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    private val fieldCard: CardView = view.findViewById(R.id.gameTypeCard)
    private val fieldImage: ImageView = view.findViewById(R.id.imageType)

    // Sizes the cell to a square and pads it so the background shows as grid lines between cells
    private fun setupItem(type: FieldType, position : Int) {
        val params: ViewGroup.MarginLayoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
        val padding = itemView.context.resources.getDimension(type.paddingSource).toInt()
        val displayWidth = itemView.context.resources.displayMetrics.widthPixels
        params.apply {
            // The cell side is the screen width divided by the row count, e.g. 1080 px / 3 = 360.
            // Integer division drops any remainder.
            height = displayWidth / type.rowCount
            width = height
        }
        var paddingRight = padding
        var paddingLeft = padding
        // This uses the column index. The left column loses its left padding and the right column
        // its right padding, so the outer edges have no line. With rowCount 1 only the first
        // branch matches.
        when(position % type.rowCount){
            0 -> {
                paddingLeft = 0
            }
            type.rowCount -1 ->{
                paddingRight = 0
            }
        }
        var paddingTop = padding
        var paddingBottom = padding
        // This uses the row index. For example, with rowCount 3, position 5 is row 1, a middle row
        // that keeps both top and bottom padding.
        when(position / type.rowCount){
            0 -> {
                paddingTop = 0
            }
            type.rowCount -1 ->{
                paddingBottom = 0
            }
        }
        itemView.setBackgroundColor(color)
        itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        itemView.layoutParams = params
    }

    fun onBind(type: FieldType, position: Int, playerType: CrissCrossType) {
        // The listener is replaced on every bind, so a recycled holder reports its current
        // position.
        fieldCard.setOnClickListener {
            itemClick.invoke(position)
        }
        fieldImage.setImageResource(playerType.imgSource)
        ImageViewCompat.setImageTintList(fieldImage, ColorStateList.valueOf(color))
        setupItem(type,position)
    }
}

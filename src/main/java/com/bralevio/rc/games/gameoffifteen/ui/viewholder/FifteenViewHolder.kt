package com.bralevio.rc.games.gameoffifteen.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.tictactoe.data.type.FieldType

/**
 * @description Item of movement field
 */
class FifteenViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Looked up once per holder, since the view is reused across rebinds.
     */
    private val fieldText: TextView = view.findViewById(R.id.fieldValue)

    /**
     * @description Setup item on the field
     * @param fieldType Desired field type of future field
     * @param position Position of item on the table
     */
    private fun setupItem(fieldType: FieldType, position: Int) {
        val screenWidth = itemView.context.resources.displayMetrics.widthPixels
        val itemLayout = itemView.layoutParams as ViewGroup.MarginLayoutParams
        val padding = itemView.context.resources.getDimension(fieldType.paddingSource).toInt()
        val left: Int
        val right: Int
        val top: Int
        val bottom: Int

        // Cells are square and a row fills the screen width, e.g. 1080 px over 4 rows gives 270 px
        // per side.
        itemLayout.height = screenWidth / fieldType.rowCount
        itemLayout.width = itemLayout.height

        // Column index from the flat position, e.g. position 6 with 4 rows gives column 2; the row
        // below is 6 / 4 = 1.
        val x = position % fieldType.rowCount
        if (x == 0) {
            // Outer edges get double padding so the gap at the border matches the two inner
            // paddings meeting between neighbouring cells.
            left = padding * 2
            right = padding
        } else if (x == fieldType.rowCount - 1) {
            right = padding * 2
            left = padding
        } else {
            left = padding
            right = padding
        }

        val y = position / fieldType.rowCount
        if (y == 0) {
            top = padding * 2
            bottom = padding
        } else if (y == fieldType.rowCount - 1) {
            top = padding
            bottom = padding * 2
        } else {
            top = padding
            bottom = padding
        }

        itemView.setPadding(left, top, right, bottom)
        // Reassigning the params is what makes the changed height and width take effect.
        itemView.layoutParams = itemLayout
    }

    /**
     * @description On bind every item at the field of movement
     * @param type Desired field type of future field
     * @param position Position of item on the table
     * @param text Number at the table
     */
    fun onBind(type: FieldType, position: Int, text: Int) {
        // The empty value is shown as an empty cell; any other number is shown as is.
        if (text != FifteenGameLogic.EMPTY) {
            fieldText.text = text.toString()
        } else {
            fieldText.text = ""
        }
        // Layout is recomputed on every bind because a recycled holder may come from another
        // position.
        setupItem(type, position)
    }
}

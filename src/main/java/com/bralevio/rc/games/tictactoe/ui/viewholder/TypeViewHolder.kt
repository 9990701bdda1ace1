package com.bralevio.rc.games.tictactoe.ui.viewholder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.FieldType

/**
 * The selection lives on the FieldType object itself. It outlives this holder, and the container
 * reads it to pick a new screen's board.
 */
class TypeViewHolder(view: View, private val itemClick: (FieldType) -> Unit) : RecyclerView.ViewHolder(view) {

    private val typeCard: CardView = view.findViewById(R.id.gameTypeCard)
    private val typeImage: ImageView = view.findViewById(R.id.imageType)

    fun onBind(type: FieldType) {
        typeImage.setImageResource(type.imageSource)
        // The selected type is framed in the field colour.
        itemView.setBackgroundColor(
            if (type.selected) ContextCompat.getColor(itemView.context, R.color.game_field_color) else Color.TRANSPARENT
        )
        // The click clears the old type's flag first, so the new one is marked after it.
        typeCard.setOnClickListener {
            itemClick.invoke(type)
            type.selected = true
        }
    }
}

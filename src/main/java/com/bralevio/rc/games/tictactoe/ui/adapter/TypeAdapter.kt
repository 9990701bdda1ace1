/*
 * Lists the given FieldType options, one per item, using the same item layout as the board cells.
 * The clicked FieldType goes straight to itemClick.
 */
package com.bralevio.rc.games.tictactoe.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.ui.viewholder.TypeViewHolder

class TypeAdapter(private val types: ArrayList<FieldType>, private val itemClick: (FieldType) -> Unit) :
    RecyclerView.Adapter<TypeViewHolder>() {

    /**
     * There is one item per list entry, so an empty list shows nothing.
     */
    override fun getItemCount(): Int = types.count()

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        holder.onBind(types[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_game_type, parent, false)

        // The click callback is passed to the holder unchanged, with no clickAllowed gate like the
        // one in FieldAdapter.
        return TypeViewHolder(view, itemClick)
    }
}

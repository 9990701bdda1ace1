/*
 * Shows a square board of rowCount × rowCount cells and binds each cell's CrissCrossType from
 * field. Taps reach itemClick as cell indices, but only while clickAllowed is true.
 */
package com.bralevio.rc.games.tictactoe.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.ui.viewholder.FieldViewHolder

class FieldAdapter(
    private val type: FieldType,
    private val field: ArrayList<CrissCrossType>,
    private val color : Int,
    private val itemClick: (Int) -> Unit
) :
    RecyclerView.Adapter<FieldViewHolder>() {

    /**
     * This is read at tap time, not at bind time, so changing it takes effect without rebinding.
     * It stays false until the caller enables it.
     */
    var clickAllowed = false

    /**
     * For example, 3 rows give 9 cells. field must hold at least that many entries, or indexing it
     * in onBindViewHolder throws.
     */
    override fun getItemCount(): Int = type.rowCount * type.rowCount

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        holder.onBind(type, position, field[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_game_type, parent, false)

        return FieldViewHolder(view, color) {
            if (clickAllowed)
                itemClick.invoke(it)
        }
    }
}

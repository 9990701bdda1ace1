package com.bralevio.rc.games.gameoffifteen.ui.adapter

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.gameoffifteen.ui.viewholder.FifteenViewHolder
import com.bralevio.rc.games.tictactoe.data.type.FieldType

/**
 * The board of fifteen. A tap on a cell is handed on as a touch at the cell's centre, in board
 * coordinates.
 */
class FifteenAdapter(
    private val type: FieldType,
    private val field: Array<IntArray>,
    private val touch: (MotionEvent) -> Unit
) : RecyclerView.Adapter<FifteenViewHolder>() {

    /**
     * A square board with rowCount cells per side, 16 for fifteen.
     */
    override fun getItemCount(): Int = type.rowCount * type.rowCount

    override fun onBindViewHolder(holder: FifteenViewHolder, position: Int) {
        // Flat position p maps to row p / n and column p % n, the same numbering move returns, so
        // its list can drive notifyItemChanged directly.
        holder.onBind(type, position, field[position / type.rowCount][position % type.rowCount])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FifteenViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fifteen, parent, false)
        view.setOnClickListener {
            val now = SystemClock.uptimeMillis()
            // A view's x and y are its offset inside the RecyclerView, so this centre is in the
            // board coordinates makeMove expects.
            val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, it.x + it.width / 2f, it.y + it.height / 2f, 0)
            touch.invoke(event)
            // The event is recycled right after the call, so the receiver must not keep it.
            event.recycle()
        }
        return FifteenViewHolder(view)
    }
}

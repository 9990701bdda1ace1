package com.sollavo.v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.GameType
import com.bralevio.v2.rc.R
import com.sollavo.v2.game.`object`.GameObject
import com.sollavo.v2.viewholder.GameViewHolder

/**
 * One row per game. The click callback is handed to every row's holder as it is.
 */
class GamesAdapter(private val games: List<GameObject>, private val gameClick: (GameType) -> Unit) :
    RecyclerView.Adapter<GameViewHolder>() {

    override fun getItemCount(): Int = games.size

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        // The holder gets the position as well as the game.
        holder.onBind(position, games[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
        return GameViewHolder(view, gameClick)
    }
}

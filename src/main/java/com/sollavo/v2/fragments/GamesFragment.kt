package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.GameType
import com.bralevio.rc.games.gameoffifteen.ui.fragment.FifteenGameFragment
import com.bralevio.rc.games.tictactoe.ui.fragment.TicTacToeFragment
import com.bralevio.v2.rc.R
import com.sollavo.v2.adapter.GamesAdapter
import com.sollavo.v2.game.`object`.GameObject

/**
 * The games page: a two-column list of game tiles. A tile opens its game in the page's place; back
 * returns to the list.
 */
class GamesFragment : Fragment() {

    private val games = listOf(
        GameObject(R.drawable.ic_game_tictactoe, R.string.game_tictactoe_title, GameType.TIC_TAC_TOE),
        GameObject(R.drawable.ic_game_fifteen, R.string.game_fifteen_title, GameType.FIFTEEN)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_games, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list: RecyclerView = view.findViewById(R.id.games_list)
        // Two columns, so the two games share one row.
        list.layoutManager = GridLayoutManager(context, 2)
        list.adapter = GamesAdapter(games) { openGame(it) }
    }

    private fun openGame(type: GameType) {
        // The when must cover every GameType, so a new type needs its fragment here.
        val game = when (type) {
            GameType.TIC_TAC_TOE -> TicTacToeFragment()
            GameType.FIFTEEN -> FifteenGameFragment()
        }
        // id is this fragment's container, so the game takes the page's place. The back stack
        // entry makes back bring the list again.
        parentFragmentManager.beginTransaction().replace(id, game).addToBackStack(null).commit()
    }
}

/*
 * Passes each position it receives to the fragment view model's makeMoveAtPosition.
 */
package com.bralevio.rc.games.tictactoe.ui.fragment

internal class TicTacToeMoveHandler(private val fragment: TicTacToeFragment) : (Int) -> Unit {
    override fun invoke(pos: Int): Unit = with(fragment) {
        viewModel.makeMoveAtPosition(pos)
    }

}

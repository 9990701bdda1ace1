/*
 * Hands a chosen field type to the fragment's view model, then refreshes every row of the types
 * list so it reflects the change.
 */
package com.bralevio.rc.games.tictactoe.ui.fragment

import com.bralevio.rc.games.tictactoe.data.type.FieldType

internal class TicTacToeTypeSelectionHandler(private val fragment: TicTacToeFragment) : (FieldType) -> Unit {
    override fun invoke(type: FieldType): Unit = with(fragment) {
        viewModel.handleGameType(type)
        fragment.typesList.adapter?.notifyDataSetChanged()
    }

}

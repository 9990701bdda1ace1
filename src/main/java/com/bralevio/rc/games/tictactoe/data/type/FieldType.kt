/*
 * Describes board presets by side length, marks in a row needed to win, drawable and padding
 * dimension. UnlimitedField takes its size and win count from the caller.
 */
package com.bralevio.rc.games.tictactoe.data.type

import com.bralevio.rc.games.R

sealed class FieldType {
    abstract val rowCount : Int
    abstract val countToWin: Int
    abstract val imageSource : Int
    abstract val paddingSource: Int

    /**
     * Only ClassicField starts selected. The other objects keep the default of false, so Classic
     * is the preset highlighted first.
     */
    open var selected: Boolean = false

    val typesCount = 4

    object ClassicField : FieldType() {
        override val rowCount = 3
        override val countToWin = 3
        override val imageSource = R.drawable.ic_field
        override val paddingSource = R.dimen.game_cell_padding_large

        private var classicSelected = true
        override var selected: Boolean
            get() = classicSelected
            set(value) {
                classicSelected = value
            }
    }

    object MediumField : FieldType() {
        override val rowCount = 5
        override val countToWin = 4
        override val imageSource = R.drawable.ic_field_medium
        override val paddingSource = R.dimen.game_cell_padding_large
    }

    object LargeField : FieldType() {
        override val rowCount = 7
        override val countToWin = 4
        override val imageSource = R.drawable.ic_field_large
        override val paddingSource = R.dimen.game_cell_padding_large
    }

    /**
     * Side length and win count come from the caller. For example, UnlimitedField(10, 5) gives a
     * 10 by 10 board that needs five in a row.
     */
    class UnlimitedField(private val fieldSize: Int, private val winCount: Int) : FieldType() {
        override val rowCount = fieldSize
        override val countToWin = winCount
        override val imageSource = R.drawable.ic_field
        override val paddingSource = R.dimen.game_cell_padding_unlimited
    }

}

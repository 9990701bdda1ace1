/*
 * Cell and result states, with mark drawables for the two players.
 */
package com.bralevio.rc.games.tictactoe.data.type

import com.bralevio.rc.games.R

enum class CrissCrossType(val imgSource: Int, val value: Int) {
    NOTHING(0, -1), DRAW(0, -1), CROSS(R.drawable.ic_x, 1), NOUGHT(R.drawable.ic_o, 2)
}

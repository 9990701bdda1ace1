package com.bralevio.rc.games.tictactoe.data.logic

import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType

/**
 * @description Represents essentials have to do during game
 */
abstract class Game {
    abstract fun initGame(type: FieldType)

    // Choosing a side for the user gives the AI the other one
    var myPlayer: CrissCrossType = CrissCrossType.CROSS
        set(value) {
            field = value
            // Setting the user's side always gives the AI the opposite side, so the two never
            // match.
            aiPlayer = if (value == CrissCrossType.CROSS) CrissCrossType.NOUGHT else CrissCrossType.CROSS
        }
    /**
     * Matches the default above; assign myPlayer to switch sides instead of writing this directly.
     */
    var aiPlayer: CrissCrossType = CrissCrossType.NOUGHT

    var aiMovement = false

    abstract fun makeAiMove(): Int
    abstract fun makeUserMove(position: Int)
    abstract fun checkWinner(): CrissCrossType

    companion object {
        const val playerX = 1
        const val playerO = 2
    }
}

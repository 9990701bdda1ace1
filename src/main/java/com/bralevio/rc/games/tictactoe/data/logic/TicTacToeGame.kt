package com.bralevio.rc.games.tictactoe.data.logic

import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import kotlin.math.abs

/**
 * Board, win rule and AI of tic-tac-toe: countToWin marks in a row, column or diagonal win. The AI
 * completes its own line, else blocks the user's, else takes the cell with the longest lines,
 * nearest the centre.
 */
class TicTacToeGame : Game() {

    private var type: FieldType = FieldType.ClassicField
    /**
     * A flat board, where position = row * rowCount + column.
     */
    private var board = Array(type.rowCount * type.rowCount) { CrissCrossType.NOTHING }

    // Row and column steps of a row, a column and the two diagonals
    private val directions = arrayOf(0 to 1, 1 to 0, 1 to 1, 1 to -1)

    override fun initGame(type: FieldType) {
        this.type = type
        board = Array(type.rowCount * type.rowCount) { CrissCrossType.NOTHING }
        // Every new game starts on the user's turn.
        aiMovement = false
    }

    /**
     * The user's move hands the turn to the AI.
     */
    override fun makeUserMove(position: Int) {
        // Precondition: position is in range and free. It is not checked here.
        board[position] = myPlayer
        aiMovement = true
    }

    override fun makeAiMove(): Int {
        val size = type.rowCount
        // There must be at least one free cell, since maxWith throws on an empty list.
        val free = board.indices.filter { board[it] == CrissCrossType.NOTHING }
        // The AI's own win is tried before blocking, since a win ends the game. Ties in line sum
        // go to the cell with the smallest row-plus-column distance to the centre cell. For
        // example, on 3×3 the centre scores 0 and a corner -2.
        val position = free.firstOrNull { longestLine(it, aiPlayer) >= type.countToWin }
            ?: free.firstOrNull { longestLine(it, myPlayer) >= type.countToWin }
            ?: free.maxWith(compareBy({ longestLine(it, aiPlayer) + longestLine(it, myPlayer) },
                { -abs(it / size - size / 2) - abs(it % size - size / 2) }))
        board[position] = aiPlayer
        aiMovement = false
        return position
    }

    override fun checkWinner(): CrissCrossType {
        // longestLine counts the cell itself, so every marked cell is checked against its own
        // player's lines.
        board.indices.firstOrNull { board[it] != CrissCrossType.NOTHING && longestLine(it, board[it]) >= type.countToWin }
            ?.let { return board[it] }
        // A draw is reported only when there is no winner and no free cell.
        return if (board.contains(CrissCrossType.NOTHING)) CrissCrossType.NOTHING else CrissCrossType.DRAW
    }

    /**
     * The longest line of player's marks through position, counting position as player's.
     */
    private fun longestLine(position: Int, player: CrissCrossType): Int = directions.maxOf { (rowStep, columnStep) ->
        var count = 1
        // Counting goes outward both ways from position, with count starting at 1 for position.
        // For example, on a row X _ X, longestLine(middle, X) is 3.
        for (sign in intArrayOf(1, -1)) {
            var row = position / type.rowCount + rowStep * sign
            var column = position % type.rowCount + columnStep * sign
            // Counting stops at the edge or at the first cell that is not player's.
            while (row in 0 until type.rowCount && column in 0 until type.rowCount && board[row * type.rowCount + column] == player) {
                count++
                row += rowStep * sign
                column += columnStep * sign
            }
        }
        count
    }
}

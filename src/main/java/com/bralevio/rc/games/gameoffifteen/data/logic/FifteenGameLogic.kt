package com.bralevio.rc.games.gameoffifteen.data.logic

import kotlin.random.Random

/**
 * The 4×4 board of fifteen, 16 standing for the empty cell. A tapped tile in the empty cell's row or
 * column slides the tiles between them one step toward it.
 * @param shuffleMoves Random slides a new game starts with, so every game can be solved
 */
class FifteenGameLogic(private val shuffleMoves: Int = 200) {

    /**
     * The solved layout: row r, column c holds r * 4 + c + 1, so 1 to 15 run in reading order and
     * EMPTY (16) sits bottom right.
     */
    val field: Array<IntArray> = Array(SIZE) { row -> IntArray(SIZE) { column -> row * SIZE + column + 1 } }

    fun isCompleted(): Boolean = field.indices.all { row ->
        field[row].indices.all { column -> field[row][column] == row * SIZE + column + 1 }
    }

    fun shuffle() {
        // The whole round repeats while the result is solved, because random slides can lead back
        // to the start.
        do {
            repeat(shuffleMoves) {
                val empty = emptyPosition()
                // Picks a cell in the empty cell's row or column; picking the empty cell itself is
                // a no-op.
                if (Random.nextBoolean()) move(empty / SIZE, Random.nextInt(SIZE)) else move(Random.nextInt(SIZE), empty % SIZE)
            }
        } while (isCompleted())
    }

    /**
     * Returns the flat positions that changed, from the empty cell to the tapped one; empty if the
     * tile is not in the empty cell's row or column.
     */
    fun move(row: Int, column: Int): List<Int> {
        val empty = emptyPosition()
        val position = row * SIZE + column
        if (position == empty || (row != empty / SIZE && column != empty % SIZE)) return emptyList()
        // The step toward the tapped cell is ±1 along a row or ±4 along a column. For example,
        // empty 5 and tap 13 give step 4, and cells 5, 9 and 13 change.
        val step = Integer.signum(position - empty) * if (row == empty / SIZE) 1 else SIZE
        val changed = arrayListOf(empty)
        var current = empty
        while (current != position) {
            // Each cell takes the tile one step nearer the tapped cell, so the gap walks to the
            // tapped position.
            field[current / SIZE][current % SIZE] = field[(current + step) / SIZE][(current + step) % SIZE]
            current += step
            changed.add(current)
        }
        field[row][column] = EMPTY
        return changed
    }

    private fun emptyPosition(): Int {
        // Moves only shift tiles, so the single EMPTY is kept and a row is found.
        val row = field.indexOfFirst { it.contains(EMPTY) }
        return row * SIZE + field[row].indexOf(EMPTY)
    }

    companion object {
        const val SIZE = 4
        const val EMPTY = 16
    }
}

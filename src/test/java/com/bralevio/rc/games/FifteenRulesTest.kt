package com.bralevio.rc.games

import android.content.res.Resources
import android.view.MotionEvent
import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import com.bralevio.rc.games.utils.GameLocalization
import com.bralevio.rc.games.utils.GameTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FifteenRulesTest {

    @Test
    fun aTileInTheEmptyCellsRowOrColumnSlidesTheTilesBetweenAndNoOtherMoves() {
        val logic = FifteenGameLogic()
        // The board starts solved with the empty cell (16) at row 3, column 3. (0, 0) shares
        // neither its row nor its column, and (3, 3) is the empty cell itself, so neither moves
        // anything.
        assertEquals(emptyList<Int>(), logic.move(0, 0))
        assertEquals(emptyList<Int>(), logic.move(3, 3))
        // move(row, column) returns the flat indices (row * 4 + column) of the cells from the
        // empty cell to the touched one: (3,3)=15, (3,2)=14, (3,1)=13.
        assertEquals(listOf(15, 14, 13), logic.move(3, 1))
        assertEquals(listOf(13, 16, 14, 15), logic.field[3].toList())
        // The empty cell is now at (3,1), so touching (0,1) slides column 1 down: cells 13, 9, 5,
        // 1.
        assertEquals(listOf(13, 9, 5, 1), logic.move(0, 1))
        assertEquals(listOf(16, 2, 6, 10), logic.field.map { it[1] })
    }

    @Test
    fun aShuffledBoardIsUnsolvedButSolvable() {
        val logic = FifteenGameLogic()
        logic.shuffle()
        assertFalse(logic.isCompleted())
        val values = logic.field.flatMap { it.toList() }
        // Every value 1..16 appears exactly once; 16 stands for the empty cell.
        assertEquals((1..16).toList(), values.sorted())
        // Each slide of one tile swaps it with the empty cell and moves the empty cell one step, so a
        // solvable board's inversions and the empty cell's distance from the corner have equal parity
        val inversions = values.indices.sumOf { i -> (i + 1 until 16).count { values[it] < values[i] } }
        val empty = values.indexOf(16)
        // Example: the solved board has 0 inversions and the empty cell at index 15 (row 3, column
        // 3), giving 0 + 0 + 0.
        assertEquals(0, (inversions + 3 - empty / 4 + 3 - empty % 4) % 2)
    }

    @Test
    fun aTouchThatRestoresTheOrderCompletesTheGameEndsItsProgressAndTheSolvedBoardTakesNoMoreMoves() {
        val viewModel = FifteenGameViewModel(
            FifteenGameRepo(FifteenGameLogic(1), GameTheme(), GameLocalization(RuntimeEnvironment.getApplication()))
        )
        // The touch is mapped as if the board were four cells across the screen width, so column
        // 3.5 is the middle of the last column.
        val cell = Resources.getSystem().displayMetrics.widthPixels / 4f
        fun touch(column: Float, row: Float) =
            viewModel.makeMove(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, column * cell, row * cell, 0))
        viewModel.startGame()
        viewModel.checkCompletion()
        viewModel.checkInProgress()
        assertEquals(false, viewModel.completionLiveData.value)
        assertEquals(true, viewModel.gameInProgressLiveData.value)
        // One slide from solved leaves the empty cell in the last row or column: the corner's tile
        // slides the tiles back
        touch(3.5f, 3.5f)
        // The last moved cell is 15, the bottom-right corner.
        assertEquals(15, viewModel.movementLiveData.value!!.last())
        viewModel.checkCompletion()
        viewModel.checkInProgress()
        assertEquals(true, viewModel.completionLiveData.value)
        assertEquals(false, viewModel.gameInProgressLiveData.value)
        // On the solved board a touch in the empty cell's column moves nothing.
        touch(3.5f, 2.5f)
        assertEquals(emptyList<Int>(), viewModel.movementLiveData.value)
    }
}

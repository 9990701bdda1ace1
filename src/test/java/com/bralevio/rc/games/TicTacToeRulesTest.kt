package com.bralevio.rc.games

import android.os.Looper
import com.bralevio.rc.games.tictactoe.data.logic.TicTacToeGame
import com.bralevio.rc.games.tictactoe.data.repository.TicTacRepo
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.CROSS
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.DRAW
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.NOTHING
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.NOUGHT
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import com.bralevio.rc.games.utils.GameLocalization
import com.bralevio.rc.games.utils.GameTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TicTacToeRulesTest {

    /** A game on [type] with crosses and noughts placed; the user plays cross. */
    private fun game(type: FieldType, crosses: List<Int>, noughts: List<Int> = emptyList()) = TicTacToeGame().apply {
        // Noughts go down first as NOUGHT, then crosses as CROSS. The user ends up as cross, so
        // the AI answers as nought.
        initGame(type)
        myPlayer = NOUGHT
        noughts.forEach { makeUserMove(it) }
        myPlayer = CROSS
        crosses.forEach { makeUserMove(it) }
    }

    @Test
    fun countToWinInARowColumnOrDiagonalWinsOnEveryBoardButFewerOrAWrappedRowDoNot() {
        for (type in listOf(FieldType.ClassicField, FieldType.MediumField, FieldType.LargeField, FieldType.UnlimitedField(6, 5))) {
            val n = type.rowCount
            val k = type.countToWin
            // Each line ends in the last row or column. On 3 x 3 with k 3: row 6, 7, 8; column 2,
            // 5, 8; diagonal 0, 4, 8; anti-diagonal 2, 4, 6. The wrapped row below is then 2, 3,
            // 4.
            val lines = mapOf(
                "row" to List(k) { (n - 1) * n + n - k + it },
                "column" to List(k) { (n - k + it) * n + n - 1 },
                "diagonal" to List(k) { (n - k + it) * (n + 1) },
                "anti-diagonal" to List(k) { (it + 1) * (n - 1) }
            )
            for ((name, line) in lines) {
                assertEquals("$name on $n x $n", CROSS, game(type, line).checkWinner())
                assertEquals("$name of noughts on $n x $n", NOUGHT, game(type, emptyList(), line).checkWinner())
                // k - 1 cells of the same line must not win.
                assertEquals("short $name on $n x $n", NOTHING, game(type, line.drop(1)).checkWinner())
            }
            // k cells from the end of the first row into the second are no line
            assertEquals("wrapped row on $n x $n", NOTHING, game(type, List(k) { n - k / 2 + it }).checkWinner())
        }
    }

    @Test
    fun aFullBoardWithoutALineIsADrawButWithOneItIsAWin() {
        // X O X / X O O / O X X: every cell is taken and no three are in a line.
        assertEquals(DRAW, game(FieldType.ClassicField, listOf(0, 2, 3, 7, 8), listOf(1, 4, 5, 6)).checkWinner())
        // A full board that holds a line reports the winner, not DRAW.
        assertEquals(CROSS, game(FieldType.ClassicField, listOf(0, 1, 2, 5, 7), listOf(3, 4, 6, 8)).checkWinner())
    }

    @Test
    fun theAiCompletesItsOwnLineFirstThenBlocksTheUsersThenTakesTheCentre() {
        // Nought can win at 2 and cross could win at 5. Winning comes before blocking.
        assertEquals(2, game(FieldType.ClassicField, listOf(3, 4), listOf(0, 1)).makeAiMove())
        // No nought line is open, so the AI blocks cross at 2.
        assertEquals(2, game(FieldType.ClassicField, listOf(0, 1), listOf(4)).makeAiMove())
        // Three crosses lie on one diagonal, and either open end blocks it.
        assertTrue(game(FieldType.LargeField, listOf(8, 16, 24)).makeAiMove() in setOf(0, 32))
        // On an empty board the AI takes the centre cell.
        assertEquals(24, game(FieldType.LargeField, emptyList()).makeAiMove())
    }

    @Test
    fun anAiPlayingCrossOpensAndThenAnswersEachUserMoveOnceAndTakenCellsAreRefused() {
        val viewModel = TicTacGameViewModel(TicTacRepo(TicTacToeGame(), GameLocalization(RuntimeEnvironment.getApplication()), GameTheme()))
        val looper = shadowOf(Looper.getMainLooper())
        // Picking nought for the user leaves cross to the AI, which moves first.
        viewModel.selectPlayer(NOUGHT)
        viewModel.startGame()
        assertEquals(false, viewModel.startLiveData.value)
        // The AI's move is posted with a delay, so the main looper is run forward before the move
        // is read.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(4, viewModel.aiMoveLiveData.value)
        // The fragment checks the winner and asks for an AI move after each move, the AI's own too
        viewModel.makeAiMove()
        looper.idleFor(Duration.ofMillis(2000))
        viewModel.makeMoveAtPosition(4)
        // -1 means refused, because the AI already holds 4.
        assertEquals(-1, viewModel.userMoveLiveData.value)
        viewModel.makeMoveAtPosition(0)
        assertEquals(0, viewModel.userMoveLiveData.value)
        viewModel.checkWinner()
        assertEquals(NOTHING, viewModel.winnerLiveData.value)
        viewModel.makeAiMove()
        looper.idleFor(Duration.ofMillis(1000))
        val aiReply = viewModel.aiMoveLiveData.value!!
        assertTrue(aiReply !in setOf(0, 4))
        // A repeat request after the reply leaves the value as it was.
        viewModel.makeAiMove()
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(aiReply, viewModel.aiMoveLiveData.value)
        viewModel.makeMoveAtPosition(aiReply)
        assertEquals(-1, viewModel.userMoveLiveData.value)
    }
}

/*
 * Keeps the board as a flat list of CrissCrossType cells alongside Game. It forwards moves, AI
 * turns, winner checks and setup to Game, and mirrors each placed mark in its own list.
 * gameFinished gates createField, so a new board is built only before the first game or after
 * checkWinner has reported a result. It also localizes a view tree by walking nested ViewGroups
 * and localizing every TextView it finds.
 */
package com.bralevio.rc.games.tictactoe.data.repository

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bralevio.rc.games.extension.localize
import com.bralevio.rc.games.tictactoe.data.logic.Game
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString
import com.bralevio.rc.games.utils.Logger

class TicTacRepo(private val game: Game, private val localization: LocalizationString, val gameTheme: GameTheme) {

    init {
        Logger.logD("Init new repository")
    }

    var currentType: FieldType = FieldType.ClassicField

    val aiMovement
        get() = game.aiMovement

    val aiPlayer: CrissCrossType
        get() = game.aiPlayer


    /**
     * Holds one cell per board square, rowCount squared entries. createField fills it with
     * NOTHING, and each move writes its mark here.
     */
    private var crissCrossList: ArrayList<CrissCrossType> = arrayListOf()

    /**
     * Starts true so the first createField builds a board. checkWinner and the view model's
     * startGame change it.
     */
    var gameFinished = true

    fun checkWinner(): CrissCrossType = game.checkWinner().also {
        gameFinished = it != CrissCrossType.NOTHING
    }

    val fieldTypes: ArrayList<FieldType>
        get() =arrayListOf(FieldType.ClassicField, FieldType.MediumField, FieldType.LargeField)

    fun getLocalizedString(stringID: Int): String {
        return localization.getLocalizedString(stringID)
    }

    /**
     * On null it only logs, because neither type check matches. ViewGroups recurse depth-first, so
     * nested TextViews are reached too.
     */
    fun getTranslation(view: View?) {
        if(view == null) Logger.logE("Could not localize content:  Got null.")
        if (view is ViewGroup) {
            for (idx in 0 until view.childCount) {
                this.getTranslation(view.getChildAt(idx))
            }
        }
        if(view is TextView) {
            view.localize(localization)
        }
    }


    fun makeAIMove(): Int = game.makeAiMove().also {
        crissCrossList[it] = game.aiPlayer
    }

    /**
     * Returns the position when neither player's mark is in the cell. Otherwise it returns -1 and
     * Game is not told.
     */
    fun makeMoveAtPosition(position: Int): Int {
        return if (crissCrossList[position] != game.myPlayer && crissCrossList[position] != game.aiPlayer) {
            crissCrossList[position] = game.myPlayer
            game.makeUserMove(position)
            position
        } else {
            -1
        }
    }

    fun createField(type: FieldType): ArrayList<CrissCrossType> {
        // While a game is running, the current board is returned unchanged and type is ignored.
        if (!gameFinished) return crissCrossList
        val cnt = type.rowCount * type.rowCount
        game.initGame(type)
        crissCrossList.clear()
        repeat(cnt) {
            crissCrossList.add(CrissCrossType.NOTHING)
        }
        return crissCrossList
    }

    fun setAiMove(aiMove: Boolean) {
        game.aiMovement = aiMove
    }

    fun setPlayer(player: CrissCrossType) {
        game.myPlayer = player
    }
}

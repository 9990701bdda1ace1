package com.bralevio.rc.games.gameoffifteen.data.repo

import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.rc.games.extension.localize
import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString

/**
 * Turns touches on the board into moves of the logic. The board is as wide as the screen, with
 * square cells, as the fifteen cells lay themselves out.
 */
class FifteenGameRepo(private val logic: FifteenGameLogic, private val theme: GameTheme, private val localization: LocalizationString) {

    /**
     * Only rowCount of this type is read here, for both the rows and the columns.
     */
    private val fieldType: FieldType = FieldType.UnlimitedField(FifteenGameLogic.SIZE, FifteenGameLogic.SIZE)

    fun checkCompletion(): Boolean = logic.isCompleted()

    fun field(): Array<IntArray> = logic.field

    fun getFieldType(): FieldType = fieldType

    fun requestDialogStyle(): Int = theme.requestDialogStyle()

    fun startGame() = logic.shuffle()

    /**
     * The event's coordinates are relative to the board. A solved board takes no more moves until a
     * new game starts.
     */
    fun makeMove(event: MotionEvent): List<Int> {
        // A cell is the screen width divided by 4. For example, 1080 px gives 270 px cells. Rows
        // and columns only match if the board spans the full screen width.
        val cellSide = Resources.getSystem().displayMetrics.widthPixels / fieldType.rowCount
        val row = event.y.toInt() / cellSide
        val column = event.x.toInt() / cellSide
        // A touch outside the grid, such as one below the last row, gives no move.
        if (logic.isCompleted() || row !in 0 until fieldType.rowCount || column !in 0 until fieldType.rowCount) return emptyList()
        return logic.move(row, column)
    }

    fun getLocalizedString(stringID: Int): String = localization.getLocalizedString(stringID)

    /**
     * Localizes every TextView in the view tree.
     */
    fun getTranslation(view: View?) {
        // A null view is neither a ViewGroup nor a TextView, so it is skipped.
        if (view is ViewGroup) {
            for (idx in 0 until view.childCount) {
                getTranslation(view.getChildAt(idx))
            }
        }
        if (view is TextView) {
            view.localize(localization)
        }
    }
}

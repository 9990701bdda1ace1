package com.sollavo.v2

import android.app.AlertDialog as PlatformDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.extension.localise
import com.bralevio.rc.games.extension.localize
import com.bralevio.v2.rc.R
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.activities.TabsBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.google.android.material.tabs.TabLayout
import java.time.Duration

/** J2-J5 as the user plays them: the games page of the main screen, its tiles and the two games. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GamesJobsTest {

    /**
     * Tab 1 is the games page. JUnit makes a new instance for each test, so each test gets a fresh
     * screen.
     */
    private val activity = Robolectric.buildActivity(TabsBaseActivity::class.java).setup().get().also {
        it.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idle(millis: Long = 20) {
        // idleFor moves the looper's clock forward by the given millis and runs the tasks due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun texts(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.fieldValue).text.toString()
    }

    private fun openGame(tile: Int) {
        view<RecyclerView>(R.id.games_list).getChildAt(tile).performClick()
        idle()
    }

    /** Taps cell [position] of the tic-tac-toe board and lets the AI answer. */
    private fun tapCell(position: Int) {
        view<RecyclerView>(R.id.gameField).getChildAt(position).findViewById<View>(R.id.gameTypeCard).performClick()
        idle()
        // The message shows while the AI is thinking; idle(1000) lets its one-second move happen.
        assertEquals(View.VISIBLE, view<View>(R.id.processMessage).visibility)
        idle(1000)
    }

    private fun cellImage(position: Int) =
        shadowOf((view<RecyclerView>(R.id.gameField).getChildAt(position).findViewById<View>(R.id.imageType) as android.widget.ImageView).drawable)
            ?.createdFromResId ?: 0

    @Test
    fun gamesPageTilesAreLocalizedAndOpenTicTacToeWhichPlaysToADraw() {
        val tiles = view<RecyclerView>(R.id.games_list)
        assertEquals(listOf("Tic-tac-toe", "Game of fifteen"),
            (0 until tiles.childCount).map { tiles.getChildAt(it).findViewById<TextView>(R.id.game_title).text.toString() })
        openGame(0)
        // J5: the game screen shows the raw localization's texts for its ::key strings
        assertEquals("Start", view<TextView>(R.id.startGame).text.toString())
        assertEquals("Cross", view<TextView>(R.id.cross).text.toString())
        // The classic board (a board type chosen earlier is kept for the next game)
        view<RecyclerView>(R.id.gameTypesList).getChildAt(0).findViewById<View>(R.id.gameTypeCard).performClick()
        view<View>(R.id.startGame).performClick()
        idle()
        assertEquals(9, view<RecyclerView>(R.id.gameField).childCount)

        // The user plays cross in a corner; the AI takes the centre after its one second
        tapCell(0)
        assertEquals(View.GONE, view<View>(R.id.processMessage).visibility)
        assertEquals(com.bralevio.rc.games.R.drawable.ic_o, cellImage(4))
        // A taken cell is refused
        view<RecyclerView>(R.id.gameField).getChildAt(4).findViewById<View>(R.id.gameTypeCard).performClick()
        idle()
        assertEquals("Can not make this movement", ShadowToast.getTextOfLatestToast())
        assertEquals(com.bralevio.rc.games.R.drawable.ic_o, cellImage(4))
        // X 0 8 7 2 3 against O 4 1 6 5 fills the board with no line
        listOf(8, 7, 2).forEach { tapCell(it) }
        view<RecyclerView>(R.id.gameField).getChildAt(3).findViewById<View>(R.id.gameTypeCard).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Friendship won!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        // New game on the medium board: 5 x 5 cells
        dialog.getButton(PlatformDialog.BUTTON_NEGATIVE).performClick()
        view<RecyclerView>(R.id.gameTypesList).getChildAt(1).findViewById<View>(R.id.gameTypeCard).performClick()
        view<View>(R.id.startGame).performClick()
        idle()
        assertEquals(25, view<RecyclerView>(R.id.gameField).childCount)
    }

    @Test
    fun fifteenTileOpensTheGameWhoseTilesSlideIntoTheEmptyCell() {
        openGame(1)
        view<View>(R.id.startFifteen).performClick()
        idle()
        val board = view<RecyclerView>(R.id.fifteenField)
        val before = texts(board)
        // Numbers sort first and the blank counts as 16, so this checks for tiles 1 to 15 plus one
        // blank. The next check requires them not to be in solved order.
        assertEquals((1..15).map { it.toString() } + "", before.sortedBy { it.toIntOrNull() ?: 16 })
        assertNotEquals((1..15).map { it.toString() } + "", before)
        // A tile beside the empty cell in its row slides into it
        val empty = before.indexOf("")
        // The board is 4 wide. An empty cell in column 0 takes its right neighbour, and any other
        // takes its left one, so the tile is always in the same row. Empty at 4 taps 5; empty at 7
        // taps 6.
        val tapped = if (empty % 4 == 0) empty + 1 else empty - 1
        board.getChildAt(tapped).performClick()
        idle()
        val after = texts(board)
        assertEquals(before[tapped], after[empty])
        assertEquals("", after[tapped])
    }

    @Test
    fun keyStringsResolveThroughTheGameLocalizationAndViewsKeepTheirKeys() {
        val localization = LocaleUtils.getInstance()
        assertEquals("%s won!", "::winner_string".localise(localization))
        // An unknown key comes back unchanged, or as the fallback when one is given.
        assertEquals("::no_such_key", "::no_such_key".localise(localization))
        assertEquals("Fallback", "::no_such_key".localise(localization, "Fallback"))
        // Text without the "::" prefix passes through unchanged.
        assertEquals("Plain", "Plain".localise(localization))
        val label = TextView(activity).apply { text = "::start_title"; hint = "::cross_title" }
        label.localize(localization)
        assertEquals("Start" to "Cross", label.text.toString() to label.hint.toString())
        // Localized again, the view goes back to the keys it kept
        label.localize(localization)
        assertEquals("Start" to "Cross", label.text.toString() to label.hint.toString())
    }
}

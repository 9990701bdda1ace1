package com.sollavo.v2

import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import com.bralevio.v2.rc.R
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** J9: the player screen's sleep timer dialog sets the service's timer, which stops playback when it is due. */
@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {

    @get:Rule
    val rule = AppRule()

    private fun answerDialog(player: android.app.Activity, button: Int) {
        player.findViewById<View>(R.id.player_sleep_timer)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(button)!!.performClick()
        rule.phone.settle()
    }

    private fun minutesLater(minutes: Long) {
        // Moves the main looper's clock on, so the timer's delayed work runs at once without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        rule.phone.settle()
    }

    @Test
    fun theChosenTenMinutesStopPlaybackAndCancelStopsTheTimer() {
        val player = rule.openPlayer(rule.show("live", live = true))
        answerDialog(player, R.id.time_dialog_positive)
        // Start keeps the picker's ten minutes: playback goes on at 9 minutes and stops at 10.
        minutesLater(9)
        assertNotEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState())
        minutesLater(1)
        assertEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState())

        // Playback is started again, then a new timer is set and cancelled; 11 minutes later
        // nothing has stopped it.
        rule.tap(player, R.id.player_play_pause)
        answerDialog(player, R.id.time_dialog_positive)
        answerDialog(player, R.id.time_dialog_negative)
        minutesLater(11)
        assertNotEquals("the cancelled timer stops nothing", PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState())
    }

    @Test
    fun theMinutesPickerLabelsEachStepWithItsMinutes() {
        val player = rule.openPlayer(rule.show("live", live = true))
        player.findViewById<View>(R.id.player_sleep_timer)!!.performClick()
        val minutes = ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.npMinutes)!!
        assertEquals(listOf("10", "20", "30", "40", "50", "60"), minutes.displayedValues.map { it.trim() })
        // The picker's value counts from minValue, so value minus minValue indexes
        // displayedValues.
        assertEquals("the ten minutes that Start sets", "10", minutes.displayedValues[minutes.value - minutes.minValue].trim())
    }
}

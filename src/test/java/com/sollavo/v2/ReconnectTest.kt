package com.sollavo.v2

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.sollavo.core.player.connection.ReconnectHelper
import com.sollavo.core.player.playback.ExoPlayerWrapper
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.ConnectionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** The phone's network goes off, and with it the server stand-in; it comes back when on. */
fun AppRule.network(on: Boolean) {
    phone.network(on)
    server.setReachable(on)
}

/** J12: the connection monitor, the player's "connection lost" and the reconnect rules. */
@RunWith(RobolectricTestRunner::class)
class ReconnectTest {

    @get:Rule
    val rule = AppRule()

    @Test
    fun offlineTheLiveShowTellsTheConnectionIsLostAndStopsAfterThirtySeconds() {
        rule.openPlayer(rule.show("live", live = true))
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
        rule.network(false)
        // One second lets the monitor notice the loss and show its toast.
        rule.phone.waitSeconds(1.0)
        assertEquals("The connection was lost", ShadowToast.getTextOfLatestToast())

        // The monitor counts seconds of the machine's own clock.
        val thirtySeconds = System.currentTimeMillis() + 25_000
        while (System.currentTimeMillis() < thirtySeconds) rule.phone.waitSeconds(1.0)
        // At 25 s the thirty-second limit is not reached yet, so playback must not be back to
        // INITIAL.
        assertNotEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState())
        val later = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < later) rule.phone.waitSeconds(1.0)
        // At about 33 s, past the limit, the player has been stopped back to INITIAL.
        assertEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState())
    }

    @Test
    fun aPlayerErrorWhileTheConnectionIsLostIsNoError() {
        rule.openPlayer(rule.show("live", live = true))
        rule.network(false)
        rule.phone.waitSeconds(1.0)
        // The error is handed to the wrapper directly, as the player would report a failed network
        // source.
        val wrapper = Phone.playerHelper()!!.playerWrapper as ExoPlayerWrapper
        wrapper.onPlayerError(ExoPlaybackException.createForSource(IOException("offline"),
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertNotEquals(PlayerWrapper.State.ERROR, wrapper.state)
    }

    @Test
    fun reconnectsAreSpacedByThreeSecondsAndAtMostTwo() {
        var reconnects = 0
        val helper = ReconnectHelper(ConnectionListener.getInstance()) { reconnects++ }
        assertFalse("a stream that never played does not reconnect", helper.shouldAutoReconnect(true))
        helper.hadAnySuccess = true
        assertTrue(helper.shouldAutoReconnect(true))
        assertFalse("on demand reconnects only while offline", helper.shouldAutoReconnect(false))
        // Going offline turns on reconnecting for a stream that is not live.
        rule.phone.network(false)
        assertTrue(helper.shouldAutoReconnect(false))

        // The pending attempt is a private field; reflection reads its delay.
        val pending = ReconnectHelper::class.java.getDeclaredField("scheduledReconnect").apply { isAccessible = true }
        helper.attemptReconnect()
        assertEquals(3.0, (pending.get(helper) as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS) / 1000.0, 0.5)
        assertTrue(helper.isReconnectPending())
        helper.attemptReconnect()
        // Each attempt waits 3 s longer than the one before: 3 s, then 6 s, within half a second.
        assertEquals(6.0, (pending.get(helper) as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS) / 1000.0, 0.5)
        assertFalse("two attempts are the most", helper.shouldAutoReconnect(false))
        helper.cancelPendingReconnections()
        // The attempts are cancelled before either delay runs out, so the callback never ran.
        assertEquals(0, reconnects)
    }
}

package com.sollavo.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.v2.utils.SpeechToTextUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J37: the player screen's mic button, the phone's speech recognizer and the command words. */
@RunWith(RobolectricTestRunner::class)
class VoiceCommandTest {

    @get:Rule
    val rule = AppRule()

    @Before
    fun voiceIsOn() {
        SollavoDataStore.getInstance().getClientFeatures(true)
        AppRule.waitFor { SollavoDataStore.getInstance().clientFeatures != null }
    }

    @Test
    fun theMicButtonsAnswerPausesResumesAndStopsThePlayer() {
        val player = rule.openPlayer(rule.show("morning-2"))
        rule.tap(player, R.id.player_voice)
        rule.phone.speak("stop")
        rule.phone.waitSeconds(1.0)
        assertEquals("a show is paused, to be resumed", PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState())
        rule.tap(player, R.id.player_voice)
        rule.phone.speak("sing a song")
        assertEquals("Sorry, that was not understood", ShadowToast.getTextOfLatestToast())
        rule.tap(player, R.id.player_voice)
        rule.phone.speak("resume")
        rule.phone.waitSeconds(2.0)
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
    }

    @Test
    fun playLiveSaidOnAShowsPlayerPlaysTheStationLive() {
        val player = rule.openPlayer(rule.show("morning-2"))
        rule.tap(player, R.id.player_voice)
        rule.phone.speak("play live")
        rule.phone.waitSeconds(2.0)
        assertEquals(rule.server.url + "/streams/live.wav", Phone.stream())
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
    }

    @Test
    fun commandWordsMatchWhateverTheirCase() {
        val heard = ArrayList<String>()
        val listener = object : SpeechToTextUtil.SpeechRecognitionListener {
            override fun isCommandAvailable(command: SpeechToTextUtil.Command) = true
            override fun openPage(type: PageModel.Type, isUnderline: Boolean) { heard.add("open") }
            override fun closePage() { heard.add("close") }
            override fun playShow(recognizedText: ArrayList<String>) { heard.add("show") }
            override fun requestNotRecognized() { heard.add("not recognized") }
            override fun playPrevious() { heard.add("previous") }
            override fun playNext() { heard.add("next") }
            override fun pauseCommand() { heard.add("pause") }
            override fun resumePlaying() { heard.add("resume") }
            override fun getRequiredContext(): Context = rule.phone.app
        }
        val speech = SpeechToTextUtil.getInstance()
        speech.addSpeechListener(listener)
        try {
            for (said in listOf("Next", "PREVIOUS show", "Resume please", "Close page", "what time is it")) {
                speech.OnActivityResult(100, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(said)))
            }
        } finally {
            speech.removeSpeechListener(listener)
        }
        assertEquals(listOf("next", "previous", "resume", "close", "not recognized"), heard)
    }

    @Test
    fun anAnswerThatComesWhileNoScreenListensChangesNothing() {
        val player = rule.openPlayer(rule.show("morning-2"))
        // the player screen is closed while the recognizer listens, then the recognizer answers
        rule.tap(player, R.id.player_voice)
        player.finish()
        rule.phone.settle()
        for (said in listOf("what time is it", "stop")) {
            SpeechToTextUtil.getInstance().OnActivityResult(100, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(said)))
        }
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
    }
}

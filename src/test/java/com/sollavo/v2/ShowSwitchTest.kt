package com.sollavo.v2

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.player.switcher.ShowSwitcher
import com.sollavo.stubs.RadioServer
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.common.PreferenceSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** A show of the server stand-in's streams. */
fun AppRule.show(id: String, premium: Boolean = false, live: Boolean = false) = ShowModel(JSONObject().put("id", id)
    .put("name", "Show $id").put("is_premium", premium).put("is_live", live).put("is_endless", live)
    .put("stream_url", "${server.url}/streams/$id.wav"))

/** The player screen, playing the show. */
fun AppRule.openPlayer(show: ShowModel): ExpandedPlayerActivity {
    phone.startActivity(Intent(phone.app, ExpandedPlayerActivity::class.java)
        .putExtra(ExpandedPlayerActivity.AUTOPLAY, true).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show))
    // Five seconds give autoplay the time to start the stream.
    phone.waitSeconds(5.0)
    return phone.top() as ExpandedPlayerActivity
}

fun AppRule.tap(player: ExpandedPlayerActivity, id: Int) {
    player.findViewById<View>(id)!!.performClick()
    phone.waitSeconds(2.0)
}

fun AppRule.settings(key: String, value: String) = phone.app
    .getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).edit().putString(key, value).commit()

/** J8: next and previous go through the ShowSwitcher, which follows the settings' switch type. */
@RunWith(RobolectricTestRunner::class)
class ShowSwitchTest {

    @get:Rule
    val rule = AppRule()

    private val next = "com.sollavo.core.player.action.NEXT"
    private val previous = "com.sollavo.core.player.action.PREVIOUS"

    private fun played() = PlaybackDataStore.getInstance().playedShow.id

    /** The switcher's answer to a request from the played show: the show it picks, or the state it gives back. */
    private fun switchFrom(played: ShowModel, action: String): Any {
        PlaybackDataStore.getInstance().playedShow = played
        val switcher = ShowSwitcher(RegistrationManager.getInstance(rule.phone.app), null, PreferenceSettings.getInstance())
        val scope = CoroutineScope(Dispatchers.Main)
        var answer: Any? = null
        // Both flows write the same answer: a show, or the state given back when there is no show
        // to switch to.
        scope.launch { switcher.showFlow.collect { answer = it } }
        scope.launch { switcher.stateFlow.collect { answer = it } }
        // Gives the main thread a turn, so both collectors have started before the request is
        // made.
        AppRule.waitFor { true }
        switcher.requestShow(scope, action, "", PlayerWrapper.State.STARTED, 0)
        AppRule.waitFor { answer != null }
        // Cancelling stops the collectors, so a later call does not get answers from this one.
        scope.cancel()
        return answer!!
    }

    @Test
    fun playerButtonsMediaKeysAndTheShowsEndSwitchShowsByStartTime() {
        val player = rule.openPlayer(rule.show("morning-1"))
        // Opening the player sends exactly one onPlay to the server.
        assertEquals("the service's start plays the show once", 1, rule.server.received("onPlay").size)
        rule.phone.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)
        rule.phone.waitSeconds(2.0)
        assertEquals("morning-2", played())
        rule.tap(player, R.id.player_next)
        assertEquals("morning-3", played())
        assertEquals("Morning Show: Wednesday", player.findViewById<TextView>(R.id.player_title).text.toString())
        assertEquals("The third morning show of the week.", player.findViewById<TextView>(R.id.player_description).text.toString())
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
        rule.tap(player, R.id.player_previous)
        assertEquals("morning-2", played())

        // After 10 s of playing, previous starts the same show again instead of going back a show.
        rule.phone.waitSeconds(10.0)
        rule.tap(player, R.id.player_previous)
        assertEquals("after 10 s previous starts the show again", "morning-2", played())
        // A restarted show is under 3 s in.
        assertTrue(PlaybackServiceHelper.getPosition() < 3000)

        // 28 000 ms puts playback close enough to the stream's end that it ends within the next 5
        // s.
        PlaybackService.instance!!.setPosition(28_000)
        rule.phone.waitSeconds(5.0)
        assertEquals("the show's end goes on to the next", "morning-3", played())
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
    }

    @Test
    fun aChangedUrlThatEndsUnderALiveShowGoesBackToTheShowsStream() {
        rule.openPlayer(rule.show("live", live = true))
        rule.phone.app.startService(Intent(rule.phone.app, PlaybackService::class.java)
            .setAction("com.sollavo.core.player.action.CHANGE_URL")
            .putExtra("STREAM_URL_KEY", "${rule.server.url}/streams/news.wav?seconds=3"))
        rule.phone.waitSeconds(6.0)
        assertEquals("${rule.server.url}/streams/live.wav", Phone.stream())
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
    }

    @Test
    fun nextAfterTheLastPodcastKeepsThePlayingShowAndItsNotification() {
        rule.settings("switch_type", "PODCASTS")
        val player = rule.openPlayer(rule.show("kitchen-1"))
        // Under PODCASTS, next from kitchen-1 finds no later show, so kitchen-1 keeps playing and
        // its notification stays.
        rule.tap(player, R.id.player_next)
        assertEquals("kitchen-1", played())
        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
        assertTrue(rule.phone.notifications().toString(), rule.phone.notifications().isNotEmpty())
    }

    @Test
    fun podcastsSkipPremiumPostsWhileNotSubscribedAndFavoritesKeepTheirOrder() {
        val data = Files.createTempDirectory("data").toFile()
        File(data, "api").mkdir()
        // A new server on an empty data folder serves only the podcasts written below, and the app
        // is pointed at its URL.
        rule.server.stop()
        rule.server = RadioServer.start(data)
        PreferenceSettings.getInstance().serverUrl = rule.server.url
        val posts = JSONArray()
        // Posts a and c are free, b and d premium. From a, next skips b for c; from c no free post
        // follows; with a subscription token, d.
        for ((id, premium) in listOf("a" to false, "b" to true, "c" to false, "d" to true)) {
            posts.put(JSONObject().put("title", id).put("show", rule.show(id, premium).toJson()))
        }
        File(data, "api/podcasts.json").writeText(JSONObject().put("posts", posts).toString())
        SollavoDataStore.getInstance().setCurrentStation("sollavo-fm")
        rule.settings("switch_type", "PODCASTS")

        assertEquals("c", (switchFrom(rule.show("a"), next) as ShowModel).id)
        val recent = rule.phone.app.getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).getString("recent_posts", "")
        // The picked post is put first in recent_posts.
        assertEquals("c", JSONArray(recent).getJSONObject(0).getJSONObject("show").getString("id"))
        assertEquals("no free post follows", PlayerWrapper.State.STARTED, switchFrom(rule.show("c"), next))
        rule.settings("subs_token", "token-1")
        assertEquals("d", (switchFrom(rule.show("c"), next) as ShowModel).id)

        rule.settings("switch_type", "FAVORITES")
        // Favorites keep the liked order z, a, so previous from a gives z.
        rule.settings("liked_shows", JSONArray().put(rule.show("z").toJson()).put(rule.show("a").toJson()).toString())
        assertEquals("z", (switchFrom(rule.show("a"), previous) as ShowModel).id)
    }
}

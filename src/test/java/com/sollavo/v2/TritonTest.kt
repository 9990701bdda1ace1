package com.sollavo.v2

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.v2.activities.TabsBaseActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.triton.TritonRequestHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The server's data with client features that turn Triton on, and the lookup's address pointed at the server. */
fun AppRule.serveTriton(folder: File): File {
    serveFeatures(folder, mapOf("triton_supported" to true))
    PreferenceSettings.getInstance().tritonUrl = server.url + "/api/livestream?version=1.9"
    return folder
}

/** J15: a live station whose client features turn Triton on plays the stream that the lookup returned. */
@RunWith(RobolectricTestRunner::class)
class TritonLookupTest {

    @get:Rule
    val rule = AppRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theLiveStationPlaysTheStreamThatTheLookupOfItsMountReturned() {
        rule.serveTriton(folder.root)
        rule.phone.startActivity(Intent(rule.phone.app, TabsBaseActivity::class.java))
        val list = rule.phone.top().findViewById<RecyclerView>(R.id.home_list)
        AppRule.waitFor { list.adapter!!.itemCount == 4 && TritonRequestHelper.getInstance().getStream().isNotEmpty() }
        assertEquals(listOf("version=1.9&mount=sollavo-fm"), rule.server.received("livestream"))
        var hero = list.getChildAt(0).findViewById<View>(R.id.hero_title)
        while (!hero.isClickable) hero = hero.parent as View
        hero.performClick()
        rule.phone.waitSeconds(2.0)

        assertEquals(PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState())
        assertEquals(rule.server.url + "/streams/triton-sollavo-fm_SC", Phone.stream())
    }
}

/** J15's rules: the reply's parse, the retries of a failed lookup, a cut-off reply and a reply with an invalid status. */
@RunWith(RobolectricTestRunner::class)
class TritonReplyTest {

    @get:Rule
    val rule = AppRule()

    @get:Rule
    val folder = TemporaryFolder()

    private fun mountPoint(status: String, mount: String, servers: String, transports: String = "") =
        "<mountpoint><status><status-code>$status</status-code><status-message>-</status-message></status>" +
            "<transports>$transports</transports><servers>$servers</servers><mount>$mount</mount></mountpoint>"

    private fun server(ip: String, vararg ports: String) =
        "<server sid=\"1\"><ip>$ip</ip><ports>${ports.joinToString("") { "<port type=\"http\">$it</port>" }}</ports></server>"

    /** A helper of its own (the app's one keeps the state of its first lookup), for the given mount, once the features are in. */
    private fun helperLookingUp(mount: String, vararg mountPoints: String): TritonRequestHelper {
        val data = rule.serveTriton(folder.root)
        if (mountPoints.isNotEmpty()) File(data, "api/livestream/$mount.xml")
            .writeText("<live_stream_config version=\"1.9\"><mountpoints>${mountPoints.joinToString("")}</mountpoints></live_stream_config>")
        SollavoDataStore.getInstance().clientFeatures
        AppRule.waitFor { SollavoDataStore.getInstance().clientFeatures != null }
        val helper = TritonRequestHelper::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        helper.station = mount
        return helper
    }

    private fun TritonRequestHelper.field(name: String) =
        TritonRequestHelper::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Runs the lookup that repeatRequest schedules and waits for its reply to be read. */
    private fun TritonRequestHelper.lookUp() {
        val lookups = { rule.server.received("livestream").count { it.endsWith("mount=$station") } }
        val before = lookups()
        val delay = field("randomDelay").get(this) as Long
        repeatRequest()
        rule.phone.waitSeconds(delay / 1000.0 + 0.1)
        AppRule.waitFor { lookups() == before + 1 && field("isProcessing").get(this) == false }
    }

    @Test
    fun theStreamIsTheFirstPortOfTheFirstServedMountPointAndEachFailureMovesToTheNext() {
        val helper = helperLookingUp("FM_A",
            mountPoint("200", "FM_A", server("one.example", "80", "3690") + server("two.example", "443"),
                "<transport mountSuffix=\"_SC\">http</transport><transport timeout=\"5\" mountSuffix=\"_HLS\">hls</transport>"),
            mountPoint("200", "FM_B", server("three.example", "8000")))
        helper.lookUp()

        val streams = mutableListOf<String>()
        while (helper.getStream().isNotEmpty() && streams.size < 5) {
            streams += helper.getStream()
            helper.notifyStreamFailed()
        }
        assertEquals(listOf("http://one.example:80/FM_A_SC", "http://one.example:3690/FM_A_SC",
            "http://two.example:443/FM_A_SC", "http://three.example:8000/FM_B"), streams)
    }

    @Test
    fun aFailedLookupIsRepeatedAfterADoublingDelayUntilTheServerAnswers() {
        val helper = helperLookingUp("FM_A")
        val delay = helper.field("randomDelay")
        val first = delay.get(helper) as Long
        helper.lookUp()
        assertEquals("", helper.getStream())
        assertEquals(first * 2, delay.get(helper))

        File(folder.root, "api/livestream/FM_A.xml").writeText("<live_stream_config><mountpoints>" +
            mountPoint("200", "FM_A", server("one.example", "80")) + "</mountpoints></live_stream_config>")
        delay.set(helper, 40_000L)
        helper.lookUp()
        assertEquals("http://one.example:80/FM_A", helper.getStream())
        assertEquals("the delay stops at a minute", 60_000L, delay.get(helper))
    }

    @Test
    fun aCutOffReplyFailsTheLookupAndTheNextOneIsMade() {
        val helper = helperLookingUp("FM_A")
        val reply = File(folder.root, "api/livestream/FM_A.xml")
        reply.writeText("<live_stream_config><mountpoints>" + mountPoint("200", "FM_A", server("one.example", "80")).take(120))
        helper.lookUp()
        assertEquals("", helper.getStream())

        reply.writeText("<live_stream_config><mountpoints>" + mountPoint("200", "FM_A", server("one.example", "80")) + "</mountpoints></live_stream_config>")
        helper.lookUp()
        assertEquals("http://one.example:80/FM_A", helper.getStream())
    }

    @Test
    fun aReplyWithAnInvalidStatusIsNotKeptAsASuccess() {
        val helper = helperLookingUp("FM_A", mountPoint("453", "FM_A", server("one.example", "80")))
        helper.lookUp()
        assertEquals("", helper.getStream())
        assertNull(PreferenceSettings.getInstance().tritonModel)
    }
}

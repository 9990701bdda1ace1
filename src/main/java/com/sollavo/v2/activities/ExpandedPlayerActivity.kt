package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bralevio.v2.rc.R
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.dialogs.SleepTimerDialog
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.core.models.PageModel
import android.widget.Toast
import java.util.Locale
import com.sollavo.v2.viewholder.SpeedViewHolder

/**
 * The player screen: page 0 plays the show (title, state, position, play/pause, stop, back and forward, speeds),
 * next and previous, sleep timer, voice commands, page 1 tells about it. With AUTOPLAY it plays the show it is given; without, it prepares it.
 */
class ExpandedPlayerActivity : PlayerBaseActivity(), ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
    SpeechToTextUtil.SpeechRecognitionListener {

    /**
     * The show on screen. showState replaces it with the played show whenever there is one.
     */
    private var show: ShowModel? = null
    private lateinit var playerView: View
    private lateinit var descriptionView: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the screen every second between onStart and onStop, so the position counts up
     * while playing.
     */
    private val ticker = object : Runnable {
        override fun run() {
            showState()
            handler.postDelayed(this, 1000)
        }
    }
    /** The last playback failed, and nothing has played since. */
    private var failed = false
    /**
     * ERROR stays set through later states until PREPARING or STARTED, so an INITIAL state after a
     * failure still reads as an error.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getSerializableExtra(Constants.PLAYBACK_STATE_KEY)) {
                PlayerWrapper.State.ERROR -> failed = true
                PlayerWrapper.State.PREPARING, PlayerWrapper.State.STARTED -> failed = false
            }
            showState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expanded_player)
        // The intent's show comes first, then the one already playing. With neither, no title is
        // set and nothing starts.
        show = intent.getSerializableExtra(SHOW_MODEL_KEY) as ShowModel? ?: PlaybackDataStore.getInstance().playedShow
        title = show?.name
        // Both views are inflated without a parent. The pager adapter places them and then calls
        // back to fill them.
        playerView = layoutInflater.inflate(R.layout.view_player, null)
        descriptionView = layoutInflater.inflate(R.layout.view_player_description, null) as TextView
        findViewById<ViewPager>(R.id.player_pager).adapter = ExpandedPlayerAdapter(this, playerView, descriptionView)
        // AUTOPLAY defaults to false, so without it the show is only prepared.
        show?.let { start(it, intent.getBooleanExtra(AUTOPLAY, false)) }
    }

    private fun start(show: ShowModel, autoplay: Boolean) {
        if (autoplay) {
            // The "source" extra is set by PremiumPodcastsActivity to its list source. It is null
            // when the caller gave none.
            PlaybackServiceHelper.play(this, show, intent.getStringExtra("source"))
        } else {
            PlaybackServiceHelper.prepare(this, show)
        }
        // Set after the request, as playLive does: a play or prepare that stops another play first clears the played show
        PlaybackDataStore.getInstance().setPlayedShow(show)
    }

    /**
     * Called once page 0 exists. Its listeners cannot be set any earlier.
     */
    override fun onMiniPLayerCreated() {
        playerView.findViewById<TextView>(R.id.player_title).text = show?.name
        playerView.findViewById<View>(R.id.player_play_pause).setOnClickListener { playOrPause() }
        playerView.findViewById<View>(R.id.player_stop).setOnClickListener { PlaybackServiceHelper.stop(this) }
        playerView.findViewById<View>(R.id.player_previous).setOnClickListener { PlaybackServiceHelper.previousButtonPressed(this) }
        playerView.findViewById<View>(R.id.player_next).setOnClickListener { PlaybackServiceHelper.nextButtonPressed(this) }
        playerView.findViewById<View>(R.id.player_sleep_timer).setOnClickListener { SleepTimerDialog(this, sleepTimer).start() }
        playerView.findViewById<View>(R.id.player_voice).setOnClickListener {
            // The station's current show, which a spoken "play live" plays, loads while the user speaks
            SollavoDataStore.getInstance().currentShow
            // The speech request uses the phone's locale tag, such as en-US. Request code 100
            // comes back through onActivityResult.
            startActivityForResult(SpeechToTextUtil.getInstance().getSpeechIntent(Locale.getDefault().toLanguageTag(), ""), 100)
        }
        // Signed seconds: -15 goes back and 15 goes forward.
        playerView.findViewById<View>(R.id.player_back).setOnClickListener { rewind(-REWIND_SECONDS) }
        playerView.findViewById<View>(R.id.player_forward).setOnClickListener { rewind(REWIND_SECONDS) }
        val speeds = playerView.findViewById<RecyclerView>(R.id.player_speeds)
        speeds.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        speeds.adapter = SpeedAdapter()
        // Fills the new page at once instead of waiting for the next tick.
        showState()
    }

    /** The chosen time goes to the service's sleep timer; a cancel stops it. */
    private val sleepTimer = object : SleepTimerDialog.OnTimeSelectedListener {
        override fun onTimeSelected(millis: Long) = PlaybackServiceHelper.startSleepTimer(this@ExpandedPlayerActivity, millis)
        override fun onCancel() = PlaybackServiceHelper.stopSleepTimer(this@ExpandedPlayerActivity)
    }

    override fun onDescriptionCreated() {
        descriptionView.text = show?.description
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, like the ticker and the speech listener, so
        // updates arrive only while the screen is visible.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(stateReceiver, IntentFilter(Constants.MESSAGE_PLAYBACK_STATE_CHANGED))
        // Posted, not run inline, so the first refresh happens after onStart returns.
        handler.post(ticker)
        SpeechToTextUtil.getInstance().addSpeechListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on, whatever its request code.
        SpeechToTextUtil.getInstance().OnActivityResult(requestCode, resultCode, data)
    }

    /** Voice commands act on the player; the player screen has no pages to open or close, nor shows to search. */
    override fun isCommandAvailable(command: SpeechToTextUtil.Command) = true
    /**
     * These three reach the not-recognized toast, since this screen has no pages or search.
     */
    override fun openPage(type: PageModel.Type, isUnderline: Boolean) = requestNotRecognized()
    override fun closePage() = requestNotRecognized()
    override fun playShow(recognizedText: ArrayList<String>) = requestNotRecognized()
    override fun requestNotRecognized() =
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_not_recognized), Toast.LENGTH_LONG).show()
    override fun playPrevious() = PlaybackServiceHelper.previousButtonPressed(this)
    override fun playNext() = PlaybackServiceHelper.nextButtonPressed(this)
    override fun pauseCommand() = PlaybackServiceHelper.pause(this)
    override fun resumePlaying() = PlaybackServiceHelper.resume(this)
    override fun getRequiredContext(): Context = this

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver)
        // Also drops a tick that is already queued, so no refresh runs on a stopped screen.
        handler.removeCallbacks(ticker)
        SpeechToTextUtil.getInstance().removeSpeechListener(this)
        super.onStop()
    }

    private fun playOrPause() {
        // LOADING counts as playing, so a tap while loading pauses. INITIAL, ERROR and REDIRECT
        // start the show again with autoplay.
        when (PlaybackServiceHelper.getPlaybackState()) {
            PlaybackState.PLAYING, PlaybackState.LOADING -> PlaybackServiceHelper.pause(this)
            PlaybackState.PAUSED -> PlaybackServiceHelper.resume(this)
            else -> show?.let { start(it, true) }
        }
    }

    private fun rewind(seconds: Float) {
        // Does nothing while no service instance exists.
        PlaybackService.instance?.rewindsPlayback(seconds)
    }

    private fun showState() {
        // The played show takes the place of the intent's show, so the screen follows next and
        // previous.
        PlaybackDataStore.getInstance().playedShow?.let { show = it; title = it.name }
        playerView.findViewById<TextView>(R.id.player_title).text = show?.name
        descriptionView.text = show?.description
        val state = PlaybackServiceHelper.getPlaybackState()
        val text = when (state) {
            PlaybackState.LOADING -> R.string.player_state_loading
            PlaybackState.PLAYING -> R.string.player_state_playing
            PlaybackState.PAUSED -> R.string.player_state_paused
            PlaybackState.ERROR, PlaybackState.REDIRECT -> R.string.player_state_error
            // Shows the error until a PREPARING or STARTED broadcast clears failed.
            PlaybackState.INITIAL -> if (failed) R.string.player_state_error else R.string.player_state_initial
        }
        playerView.findViewById<TextView>(R.id.player_state).text = LocaleUtils.getInstance().getString(text)
        // Milliseconds become whole seconds: 125400 gives 125, shown as 2:05. Hours are not split
        // out, so 3725 shows as 62:05.
        val position = PlaybackServiceHelper.getPosition() / 1000
        playerView.findViewById<TextView>(R.id.player_position).text =
            String.format("%d:%02d", position / 60, position % 60)
        playerView.findViewById<TextView>(R.id.player_play_pause)
            .setText(if (state == PlaybackState.PLAYING || state == PlaybackState.LOADING) R.string.pause else R.string.play)
        // Text appears only while connecting or connected. In every other state the cast line is
        // cleared to null.
        val cast = when (CastContext.getSharedInstance(this).castState) {
            CastState.CONNECTING -> R.string.player_cast_connecting
            CastState.CONNECTED -> R.string.player_cast_connected
            else -> null
        }
        playerView.findViewById<TextView>(R.id.player_cast).text = cast?.let {
            // The selected route's name fills the format argument of the string.
            String.format(LocaleUtils.getInstance().getString(it), MediaRouter.getInstance(this).selectedRoute.name)
        }
    }

    /** The speed list: a tap sets the player's speed and is kept as the chosen one. */
    private inner class SpeedAdapter : RecyclerView.Adapter<SpeedViewHolder>() {

        override fun getItemCount() = SPEEDS.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SpeedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_speed, parent, false))

        override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) {
            // A negative saved position means no choice yet, which selects index 2, "1.0".
            val selected = PreferenceSettings.getInstance().speedPosition.let { if (it < 0) NORMAL_SPEED else it }
            holder.onBind(SPEEDS[position], position, position == selected) { speed, index ->
                PlaybackService.instance?.setPlayerSpeed(speed.toFloat(), 1f)
                PreferenceSettings.getInstance().speedPosition = index
                // Rebinds every row so the old choice loses its mark.
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Read in onCreate. SHOW_MODEL_KEY must hold a Serializable ShowModel.
         */
        const val AUTOPLAY = "com.sollavo.activities.expanded.AUTOPLAY"
        const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"

        /** The player for a video; only for a phone with the YouTube app, which plays it. */
        @JvmStatic
        fun getVideoIntent(context: Context, url: String?, title: String?, summary: String?,
                           autoplay: Boolean, fromDeepLink: Boolean, canBeUsedAsHome: Boolean): Intent =
            Intent(context, ExpandedPlayerActivity::class.java).setData(android.net.Uri.parse(url))
                .putExtra(Intent.EXTRA_TITLE, title).putExtra(Intent.EXTRA_TEXT, summary).putExtra(AUTOPLAY, autoplay)
                .putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", fromDeepLink)
                .putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", canBeUsedAsHome)
        /**
         * Seconds skipped by each back or forward tap.
         */
        private const val REWIND_SECONDS = 15f
        private val SPEEDS = listOf("0.5", "0.75", "1.0", "1.25", "1.5", "2.0")
        /**
         * The index of "1.0" in SPEEDS. It must change if that list's order changes.
         */
        private const val NORMAL_SPEED = 2
    }
}

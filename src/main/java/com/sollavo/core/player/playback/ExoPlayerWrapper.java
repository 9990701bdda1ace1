/*
 * Plays audio through an ExoPlayer instance behind the PlayerWrapper interface, and turns
 * ExoPlayer callbacks into the wrapper's own State values (PREPARING, PREPARED, STARTED, PAUSED,
 * STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT). prepareAsync is the main entry point. It releases
 * any current player, builds a new one through initExoplayer with buffer limits that the
 * constructor may take from client features, builds an OkHttp client, and picks a media source
 * type from the URL's last path segment before preparing. After that, onPlaybackStateChanged,
 * onPlayWhenReadyChanged and onPlayerError move the wrapper state. A watchdog runnable, posted on
 * a Handler once a second, counts buffering or error seconds until the first READY and can restart
 * the player one time or stop the service for live shows. Control methods such as start, pause,
 * seekTo and stop act only when the current state allows them.
 */
package com.sollavo.core.player.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnovik.GarnoVik;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.GarnoVikSDKHelper;
import com.sollavo.core.player.StopParams;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.TlsVersion;

/**
 * One object receives player, track selector, cache and media source events; the inherited fields
 * _context, _streamUrl, _currentState, startPosition, latestShow and internetGone carry the
 * wrapper's shared state between these callbacks and the control methods.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements Player.Listener,
        TrackSelector.InvalidationListener,
        CacheDataSource.EventListener,
        MediaSourceEventListener, AudioRendererEventListener, AnalyticsListener {
    /**
     * Watchdog tick in milliseconds; each run of bufferingListener covers one tick, so the
     * watchdog counters below count roughly seconds.
     */
    public static final int TIME_INTERVAL = 1000;
    /**
     * Number of consecutive watchdog ticks (about 60 s at the 1000 ms tick) of buffering, or of
     * error while a live show plays, before the watchdog restarts or stops playback.
     */
    public static final int MIN_BUFFERING_TIME = 60;
    public static final String PLAYBACK_ACTION = "playbackAction";
    private static final String TAG = "ExoPlayerWrapper";
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(null).build();
    /**
     * These buffer fields are static and mutable: the constructor overwrites them from server
     * client features, so later instances and every later initExoplayer call see the last positive
     * values received. BUFFER_SEGMENT_SIZE is the allocator's per-allocation size in bytes, 64 *
     * 1024 = 65536 by default.
     */
    public static int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * The four durations are passed in this order to DefaultLoadControl.setBufferDurationsMs,
     * which rejects them unless the min buffer is at least both playback thresholds and the max
     * buffer is at least the min buffer; the defaults 5000, 10000, 5000 and 1500 satisfy that, and
     * an override of only some of them must keep it.
     */
    public static int MIN_BUFFER_MS = 5 * 1000;
    public static int MAX_BUFFER_MS = 10 * 1000;
    public static int BUFFER_SEGMENT_COUNT = 256;
    public static int MIN_LOAD_RETRY_COUNT = 5;
    public static int MIN_PLAYABLE_DURATION = 5 * 1000;
    public static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;
    /**
     * Bound to the Looper of the constructing thread; the watchdog is posted to and removed from
     * it, so every watchdog run executes on that thread.
     */
    private final Handler handler;
    private MediaCodecRenderer _audioTrackRenderer;
    private ExoPlayer _player;
    private Handler mainHandler;
    private DefaultTrackSelector trackSelector;
    /**
     * Last raw ExoPlayer state (a Player.STATE_* value) seen in onPlaybackStateChanged, kept apart
     * from the wrapper's own State.
     */
    private int playbackState;
    /**
     * Chunk data source factory for DASH and SmoothStreaming sources, rebuilt in each prepareAsync
     * from the OkHttp client created there.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Consecutive ticks in which ExoPlayer reported STATE_BUFFERING; cleared by any tick that sees
     * another state, by READY and by prepareAsync.
     */
    private int bufferingSecsCount = 0;
    /**
     * Consecutive ticks spent in the error branch while a live show plays; cleared whenever a tick
     * takes the normal branch.
     */
    private int errorBufferingSecCount = 0;
    /**
     * Set by onPlayerError and, only for live shows, by onLoadError; cleared on READY. While true
     * the watchdog uses its error-counting branch.
     */
    private boolean isError = false;
    /**
     * Changed only through setInternetLost. While true the watchdog counts nothing and
     * onPlayerError returns before touching state; it is a different flag from the inherited
     * internetGone.
     */
    private boolean internetLost = false;
    /**
     * Watchdog restarts in the current chain: the first 60 s stall restarts the player, a second
     * one stops or only logs.
     */
    private int reInitCount = 0;
    /**
     * When true, a watchdog run returns without reposting; set by removeBufferingListener and
     * cleared only by prepareAsync.
     */
    private boolean isKillListener = false;
    /**
     * Built in prepareAsync; each OkHttp data source factory reads this field at the moment it is
     * created.
     */
    private OkHttpClient okHttpClient;
    /**
     * Value last passed to setVolume; prepareAsync resets it to 1.0f for the new player.
     */
    private float _currentVolume;
    private String userAgent;
    /**
     * Mirrors !playWhenReady from onPlayWhenReadyChanged; while true the watchdog leaves every
     * counter as it is and only reposts.
     */
    private boolean isPaused = false;

    // We see, that we have buffering and not playing after prepare take more than 60 seconds.
    // We have to stop the player, release the player and prepare it again
    // Or if smth like that happened second time in a row, we have to stop the player and release the player
    private final Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            // Once removeBufferingListener has set the flag, a run that still executes returns
            // here and does not post itself again, which ends the chain.
            if (isKillListener)
                return;

            // Branches that restart or stop playback clear this; otherwise the runnable posts
            // itself again one tick later.
            boolean repeat = true;
            if (!isPaused) {
                // Normal branch: no recorded error and the network is present, so only real
                // ExoPlayer buffering time is counted.
                if (!isError && !internetLost) {
                    errorBufferingSecCount = 0;
                    // Only uninterrupted buffering counts: any tick where the player is null or in
                    // another state resets both counters to 0, so the 60 ticks must be
                    // consecutive.
                    if (_player != null && _player.getPlaybackState() == Player.STATE_BUFFERING) {
                        bufferingSecsCount++;
                    } else {
                        bufferingSecsCount = 0;
                        errorBufferingSecCount = 0;
                    }

                    // With the 1000 ms tick this fires after about 60 s of unbroken buffering.
                    if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                        // First stall: restartPlayer stops and releases, which sets isKillListener
                        // and removes pending runs, then calls prepareAsync, which zeroes
                        // reInitCount and posts a fresh watchdog. The increment below runs after
                        // that reset and leaves reInitCount at 1 for the new chain. repeat = false
                        // keeps this old run from posting a second copy that would double the tick
                        // rate.
                        if (reInitCount < 1) {
                            Log.d(TAG, "Player in buffering already 60 seconds. Start re-init player.");
                            restartPlayer();
                            reInitCount++;
                            bufferingSecsCount = 0;
                            repeat = false;
                        } else if (!PlaybackDataStore.getInstance().isPlayedShowLive()) {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        } else {
                            Log.d(TAG, "No need re-init player any more. Stop it and release");
                            StopParams params = new StopParams();
                            params.setClearShow(false);
                            params.setReleaseFocus(true);
                            PlaybackServiceHelper.stop(_context, params);
                            reInitCount = 0;
                            bufferingSecsCount = 0;
                            String message = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            Toast.makeText(SollavoApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                            repeat = false;
                        }
                    }
                } else {
                    // Error or offline branch: buffering time and restart history are dropped, so
                    // after recovery a new stall gets a full 60 s and may restart the player
                    // again.
                    bufferingSecsCount = 0;
                    reInitCount = 0;
                    // While internetLost is true nothing is counted here, so a network outage
                    // alone never reaches the stop below.
                    if (isError && !internetLost) {
                        if (!PlaybackDataStore.getInstance().isPlayedShowLive()) {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        } else {
                            // Counts only for live shows: 60 consecutive ticks with isError set
                            // and the network present stop the service, e.g. an error that
                            // persists for a minute after onPlayerError.
                            errorBufferingSecCount++;
                            if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                StopParams params = new StopParams();
                                params.setClearShow(false);
                                params.setReleaseFocus(true);
                                PlaybackServiceHelper.stop(_context, params);
                                errorBufferingSecCount = 0;
                                String message = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                                // A failure to show the toast is printed, and the chain still ends
                                // because repeat is cleared after the catch.
                                try {
                                    Toast.makeText(SollavoApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                repeat = false;
                            }
                        }
                    }
                }
            }

            // Re-arms the watchdog for the next tick unless a branch above restarted or stopped
            // playback.
            if (repeat)
                handler.postDelayed(this, TIME_INTERVAL);
        }
    };
    private final GarnoVikSDKHelper garnoVikHelper;

    /**
     * Needs a thread with a Looper because of new Handler(). Client feature overrides are copied
     * into the static buffer fields before the first player is built, so initExoplayer already
     * uses them.
     */
    public ExoPlayerWrapper(Context context, GarnoVikSDKHelper garnoVikHelper) {
        super(context);
        playerType = PlayerType.EXO_PLAYER;
        handler = new Handler();

        this.garnoVikHelper = garnoVikHelper;

        // Each override applies only when positive, so 0 or a negative value keeps the current
        // static value, which may be one set by an earlier instance.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            ClientFeaturesModel.ExoplayerSettings exoplayerSettings = SollavoDataStore.getInstance().getClientFeatures().getExoplayerSettings();

            if (exoplayerSettings != null) {
                if (exoplayerSettings.getExoMinBufferMs() > 0) {
                    MIN_BUFFER_MS = exoplayerSettings.getExoMinBufferMs();
                }

                if (exoplayerSettings.getExoMaxBufferMs() > 0) {
                    MAX_BUFFER_MS = exoplayerSettings.getExoMaxBufferMs();
                }

                if (exoplayerSettings.getExoBufferForPlaybackMs() > 0) {
                    MIN_PLAYABLE_DURATION = exoplayerSettings.getExoBufferForPlaybackMs();
                }

                if (exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs() > 0) {
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs();
                }

                if (exoplayerSettings.getExoIndividualAllocationSize() > 0) {
                    BUFFER_SEGMENT_SIZE = exoplayerSettings.getExoIndividualAllocationSize();
                }

                if (exoplayerSettings.getExoInitialAllocationCount() > 0) {
                    BUFFER_SEGMENT_COUNT = exoplayerSettings.getExoInitialAllocationCount();
                }
            }
        }

        // Builds a player at construction time. prepareAsync releases it, calls initExoplayer
        // again and replaces _player with a new instance.
        initExoplayer();
    }

    /**
     * Marks the inherited internetGone flag and shows the wrapper as PREPARING. PREPARING and
     * ERROR are left alone, so an error state is not hidden behind buffering. internetLost, which
     * the watchdog reads, is not changed here.
     */
    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());

        EnumSet<State> errorStates = EnumSet.of(State.PREPARING, State.ERROR);
        if (!errorStates.contains(getState())) {
            internetGone = true;

            setState(State.PREPARING);
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSource.Factory(_context, buildOkHttpDataSourceFactory());
    }

    private DefaultHttpDataSource.Factory buildDefaultHttpDataSource() {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(userAgent);
        factory.setAllowCrossProtocolRedirects(true);
        return factory;
    }

    @Override
    public void changePlayedUrl(String url) {
        // Passes 0, which changePlayedUrl treats as a start from the default position with a
        // reset.
        changePlayedUrl(url, 0);
    }

    @Override
    public void connectionBack() {
        // Clears only the inherited internetGone flag; internetLost changes only through
        // setInternetLost.
        internetGone = false;
    }

    @Override
    public void forcedStop() {
        // Unlike stop(), runs in any state, does not rewind to 0, and sets STOPPED even when no
        // player exists.
        if (_player != null)
            _player.stop();
        setState(State.STOPPED, "ExoPlayerWrapper. Forced stop player.");
    }

    @Override
    public int getBufferedPosition() {
        // ExoPlayer returns milliseconds as a long and the cast keeps the int range; expects
        // _player to be non-null, which holds between initExoplayer and release.
        return (int) _player.getBufferedPosition();
    }

    public PlaybackParameters getCurrentPlaybackParameters() {
        return _player.getPlaybackParameters();
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public int getDuration() {
        // Duration is read only in states that follow a completed prepare; IDLE, PREPARING, ERROR
        // and REDIRECT answer -1 without calling ExoPlayer.
        if ((_player == null) || !EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            return -1;
        }

        long res;
        try {
            res = _player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // The long is cast to int. Values beyond about 24.8 days of ms do not fit and wrap; an
        // unknown duration (ExoPlayer's unset-time constant) is -1.
        return res == C.TIME_UNSET ? -1 : (int) res;
    }

    @Override
    public int getPosition() {
        // Starts at -1, so a missing player or a state outside the list yields -1.
        long res = -1;
        if (_player != null) {
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                int duration = getDuration();
                // After completion the position reports the full duration so progress shows the
                // end, e.g. 1800000 for a 30-minute item; with an unknown duration (-1) it falls
                // through to the player's own position.
                if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0)
                    return duration;

                try {
                    res = _player.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        return (int) res;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public boolean isBuffering() {
        // Reflects the wrapper state, not ExoPlayer's: true whenever the wrapper is PREPARING,
        // which also covers bufferingOnLooseConnection and load errors, not only real buffering.
        return _player != null && _currentState == State.PREPARING;
    }

    @Override
    public boolean isPlaying() {
        // Needs ExoPlayer READY with playWhenReady set; a buffering player or an ERROR wrapper
        // gives false even while playWhenReady is still true.
        return _player != null
                && _currentState != State.ERROR
                && (_player.getPlaybackState() == Player.STATE_READY)
                && _player.getPlayWhenReady();
    }

    @Override
    public boolean isSeekEnabled() {
        // When the current window is not seekable this returns false, and setPosition then ignores
        // requests.
        return _player != null && _player.isCurrentWindowSeekable();
    }

    /**
     * Every callback in this class that takes an EventTime has an empty body; the wrapper's
     * behaviour lives in the overloads without it further down.
     */
    @Override
    public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
    }

    @Override
    public void onAudioCodecError(EventTime eventTime, Exception e) {
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
    }

    @Override
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
    }

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
    }

    @Override
    public void onAudioPositionAdvancing(long playoutStartSystemTimeMs) {
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception e) {
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
    }

    @Override
    public void onCacheIgnored(int reason) {
        Logger.logD("ExoPlayerWrapper: Cache Ignored");
    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        Logger.logD("ExoPlayerWrapper: Cached data in Exoplayer");
    }

    @Override
    public void onCues(List<Cue> cues) {
    }

    public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
    }

    public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
    }

    public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
    }

    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime) {
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception e) {
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
    }

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException ioException, boolean wasCanceled) {
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException e) {
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException e) {
    }

    @Override
    public void onPlayerReleased(EventTime eventTime) {
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
    }

    public void onSeekProcessed() {
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
    }

    @Override
    public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "ExoPlayerWrapper:  onShuffleModeEnabledChanged");
    }

    @Override
    public void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }

    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }

    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onVideoCodecError(EventTime eventTime, Exception e) {
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
    }

    @Override
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
    }

    @Override
    public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onVolumeChanged(float volume) {
    }

    @Override
    public void pause() {
        // Acts only in STARTED or PAUSED, so a pause while PREPARING is ignored and playback still
        // starts once ready. When playWhenReady actually changes, onPlayWhenReadyChanged also
        // records isPaused and PAUSED.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            Log.d(TAG, "playing was paused manually");

            setState(State.PAUSED, "ExoPlayerWrapperplaying was paused manually");
        }
    }

    @Override
    public void prepareAsync() {
        // Default entry point: prepares and starts playing as soon as enough is buffered.
        prepareAsync(true);
    }

    @Override
    public void release() {
        // Acts only when a player exists. It resets startPosition so the next prepareAsync starts
        // at the default position, and it ends the watchdog chain.
        if (_player != null) {
            // Detached first so no further Player.Listener callbacks from this instance reach the
            // wrapper.
            _player.removeListener(this);
            _player.release();

            Logger.logD("ERROR: ExoPlayer. 'release' Remove buffering position listener");

            _player = null;
            trackSelector = null;
            startPosition = 0;

            removeBufferingListener();
        }
        Logger.logD("release()");
    }

    @Override
    public void reset() {
        // An IDLE wrapper is left untouched; otherwise the player is released and the wrapper
        // returns to IDLE, the only state in which setDataSource accepts a URL.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset() the player");
            release();
            setState(State.IDLE, "reset the player");
        }
    }

    @Override
    public int rewinds(float rewindValue) {
        // rewindValue is in seconds, negative to go back. At 30000 ms with -10 the target is
        // 20000. At 5000 ms with -10 the target is -5000: nothing is seeked or recorded and -5000
        // is returned. Forward targets are not capped at the duration, and a player must exist.
        long actualPosition = _player.getCurrentPosition();
        long targetPosition = (long) (actualPosition + rewindValue * 1000);
        if (targetPosition >= 0) {
            _player.seekTo(targetPosition);
            if (isAudioSDKAvailable()) {
                initAudioSdkIfNeeded();
                // Taken from the real difference, so the recorded value is negative when going
                // back and truncated toward zero, e.g. -10000 ms gives "-10 seconds" and 2500 ms
                // gives "2 seconds".
                long seconds = TimeUnit.MILLISECONDS.toSeconds(targetPosition - actualPosition);

                if (rewindValue > 0) {
                    GarnoVik.getInstance().addData("PLAYER_FORWARD", seconds + " seconds");
                } else {
                    GarnoVik.getInstance().addData("PLAYER_BACKWARD", seconds + " seconds");
                }
            }
        }

        return (int) targetPosition;
    }

    @Override
    public void seekTo(int millisecond) {
        // Unlike setPosition, STOPPED is not accepted here and seekability is not checked.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(millisecond);
        }
    }

    @Override
    public void setDataSource(String streamURL) {
        // Accepted only in IDLE, i.e. for a new wrapper or after reset; the currently played show
        // is captured into latestShow at the same time.
        if (_currentState == State.IDLE) {
            _streamUrl = streamURL;
            latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        } else
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
    }

    @Override
    public void setInternetLost(boolean internetLost) {
        this.internetLost = internetLost;
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {
        // The speed is reported to the audio SDK whether or not a player exists, e.g. 1.5 is
        // recorded as "x1.5". The parameters are not stored, so a player built later by
        // prepareAsync starts at normal speed.
        PlaybackParameters parameters = new PlaybackParameters(speed, pitch);
        if (isAudioSDKAvailable()) {
            initAudioSdkIfNeeded();
            GarnoVik.getInstance().addData("PLAYER_SPEED", "x" + speed);
        }

        if (_player != null) {
            try {
                _player.setPlaybackParameters(parameters);
            } catch (NullPointerException npe) {
                Log.e(TAG, "Cannot set the new parameters to the player instance", npe);
            }
        }
    }

    @Override
    public void setPosition(int msPosition) {
        Logger.logV("MPS setPosition position: " + msPosition + " player=" + _player + " _currentState=" + _currentState);
        // Silently ignored outside the listed states or when the current window is not seekable; a
        // seek exception is logged, not rethrown.
        if (_player != null
                && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)
        ) {
            try {
                if (isSeekEnabled())
                    _player.seekTo(msPosition);
            } catch (Exception e) {
                Logger.logV("MPS seekTo exception: " + e);
            }
        }
    }

    @Override
    public void setVolume(float volume, boolean isTemporal) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // Stored even without a player, but prepareAsync overwrites _currentVolume with 1.0f and
        // the new player starts at full volume, so a volume set before prepareAsync is not kept.
        if (_player != null)
            _player.setVolume(volume);
        _currentVolume = volume;
    }

    @Override
    public void start() {
        Logger.logD("ERROR: start() with State = " + _currentState);
        // PREPARING, STOPPED and IDLE are not accepted. Playback after stop() needs prepareAsync
        // first, and during buffering the playWhenReady set by prepareAsync already starts
        // playback once the player is ready.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);

            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        Logger.logD("ERROR: stop() with State = " + _currentState);
        // Also accepts PREPARING so a load in progress can be cancelled; after ExoPlayer's stop
        // the position is reset to 0.
        if (EnumSet.of(State.PREPARED,
                State.STARTED, State.STOPPED,
                State.PAUSED, State.PLAYBACK_COMPLETE,
                State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                _player.stop();
                _player.seekTo(0);
            }
            setState(State.STOPPED, "ExoPlayerWrapper. Was stopped with state" + _currentState);
        }
    }

    @Override
    public void changePlayedUrl(String url, Integer timingMilliseconds) {
        // Stored first, so the fallback prepareAsync below also uses the new URL.
        this._streamUrl = url;
        // With a player present, the media is swapped in place and reuses the OkHttp client and
        // chunk factory from the last prepareAsync; otherwise prepareAsync builds everything. The
        // URL is parsed as is here, so a plain file path is not turned into a file URI as
        // prepareAsync does.
        if (_player != null && !TextUtils.isEmpty(_streamUrl)) {

            MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl));
            _player.stop();

            // timingMilliseconds is unboxed, so it must be non-null; a positive value starts there
            // (e.g. 90000 starts at 1:30), while 0 or less resets to the default position.
            if (timingMilliseconds > 0)
                _player.setMediaSource(mediaSource, timingMilliseconds);
            else
                _player.setMediaSource(mediaSource, true);

            _player.prepare();
            _player.setPlayWhenReady(true);
            Log.d(TAG, ". Changed ondemand show and as a result, changed played URL.");
            setState(State.PREPARING, "ExoPlayerWrapper. Changed ondemand show and as a result, changed played URL.");

        } else {
            prepareAsync();
        }
    }

    /**
     * Reads okHttpClient and userAgent when called, so it must run after prepareAsync has assigned
     * both.
     */
    private OkHttpDataSource.Factory buildOkHttpDataSourceFactory() {
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(okHttpClient);
        factory.setUserAgent(userAgent);
        return factory;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the file name only, e.g. ".../master.m3u8" selects HLS and
        // ".../manifest.mpd" selects DASH; a URI without a last segment is inferred from the empty
        // string and ends on the progressive path.
        int type = Util.inferContentType(!TextUtils.isEmpty(uri.getLastPathSegment()) ?
                uri.getLastPathSegment() : "");

        MediaSource resultMediaSource;
        MediaItem mediaItem = createMediaItem(uri);

        // Manifests load through a fresh data source factory while chunks reuse
        // mediaDataSourceFactory; both go through the same OkHttp client.
        switch (type) {
            case C.TYPE_SS:
                resultMediaSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_DASH:
                resultMediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_HLS:
                resultMediaSource = new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_RTSP:
            case C.TYPE_OTHER:
                // Constant-bitrate seeking lets the extractor seek in files without a seek index
                // by estimating byte offsets from the bitrate.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                        .setConstantBitrateSeekingEnabled(true);
                resultMediaSource = new ProgressiveMediaSource
                        .Factory(buildDataSourceFactory(false), extractorsFactory)
                        .createMediaSource(mediaItem);
                break;
            default: {
                // Any other inferred type fails here with an exception instead of giving ExoPlayer
                // a source.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        return new ConcatenatingMediaSource(resultMediaSource);
    }

    private MediaItem createMediaItem(Uri uri) {
        return new MediaItem.Builder()
                .setUri(uri)
                .build();
    }

    private void initAudioSdkIfNeeded() {
        GarnoVikSDKHelper.Companion.checkAMSDKAndInitIfNeeded(SollavoApplication.getAppContext());
    }

    // Internal methods
    private void initExoplayer() {

        // Falls back to the application context when the wrapper has none, so the bandwidth meter
        // and the player can still be built.
        Context context = (_context != null ? _context : SollavoApplication.getAppContext());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(_context, videoTrackSelectionFactory);
        // Registers this wrapper as the selector's invalidation listener, which is what calls
        // onTrackSelectionsInvalidated.
        trackSelector.init(this, bandwidthMeter);

        // true makes the allocator trim its memory on reset; each allocation is
        // BUFFER_SEGMENT_SIZE bytes.
        DefaultAllocator allocator = new DefaultAllocator(
                true, BUFFER_SEGMENT_SIZE);

        // With the defaults, playback starts after 5 s is buffered, resumes 1.5 s after a
        // rebuffer, and the player keeps between 5 and 10 s ahead.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        MIN_BUFFER_MS,
                        MAX_BUFFER_MS,
                        MIN_PLAYABLE_DURATION,
                        MIN_PLAYABLE_DURATION_AFTER_REBUFFER
                )
                .build();

        // The buffer values in effect are sent to the server each time a player is built.
        ServerLogHelper.getInstance(context).sendExoplayerLog(MIN_BUFFER_MS, MAX_BUFFER_MS, MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER);

        // Media usage with music content; false tells ExoPlayer not to handle audio focus, so
        // focus is managed outside it.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        // With lazy preparation off, initial preparation steps such as manifest loads start as
        // soon as prepare() is called.
        _player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setAudioAttributes(audioAttributes, false)
                .setUseLazyPreparation(false)
                .build();
        _player.addListener(this);

        // Each newly built instance is handed to the helper as the active player.
        garnoVikHelper.putActivePlayer(_player);
    }

    private boolean isAudioSDKAvailable() {
        // False while client features have not been loaded.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        return clientFeatures != null && clientFeatures.isAudioSDKAvailable();
    }

    /**
     * Sets isKillListener before removing callbacks, so a run that is executing when this is
     * called from inside it, or one not caught by removeCallbacks, stops instead of reposting.
     */
    private void removeBufferingListener() {
        if (handler != null && bufferingListener != null) {
            isKillListener = true;
            try {
                handler.removeCallbacks(bufferingListener);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Order matters. stop() sets STOPPED while the old player still exists, release() drops it and
     * ends the current watchdog chain, and prepareAsync() builds a new player and chain from the
     * still-stored _streamUrl. Because release resets startPosition, the restart begins at the
     * default position.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }

    private void setupCertificate(OkHttpClient.Builder clientBuilder, String url) {
        // Applies only when the URL is non-empty, contains a fixed substring, and the device runs
        // API 23 or lower; in every other case the builder is left unchanged.
        if (!TextUtils.isEmpty(url) && url.contains("sollavo") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                // Load CAs from an InputStream
                InputStream caInput = new BufferedInputStream(SollavoApplication.getAppContext().getAssets().open("sollavo.crt"));
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(caInput);
                Logger.logD("ca=" + ((X509Certificate) ca).getSubjectDN());

                caInput.close();

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) creates an empty keystore, so the bundled certificate is its
                // only trusted entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Sets the default for every HttpsURLConnection created later in the process, not
                // only for this player.
                HttpsURLConnection.setDefaultSSLSocketFactory(getSslFactory(tmf));

                // The OkHttp client gets its own SSLContext built from the same trust managers,
                // paired with the first trust manager cast to X509TrustManager.
                clientBuilder.sslSocketFactory(getSslFactory(tmf), (X509TrustManager) tmf.getTrustManagers()[0]);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                clientBuilder.connectionSpecs(specs);

            } catch (Exception exception) {
                // Any failure is printed and swallowed; settings applied to the builder before the
                // failure stay in place.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds a TLS SSLContext with no key managers, so no client certificate is offered, and with
     * the default random source.
     */
    private SSLSocketFactory getSslFactory(TrustManagerFactory trustManagerFactory) throws Exception {
        String algorithm = "TLS";
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance(algorithm);

        sslContext.init(null, trustManagers, null);

        return sslContext.getSocketFactory();
    }

    @Override
    public void prepareAsync(boolean playWhenReady) {
        // An empty URL returns before anything changes, so no watchdog is posted and the current
        // player is kept.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logD("ExoPlayer: stream url cannot be null");
            return;
        }

        // Each prepare starts a new watchdog chain with fresh counters; the first run comes one
        // TIME_INTERVAL later.
        bufferingSecsCount = 0;
        reInitCount = 0;
        isKillListener = false;

        handler.postDelayed(bufferingListener, TIME_INTERVAL);

        mainHandler = new Handler();
        Context context = (_context == null ? SollavoApplication.getAppContext() : _context);

        // Builds a new player each time, releasing the one it replaces. The setup below, and the
        // volume and user agent, apply to this new instance.
        if (_player != null)
            _player.release();
        initExoplayer();
        _player.setPlayWhenReady(playWhenReady);
        _currentVolume = 1.0f;
        // Must be set before the OkHttp factories below are created, because they read it at that
        // point.
        userAgent = Util.getUserAgent(context, "ExoPlayerWrapper");

        // Retries failed connections and follows redirects, including ones between http and https.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .eventListener(new okhttp3.EventListener() {
                    @Override
                    public void responseBodyEnd(@NonNull Call call, long byteCount) {
                        super.responseBodyEnd(call, byteCount);
                    }
                });

        // When the client features exclude HTTP/2, the client speaks only HTTP/1.1.
        if (SollavoDataStore.getInstance().getClientFeatures() != null &&
                SollavoDataStore.getInstance().getClientFeatures().isExcludeHttp2()) {
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }

        okHttpClient = builder.build();

        // okHttpClient was assigned just above; both this factory and buildMediaSource read it.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        MediaSource mediaSource = buildMediaSource((_streamUrl.startsWith("http") ? Uri.parse(_streamUrl) : Uri.fromFile(new File(_streamUrl))));
        // startPosition comes from the superclass in ms; 0 or less uses the default position with
        // a reset.
        if (startPosition > 0) {
            Logger.logD("Start playback at position:" + String.valueOf(startPosition));
            _player.setMediaSource(mediaSource, startPosition);
        } else {
            Logger.logD("Start position is 0. Start playback");
            _player.setMediaSource(mediaSource, true);
        }

        _player.prepare();
        // With playWhenReady false no state is set here; the wrapper changes state when ExoPlayer
        // reports buffering, and later READY gives PREPARED.
        if (playWhenReady)
            setState(State.PREPARING, "ExoPlayerWrapperprepareAsync");
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    @Override
    public void onAudioCodecError(Exception e) {
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onAudioDecoderReleased(String decoderName) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    @Override
    public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {
    }

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
    }

    @Override
    public void onAudioSinkError(Exception e) {
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAvailableCommandsChanged(EventTime eventTime, Player.Commands commands) {
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
    }

    @Override
    public void onEvents(Player player, Events events) {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged(). Is loading = " + isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {
        // Every load error is reported; unless audio is actually playing, the wrapper shows it as
        // buffering (PREPARING).
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), e);
        String errorMessage = e != null ? e.getMessage() : "UNKNOWN";
        if (!isPlaying()) {
            setState(State.PREPARING, "ExoPlayerWrapper. Load Error: " + errorMessage);
        }
        // isError follows the live flag, so on-demand load errors leave the watchdog counting
        // plain buffering, while live ones switch it to error counting.
        isError = PlaybackDataStore.getInstance().isPlayedShowLive();
        Logger.logE("ExoPlayerWrapper: ExtractorMediaSourcesEvents. onLoadError: " + errorMessage);
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(EventTime eventTime, long maxSeekToPreviousPositionMs) {
    }

    @Override
    public void onMediaItemTransition(EventTime eventTime, @Nullable MediaItem mediaItem, int reason) {
    }

    @Override
    public void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
    }

    @Override
    public void onMetadata(Metadata metadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // isPaused is what the watchdog checks to freeze its counters.
        isPaused = !playWhenReady;
        if (playWhenReady) {
            // Only PAUSED resumes to STARTED here; other states, e.g. PREPARING, wait for
            // onPlaybackStateChanged to report READY.
            if (_currentState == State.PAUSED) {
                Logger.logD("ExoPlayerWrapper: playWhenReady changed to true. Previous state was PAUSED. Set player state STARTED");
                setState(State.STARTED);
            } else {
                Logger.logD("ExoPlayerWrapper: playWhenReady changed to true. But player not in ");
            }
        } else {
            // Any change to false yields PAUSED whatever the current state, including PREPARING.
            Logger.logD("ExoPlayerWrapper: playWhenReady changed to false. Set player state Paused");
            setState(State.PAUSED);
        }
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int newPlaybackState) {
        // Keeps the raw ExoPlayer state; the switch maps it onto the wrapper State.
        playbackState = newPlaybackState;
        switch (newPlaybackState) {
            // IDLE is only reported to the server and leaves the wrapper state unchanged.
            case Player.STATE_IDLE:
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_IDLE");
                break;
            case Player.STATE_BUFFERING:
                // Both branches set PREPARING; internetLost changes only the log texts.
                if (internetLost) {
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARING");
                    setState(State.PREPARING, "ExoPlayerWrapper is loading the data");
                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet gone");
                } else {
                    Log.d(TAG, "onPlayerStateChanged(). playbackState is buffering: true");

                    setState(State.PREPARING, "ExoPlayerWrapper is loading the data");

                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet exists");
                }
                break;
            case Player.STATE_READY:
                // READY refreshes latestShow and picks STARTED or PREPARED by playWhenReady, e.g.
                // prepareAsync(false) ends in PREPARED.
                latestShow = PlaybackDataStore.getInstance().getPlayedShow();
                if (_player.getPlayWhenReady()) {
                    setState(State.STARTED);
                    Log.d(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
                } else {
                    setState(State.PREPARED);
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARED. Remove buffering listener");
                }

                bufferingSecsCount = 0;
                isError = false;

                // Reaching READY ends the watchdog chain, so it covers only the time from
                // prepareAsync to the first READY; later rebuffering goes unwatched until the next
                // prepareAsync.
                removeBufferingListener();

                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_READY");
                break;

            // After this, getPosition reports the full duration instead of the player position.
            case ExoPlayer.STATE_ENDED:
                setState(State.PLAYBACK_COMPLETE, "ExoPlayerWrapper. Playing complete for " + _streamUrl);

                Log.d(TAG, "onPlayerStateChanged() set state to STATE_ENDED(STATE_COMPLETE)");

                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_ENDED");
                break;
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException e) {
        // Every error is reported to the server first; while internetLost is true the method stops
        // there and leaves state and isError unchanged.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), e);

        if (internetLost)
            return;

        // When the service's should-stop flag is set the service is asked to stop, and the state
        // below is still updated afterwards.
        if (PlaybackService.getInstance().getShouldStopFlag())
            PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());

        String message = e.getMessage();
        // A message that contains "429" becomes REDIRECT instead of ERROR, with latestShow
        // refreshed first.
        if (message != null && !TextUtils.isEmpty(message) && message.contains("429")) {
            latestShow = PlaybackDataStore.getInstance().getPlayedShow();
            setState(State.REDIRECT, "ExoPlayerWrapper. Should make redirect to WEB. ERROR:" + e.getMessage());
        } else {
            try {
                // A null or empty message is reported as "Player Unknown Error"; if building or
                // applying the message throws, the exception's own string is used instead.
                String errorMsg = (!TextUtils.isEmpty(message)) ? message : "Player Unknown Error";
                setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + errorMsg);
            } catch (Exception exception) {
                setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + e);
            }
        }
        Logger.logE("ERROR: Exoplayer got an error " + message);
        // The error flag is set for every error that gets past the internetLost check, including
        // REDIRECT. This puts the watchdog into its error branch.
        isError = true;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPlaylistMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, @Nullable Object output, long renderTimeMs) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "ExoPlayerWrapper:  onRepeatModeChanged");
    }

    @Override
    public void onSeekBackIncrementChanged(EventTime eventTime, long seekBackIncrementMs) {
    }

    @Override
    public void onSeekForwardIncrementChanged(EventTime eventTime, long seekForwardIncrementMs) {
    }

    public void onSeekProcessed(EventTime eventTime) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
    }

    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
        // A discontinuity caused by a seek also logs "onSeekProcessed"; no state changes here.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            Log.d(TAG, "ExoPlayerWrapper:  onSeekProcessed");
        }
    }

}

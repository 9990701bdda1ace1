/* Stand-in for the Google Cast framework (play-services-cast-framework): RemoteMediaClient, the media control of a
   cast session, and the cast device's player behind it. It keeps the loaded MediaInfo, the player state and the
   position in plain fields; loaded media buffers for a second, then plays, its position moving with the phone's
   clock; other requests apply at once. It tells its callbacks of each status change later on the main thread. */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    /** What the duration and the live seekable range read when they are not known. */
    private static final long UNKNOWN = -1;
    private static final int SUCCESS = 0;
    /** How long the device buffers loaded media before it plays. */
    private static final long BUFFERING_MS = 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private long position;
    private long positionTakenAt;
    private double playbackRate = 1.0;
    private double streamVolume = 1.0;

    /** Made by the CastSession stand-in. */
    public RemoteMediaClient() {}

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * The device takes the media: it buffers for a while, then plays it (or holds it paused) from the options'
     * position; the result, a success, comes once it has buffered.
     */
    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
        this.mediaInfo = mediaInfo;
        setPosition(options.getPlayPosition());
        setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        mainHandler.postDelayed(() -> {
            if (this.mediaInfo != mediaInfo) return;
            setPosition(options.getPlayPosition());
            setPlayerState(options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                    MediaStatus.IDLE_REASON_NONE);
        }, BUFFERING_MS);
        // The load always succeeds here; with the Cast SDK it can fail, and the result then
        // reaches onFailure.
        Status status = new Status(SUCCESS);
        return new DeliveredResult(() -> status);
    }

    public void play() {
        if (mediaInfo == null) return;
        setPosition(getApproximateStreamPosition());
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() {
        if (mediaInfo == null) return;
        setPosition(getApproximateStreamPosition());
        setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    /** Unloads the media: the player goes idle, cancelled. */
    public void stop() {
        if (mediaInfo == null) return;
        mediaInfo = null;
        setPosition(0);
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    /** Moves the position; the player state stays as it is (RESUME_STATE_UNCHANGED). */
    public void seek(MediaSeekOptions options) {
        if (mediaInfo == null) return;
        setPosition(options.getPosition());
        notifyStatusUpdated();
    }

    public void setStreamVolume(double volume) {
        // Only stored; the Cast SDK sends it to the device.
        streamVolume = volume;
    }

    public void setPlaybackRate(double playbackRate) {
        setPosition(getApproximateStreamPosition());
        this.playbackRate = playbackRate;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public boolean isPlaying() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /** The last known position (ms), advanced by the time played since at the playback rate; 0 with no media. */
    public long getApproximateStreamPosition() {
        if (mediaInfo == null) return 0;
        if (!isPlaying()) return position;
        return position + (long) ((SystemClock.elapsedRealtime() - positionTakenAt) * playbackRate);
    }

    /** 0 with no media; otherwise unknown, as nothing tells the stand-in the stream's length. */
    public long getStreamDuration() {
        // While media is loaded this is always unknown; the Cast SDK reports the media's duration.
        return mediaInfo == null ? 0 : UNKNOWN;
    }

    /** For live media, the live edge, which is where it plays; unknown otherwise. */
    public long getApproximateLiveSeekableRangeEnd() {
        if (mediaInfo == null || mediaInfo.getStreamType() != MediaInfo.STREAM_TYPE_LIVE) return UNKNOWN;
        return getApproximateStreamPosition();
    }

    private void setPosition(long position) {
        this.position = position;
        positionTakenAt = SystemClock.elapsedRealtime();
    }

    private void setPlayerState(int playerState, int idleReason) {
        mediaStatus = new MediaStatus(playerState, idleReason);
        notifyStatusUpdated();
    }

    /** The callbacks registered when the main thread runs this hear of the change. */
    private void notifyStatusUpdated() {
        mainHandler.post(() -> {
            for (Callback callback : callbacks) callback.onStatusUpdated();
        });
    }

    /** A result that is already known; the callback gets it on the main thread once the device has buffered. */
    private final class DeliveredResult extends PendingResult<MediaChannelResult> {
        private final MediaChannelResult result;

        DeliveredResult(MediaChannelResult result) {
            this.result = result;
        }

        @Override
        public void setResultCallback(ResultCallbacks<? super MediaChannelResult> callback) {
            // Each callback hears the result a second after it is set, however late that is.
            mainHandler.postDelayed(() -> callback.onResult(result), BUFFERING_MS);
        }
    }

    public interface MediaChannelResult extends Result {}

    public abstract static class Callback {
        public void onStatusUpdated() {}
    }
}

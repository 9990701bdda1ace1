package com.sollavo.v2;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's speaker: audio written to a track plays at its sample rate as the phone's clock runs, not all at once,
 * so the player's position follows the time that passes.
 */
@Implements(AudioTrack.class)
public class ClockedAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long playingSince = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long frames = playedFrames;
        // Frames = frames played before + elapsed ms × sample rate / 1000. At 44100 Hz, 500 ms
        // gives 22050 frames. The multiplication is done first, in long, so no precision is lost.
        if (playingSince >= 0) frames += (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        // The result never passes the head position the base shadow reports.
        return (int) Math.min(super.getPlaybackHeadPosition(), frames);
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        // A play while already playing keeps the first start time.
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        // The position is frozen at pause; stop does the same.
        playedFrames = getPlaybackHeadPosition();
        playingSince = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        // A flush drops the played frames. If the track is playing, the count restarts from now.
        playedFrames = 0;
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }
}

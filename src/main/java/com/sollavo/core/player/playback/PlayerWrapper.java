/*
 * Abstract base for player implementations: subclasses supply the media operations, while this
 * class holds the stream URL, context, current state, lazily fetched AudioManager and a single
 * state listener. Subclasses move between states through setState, which notifies the listener
 * only when the state actually changes.
 */
package com.sollavo.core.player.playback;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

/**
 * wrapper class to hide the concrete player implementation from user
 *
 */
public abstract class PlayerWrapper {
    /**
     * States in which player could be.
     */
    public enum State {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED,
        REDIRECT
    }

    protected boolean internetGone = false;
    public String _streamUrl;
    public PlayerType playerType;
    protected final Context _context;
    private AudioManager _audioManager;
    /**
     * Starts at IDLE and is meant to change only through setState so the listener sees each
     * transition.
     */
    protected State _currentState = State.IDLE;
    public int startPosition = 0;
    private PlayerWrapper.StateListener _stateListener;
    /**
     * Package-private; returned as is by getPlayedShow and null until code in the package assigns
     * it.
     */
    ShowModel latestShow;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public interface StateListener {
        /**
         * Listener on player state changed
         *
         * @param player {@link PlayerWrapper}
         * @param state  {@link State}
         * @param msg    logging message
         */
        void onStateChanged(PlayerWrapper player, State state, String msg);
    }

    /**
     * Delivers a null message to the listener.
     */
    protected void setState(State newState) {
        setState(newState, null);
    }

    // Media player functions
    public abstract String getDataSource();

    public abstract void setDataSource(String streamUrl);

    public abstract void prepareAsync(boolean playWhenReady);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void forcedStop();

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int newPosition);

    public abstract boolean isPlaying();

    public abstract int getPosition();

    /**
     * Get the position up to which the stream is buffered
     */
    public abstract int getBufferedPosition();

    public abstract int getDuration();

    public abstract float getVolume();

    public abstract void setVolume(float newVolume, boolean needCheck);

    public abstract boolean isBuffering();

    public State getState() {
        return _currentState;
    }

    public abstract void setInternetLost(boolean gone);

    public abstract void connectionBack();

    public abstract void bufferingOnLooseConnection();

    public abstract void changePlayedUrl(String streamUrl);

    public abstract void changePlayedUrl(String streamUrl, Integer startPosition);

    public abstract boolean isSeekEnabled();

    public abstract int rewinds(float rewindTime);

    public abstract void setPosition(int newPosition);

    public abstract void setPlayingSpeed(float speed, float pitch);


    /**
     * Holds one listener; setting another replaces it, and null turns notifications off.
     */
    public void setStateListener(PlayerWrapper.StateListener listener) {
        _stateListener = listener;
    }

    /**
     * Logs every call, including no-op ones; example: PAUSED to PAUSED is logged but the listener
     * is not called.
     */
    protected void setState(State newState, String message) {
        Logger.logD("Player [" + _currentState + "] --> [" + newState + "]");
        if (_currentState != newState) {
            _currentState = newState;
            if (_currentState == State.STOPPED || _currentState == State.IDLE || _currentState==State.PAUSED) {
                Log.d("PlayerWrapper", "state changed to " + _currentState);
            }
            if (_stateListener != null)
                _stateListener.onStateChanged(this, newState, message);
        }
    }

    /**
     * Fetched once and cached; _context must be non-null when this first runs.
     */
    protected AudioManager getAudioManager() {
        if (null == _audioManager)
            _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        return _audioManager;
    }

    /**
     * Maximum volume index of the music stream, read through the cached AudioManager.
     */
    protected int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public ShowModel getPlayedShow() {
        return latestShow;
    }
}

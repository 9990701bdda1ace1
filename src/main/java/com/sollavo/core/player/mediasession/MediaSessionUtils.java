package com.sollavo.core.player.mediasession;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.notification.NotificationHelper;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlayerWrapper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.auto.StationSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's media session: it carries the played show and the player's state to the phone (lock screen,
 * Bluetooth, Android Auto) and to the playback notification, and turns the session's commands into player requests.
 */
public class MediaSessionUtils {

    /**
     * One session for the app, made on first use with the application context; onDestroy releases
     * it and clears this, so the next getInstance makes a new one.
     */
    private static MediaSessionUtils instance;

    private final Context context;
    private final NotificationHelper notificationHelper;
    private final MediaSessionCompat mMediaSession;
    /**
     * True only after this class put the service in the foreground; leaveForeground stops the
     * foreground only then.
     */
    private boolean serviceStartedForeground;
    private boolean androidAutoPlay;
    private boolean menegedMetadata;
    private List<SearchItem> searchResult = new ArrayList<>();
    private MediaMetadataCompat metadata;
    private PendingIntent sessionActivity;

    private MediaSessionUtils(Context context) {
        this.context = context;
        notificationHelper = new NotificationHelper(context);
        mMediaSession = new MediaSessionCompat(context, "SollavoMediaSession");
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // Play resumes a paused service; with no service or one not paused, it starts the
                // live stream.
                if (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPaused()) {
                    PlaybackServiceHelper.resume(context);
                } else {
                    PlaybackServiceHelper.playLive(context);
                }
            }

            @Override
            public void onPause() {
                PlaybackServiceHelper.pause(context);
            }

            @Override
            public void onStop() {
                PlaybackServiceHelper.stop(context);
            }

            @Override
            public void onSkipToNext() {
                // Once Android Auto has picked an item, next and previous change station instead
                // of going to the service.
                if (androidAutoPlay) playStation(null, 1);
                else PlaybackServiceHelper.nextButtonPressed(context);
            }

            @Override
            public void onSkipToPrevious() {
                if (androidAutoPlay) playStation(null, -1);
                else PlaybackServiceHelper.previousButtonPressed(context);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Set before playing, so later skips step through stations.
                androidAutoPlay = true;
                // Null extras become an empty bundle, so the lookups fall back to their defaults.
                playFromMediaId(mediaId, extras == null ? new Bundle() : extras);
            }

            @Override
            public void onSeekTo(long position) {
                // The position in milliseconds is narrowed to int; 2,147,483,647 ms is about 24.8
                // days.
                if (PlaybackService.getInstance() != null) PlaybackService.getInstance().setPosition((int) position);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                // A search only fills searchResult; it plays nothing.
                search(query);
            }
        });
        // IDLE maps to STATE_STOPPED, so the session starts stopped, with all its actions.
        updateState(PlayerWrapper.State.IDLE);
    }

    /**
     * Synchronized so two threads can't each make a session.
     */
    public static synchronized MediaSessionUtils getInstance() {
        if (instance == null) {
            instance = new MediaSessionUtils(SollavoApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Names a key action for logs; an unknown action gives its number.
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return String.valueOf(action);
        }
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    public void onPlay() {
        // An active session is the one that media buttons and the lock screen reach; its metadata
        // follows.
        mMediaSession.setActive(true);
        callManageMetadata();
    }

    public void onPause() {
        onStateChanged(PlayerWrapper.State.PAUSED);
    }

    /** A stop for a station switch keeps the session active, since the next station follows. */
    public void onStop(boolean isStationSwitch) {
        // A station switch reports PREPARING, shown as buffering; the notification and the active
        // session stay.
        updateState(isStationSwitch ? PlayerWrapper.State.PREPARING : PlayerWrapper.State.STOPPED);
        if (!isStationSwitch) {
            leaveForeground(true);
            mMediaSession.setActive(false);
        }
    }

    public void onDestroy() {
        // The foreground and notification go before the session is released.
        leaveForeground(true);
        mMediaSession.release();
        instance = null;
    }

    /** The session takes the state, and the notification follows: shown in the foreground while playing. */
    public void onStateChanged(PlayerWrapper.State state) {
        // State first, then the metadata, so the notification below shows the current show.
        updateState(state);
        callManageMetadata();
        switch (state) {
            case PREPARING:
            case PREPARED:
            case STARTED:
                // Without a running service nothing enters the foreground, and
                // serviceStartedForeground stays as it was.
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.onStartForeground(NotificationHelper.PLAYBACK_ID,
                            notificationHelper.getPlaybackNotification(mMediaSession, metadata, sessionActivity, true));
                    serviceStartedForeground = true;
                }
                break;
            case PAUSED:
                // A paused player leaves the foreground but keeps its notification, posted again
                // with a play button and no longer tied to the service.
                leaveForeground(false);
                notify(notificationHelper.getPlaybackNotification(mMediaSession, metadata, sessionActivity, false));
                break;
            case IDLE:
            case STOPPED:
                // Idle and stopped remove the notification.
                leaveForeground(true);
                break;
            // Other states, such as INITIALIZED, ERROR and REDIRECT, change only the session's
            // state.
            default:
                break;
        }
    }

    private void updateState(PlayerWrapper.State state) {
        // Every state offers the same actions; only the state and position change, at normal
        // speed.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(sessionState(state), PlaybackServiceHelper.getPosition(), 1f)
                .build());
    }

    static int sessionState(PlayerWrapper.State state) {
        switch (state) {
            case PREPARING:
            case INITIALIZED:
            case PREPARED:
                // All the preparing steps show as buffering.
                return PlaybackStateCompat.STATE_BUFFERING;
            case STARTED:
                return PlaybackStateCompat.STATE_PLAYING;
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case ERROR:
            case REDIRECT:
                return PlaybackStateCompat.STATE_ERROR;
            // IDLE, STOPPED and any other state show as stopped.
            default:
                return PlaybackStateCompat.STATE_STOPPED;
        }
    }

    private void leaveForeground(boolean removeNotification) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null && serviceStartedForeground) {
            // true also removes the foreground notification; false leaves it for the paused
            // player.
            service.stopForeground(removeNotification);
        }
        // Cleared even without a service, so a later call doesn't stop the foreground again.
        serviceStartedForeground = false;
        // Cancelled here too, since a paused player's notification is posted with notify and
        // stopForeground doesn't reach it.
        if (removeNotification) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(NotificationHelper.PLAYBACK_ID);
        }
    }

    private void notify(Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NotificationHelper.PLAYBACK_ID, notification);
    }

    /** The session's metadata: the played show, else the current station. */
    public void callManageMetadata() {
        // With no played show, the titles are the current station and the subtitle is empty; the
        // artist is always the station.
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        String station = SollavoDataStore.getInstance().getCurrentStationName();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, show != null ? show.getName() : station)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, show != null ? show.getName() : station)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, show != null ? show.getSummary() : "")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station);
        // The icon is set only for a non-empty image URL.
        if (show != null && show.getImageUrl() != null && !show.getImageUrl().isEmpty()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, show.getImageUrl());
        }
        // Kept for the notifications that onStateChanged builds.
        metadata = builder.build();
        mMediaSession.setMetadata(metadata);
    }

    public boolean getMenegedMetadata() {
        return menegedMetadata;
    }

    public void setMenegedMetadata(boolean menegedMetadata) {
        this.menegedMetadata = menegedMetadata;
    }

    /**
     * Android Auto's pick, with the extras of its item: a station's LIVE item plays the station live, any other item
     * is a post of its station, by its place in the station's posts.
     */
    private void playFromMediaId(String mediaId, Bundle extras) {
        // Without a parent station in the extras, the current station is used.
        String station = extras.getString("mediaItemStationParent", SollavoDataStore.getInstance().getCurrentStationId());
        if ("LIVE".equals(extras.getString("mediaItemShow"))) {
            // The step is ignored, since a station id is given.
            playStation(station, 0);
            return;
        }
        // The media id is a place in this list, as search gives it; parseInt throws on a
        // non-number and get on a place out of range.
        PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", station, false);
        // Posts not loaded yet: nothing plays.
        if (posts == null) return;
        ShowModel show = posts.getPosts().get(Integer.parseInt(mediaId)).getShow();
        PlaybackServiceHelper.play(context, show);
        // Recorded as the played show, which callManageMetadata reads for the session's titles.
        PlaybackDataStore.getInstance().setPlayedShow(show);
    }

    /**
     * The car's station change, to that station or by that step in the station list: the station plays live at once
     * when its current show is known, else once the switcher hears of it.
     */
    private void playStation(String stationId, int step) {
        StationSwitcher switcher = StationSwitcher.getInstance(null);
        // Set before the switch starts, so the listener is in place whenever the switcher reports.
        switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(context));
        // A given station wins; otherwise the station moves by step, 1 for next and -1 for
        // previous.
        if (stationId != null) switcher.playSelectedStation(stationId);
        else switcher.switchToStation(step);
        // With no current show yet, the switcher waits for CURRENT_SHOW_NOTIFICATION; otherwise it
        // stops listening and the station plays live now.
        if (SollavoDataStore.getInstance().getCurrentShow() == null) {
            SollavoDataStore.getInstance().registerListeners(switcher, "CURRENT_SHOW_NOTIFICATION");
        } else {
            SollavoDataStore.getInstance().unregisterListeners(switcher, "CURRENT_SHOW_NOTIFICATION");
            PlaybackServiceHelper.playLive(context);
        }
    }

    /** The current station's posts whose title holds the spoken query; their queue id is their place in the list. */
    private void search(String query) {
        List<SearchItem> found = new ArrayList<>();
        PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null",
                SollavoDataStore.getInstance().getCurrentStationId(), false);
        for (int i = 0; posts != null && i < posts.getPosts().size(); i++) {
            PostModel post = posts.getPosts().get(i);
            // Only posts with a show can play; the match ignores case, and spaces around the
            // query; a null query matches nothing.
            if (post.getShow() != null && query != null
                    && post.getTitle().toLowerCase().contains(query.toLowerCase().trim())) {
                // Queue id and media id are the post's place in the full list, not in the results,
                // so playFromMediaId finds the same post.
                found.add(new SearchItem(i, new Description(post.getTitle(), post.getImageUrl(),
                        String.valueOf(i))));
            }
        }
        // Each search replaces the last result; no posts or a null query gives an empty list.
        searchResult = found;
        Logger.logD("MediaSessionUtils: search '" + query + "' found " + found.size());
    }

    public List<SearchItem> getSearchResult() {
        return searchResult;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        // Kept for the notification's content intent as well as the session's.
        sessionActivity = pendingIntent;
        mMediaSession.setSessionActivity(pendingIntent);
    }

    public void setParams(Bundle extras) {
        mMediaSession.setExtras(extras);
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession.getSessionToken();
    }

    public MediaSessionCompat getmMediaSession() {
        return mMediaSession;
    }

    public boolean isServiceStartedForeground() {
        return serviceStartedForeground;
    }

    /** Whether Android Auto started the playback. */
    public void setAndroidAutoPlay(boolean androidAutoPlay) {
        this.androidAutoPlay = androidAutoPlay;
    }

    /** A search result: a post of the current station, by its place in the list. */
    public static class SearchItem {
        private final long queueId;
        private final Description description;

        SearchItem(long queueId, Description description) {
            this.queueId = queueId;
            this.description = description;
        }

        public long getQueueId() {
            return queueId;
        }

        public Description getDescription() {
            return description;
        }
    }

    public static class Description {
        private final String title;
        private final String iconUri;
        private final String mediaId;

        Description(String title, String iconUri, String mediaId) {
            this.title = title;
            this.iconUri = iconUri;
            this.mediaId = mediaId;
        }

        public String getTitle() {
            return title;
        }

        public Uri getIconUri() {
            // Null when there is no image URL; otherwise parsed anew on every call.
            return iconUri == null ? null : Uri.parse(iconUri);
        }

        public String getMediaId() {
            return mediaId;
        }
    }
}

/* Stand-in for the Google Cast framework's media route provider: it publishes the one cast device that the phone
   finds, "Living room", as a remote playback route. Selecting the route, as the route chooser does, starts a cast
   session on the device; unselecting it ends the session. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

class CastRouteProvider extends MediaRouteProvider {
    static final String DEVICE_NAME = "Living room";

    private final SessionManager sessionManager;

    CastRouteProvider(Context context, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;
        IntentFilter remotePlayback = new IntentFilter();
        remotePlayback.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("living-room", DEVICE_NAME)
                        .addControlFilter(remotePlayback)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .build())
                .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
            @Override
            public void onSelect() {
                sessionManager.startSession();
            }

            @Override
            public void onUnselect(int reason) {
                sessionManager.endCurrentSession(true);
            }
        };
    }
}

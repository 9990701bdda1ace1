package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * The app's usage events. No analytics service is part of this build, so they go to the log.
 */
public class AnalyticsHelper {

    /** The user's listening to a show ended. */
    public static void stopClick() {
        Logger.logD("Analytics: stop click");
    }
    /** A page or sheet shown or hidden. */
    public static void handleFragment(String name, boolean visible) {
        // For name "Home" this logs "Analytics: Home shown".
        Logger.logD("Analytics: " + name + (visible ? " shown" : " hidden"));
    }

    public static void searchSearch(String page) {
        Logger.logD("Analytics: search in " + page);
    }

    public static void refreshContentEvent(Class<?> page) {
        // Takes a class, not an instance. A null class throws NullPointerException.
        Logger.logD("Analytics: refresh " + page.getSimpleName());
    }

    public static void recentShowsItemSelected(int position) {
        // The position is logged exactly as the caller passes it.
        Logger.logD("Analytics: recent show " + position);
    }

    public static void ondemandItemSelected(int position) {
        Logger.logD("Analytics: on-demand item " + position);
    }

    /** The user left a post. */
    public static void reportClosePost() {
        Logger.logD("Analytics: close post");
    }

    public static void subscribeButtonClick() {
        Logger.logD("Analytics: subscribe click");
    }
}

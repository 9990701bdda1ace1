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
}

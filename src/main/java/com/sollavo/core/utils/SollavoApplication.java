package com.sollavo.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.ui.ads.appopen.AppOpenManagerHelper;

/**
 * Holds the app context for static callers and counts started activities to tell foreground from
 * background.
 */
public class SollavoApplication extends Application implements Application.ActivityLifecycleCallbacks,
        DataStore.ModelsListener {

    private static SollavoApplication instance;
    /**
     * The number of activities between onStart and onStop. Zero means none is visible.
     */
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        // Registered before any activity can start, so every start and stop is counted and the
        // count stays in step.
        registerActivityLifecycleCallbacks(this);
        // Fresco in Java memory, with its Java transcoder: no native image library is needed
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
        // The listener stays until onModelFetched sees client features that carry ads.
        SollavoDataStore.getInstance().registerListeners(this, "SollavoApplication");
    }

    /** The app-open ad starts once the server's client features give its ad unit. */
    @Override
    public void onModelFetched(String key, Object model) {
        // Other keys, and features without ads, leave the listener in place for a later fetch.
        if (!SollavoDataStore.CLIENT_FEATURES_KEY.equals(key) || ((ClientFeaturesModel) model).getFeatureAds() == null) {
            return;
        }
        // Removed before the ad starts, so a later features fetch does not reach this point again.
        SollavoDataStore.getInstance().unregisterListeners(this, "SollavoApplication");
        AppOpenManagerHelper.start(this, ((ClientFeaturesModel) model).getFeatureAds().getAppOpenAd(), () -> {
        });
    }

    @Override
    public void onModelFetchFailed(String key, Throwable error) {
    }

    /**
     * Valid only after onCreate. Before that, instance is null and this throws
     * NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean isAppBackground() {
        // Also true before the first activity has started.
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

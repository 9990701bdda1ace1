package com.sollavo.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;

public class SollavoApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static SollavoApplication instance;
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
        Fresco.initialize(this);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean isAppBackground() {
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

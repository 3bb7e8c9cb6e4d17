/*
 * Installs MultiDex, sets up Flurry analytics for the store chosen by Spider.STORE, and registers
 * itself for its own activity lifecycle callbacks. Those callbacks keep a static list of
 * activities that have been created but not yet destroyed. They also start Spider's process kill
 * timer when any activity pauses and clear it when one resumes. When one activity hands over to
 * another, the pause is followed by a resume, so the timer keeps running only while no activity
 * has resumed since the last pause.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.cyreno.sfl.common.SFLFlurryEventQueue;

import java.util.ArrayList;
import java.util.List;

public class SpiderApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static  final String FLURRY_GOOGLE_API_KEY = "FLURRY_GOOGLE_API_KEY_PLACEHOLDER";
    private static  final String FLURRY_AMAZON_API_KEY = "FLURRY_AMAZON_API_KEY_PLACEHOLDER";

    /**
     * Filled in onActivityCreated and emptied in onActivityDestroyed; Android delivers lifecycle
     * callbacks on the main thread, which is where this plain ArrayList is changed.
     */
    private static List<Activity> aliveActivityList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded by the rest of startup.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        // configure flurry
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // Each time a Flurry session starts, events queued by SFLFlurryEventQueue while no session
        // was open are sent.
        FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
            public void onSessionStarted() {
                SFLFlurryEventQueue.sendQueuedEvents();
            }
        });
        // 0 = Google store, 1 = Amazon store
        switch (Spider.STORE) {
            // A STORE value other than 0 or 1 matches no case, and Flurry is then never
            // initialised.
            case 0:
                FlurryAgent.init(this, FLURRY_GOOGLE_API_KEY);
                break;
            case 1:
                FlurryAgent.init(this, FLURRY_AMAZON_API_KEY);
                break;
        }

    }

    /**
     * Returns the live list itself, so callers see later changes and any change they make affects
     * the tracking.
     */
    public static List<Activity> getAliveActivityList() {
        return aliveActivityList;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        aliveActivityList.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume clears any kill timer started by an earlier pause.
        Spider.clearProcessKillTimer();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Every pause starts the kill timer; the next resume in onActivityResumed cancels it.
        Spider.startProcessKillTimer();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        aliveActivityList.remove(activity);
    }
}

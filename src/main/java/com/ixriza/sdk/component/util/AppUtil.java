/*
 * Tracks the app's live activities in one static list so that closeAllActivities can finish them
 * together and exit can end the process. The first register call hooks the application's lifecycle
 * callbacks. From then on, created activities are added and destroyed ones removed. Every access
 * to the list, including inside the callbacks, holds the AppUtil class lock.
 */
package com.ixriza.sdk.component.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the activities of the app once one of them is registered, so that all can be finished.
 */
public class AppUtil {
    private static final List<Activity> activities = new ArrayList<>();
    private static Application application;

    /**
     * Keeps the activity and, from then on, every activity its application creates.
     */
    public static synchronized void register(Activity activity) {
        // The duplicate check keeps each activity once, because register and onActivityCreated can
        // both see the same activity.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        // Only the first register installs the callbacks, and later calls only add their activity.
        // Activities created before that first call are missing unless registered themselves.
        if (application == null) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                    synchronized (AppUtil.class) {
                        if (!activities.contains(created)) {
                            activities.add(created);
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                    synchronized (AppUtil.class) {
                        activities.remove(destroyed);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
    }

    public static synchronized void closeAllActivities() {
        // Walks a copy, so the list can change while activities are being finished.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Once the list is cleared, the destroy callbacks that follow find nothing to remove, and
        // remove on an absent activity does nothing.
        activities.clear();
    }

    /**
     * Ends the app's process.
     */
    public static void exit() {
        // Activities are not finished here, and closeAllActivities is a separate call.
        Process.killProcess(Process.myPid());
    }
}

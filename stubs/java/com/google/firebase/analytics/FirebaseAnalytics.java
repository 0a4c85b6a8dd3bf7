/*
 * Stand-in for Firebase Analytics (the analytics service is not rebuilt): keeps the events that
 * reach it while collection is enabled, so that a run or a test can read what the app sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private final List<String> mEvents = new ArrayList<>();
    private boolean mEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (mEnabled) {
            mEvents.add(name + " " + params);
        }
    }

    /** The events received so far, each as its name and parameters. */
    public List<String> getEvents() {
        return mEvents;
    }
}

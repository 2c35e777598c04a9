/*
 * Keeps one analytics tracker per name for the whole app. Each tracker is made on first request
 * from the library's shared analytics instance and the fixed property ID. Every screen that asks
 * for the same name then reports through that same tracker.
 */
package com.solvorix.mobile.simplehud;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: hands out the analytics tracker that the HUD screens report to.
 */
public class SimpleHudApplication extends Application {

    /** Analytics property the app tracker reports to (a placeholder: the real one is not in these sources). */
    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Returns the tracker for the name, made once and kept.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // The check and the put run under the method's lock, so two threads asking at once still
        // end up with a single tracker.
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}

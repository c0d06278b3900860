/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The versions served here
 * (17.4.0 at most) lack setDefaultEventParameters and the screen_view names that the app uses, so this
 * plain stand-in takes their place: it logs each event with the default parameters merged in.
 * No analytics service is reached.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
    }

    private static FirebaseAnalytics instance;
    private final Bundle defaults = new Bundle();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setDefaultEventParameters(Bundle params) {
        defaults.clear();
        if (params != null) defaults.putAll(params);
    }

    public void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(defaults);
        if (params != null) event.putAll(params);
        Log.i("FirebaseAnalytics", "Logging event: " + name + " " + event);
    }
}

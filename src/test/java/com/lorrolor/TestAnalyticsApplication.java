package com.lorrolor;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * Robolectric uses this in place of AnalyticsApplication: it first starts the manifest's
 * FirebaseInitProvider, as Android does when the app's process starts.
 */
public class TestAnalyticsApplication extends AnalyticsApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorrolor.firebaseinitprovider");
        super.onCreate();
    }
}

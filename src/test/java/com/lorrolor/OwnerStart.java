package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Test support: starts the app from its launcher intent as built for another owner name and run before, whose
 * settings the stand-in serves from stubs/data/settings-OWNER.xml (as start.sh's OWNER argument does), and
 * follows SplashActivity to MainActivity, letting the main looper's clock run (delayed posts, ad timeouts).
 */
public final class OwnerStart {

    public static final String MEMBERS = "demoartist-members";

    private OwnerStart() {
    }

    public static MainActivity main(String owner) {
        // what that build has stored once it ran: its settings URL and version (so the blogs tab does not refresh the
        // settings at once through the URL MainActivity sets from this build's resources)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("FIRST_INSTALL", false)
                .putString("URL_GETBLOGS", "http://www.feedhost.example/xml/blogs/4242-" + owner + ".xml").putString("PREF_CURRENT_VERSION", "6300").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        awaitNextScreen(splash);
        return AppDriver.follow(splash, MainActivity.class, 1000);
    }

    /** Lets the splash time and an app-open ad's timeout pass on the app's clock until the splash starts the next screen. */
    public static void awaitNextScreen(SplashActivity splash) {
        AppDriver.waitFor(() -> {
            elapse(100);
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 20000);
    }

    /** Lets the main looper's clock run on by the given time (posts delayed by the app). */
    public static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

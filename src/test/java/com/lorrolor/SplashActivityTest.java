/*
 * Runs SplashActivity from the launcher intent against the test server. A normal start must store
 * the owner's settings in the default preferences and open MainActivity with its five tabs. A user
 * who leaves before the splash ends must get no MainActivity, even when the settings feed answers
 * only after the splash is destroyed.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * A single server serves every test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @Test
    public void splashStoresTheSettingsAndOpensMainWithItsTabs() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash must start MainActivity within 15 s, which includes fetching the settings.
        MainActivity main = AppDriver.follow(splash, MainActivity.class, 15000);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // FIRST_INSTALL was cleared, so a later start reads the stored settings.
        assertFalse(prefs.getBoolean("FIRST_INSTALL", true));
        assertEquals("blogs", prefs.getString("TAB1", ""));
        assertEquals("News", prefs.getString("TAB_BLOGS", ""));
        TabLayout tabs = main.findViewById(R.id.tabs);
        // With TAB1 set to blogs and TAB_BLOGS set to News, the first of the five tabs reads News.
        assertEquals(5, tabs.getTabCount());
        assertEquals("News", String.valueOf(tabs.getTabAt(0).getText()));
    }

    @Test
    public void leavingTheSplashBeforeItEndsOpensNoMainScreen() {
        // This task blocks the serial executor until the latch opens. Any task the splash queues
        // there then waits behind it, so its answer comes only after the splash has been
        // destroyed.
        java.util.concurrent.CountDownLatch slowFeed = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the settings feed comes after the user has left
            try { slowFeed.await(); } catch (InterruptedException e) { }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        splash.get().onBackPressed();
        // The full lifecycle down to destroy happens while the feed is still held back.
        splash.pause().stop().destroy();
        slowFeed.countDown();
        // The released tasks are allowed to finish. Then the clock moves 8 s, so a start can be
        // missing only because the splash was gone, not because time had not passed.
        TestAnalyticsApplication.awaitBackgroundTasks();
        OwnerStart.elapse(8000); // past the splash time
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}

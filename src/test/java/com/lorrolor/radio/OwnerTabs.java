package com.lorrolor.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SplashActivity;

import org.robolectric.Robolectric;


/**
 * Test support: opens the app from its launcher activity with the stand-in's settings, except that the
 * owner's first tabs (TAB1, TAB2, ...) are the ones named, and selects a tab as the user does.
 */
public final class OwnerTabs {

    private OwnerTabs() {
    }

    public static MainActivity open(String... tabs) throws Exception {
        AppDriver.startServer();
        // A new process: MainActivity's tab fragments and the radio account are static, filled by earlier tests.
        com.lorrolor.TestAnalyticsApplication.newProcess();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        final Intent[] main = new Intent[1];
        if (!AppDriver.waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000))
            throw new AssertionError("the splash screen did not open the main screen");
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(splash).edit();
        for (int i = 0; i < tabs.length; i++) editor.putString("TAB" + (i + 1), tabs[i]);
        editor.commit();
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }

    /** Selects the tab and returns its fragment once its page has settled. */
    public static <T extends Fragment> T select(MainActivity main, int tab, Class<T> type) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        AppDriver.waitFor(() -> false, 1500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " on tab " + tab);
    }

    /** The next service the activity started of the class, or null. */
    public static Intent startedService(Activity activity, Class<?> type) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedService()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }
}

package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the blogs, more, search and events tests: the start command up to MainActivity,
 * with the tabs the settings name or with others, and a few look-ups on the screens it leads to.
 * MainActivity keeps most tab fragments in statics, which a later MainActivity of the same process
 * takes over; a test should use such a tab (events, categories, moregrid, ...) only once.
 */
final class MainStart {

    private MainStart() {
    }

    /**
     * Runs SplashActivity as the launcher does. When it starts MainActivity, TAB1..TAB5 are set to
     * the given tabs (the rest "empty"), as a settings feed naming them would leave them; with no
     * tabs the settings' own stay. Then MainActivity starts and its first tab loads.
     */
    static MainActivity main(String... tabs) throws Exception {
        AppDriver.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent i = shadowOf(splash).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) next[0] = i;
            return next[0] != null;
        }, 15000);
        if (next[0] == null) throw new AssertionError("SplashActivity did not start MainActivity");
        if (tabs.length > 0) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(splash).edit();
            for (int i = 0; i < 5; i++) editor.putString("TAB" + (i + 1), i < tabs.length ? tabs[i] : "empty");
            editor.commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppDriver.waitFor(() -> false, 3000);
        return main;
    }

    /** The view of the activity's first fragment of that class. */
    static View view(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName() + " in " + activity.getClass().getSimpleName());
    }

    /** Clicks the row whose texts contain the text. */
    static void click(AdapterView<?> list, String text) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = list.getAdapter().getView(p, null, list);
            if (AppDriver.texts(row).contains(text)) {
                list.performItemClick(row, p, list.getAdapter().getItemId(p));
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** The texts of the dialog shown last, waiting until it shows the text. */
    static String dialog(String text) {
        AppDriver.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).contains(text);
        }, 8000);
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : String.join("|", AppDriver.texts(d.getWindow().getDecorView()));
    }

    /** The next activity the activity started (permission requests skipped), or null. */
    static Intent started(Activity activity) {
        Intent i;
        do i = shadowOf(activity).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }
}

package com.lorrolor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.radio.OwnerTabs;
import com.lorrolor.radio.SystemPlayer;
import com.surveymonkey.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part (start.sh; not in the default test run): launches the app from
 * SplashActivity as the launcher intent does, follows it to MainActivity, then optionally selects a tab
 * (-Dtab=N), clicks a list position (-Dclick=N; a survey it opens is answered and sent) and a menu item on the menu that the screen shows (-Dmenu=id name), printing the texts on
 * screen and saving a screenshot under target/ after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        String owner = System.getProperty("owner", "");
        if (!owner.isEmpty()) // the build of another owner name (stubs/data/settings-<owner>.xml) as it has stored its settings URL and version
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("FIRST_INSTALL", false)
                    .putString("URL_GETBLOGS", "http://www.feedhost.example/xml/blogs/4242-" + owner + ".xml").putString("PREF_CURRENT_VERSION", "6300").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show("splash", splash);
        SystemPlayer.install();
        // -Dtabs=radio,spreaker,...: the owner's settings name these first tabs instead
        String tabNames = System.getProperty("tabs", "");
        if (tabNames.isEmpty()) OwnerStart.awaitNextScreen(splash);
        Activity current = tabNames.isEmpty() ? AppDriver.follow(splash, MainActivity.class, 15000) : OwnerTabs.open(tabNames.split(","));
        AppDriver.waitFor(() -> false, 3000);
        show("main", current);

        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) {
            TabLayout tabs = current.findViewById(R.id.tabs);
            tabs.getTabAt(Integer.parseInt(tab)).select();
            AppDriver.waitFor(() -> false, 4000);
            show("tab" + tab, current);
        }
        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            View list = AppDriver.list(page(current));
            int position = click.matches("\\d+") ? Integer.parseInt(click) : -1;
            if (position < 0) { // a button's id name, e.g. playPauseButtonRadio
                page(current).findViewById(current.getResources().getIdentifier(click, "id", current.getPackageName())).performClick();
            } else if (list instanceof AdapterView) {
                AdapterView<?> adapterView = (AdapterView<?>) list;
                View row = adapterView.getAdapter().getView(position, null, adapterView);
                adapterView.performItemClick(row, position, adapterView.getAdapter().getItemId(position));
            } else if (list instanceof RecyclerView) {
                RecyclerView recycler = (RecyclerView) list;
                recycler.measure(0, 0);
                recycler.layout(0, 0, 400, 800);
                recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
            }
            Activity asking = current;
            current = next(current);
            show("click" + click, current);
            if (current instanceof SurveyActivity) { // answered and sent as a user does; its result handed back as Android does
                AppDriver.answerSurvey(asking, current, true);
                current = asking;
                show("survey-sent", current);
                for (String text : AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())) System.out.println("  dialog: " + text);
            }
        }
        String menu = System.getProperty("menu", "");
        if (!menu.isEmpty()) {
            int id = current.getResources().getIdentifier(menu, "id", current.getPackageName());
            android.view.Menu shown = AppDriver.shownMenuWith(current, id);
            if (shown == null) {
                System.out.println("=== menu-" + menu + ": the item is not on the menu that " + current.getClass().getSimpleName() + " shows");
                return;
            }
            System.out.println("=== menu-" + menu + ": \"" + shown.findItem(id).getTitle() + "\" is on the menu; selected");
            shown.performIdentifierAction(id, 0);
            current = next(current);
            show("menu-" + menu, current);
        }
    }

    /** The selected tab's page (the pager keeps its neighbours too), or the whole window. */
    private static View page(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        if (pager == null) return activity.getWindow().getDecorView();
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        return f != null && f.getView() != null ? f.getView() : pager;
    }

    /** Runs the player service the app started, as Android does (Robolectric only records the start). */
    private static void runPlayer(Activity activity) {
        Intent start = OwnerTabs.startedService(activity, MediaPlayerService.class);
        if (start == null) return;
        if (player == null) player = Robolectric.buildService(MediaPlayerService.class, start).create().get();
        player.onStartCommand(start, 0, 1);
        AppDriver.waitFor(() -> false, 6000); // the stream's title arrives
    }

    private static MediaPlayerService player;

    /** If the activity started another one, starts and returns that one; else waits and returns it. */
    private static Activity next(Activity current) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // e.g. the mini player opens 250 ms later
        runPlayer(current);
        Intent started = org.robolectric.Shadows.shadowOf(current).peekNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            current = AppDriver.follow(current, cls, 5000);
        }
        AppDriver.waitFor(() -> false, 4000);
        runPlayer(current);
        return current;
    }

    private static void show(String step, Activity activity) throws Exception {
        System.out.println("=== " + step + ": " + activity.getClass().getSimpleName());
        for (String text : AppDriver.texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
        System.out.println("  screenshot: " + AppDriver.screenshot(activity, "screen-" + step));
    }
}

package com.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.OwnerStart;
import com.lorrolor.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

import java.util.ArrayList;
import java.util.List;

/** The login tab (owner demoartist-members): LoginFragment, LoginTask and its Login table, MainActivity as delegate. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    private static MainActivity loginTab() {
        MainActivity main = OwnerStart.main(OwnerStart.MEMBERS);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        return main;
    }

    /** Logs in on the tab and returns the message it then shows. */
    private static String login(MainActivity main, String user, String password) {
        ((EditText) main.findViewById(R.id.etUsername)).setText(user);
        ((EditText) main.findViewById(R.id.etPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
        AppDriver.waitFor(() -> main.findViewById(R.id.pbLogin).getVisibility() != View.VISIBLE, 10000);
        return ((TextView) main.findViewById(R.id.tvLoginMessage)).getText().toString();
    }

    /** Checks the stored login again as MainActivity does at start when the app requires one. */
    private static String checkStored(MainActivity main) {
        String[] answer = new String[1];
        new LoginTask(main, (success, message) -> answer[0] = success + " " + message, true).execute(main.getString(R.string.loginUrl));
        AppDriver.waitFor(() -> answer[0] != null, 10000);
        return answer[0];
    }

    /** Logs out as the user does: on the web tab, through the item on the menu that the screen shows. */
    private static void logout(MainActivity main) {
        OwnerStart.elapse(600); // MainActivity rebuilds its tabs half a second after a login
        com.lorrolor.TestAnalyticsApplication.awaitBackgroundTasks(); // the user takes longer than the new tabs' fetches
        OwnerStart.elapse(100);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        Menu shown = AppDriver.shownMenuWith(main, R.id.logoutButtonMenu);
        assertNotNull("no menu shows the logout item", shown);
        shown.performIdentifierAction(R.id.logoutButtonMenu, 0);
    }

    private static String storedUserId(MainActivity main) {
        try (SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null);
             Cursor c = db.rawQuery("SELECT userId FROM Login", null)) {
            return c.moveToNext() ? c.getString(0) : null;
        } catch (android.database.sqlite.SQLiteException noTableYet) {
            return null;
        }
    }

    @Test
    public void wrongPasswordThenGoodLoginThenLogout() {
        MainActivity main = loginTab();
        assertEquals("Invalid Username/Password. Please try again", login(main, "fan1", "wrong"));
        assertNull(storedUserId(main));

        ViewPager pager = main.findViewById(R.id.pager);
        Object tabs = pager.getAdapter();
        login(main, "fan1", "letmein1");
        assertEquals("501", storedUserId(main));
        OwnerStart.elapse(600); // MainActivity rebuilds its tabs half a second after the answer
        assertNotSame(tabs, pager.getAdapter());

        logout(main);
        assertNull(storedUserId(main));
    }

    @Test
    public void theStoredLoginIsCheckedAgain() {
        MainActivity main = loginTab();
        login(main, "VIPFAN", "backstage2");
        assertEquals("502", storedUserId(main));
        assertEquals("true ", checkStored(main));
        logout(main);
        assertEquals("false No Login Stored", checkStored(main));
    }

    @Test
    public void emptyFieldsAndNoNetworkAreRefusedWithTheirMessages() {
        MainActivity main = loginTab();
        assertEquals("Please enter your username", login(main, "", "letmein1"));
        assertEquals("Please enter your password", login(main, "fan1", ""));
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No Connection.  Please try again", login(main, "fan1", "letmein1"));
        assertNull(storedUserId(main));
    }

    /** A build whose strings.xml gives loginRequired Y (loginRequiredTabs 2, as shipped); every other resource as shipped. */
    @Implements(Resources.class)
    public static class LoginRequiredBuild extends ShadowResources {
        @RealObject
        private Resources resources;

        @Implementation
        protected String getString(int id) {
            return id == R.string.loginRequired ? "Y" : resources.getText(id).toString();
        }
    }

    private static List<String> tabTexts(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        return texts;
    }

    @Test
    @Config(shadows = LoginRequiredBuild.class)
    public void aLoginRequiredBuildShowsTheLoginTabInPlaceOfTab2UntilLogin() {
        MainActivity main = OwnerStart.main(OwnerStart.MEMBERS); // its tab 3 is the web tab, whose menu logs out
        for (int i = 0; i < 3; i++) { // the blogs tab's start (live event, billing query) ends before the tabs are built again
            com.lorrolor.TestAnalyticsApplication.awaitBackgroundTasks();
            OwnerStart.elapse(0);
        }
        OwnerStart.elapse(600); // the stored login is checked at start, and the tabs built again
        assertEquals(List.of("News", "Login", "Stations", "Videos", "More"), tabTexts(main));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("TAB2", "musicgrid").commit(); // the gated tab 2, once the settings loaded
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        login(main, "fan1", "letmein1");
        OwnerStart.elapse(600);
        assertEquals(List.of("News", "Music", "Stations", "Videos", "More"), tabTexts(main));
        logout(main);
        assertEquals(List.of("News", "Login", "Stations", "Videos", "More"), tabTexts(main));
    }
}

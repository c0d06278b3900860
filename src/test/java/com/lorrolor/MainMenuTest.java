/*
 * Robolectric tests of MainActivity's options menu, the survey dialogs that MainActivity and
 * BlogsActivity show, and the default tab chosen from the start intent. The class starts the local
 * server once, and most tests run SplashActivity from the launcher intent to reach MainActivity.
 * Started activities are read back through nextStarted, which turns each intent into one
 * comparable string. Dialogs are handled through dialog and click, which check the latest
 * AlertDialog's title and press a button, then run the main looper. The survey test uses
 * OwnerStart's members owner and repeats the row, survey and dialog steps four times on one
 * MainActivity.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.SavedActivity;
import com.surveymonkey.SurveyActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's menu and the dialogs it and BlogsActivity show after the survey. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    private static MainActivity main() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Follows the splash for up to 15 s to the MainActivity it starts.
        MainActivity main = AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), MainActivity.class, 15000);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the storage permission request
        return main;
    }

    /**
     * Reduces the next started intent to one string: the component class name, else the data URI,
     * else the subject joined with the recipients, as in "Survey Feedback to" and the address. A
     * chooser is first unwrapped to the intent it carries, and null means nothing was started,
     * which the tests use to prove a button started nothing.
     */
    private static String nextStarted(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        if (i == null) return null;
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return i.getComponent() != null ? i.getComponent().getClassName()
                : i.getDataString() != null ? i.getDataString() : i.getStringExtra(Intent.EXTRA_SUBJECT) + " to " + String.join(",", i.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static AlertDialog dialog(String title) {
        // The latest dialog is taken only when some AlertDialog has been shown; the title
        // assertion then checks that it is the dialog expected.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() == null ? null : (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main looper, so any intent the button starts is
        // recorded before nextStarted reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(1236); // overflow: Rate This App
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor", nextStarted(main));
        // Refresh must leave the home menu item in place, titled Website.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals("Website", String.valueOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_home_menu).getTitle()));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select(); // the music grid adds search and saved
        // The search and saved items exist only once the music tab's menu is built, so this waits
        // up to 2 s before clicking them.
        AppDriver.waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.action_search) != null, 2000);
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), nextStarted(main));
        shadowOf(main).clickMenuItem(R.id.action_saved);
        assertEquals(SavedActivity.class.getName(), nextStarted(main));

        // Donate is selected by passing a RoboMenuItem to onOptionsItemSelected directly, which
        // does not need the item to be in the shown menu.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_donate));
        DonationActivity donation = AppDriver.follow(main, DonationActivity.class, 2000);
        // The donation WebView must have loaded the owner's donate page.
        assertEquals("https://www.feedhost.example/donate/4242-demoartist",
                shadowOf((WebView) donation.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Taps the blogs tab's survey row, answers the survey or leaves it with Back, and clicks the button of the dialog then shown. */
    private static void survey(MainActivity main, boolean send, String dialogTitle, int button) {
        ListView list = MainStart.view(main, BlogsFragment.class).findViewById(R.id.listView);
        // The survey row comes from the loaded list, so the helper waits up to 10 s for it before
        // clicking.
        AppDriver.waitFor(() -> AppDriver.texts(list).contains("Tell us what you think"), 10000);
        MainStart.click(list, "Tell us what you think");
        // send decides whether the survey is answered or left with Back, and the title of the
        // dialog that follows depends on it.
        AppDriver.answerSurvey(main, AppDriver.follow(main, SurveyActivity.class, 2000), send);
        click(dialog(dialogTitle), button);
    }

    @Test
    public void theSurveyRowOpensTheSurveyWhoseAnswerOffersRatingAndWhoseLeavingOffersFeedbackByEmail() {
        MainActivity main = OwnerStart.main(OwnerStart.MEMBERS); // its settings give a survey
        while (shadowOf(main).getNextStartedActivity() != null) ; // the storage permission request
        // Each round goes through the row again: after Survey Complete the negative button starts
        // nothing and the positive one opens the app's store page; after leaving the survey the
        // negative button starts nothing and the positive one starts an email.
        survey(main, true, "Survey Complete", AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted(main));
        survey(main, true, "Survey Complete", AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor", nextStarted(main));
        survey(main, false, "Tell us what you think", AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted(main));
        survey(main, false, "Tell us what you think", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Survey Feedback to owner@feedhost.example", nextStarted(main));
    }

    @Test
    public void blogsActivityShowsTheSameSurveyDialogs() {
        MainActivity main = main();
        // BlogsActivity is built directly from an intent rather than reached by a row click, and
        // its own permission requests are drained before results are fed in.
        BlogsActivity blogs = Robolectric.buildActivity(BlogsActivity.class, new Intent(main, BlogsActivity.class)).setup().get();
        while (shadowOf(blogs).getNextStartedActivity() != null) ;
        // Feeds a survey result by hand: request code 1 with RESULT_OK and a respondent extra
        // gives Survey Complete, while RESULT_CANCELED with no data gives the feedback dialog.
        blogs.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("smRespondent", "r-3"));
        click(dialog("Survey Complete"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor", nextStarted(blogs));
        blogs.onActivityResult(1, Activity.RESULT_CANCELED, null);
        click(dialog("Tell us what you think"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Survey Feedback to owner@feedhost.example", nextStarted(blogs));
    }

    @Test
    public void aDefaultTabPastTheBuiltTabsOpensTheLastTab() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // peek waits without taking the intent, so the next line can still take it and add
        // defaultTab 9, which is beyond the built tabs.
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(splash).getNextStartedActivity().putExtra("defaultTab", 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        OwnerStart.elapse(200); // the delayed onPageSelected call
        TabLayout tabs = main.findViewById(R.id.tabs);
        // An index past the tabs falls back to the last one; with five tabs, for example, the
        // pager must show index 4.
        assertEquals(tabs.getTabCount() - 1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }
}

/*
 * Opens TwitterActivity directly with an explicit Intent and checks the timeline that
 * TwitterFragment loads from the local server. It also follows the links a row and the overflow
 * menu open, and checks the dialogs for an unknown account and for no network. open can wait for
 * FIRST_TWEET, so a test starts from a loaded timeline; dialogMessage reads the latest dialog's
 * message, or null when there is none.
 */
package com.lorrolor.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorrolor.AppDriver;
import com.lorrolor.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Twitter screen as the More grid opens it (TwitterActivity hosting TwitterFragment). */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    /**
     * The newest tweet; once it shows, the timeline has loaded.
     */
    private static final String FIRST_TWEET = "Night Drive is out now! #NightDrive";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    private static TwitterActivity open(boolean waitForTweets) {
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class)).setup().get();
        // The wait's result is not asserted; the first test checks the text itself.
        if (waitForTweets) AppDriver.waitFor(() -> AppDriver.texts(twitter.getWindow().getDecorView()).contains(FIRST_TWEET), 10000);
        return twitter;
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // null before any dialog has been shown, so a wait can keep polling it.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void showsTheAccountsTimelineFromTheApi() {
        TwitterActivity twitter = open(true);
        String texts = AppDriver.texts(twitter.getWindow().getDecorView()).toString();
        // The name and the handle come before the tweet in the same row.
        assertTrue(texts, texts.contains("Demo Artist @demoartist, " + FIRST_TWEET));
        assertTrue(texts, texts.contains("Friday Night Mix #12 drops tonight at 9."));
        // The title is the account's handle, @ included.
        assertEquals("@demoartist", String.valueOf(twitter.getSupportActionBar().getTitle()));

        ListView list = (ListView) AppDriver.list(twitter.getWindow().getDecorView());
        // Row 1 is taken from the laid-out children; its tweet opens a status link ending in a
        // numeric id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(shadowOf(twitter).getNextStartedActivity().getDataString().matches("https://twitter.com/demoartist/status/\\d+"));
        twitter.onOptionsItemSelected(new RoboMenuItem(1235)); // overflow: Twitter
        assertEquals("Would you like to open @demoartist's Twitter page?", dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the start queued, so the assertion below can still take
        // it.
        AppDriver.waitFor(() -> shadowOf(twitter).peekNextStartedActivity() != null, 5000);
        assertEquals("twitter://user?screen_name=demoartist", shadowOf(twitter).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAccountTheApiDoesNotKnowGivesTheLoadError() {
        TwitterActivity twitter = open(true);
        // The account changes only after the first load, so the old tweets are on screen when the
        // refresh fails.
        PreferenceManager.getDefaultSharedPreferences(twitter).edit().putString("OWNER_TWITTER", "@nobody").commit();
        twitter.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(AppDriver.waitFor(() -> "Unable to load tweets. Please try again later.".equals(dialogMessage()), 10000));
        // A failed refresh leaves the tweets already shown in place.
        assertTrue(AppDriver.texts(twitter.getWindow().getDecorView()).contains(FIRST_TWEET));
    }

    @Test
    public void withoutNetworkItSaysSo() {
        // Offline is set on the application's ConnectivityManager before the activity exists;
        // open(false) then skips waiting for tweets that cannot come.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TwitterActivity twitter = open(false);
        twitter.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The message is read right after the refresh, with no wait.
        assertEquals("The Internet is currently unavailable.  Please try again", dialogMessage());
    }
}

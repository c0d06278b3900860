/*
 * Runs song requests end to end from the main menu. open starts at the launcher's SplashActivity,
 * follows it to MainActivity, selects the song-request menu item and waits for the form's "Song
 * request" text. fill and card enter the form fields and the CardInputWidget; submit clicks and,
 * after 200 ms, returns the given field's error, or null if it has none. A request has succeeded
 * once the "Make Another Request" text shows, with up to 20 s allowed for the card payment and the
 * POST. Failures show as field errors, an alert dialog, or the inline text "No internet
 * connection.".
 */
package com.lorrolor.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrolor.AppDriver;
import com.lorrolor.ListviewActivity;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SplashActivity;
import com.stripe.android.view.CardInputWidget;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Song requests as the menu opens them: projects, the form's checks, the card through Stripe, the POST. */
@RunWith(RobolectricTestRunner.class)
public class SongRequestTest {

    @BeforeClass
    public static void server() throws Exception {
        // One server serves the whole class and is started before the first test.
        AppDriver.startServer();
    }

    private static SongRequestActivity open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher Intent starts SplashActivity as the app's entry; up to 15 s are allowed for
        // it to open MainActivity.
        MainActivity main = AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), MainActivity.class, 15000);
        // The menu item goes straight to onOptionsItemSelected; no menu is inflated or clicked.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_song_requests_link_menu));
        SongRequestActivity sr = AppDriver.follow(main, SongRequestActivity.class, 5000);
        // The wait's result is not asserted; if the text never shows, later assertions fail
        // instead.
        AppDriver.waitFor(() -> texts(sr).contains("Song request"), 10000);
        return sr;
    }

    private static String texts(SongRequestActivity sr) {
        // All texts of the window joined in one string, so the checks can match across views with
        // contains.
        return AppDriver.texts(sr.getWindow().getDecorView()).toString();
    }

    private static void fill(SongRequestActivity sr, String name, String email, String song, String amount) {
        ((EditText) sr.findViewById(R.id.etName)).setText(name);
        ((EditText) sr.findViewById(R.id.etEmail)).setText(email);
        ((EditText) sr.findViewById(R.id.etRequest)).setText(song);
        ((EditText) sr.findViewById(R.id.etAmount)).setText(amount);
    }

    /**
     * Called before each submission that should charge; the second request enters the card again.
     */
    private static void card(SongRequestActivity sr) {
        CardInputWidget card = sr.findViewById(R.id.card_input_widget);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
    }

    private static String submit(SongRequestActivity sr, int field) {
        sr.findViewById(R.id.btnSubmit).performClick();
        // A condition that never holds just lets 200 ms of work run; the false result is ignored.
        AppDriver.waitFor(() -> false, 200);
        CharSequence error = ((EditText) sr.findViewById(field)).getError();
        // null when the field passed its check.
        return error == null ? null : error.toString();
    }

    @Test
    public void twoRequestsReachTheBackendAndShowTheirConfirmations() {
        SongRequestActivity sr = open();
        fill(sr, "Alex", "alex@example.com", "Night Drive", "6");
        card(sr);
        sr.findViewById(R.id.btnSubmit).performClick();
        assertTrue(AppDriver.waitFor(() -> texts(sr).contains("Make Another Request"), 20000));
        // The confirmation names the project (Song request on a new form) and the song.
        assertTrue(texts(sr), texts(sr).contains("Thanks Alex! Your Song request for \"Night Drive\" was received"));
        // The amount entered as 6 shows as $6.00, together with the card's brand and last four
        // digits and the email.
        assertTrue(texts(sr), texts(sr).contains("$6.00 was charged to Visa ending 4242. A copy goes to alex@example.com."));
        // The submit button's text is gone, so the form has been replaced, not just covered.
        assertTrue(!texts(sr).contains("Submit Request"));

        sr.findViewById(R.id.btnReturn).performClick(); // a second request (name and email kept), another project, the same card
        AppDriver.waitFor(() -> texts(sr).contains("Song request"), 10000);
        // The end icon of the project field opens the list of projects.
        sr.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        ListviewActivity projects = AppDriver.follow(sr, ListviewActivity.class, 3000);
        ListView list = projects.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Results do not travel between activities here on their own, so the project list's result
        // code and Intent are handed to the form as onActivityResult would get them.
        shadowOf(sr).receiveResult(projects.getIntent(), shadowOf(projects).getResultCode(), shadowOf(projects).getResultIntent());
        // Row 2 of the project list is Dedication.
        assertEquals("Dedication", ((EditText) sr.findViewById(R.id.etProjects)).getText().toString());
        ((EditText) sr.findViewById(R.id.etRequest)).setText("Midnight City");
        ((EditText) sr.findViewById(R.id.etAmount)).setText("10");
        card(sr);
        sr.findViewById(R.id.btnSubmit).performClick();
        assertTrue(AppDriver.waitFor(() -> texts(sr).contains("Make Another Request"), 20000));
        // The project now reads Dedication, and the name Alex was kept from the first request.
        assertTrue(texts(sr), texts(sr).contains("Thanks Alex! Your Dedication for \"Midnight City\" was received"));
        assertTrue(texts(sr), texts(sr).contains("$10.00 was charged to Visa ending 4242."));
    }

    @Test
    public void theFormRefusesEmptyInvalidAndTooSmallValues() {
        SongRequestActivity sr = open();
        // Each fill makes one field bad and keeps the others valid, so only that field's error is
        // checked.
        fill(sr, "", "alex@example.com", "Night Drive", "6");
        assertEquals("Please enter your name.", submit(sr, R.id.etName));
        fill(sr, "Alex", "alex@", "Night Drive", "6");
        assertEquals("Please enter a valid email address.", submit(sr, R.id.etEmail));
        fill(sr, "Alex", "alex@example.com", "", "6");
        assertEquals("Please enter your request.", submit(sr, R.id.etRequest));
        fill(sr, "Alex", "alex@example.com", "Night Drive", "4.50");
        // 4.50 fails the $5 minimum, while 6 passes it.
        assertEquals("The minimum amount is $5.", submit(sr, R.id.etAmount));
        fill(sr, "Alex", "alex@example.com", "Night Drive", "6");
        // All fields are valid but no card was entered; that error is not on a field, so the page
        // text is checked.
        submit(sr, R.id.etAmount);
        assertTrue(texts(sr), texts(sr).contains("Please enter your card details."));
    }

    @Test
    public void paymentAndNetworkErrorsShowTheirMessages() {
        SongRequestActivity sr = open();
        fill(sr, "Alex", "alex@example.com", "Night Drive", "6");
        card(sr);
        // An unknown key is written after the form is open, just before submit, and the payment is
        // then refused.
        PreferenceManager.getDefaultSharedPreferences(sr).edit().putString("OWNER_MERCHANT_KEY", "pk_test_unknown").commit();
        sr.findViewById(R.id.btnSubmit).performClick();
        // Other dialogs may already exist, so the wait is for one whose title matches.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Unable to Process Payment".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The key appears masked after its prefix.
        assertEquals("Invalid API Key provided: pk_test_***", String.valueOf(shadowOf(dialog).getMessage()));

        // With no active network the next submit shows the inline offline text instead of a
        // dialog.
        shadowOf((ConnectivityManager) sr.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sr.findViewById(R.id.btnSubmit).performClick();
        // The wait's result is discarded; the assertion after it reports the page text on failure.
        AppDriver.waitFor(() -> texts(sr).contains("No internet connection."), 5000);
        assertTrue(texts(sr), texts(sr).contains("No internet connection."));
    }

    @Test
    public void aRequestTriedOfflineGoesThroughOnceOnline() {
        SongRequestActivity sr = open();
        fill(sr, "Alex", "alex@example.com", "Night Drive", "6");
        card(sr);
        ConnectivityManager connectivity = (ConnectivityManager) sr.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online NetworkInfo is kept so it can be put back after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sr.findViewById(R.id.btnSubmit).performClick();
        assertTrue(AppDriver.waitFor(() -> texts(sr).contains("No internet connection."), 5000));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The same filled form is submitted again and must now go through, so the offline attempt
        // left it usable.
        sr.findViewById(R.id.btnSubmit).performClick();
        assertTrue(texts(sr), AppDriver.waitFor(() -> texts(sr).contains("Make Another Request"), 20000));
    }
}

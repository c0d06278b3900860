/*
 * Pins down the rules the music lists rely on. GetAcctType chooses between arguments passed in and
 * the owner's preferences. The RSS and JSON feeds are parsed through their async tasks, and
 * LoadCachedFileTask handles present and missing files. Dialog text is shown when a network, user
 * or feed lookup fails. Screen tests first store the owner's settings through
 * MusicListsTest.settings(), then open a screen with MusicListsTest.open and poll dialogText()
 * until a dialog appears. Task tests collect listener results into local lists and poll with
 * AppDriver.waitFor until the lists fill before asserting.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.lorrolor.AppDriver;
import com.lorrolor.CommonFunctions;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the music lists rest on: picking the source, parsing feeds, the list cache, and the messages for harmless mistakes. */
@RunWith(RobolectricTestRunner.class)
public class MusicListRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /**
     * Joins every text in the newest dialog's view tree. A missing or dismissed dialog gives an
     * empty string, so callers can poll for non-empty text without checking for null.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.join(" ", AppDriver.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void withoutNetworkTheGridSaysSo() throws Exception {
        Activity splash = MusicListsTest.settings();
        // The active network is cleared after settings() has run but before the grid opens, so the
        // grid's load finds no connection.
        shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MusicListsTest.open(MusicGridActivity.class, "musicTypeOverride", "mixcloud", "musicSourceOverride", "fridaymix");
        AppDriver.waitFor(() -> !dialogText().isEmpty(), 5000);
        assertTrue(dialogText(), dialogText().contains("There was a network error loading the content."));
    }

    @Test
    public void unknownAudiomackArtistFailsWithTheTracksMessage() throws Exception {
        MusicListsTest.settings();
        MusicListsTest.open(MusicGridActivity.class, "musicTypeOverride", "audiomack", "musicSourceOverride", "nobody");
        AppDriver.waitFor(() -> !dialogText().isEmpty(), 15000);
        assertTrue(dialogText(), dialogText().contains("Failed to retrieve tracks. Please try again later."));
    }

    @Test
    public void aSignedRequestWithQueryParametersIsAccepted() {
        Context app = RuntimeEnvironment.getApplication();
        // The URL carries a query string alongside the client id and secret. A response holding a
        // known track title shows that a signed request with those parameters went through.
        String json = new OAuthRequest("https://api.audiomack.com/v1/artist/demoartist/uploads?show=all&page=1",
                CommonFunctions.getAPIKey(app, "CLIENT_ID_AM"), CommonFunctions.getAPIKey(app, "CLIENT_SECRET_AM"), "").sendRequest();
        assertTrue(json, json.contains("\"title\":\"Night Drive\""));
    }

    @Test
    public void unknownMixcloudUserFailsWithTheTracksMessage() throws Exception {
        MusicListsTest.settings();
        Activity grid = MusicListsTest.open(MusicGridActivity.class, "musicTypeOverride", "mixcloud", "musicSourceOverride", "nobody");
        AppDriver.waitFor(() -> !dialogText().isEmpty(), 15000);
        assertTrue(dialogText(), dialogText().contains("Failed to retrieve tracks. Please try again later."));
        // After the failure the progress bar must be INVISIBLE, not left showing under the dialog.
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.listProgressBar).getVisibility());
    }

    @Test
    public void missingFeedShowsNoTracksAndTheNetworkError() throws Exception {
        // Points the owner's music feed at an address with no feed before the listing opens, so
        // the listing loads that address.
        PreferenceManager.getDefaultSharedPreferences(MusicListsTest.settings()).edit()
                .putString("OWNER_MUSICFEED", "http://www.feedhost.example/rss/nobody.xml").commit();
        MusicListingActivity list = MusicListsTest.open(MusicListingActivity.class);
        AppDriver.waitFor(() -> !dialogText().isEmpty(), 15000);
        assertTrue(dialogText(), dialogText().contains("Failed to connect to network."));
        // Both outcomes must appear: the network message in the dialog and the empty-list row in
        // the listing.
        assertTrue(MusicListsTest.texts(list).contains("No tracks available."));
    }

    @Test
    public void overridesPickTheSourceBeforeTheOwnersSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The owner's settings are audio source "4" with a Mixcloud user, plus a SoundCloud second
        // music tab. Each GetAcctType call below varies only its arguments, so the asserts show
        // which input wins.
        prefs.edit().putString("OWNER_AUDIOSOURCE", "4").putString("OWNER_MIXCLOUD", "fridaymix")
                .putString("OWNER_SECONDMUSICTABTYPE", "soundcloud").putString("OWNER_SOUNDCLOUD", "demoartist").commit();

        MusicListingHelper.AcctTypePayload p = MusicListingHelper.GetAcctType(context, false, 0, "", "", null, null);
        assertEquals(FeedAccount.AccountType.AT_MIXCLOUD, p.feedType);
        assertEquals("https://api.mixcloud.com/fridaymix/cloudcasts/", p.feedURL);

        // A type and source passed as arguments win over the owner's Mixcloud setting, and the
        // source string becomes the feed URL unchanged.
        p = MusicListingHelper.GetAcctType(context, false, 0, "jsonfeed", "http://x.example/f.json", "Talk", null);
        assertEquals(FeedAccount.AccountType.AT_JSONFEED, p.feedType);
        assertEquals("http://x.example/f.json", p.feedURL);

        // With the flag true and an audiomack type, the result is the dictionary variant. The last
        // argument also lands in the FeedAccount singleton as its JSON key.
        p = MusicListingHelper.GetAcctType(context, true, 0, "audiomack", "demoartist", "Demo", "demoartist");
        assertEquals(FeedAccount.AccountType.AT_AUDIOMACK_DICT, p.feedType);
        assertEquals("demoartist", FeedAccount.getInstance().getJsonKey());

        // With the flag true and null arguments, the second music tab setting decides. The payload
        // says SoundCloud while the singleton's own account type becomes AT_MUSICFEED2, so the two
        // can differ.
        p = MusicListingHelper.GetAcctType(context, true, 0, null, null, null, null);
        assertEquals(FeedAccount.AccountType.AT_SOUNDCLOUD, p.feedType);
        assertEquals(FeedAccount.AccountType.AT_MUSICFEED2, FeedAccount.getInstance().getAcctType());

        // With OWNER_AUDIOSOURCE changed to "5" and nothing passed in, feedType comes back null
        // rather than falling to some default type.
        prefs.edit().putString("OWNER_AUDIOSOURCE", "5").commit();
        assertNull(MusicListingHelper.GetAcctType(context, false, 0, "", "", null, null).feedType);
    }

    @Test
    public void rssKeepsItemsWithMediaAndFallsBackToTheShowImage() throws Exception {
        File rss = File.createTempFile("feed", ".xml");
        String date = "<pubDate>Mon, 10 Jun 2024 16:00:00 GMT</pubDate>";
        // The feed has three items: one with both media:content and an enclosure, one with no
        // audio, and one with its own itunes:image. The asserts below expect the audio-less item
        // dropped and media:content preferred over the enclosure. They also expect the first item
        // to get the show image with 1400x1400 rewritten to 320x240.
        Files.writeString(rss.toPath(), "<?xml version=\"1.0\"?><rss xmlns:itunes=\"x\" xmlns:media=\"y\"><channel><title>Show</title>"
                + "<itunes:image href=\"http://img.example/show-1400x1400.jpg\"/>"
                + "<item><guid>a</guid><title>One</title>" + date + "<media:content url=\"http://m.example/1.mp3\"/><enclosure url=\"http://m.example/1b.mp3\"/></item>"
                + "<item><guid>b</guid><title>No audio</title>" + date + "</item>"
                + "<item><guid>c</guid><title>Two</title>" + date + "<itunes:image href=\"http://img.example/two.jpg\"/><enclosure url=\"http://m.example/2.mp3\"/></item>"
                + "</channel></rss>");
        // Set before the task runs so the singleton's account type matches the type handed to the
        // task.
        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED);
        List<List<Map<String, String>>> got = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // Only setFeedItems is recorded. execute returns before the parse is done, so the list is
        // polled below.
        new MusicListingHelper.DownloadRSSTask(context, context.getResources(), FeedAccount.AccountType.AT_MUSICFEED, new MusicListingHelper.OnFeedLoadListener() {
            public void setFeedItems(List<Map<String, String>> result, String imageURL, FeedAccount.AccountType feedType) { got.add(result); }
            public void setTrackItems(JSONArray result) { }
            public void setFeedTitle(String title) { }
        }).execute(rss.toURI().toString());
        AppDriver.waitFor(() -> !got.isEmpty(), 10000);

        List<Map<String, String>> items = got.get(0);
        // The count is 2, not 3, because the item without media is gone.
        assertEquals(2, items.size());
        assertEquals("http://m.example/1.mp3", items.get(0).get("media:url"));
        assertEquals("http://img.example/show-320x240.jpg", items.get(0).get("itunes:image:href"));
        assertEquals("Two", items.get(1).get("title"));
        assertEquals("http://img.example/two.jpg", items.get(1).get("itunes:image:href"));
    }

    @Test
    public void jsonFeedGivenAsAnArrayListsEveryItem() throws Exception {
        File feed = File.createTempFile("feed", ".json");
        String fields = "\"artist\":\"Talk Back Radio\",\"artwork_url\":\"http://img.example/a.jpg\",\"permalink_url\":\"http://x.example/p\","
                + "\"buy_link\":\"\",\"streaming_url\":\"http://m.example/a.mp3\"";
        // The two items carry different released formats, a long number and a yyyy-MM-dd date, and
        // both must survive parsing.
        Files.writeString(feed.toPath(), "[{\"id\":\"901\",\"title\":\"One\",\"released\":\"1718000000000\"," + fields + "},"
                + "{\"id\":\"902\",\"title\":\"Two\",\"released\":\"2024-06-10\"," + fields + "}]");
        List<JSONArray> got = new ArrayList<>();
        // The callback receives a key, the items and a title; only the items are kept for the
        // asserts.
        new RetrieveJsonFeedTask((key, items, title) -> got.add(items), RuntimeEnvironment.getApplication(), "feed", null, 1)
                .execute(feed.toURI().toString());
        AppDriver.waitFor(() -> !got.isEmpty(), 10000);

        assertNotNull(got.get(0));
        // The top-level value is an array rather than an object, and every element is listed.
        assertEquals(2, got.get(0).length());
        assertEquals("Two", got.get(0).getJSONObject(1).getString("title"));
    }

    @Test
    public void cachedFileComesBackLineByLineOrNullWhenMissing() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        try (FileOutputStream out = activity.openFileOutput("multipodcasts.xml", Context.MODE_PRIVATE)) {
            // The content has a CRLF inside. The expected result shows each line coming back ended
            // by a plain \n, including one after the last line.
            out.write("{\"response\":\r\n{}}".getBytes());
        }
        List<String> got = new ArrayList<>();
        new LoadCachedFileTask(got::add, activity, "multipodcasts.xml").execute();
        new LoadCachedFileTask(got::add, activity, "missing.xml").execute();
        // A missing file and an empty name must both answer null, so the callback still fires
        // three times.
        new LoadCachedFileTask(got::add, activity, "").execute();
        // The index asserts below assume the three results arrive in the order the tasks were
        // started.
        AppDriver.waitFor(() -> got.size() == 3, 5000);
        assertEquals("{\"response\":\n{}}\n", got.get(0));
        assertNull(got.get(1));
        assertNull(got.get(2));
    }
}

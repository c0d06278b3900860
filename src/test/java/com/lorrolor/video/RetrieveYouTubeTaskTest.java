/*
 * Tests RetrieveYouTubeTask against the server AppDriver.startServer starts. parseJSON is checked
 * directly on hand-written list JSON. execute is driven through fetch, which captures what the
 * callback hands back and waits for it. One test chains two fetches: it passes the first page's
 * items and token into the second, so the second result holds both pages. Before each test the
 * channel ID on the account FeedAccount.getInstance returns is cleared, so a value set by an
 * earlier test does not carry into the playlist requests.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorrolor.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The YouTube Data API lists the video screens read: the item fields, paging and the failures. */
@RunWith(RobolectricTestRunner.class)
public class RetrieveYouTubeTaskTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @Before
    public void ownersVideos() {
        FeedAccount.getInstance().setChannelID("");
    }

    /**
     * Builds a thumbnails object with one entry per size name, each holding a url that ends in
     * "/<size>.jpg". The comma goes before every entry but the first, because b.length() is 1
     * (just "{") only until the first entry is appended. For example, thumbs("default", "high")
     * gives {"default":{"url":".../default.jpg"},"high":{"url":".../high.jpg"}}.
     */
    private static String thumbs(String... sizes) {
        StringBuilder b = new StringBuilder("{");
        for (String s : sizes) b.append(b.length() > 1 ? "," : "").append("\"").append(s).append("\":{\"url\":\"https://i.ytimg.com/vi/v/").append(s).append(".jpg\"}");
        return b.append("}").toString();
    }

    @Test
    public void parseTakesIdsFromEitherListKindSkipsDeletedVideosAndPicksThePictures() throws Exception {
        // Three items: one with its id under snippet.resourceId.videoId, one whose resourceId has
        // no videoId (a deleted video), and one with its id under id.videoId. Only the first and
        // last are expected back.
        String json = "{\"nextPageToken\":\"PT2\",\"items\":["
            + "{\"snippet\":{\"title\":\"A\",\"description\":\"a\",\"resourceId\":{\"videoId\":\"idA\"},\"thumbnails\":" + thumbs("default", "medium", "high", "maxres") + "}},"
            + "{\"snippet\":{\"title\":\"Deleted video\",\"resourceId\":{\"kind\":\"youtube#video\"}}},"
            + "{\"id\":{\"videoId\":\"idB\"},\"snippet\":{\"title\":\"B\",\"thumbnails\":" + thumbs("default", "high") + "}}]}";
        JSONArray items = new RetrieveYouTubeTask().parseJSON(json, false);
        assertEquals(2, items.length());
        JSONObject a = items.getJSONObject(0), b = items.getJSONObject(1);
        assertEquals("A idA a", a.getString("title") + " " + a.getString("videoid") + " " + a.getString("description"));
        // With all four sizes present, the list picture is the medium one and the large image is
        // maxres.
        assertTrue(a.getString("thumbnailUrl").endsWith("/medium.jpg"));
        assertTrue(a.getString("imageUrl").endsWith("/maxres.jpg"));
        // B has no description, so the empty string after the last space shows that parseJSON
        // fills in "" rather than leaving the field out.
        assertEquals("B idB ", b.getString("title") + " " + b.getString("videoid") + " " + b.getString("description"));
        // Without a medium size, the thumbnail falls back to default, not high, when the second
        // argument is false.
        assertTrue(b.getString("thumbnailUrl").endsWith("/default.jpg"));
        assertTrue(new RetrieveYouTubeTask().parseJSON(json, true).getJSONObject(0).getString("thumbnailUrl").endsWith("/high.jpg"));
        // A body carrying an error object and no items makes parseJSON return null.
        assertNull(new RetrieveYouTubeTask().parseJSON("{\"error\":{\"code\":400}}", false));
    }

    /**
     * Returns {items, next page token, key}. The key is written last in the callback and is the
     * only slot polled. So a callback with null items still ends the wait, but the assertion fails
     * if no key arrives within 10 s.
     */
    private static Object[] fetch(Activity activity, JSONArray shown, String pageToken, String url) {
        Object[] result = new Object[3];
        new RetrieveYouTubeTask((key, items, next) -> {
            result[0] = items;
            result[1] = next;
            result[2] = key;
        }, activity, "PLdemo000001", "channel/UCdemo000001", shown, pageToken).execute(url);
        assertTrue(AppDriver.waitFor(() -> result[2] != null, 10000));
        return result;
    }

    @Test
    public void theNextPageIsAddedToTheVideosShownUntilNoTokenIsLeft() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedAccount account = FeedAccount.getInstance();
        // The first request asks for 4 items. It gets 4 items back with token "PT4", and it also
        // writes listing.xml to the activity's files.
        Object[] first = fetch(activity, null, "", account.youtubeJSONURL("PLdemo000001", "", 4));
        assertEquals("PT4", first[1]);
        assertEquals(4, ((JSONArray) first[0]).length());
        assertTrue(activity.getFileStreamPath("listing.xml").exists());
        // Passing the first page as the shown list makes the result cumulative: 4 shown plus 2 on
        // the next page gives 6. The empty token means no page is left.
        Object[] second = fetch(activity, (JSONArray) first[0], "PT4", account.youtubeJSONURL("PLdemo000001", "PT4", 4));
        JSONArray all = (JSONArray) second[0];
        assertEquals(6, all.length());
        assertEquals("Night Drive (Official Video)", all.getJSONObject(0).getString("title"));
        assertEquals("Summer Tape Trailer", all.getJSONObject(5).getString("title"));
        assertEquals("", second[1]);
    }

    @Test
    public void aRejectedKeyOrAnUnknownPlaylistGivesNoVideos() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A wrong key appended to the URL yields null items and an empty token. An unknown
        // playlist also yields null.
        Object[] badKey = fetch(activity, null, "", FeedAccount.getInstance().youtubeJSONURL("PLdemo000001", "", 5) + "&key=wrong");
        assertNull(badKey[0]);
        assertEquals("", badKey[1]);
        assertNull(fetch(activity, null, "", FeedAccount.getInstance().youtubeJSONURL("PLunknown", "", 5))[0]);
        // Neither failed request writes the listing file.
        assertFalse(activity.getFileStreamPath("listing.xml").exists());
    }
}

/*
 * Exercises search in two ways. The first test drives it as a user would: it opens search from
 * MainActivity's menu, types into the toolbar's SearchView and reads the texts of SearchActivity's
 * list. The second test calls SearchTask directly. It first fills the Tracks and Songs tables
 * itself, then reads the JSON rows that the task hands to its delegate. The static music slot
 * carries each answer from the delegate back to the helper that started the task, so only one
 * search may run at a time.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Search from the menu (the server's search feed), and SearchTask over the app's database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class SearchTest {

    /**
     * MainStart.main("web") gives the main screen. Choosing the search item must start
     * SearchActivity within 5 s.
     */
    @Test
    public void searchFromTheMenuListsMatchingTracksAndAnEmptyTermHidesTheList() throws Exception {
        MainActivity main = MainStart.main("web");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchActivity search = AppDriver.follow(main, SearchActivity.class, 5000);
        Toolbar toolbar = search.findViewById(R.id.toolbarCommon);
        SearchView box = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        ListView list = search.findViewById(R.id.listView);

        // Passing true submits the query, and the matching rows arrive later, so the test polls
        // for up to 8 s instead of reading the list at once.
        box.setQuery("night", true);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("Night Drive"), 8000));
        List<String> rows = AppDriver.texts(list);
        // The list must hold texts from both the music and the video results. Morning Light must
        // be absent because it does not contain the term.
        assertTrue(rows.toString(), rows.containsAll(List.of("Music", "Demo Artist", "Friday Night Mix #12", "DJ Demo", "Videos")));
        assertFalse(rows.toString(), rows.contains("Morning Light"));

        // The empty term is only typed, not submitted, yet the list is already invisible right
        // after this call.
        box.setQuery("", false);
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    /**
     * A one-slot array, so that the anonymous delegate can hand its result out. It is static and
     * shared, so searches must not overlap.
     */
    private static JSONArray[] music = new JSONArray[1];

    private static JSONArray search(Activity activity, String term, String filterId) {
        // Cleared first so that the wait below ends on this call's answer and not on one left by
        // the previous call.
        music[0] = null;
        SearchTask.SearchTaskDelegate delegate = new SearchTask.SearchTaskDelegate() {
            public void searchMusicComplete(JSONArray results, String searchTerm) { music[0] = results; }
            public void searchVideosComplete(JSONArray results, String searchTerm) { }
        };
        // Only searchMusicComplete records its results, so a video answer leaves the slot empty.
        new SearchTask(delegate, activity, SearchTask.SearchType.ST_MUSIC, term, 50, filterId).execute("");
        // The wait's outcome is ignored. On timeout null is returned, and the caller fails when it
        // reads the result.
        AppDriver.waitFor(() -> music[0] != null, 5000);
        return music[0];
    }

    @Test
    public void searchTaskMatchesTracksAndMixtapeSongsWithTheTermAsAParameter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity gets no tables from the app, so the database under the app's name is
        // built here by hand.
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
        db.execSQL("CREATE TABLE Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
        // In SQL, '' escapes a quote, so track 102 is titled Don't Stop. Track 105 has trackType 1
        // and owns the song row, so it is the mixtape.
        db.execSQL("INSERT INTO Tracks VALUES('101','6','Demo Artist','Night Drive','a','p',2,'b',0,''), ('102','6','Demo Artist','Don''t Stop','a','p',1,'b',0,''),"
                + " ('105','6','DJ Demo','Summer Tape','a','p',3,'b',1,'')");
        db.execSQL("INSERT INTO Songs VALUES('10502','Heatwave',2,'105')");
        db.close();

        // "heat" matches no track, only the song Heatwave. Its row combines the track's artist and
        // title in "artist", puts the song title in "title" and the parent track's id in
        // "trackid".
        JSONArray found = search(activity, "heat", null);
        assertEquals(1, found.length());
        assertEquals("DJ Demo - Summer Tape", found.getJSONObject(0).getString("artist"));
        assertEquals("Heatwave", found.getJSONObject(0).getString("title"));
        assertEquals("105", found.getJSONObject(0).getString("trackid"));

        // A term with an apostrophe would break a statement built by joining strings. It finds
        // track 102 only when the term is bound as a parameter.
        assertEquals("102", search(activity, "don't", null).getJSONObject(0).getString("id"));
        found = search(activity, "demo", "101");
        assertEquals(2, found.length()); // Don't Stop, and the mixtape's song; Night Drive is filtered out
        assertEquals("102", found.getJSONObject(0).getString("id"));
    }
}

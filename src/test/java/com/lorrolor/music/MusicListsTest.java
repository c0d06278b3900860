/*
 * Follows each music source from the owner's settings to rows on screen, and from a tap to the
 * player selection held in the FeedAccount singleton. Each test first calls settings(), which
 * resets FeedAccount and lets the splash screen store the owner's settings. It then opens a screen
 * with open(), waits for rows with rows(), taps with tap() and reads the singleton.
 * MusicListRulesTest shares these static helpers in the same order: settings before open, rows
 * before tap. The fixed 400x800 dp screen keeps the number of visible grid cells the same from run
 * to run.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.SplashActivity;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Each music source from the owner's settings to a list on screen, and a tap to the player's state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MusicListsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /**
     * Starts the app as the launcher does until it opens MainActivity, so the owner's settings are stored.
     * A new process would also start with an empty FeedAccount, so the singleton's lists of earlier tests are dropped.
     */
    static Activity settings() throws Exception {
        // Reflection swaps the private static ourInstance for a new object from the private
        // no-argument constructor. This way no list or selection from an earlier test carries
        // over.
        Constructor<FeedAccount> fresh = FeedAccount.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Field instance = FeedAccount.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, fresh.newInstance());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The settings count as stored only once the splash has asked to start MainActivity. The
        // assert fails if waitFor does not see that within 15 s.
        assertTrue("splash did not open MainActivity", AppDriver.waitFor(() -> {
            Intent next = shadowOf(splash).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        }, 15000));
        return splash;
    }

    /** Starts the screen with the extras (name, value, ...) that the More rows and podcasts send. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name. For example, open(X, "a", "1", "b", "2") puts a=1 and b=2.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() drives the screen through create, start and resume, so its loading has begun by
        // the time this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until the first list on screen holds at least n rows, then returns it. */
    static AdapterView<?> rows(Activity activity, int n) {
        // Polls for up to 20 s until the first AdapterView under the decor view has an adapter
        // with at least n items. A grid that pages may need several loads to get there.
        AppDriver.waitFor(() -> {
            AdapterView<?> list = (AdapterView<?>) AppDriver.list(activity.getWindow().getDecorView());
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= n;
        }, 20000);
        AdapterView<?> list = (AdapterView<?>) AppDriver.list(activity.getWindow().getDecorView());
        // The state is checked again after the wait, since waitFor only polls. The message names
        // the screen that came up short.
        assertTrue(activity.getClass().getSimpleName() + " shows fewer than " + n + " rows", list.getAdapter() != null && list.getAdapter().getCount() >= n);
        // A condition that is never true turns waitFor into a plain 300 ms pause, so pending work
        // settles before the caller reads rows.
        AppDriver.waitFor(() -> false, 300);
        return list;
    }

    static void tap(AdapterView<?> list, int position) {
        // The adapter builds the row's view fresh rather than taking it from the screen, and the
        // position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A 500 ms pause lets the click's effects, such as started screens and singleton updates,
        // land before the caller asserts.
        AppDriver.waitFor(() -> false, 500);
    }

    static List<String> texts(Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void ownersFeedListFromTheMoreRowOpensTheTappedTrack() throws Exception {
        settings();
        MusicListingActivity list = open(MusicListingActivity.class);
        // Three rows are required before texts are read. Tapping row 1 must record the feed type
        // and index 1 as the player's selection.
        AdapterView<?> rows = rows(list, 3);
        assertTrue(texts(list).containsAll(List.of("Friday Night Mix #12", "Friday Night Mix #11")));
        tap(rows, 1);
        assertEquals(FeedAccount.AccountType.AT_MUSICFEED, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals(1, FeedAccount.getInstance().getSelectionIndexPlayer());
    }

    @Test
    public void secondTabListsTheSoundCloudUsersTracks() throws Exception {
        settings();
        // The bSecondMusicTab extra makes the grid list the owner's second music tab, which here
        // holds the SoundCloud user's tracks.
        MusicGridActivity grid = open(MusicGridActivity.class, "bSecondMusicTab", "Y");
        tap(rows(grid, 6), 1);
        assertTrue(texts(grid).containsAll(List.of("SoundCloud", "Night Drive", "Morning Light")));
        assertEquals(FeedAccount.AccountType.AT_SOUNDCLOUD, FeedAccount.getInstance().getAcctTypePlayer());
        // Tapped position 1 must match the second entry of the stored SoundCloud array.
        assertEquals("Morning Light", FeedAccount.getInstance().getScTrackArray().optJSONObject(1).optString("title"));
    }

    @Test
    public void audiomackGridPagesOpensTheMixtapeAndItsSongs() throws Exception {
        settings();
        MusicGridActivity grid = open(MusicGridActivity.class, "musicTypeOverride", "audiomack", "musicSourceOverride", "demoartist");
        AdapterView<?> rows = rows(grid, 6); // 4 tracks a page: the second page comes in when the grid's end is visible
        assertTrue(texts(grid).containsAll(List.of("Night Drive", "Summer Tape", "Slow Burn")));
        // Position 4 comes from the second page. Tapping it opens MixtapeActivity instead of
        // selecting a track to play.
        tap(rows, 4);
        MixtapeActivity mixtape = AppDriver.follow(grid, MixtapeActivity.class, 5000);
        AdapterView<?> songs = rows(mixtape, 6);
        assertTrue(texts(mixtape).containsAll(List.of("Summer Tape", "Intro", "Heatwave", "Outro")));
        tap(songs, 3);
        assertEquals(FeedAccount.AccountType.AT_AUDIOMACK, FeedAccount.getInstance().getAcctTypePlayer());
        // Song row 3 maps to track index 2, so the mixtape's songs start one row below the top of
        // its list.
        assertEquals(2, FeedAccount.getInstance().getTrackIndex());
    }

    @Test
    public void audiomackGridIgnoresATapWhileARefreshReloadsIt() throws Exception {
        settings();
        MusicGridActivity grid = open(MusicGridActivity.class, "musicTypeOverride", "audiomack", "musicSourceOverride", "demoartist");
        AdapterView<?> rows = rows(grid, 6);
        ((MusicGridFragment) ((FragmentActivity) grid).getSupportFragmentManager().getFragments().get(0)).onRefresh();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0); // before the reload arrives
        // No screen may start, because a tap made during the reload is dropped.
        assertNull(shadowOf(grid).getNextStartedActivity());
        // A non-null Audiomack array marks the end of the reload; only after that is a tap
        // expected to select.
        AppDriver.waitFor(() -> FeedAccount.getInstance().getAmTrackArray() != null, 15000);
        tap(rows(grid, 4), 0);
        assertEquals(FeedAccount.AccountType.AT_AUDIOMACK, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals(0, FeedAccount.getInstance().getSelectionIndexPlayer());
    }

    @Test
    public void mixcloudGridRefreshesFromTheNetworkAndOpensTheFullPlayer() throws Exception {
        settings();
        MusicGridActivity grid = open(MusicGridActivity.class, "musicTypeOverride", "mixcloud", "musicSourceOverride", "fridaymix");
        rows(grid, 3);
        assertTrue(texts(grid).containsAll(List.of("Friday Night Mix #12", "Friday Night Mix #10")));
        String url = FeedAccount.getInstance().getFeedURL();
        // The cached array for this feed URL is kept by reference. The refresh must store a new
        // array object, which is checked by identity with != and assertNotSame.
        JSONArray before = FeedAccount.getInstance().getAmTrackArrayDict(url);
        ((MusicGridFragment) ((FragmentActivity) grid).getSupportFragmentManager().getFragments().get(0)).onRefresh();
        AppDriver.waitFor(() -> FeedAccount.getInstance().getAmTrackArrayDict(url) != before, 15000);
        assertNotSame(before, FeedAccount.getInstance().getAmTrackArrayDict(url));
        tap(rows(grid, 3), 2);
        // A Mixcloud tap starts MusicPlayerActivity, the full player, and records index 2 as the
        // player's selection.
        Intent player = shadowOf(grid).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(FeedAccount.AccountType.AT_MIXCLOUD, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals(2, FeedAccount.getInstance().getSelectionIndexPlayer());
    }

    @Test
    public void jsonFeedGridShowsTheFeedsItems() throws Exception {
        settings();
        MusicGridActivity grid = open(MusicGridActivity.class, "musicTypeOverride", "jsonfeed",
                "musicSourceOverride", "http://www.feedhost.example/json/feed/talkback.json");
        rows(grid, 3);
        assertTrue(texts(grid).containsAll(List.of("Episode 42: Making an Album", "Episode 40: Fan Questions")));
    }

    @Test
    public void blogTalkRadioSourceListsThePodcast() throws Exception {
        // OWNER_AUDIOSOURCE "2" is written after settings() has stored the owner's values, so it
        // replaces them for this listing. The assert shows it resolves to AT_BLOGTALK.
        PreferenceManager.getDefaultSharedPreferences(settings()).edit().putString("OWNER_AUDIOSOURCE", "2").commit();
        MusicListingActivity list = open(MusicListingActivity.class);
        rows(list, 3);
        assertTrue(texts(list).contains("Episode 42: Making an Album"));
        assertEquals(FeedAccount.AccountType.AT_BLOGTALK, FeedAccount.getInstance().getAcctType());
    }

    @Test
    public void podcastsTabCachesTheListAndOpensEachFeed() throws Exception {
        // Setting TAB1 to multipodcasts makes MainActivity show the podcasts list.
        PreferenceManager.getDefaultSharedPreferences(settings()).edit().putString("TAB1", "multipodcasts").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> podcasts = rows(main, 4);
        // The fetched list is written to multipodcasts.xml among the app's files, the same name
        // that LoadCachedFileTask reads in MusicListRulesTest.
        assertTrue(new String(Files.readAllBytes(main.getFileStreamPath("multipodcasts.xml").toPath())).contains("Demo Artist on Audiomack"));
        tap(podcasts, 1);
        MusicGridActivity grid = AppDriver.follow(main, MusicGridActivity.class, 5000);
        tap(rows(grid, 4), 0);
        assertTrue(texts(grid).containsAll(List.of("Demo Artist on Audiomack", "Night Drive")));
        assertEquals(FeedAccount.AccountType.AT_AUDIOMACK_DICT, FeedAccount.getInstance().getAcctTypePlayer());
        // The played array is looked up by the player's JSON key, and the player's index into it
        // must point at the tapped title.
        JSONArray played = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
        assertEquals("Night Drive", played.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer()).optString("title"));
    }

    /** Without an owner colour (the default) the mixtape's song rows still show their titles. */
    @Test
    public void mixtapeSongsShowWithoutAnOwnerColor() throws Exception {
        // Removing OWNER_SECCOLOR after settings() leaves the colour unset for this run.
        PreferenceManager.getDefaultSharedPreferences(settings()).edit().remove("OWNER_SECCOLOR").commit();
        MusicGridActivity grid = open(MusicGridActivity.class, "musicTypeOverride", "audiomack", "musicSourceOverride", "demoartist");
        tap(rows(grid, 6), 4);
        MixtapeActivity mixtape = AppDriver.follow(grid, MixtapeActivity.class, 5000);
        rows(mixtape, 6);
        assertTrue(texts(mixtape).toString(), texts(mixtape).containsAll(List.of("Intro", "Heatwave", "Outro")));
    }

    /** A grid screen recreated with saved state (rotation) shows one grid, not the restored one plus a new one. */
    @Test
    public void aRecreatedGridScreenKeepsOneGrid() throws Exception {
        settings();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicGridActivity.class)
                .putExtra("musicTypeOverride", "mixcloud").putExtra("musicSourceOverride", "fridaymix");
        // The controller is kept so that the same screen can be recreated, which hands saved state
        // to the new instance.
        ActivityController<MusicGridActivity> screen = Robolectric.buildActivity(MusicGridActivity.class, intent).setup();
        rows(screen.get(), 3);
        MusicGridActivity again = screen.recreate().get();
        // Exactly one MusicGridFragment must exist after recreation.
        assertEquals(1, AppDriver.fragments(again, MusicGridFragment.class).size());
        rows(again, 3);
        assertTrue(texts(again).contains("Friday Night Mix #12"));
    }
}

/*
 * Plays the car's part for Android Auto. Each test opens the app once with the given tabs, so the
 * owner's settings are stored. It then installs SystemPlayer and builds an AutoHost that binds
 * AutoMediaService and connects a MediaBrowser. Browsing goes through the host's children calls,
 * and playing goes through its session commands. Results are read back from the playback states
 * and metadata the service publishes, and from MediaBrowserUtils' current media, whose media id is
 * the stream or file URL. The @After step disconnects any host that a test created.
 */
package com.lorrolor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrolor.AppDriver;
import com.lorrolor.radio.OwnerTabs;
import com.lorrolor.radio.SystemPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Android Auto: the car as the host connects to AutoMediaService, browses and plays. */
@RunWith(RobolectricTestRunner.class)
public class AutoMediaServiceTest {

    private AutoHost car;

    @After
    public void disconnect() {
        // Disconnecting cancels the radio metadata task and destroys the service, so neither one
        // outlives the test.
        if (car != null) car.disconnect();
    }

    /** The app opened once as a new user does (it stores the owner's settings), then the car connects. */
    private AutoHost connect(String... tabs) throws Exception {
        // The player is installed before the tabs open, so the app plays through SystemPlayer.
        SystemPlayer.install();
        OwnerTabs.open(tabs);
        car = new AutoHost();
        return car;
    }

    private static List<String> titles(List<MediaBrowser.MediaItem> items) {
        List<String> out = new ArrayList<>();
        for (MediaBrowser.MediaItem item : items) out.add(String.valueOf(item.getDescription().getTitle()));
        return out;
    }

    private static String playing() {
        // The media id of whatever MediaBrowserUtils holds as current. The asserts compare it with
        // stream and file URLs.
        return MediaBrowserUtils.GetCurrentMedia().getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
    }

    @Test
    public void theCarBrowsesAndPlaysAStationAndATrack() throws Exception {
        connect();
        // The root has two nodes: Live Radio at index 0 with three stations, and Music at index 1
        // with three tracks.
        List<MediaBrowser.MediaItem> root = car.children(car.browser.getRoot());
        assertEquals(Arrays.asList("Live Radio", "Music"), titles(root));
        List<MediaBrowser.MediaItem> stations = car.children(root.get(0).getMediaId());
        assertEquals(Arrays.asList("Demo FM", "Demo Beats", "Talk Back Live"), titles(stations));
        List<MediaBrowser.MediaItem> tracks = car.children(root.get(1).getMediaId());
        assertEquals(Arrays.asList("Friday Night Mix #12", "Friday Night Mix #11", "Friday Night Mix #10"), titles(tracks));
        // The second track carries its length, 3540, in the description's extras under "duration".
        assertEquals(3540, tracks.get(1).getDescription().getExtras().getInt("duration"));

        // The command goes straight to the callback, as the session service would deliver it.
        car.play(stations.get(1).getMediaId());
        assertTrue(AppDriver.waitFor(() -> car.state() == PlaybackState.STATE_PLAYING, 5000));
        List<String> songs = Arrays.asList("DJ Demo - Rooftops (Dub)", "Max Lane - Block Party", "Demo Artist - Heatwave");
        // the song as the car shows it once its artwork lookup has answered (the listener stays that long)
        assertTrue(car.title(), AppDriver.waitFor(() -> songs.contains(car.title())
                && String.valueOf(car.metadata(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)).contains("/img/itunes/"), 30000));

        // Switching from a station to a track must republish both the title and the playing state.
        // The file behind Friday Night Mix #11 is 202.mp3.
        car.play(tracks.get(1).getMediaId());
        assertTrue(car.title() + " " + car.state() + " " + playing(),
                AppDriver.waitFor(() -> "Friday Night Mix #11".equals(car.title()) && car.state() == PlaybackState.STATE_PLAYING, 15000));
        assertEquals("http://www.feedhost.example/media/202.mp3", playing());
    }

    @Test
    public void anAudiomackTrackPlaysItsResolvedStream() throws Exception {
        // Only the blogs and musicgrid3 tabs exist, so the children are asked for by the tab's
        // name.
        connect("blogs", "musicgrid3");
        List<MediaBrowser.MediaItem> tracks = car.children("musicgrid3");
        assertEquals("Morning Light", titles(tracks).get(1));
        car.play(tracks.get(1).getMediaId());
        assertTrue(AppDriver.waitFor(() -> car.state() == PlaybackState.STATE_PLAYING, 10000));
        // The stream is resolved at play time, so only the start of the URL is fixed; a query
        // string follows it.
        assertTrue(playing(), playing().startsWith("http://www.feedhost.example/media/102.mp3?"));
    }

    @Test
    public void aStationAskedForBeforeTheCarBrowsedPlays() throws Exception {
        connect();
        // The media id is RADIO_LIST followed by the stream URL. The car has not browsed, so the
        // service must find the station from that id alone.
        car.play("RADIO_LIST" + "http://www.feedhost.example/stream/2.mp3");
        assertTrue(AppDriver.waitFor(() -> car.state() == PlaybackState.STATE_PLAYING, 5000));
        assertEquals("http://www.feedhost.example/stream/2.mp3", playing());
    }

    @Test
    public void nextAfterTheLastStationIsTheFirst() throws Exception {
        connect();
        List<MediaBrowser.MediaItem> stations = car.children("radiolist");
        // Index 2 is the last of the three stations. Skipping forward wraps to stream 1, and it
        // does so by the time onSkipToNext returns.
        car.play(stations.get(2).getMediaId());
        assertTrue(AppDriver.waitFor(() -> car.state() == PlaybackState.STATE_PLAYING, 5000));
        car.commands().onSkipToNext();
        assertEquals("http://www.feedhost.example/stream/1.mp3", playing());
    }

    @Test
    public void aDeadStationEndsInError() throws Exception {
        // The refusal is set before connecting, so playing station index 1 (stream 2) fails.
        SystemPlayer.refuse("http://www.feedhost.example/stream/2.mp3");
        connect();
        car.play(car.children("radiolist").get(1).getMediaId());
        // There is no wait here: the error state must already be published when play returns.
        assertEquals(PlaybackState.STATE_ERROR, car.state());
    }

    @Test
    public void withAndroidAutoOffTheCarIsToldWhy() throws Exception {
        OwnerTabs.open("radio"); // no news tab, whose first start fetches the settings again
        // The flag is set after the settings are stored, so the service reads N when the car
        // connects.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("OWNER_ANDROID_AUTO", "N").commit();
        car = new AutoHost();
        List<MediaBrowser.MediaItem> root = car.children(car.browser.getRoot());
        assertEquals(Arrays.asList("Nothing to play"), titles(root));
        // Flags of 0 mean the single item is neither browsable nor playable, so the car can only
        // show it.
        assertEquals(0, root.get(0).getFlags());
    }

    /** A track that plays to its end is followed by the next one of its list, as the skip button does. */
    @Test
    public void aTrackThatEndsIsFollowedByTheNext() throws Exception {
        connect();
        List<MediaBrowser.MediaItem> tracks = car.children(car.children(car.browser.getRoot()).get(1).getMediaId());
        car.play(tracks.get(0).getMediaId());
        assertTrue(AppDriver.waitFor(() -> "Friday Night Mix #12".equals(car.title()) && car.state() == PlaybackState.STATE_PLAYING, 15000));
        // Idling the main looper ten minutes carries track 12 to its end. The next title, Friday
        // Night Mix #11, must then be published within 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // the stand-in track lasts 10 minutes
        assertTrue(car.title(), AppDriver.waitFor(() -> "Friday Night Mix #11".equals(car.title()), 15000));
    }
}

/*
 * Plays tracks end to end through MediaPlayerService and checks what the mini player, full player,
 * notification and FeedAccount show. Each test starts MainActivity with PlayerHost.startMain, or
 * resets the process and opens the full player itself. It picks a track either by tapping a grid
 * row or with open(), which writes both the list selection and the player selection into the
 * FeedAccount singleton. host.settle() then returns the service, host.run(ms) lets that much
 * playback time pass and returns the service, and close() after each test shuts the host. Elapsed
 * and remaining times are read as m:ss text from TextViews.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;

import java.util.Arrays;

/** The music player: a tapped track plays through MediaPlayerService in the mini player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MusicPlayerTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own host.
     */
    private final PlayerHost host = new PlayerHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads a TextView's text by id; another view type throws ClassCastException, and a missing id
     * throws NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTrackTappedInTheMusicTabPlaysWithItsControls() throws Exception {
        MainActivity main = PlayerHost.startMain(1);
        PlayerHost.tapRow(main, MusicGridFragment.class, 0);
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertEquals("http://www.feedhost.example/media/201.mp3", service.getCurrentURL());
        assertEquals("Friday Night Mix #12", text(main, R.id.miniPlayerSongName));
        assertEquals("DJ Demo", text(main, R.id.miniPlayerArtistName));
        // 60:00 remaining at the start means the first track is an hour long. After 5 s of play,
        // an elapsed time from 0:05 to 0:08 is accepted.
        assertEquals("60:00", text(main, R.id.timeLeftTextView));
        host.run(5000);
        assertTrue(text(main, R.id.timeElapsedTextView).matches("0:0[5-8]"));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is fetched by its id. While playing, actions[1] must read Pause;
        // actions[2] is used below as Next.
        Notification notification = shadowOf(notifications).getNotification(10);
        assertEquals("Friday Night Mix #12", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("DJ Demo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[1].title.toString());

        // Expanding the panel shows the full-player views, so their buttons can be clicked and
        // checked with isShown.
        main.mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        assertTrue(main.findViewById(R.id.titleTextViewPlayer).isShown());
        main.findViewById(R.id.playPauseButton).performClick();
        assertFalse(host.run(1000).isPlaying());
        main.findViewById(R.id.playPauseButton).performClick();
        assertTrue(host.run(1000).isPlaying());

        SeekBar seekBar = main.findViewById(R.id.seekBarPlayer);
        // Progress 50 reported as a user change seeks the track. With a 60:00 track, 50 lands at
        // 30:00, consistent with a 0 to 100 bar, and one more second of play shows 30:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        host.run(1000);
        assertEquals("30:01", text(main, R.id.timeElapsedTextView));

        main.findViewById(R.id.forwardButton).performClick();
        // Forward moves to the next list item, 202.mp3, and the title view follows it. Backward
        // then returns to 201.mp3.
        assertEquals("http://www.feedhost.example/media/202.mp3", host.settle().getCurrentURL());
        assertEquals("Friday Night Mix #11", text(main, R.id.titleTextViewPlayer));
        main.findViewById(R.id.backwardButton).performClick();
        assertEquals("http://www.feedhost.example/media/201.mp3", host.settle().getCurrentURL());

        // The notification's Next button, then the end of the track, each move on one track.
        shadowOf(notifications).getNotification(10).actions[2].actionIntent.send();
        assertEquals("http://www.feedhost.example/media/202.mp3", host.settle().getCurrentURL());
        // Runs 1 s past the time left (duration minus position, plus 1000 ms), so the track ends
        // and the next item, 203.mp3, must be playing.
        host.run(service.getDuration() - service.getCurrentPosition() + 1000);
        service = host.settle();
        assertTrue(service.isPlaying());
        assertEquals("http://www.feedhost.example/media/203.mp3", service.getCurrentURL());
    }

    @Test
    public void soundCloudAndAudiomackTracksPlayTheStreamTheirApiGives() throws Exception {
        MainActivity main = PlayerHost.startMain(1);
        FeedAccount account = FeedAccount.getInstance();
        // The SoundCloud items give only ids. Index 1 must resolve to 102.mp3, which shows that
        // the player fetched the stream URL for id 102.
        account.setScTrackArray(new JSONArray("[{\"id\":101,\"title\":\"Night Drive\",\"artist\":\"Demo Artist\",\"duration\":204000,"
                + "\"artwork_url\":\"http://www.feedhost.example/img/sc/101-large.jpg\"},{\"id\":102,\"title\":\"Morning Light\","
                + "\"artist\":\"Demo Artist\",\"duration\":184000,\"artwork_url\":\"http://www.feedhost.example/img/sc/102-large.jpg\"}]"));
        open(main, FeedAccount.AccountType.AT_SOUNDCLOUD, 1);
        assertEquals("http://www.feedhost.example/media/102.mp3", host.settle().getCurrentURL());
        assertEquals("Morning Light", text(main, R.id.miniPlayerSongName));

        // The Audiomack album lists its songs under tracks. Index 0 plays the first song, 10501,
        // from a URL that carries an Expires query.
        account.setAmTrackArray(new JSONArray("[{\"id\":\"105\",\"artwork_url\":\"http://www.feedhost.example/img/am/105-275x275.jpg\",\"title\":\"Summer Tape\",\"artist\":\"Demo Artist\","
                + "\"artwork_url\":\"http://www.feedhost.example/img/am/105-275x275.jpg\",\"tracks\":["
                + "{\"song_id\":\"10501\",\"title\":\"Intro\"},{\"song_id\":\"10502\",\"title\":\"Heatwave\"}]}]"));
        open(main, FeedAccount.AccountType.AT_AUDIOMACK, 0);
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentURL().startsWith("http://www.feedhost.example/media/10501.mp3?Expires="));
        assertEquals("Intro", text(main, R.id.miniPlayerSongName));
        main.findViewById(R.id.forwardButton).performClick();
        // Forward steps within the album to its second song, and the mini player title follows it.
        assertTrue(host.settle().getCurrentURL().startsWith("http://www.feedhost.example/media/10502.mp3?"));
        assertEquals("Heatwave", text(main, R.id.miniPlayerSongName));
    }

    @Test
    public void aTrackWithoutAStreamShowsThePlayError() throws Exception {
        MainActivity main = PlayerHost.startMain(1);
        // This item has no tracks array and its stream cannot be played. Playback must not start,
        // and the error dialog must show.
        FeedAccount.getInstance().setAmTrackArray(new JSONArray("[{\"id\":\"999\",\"title\":\"Gone\",\"artist\":\"Nobody\","
                + "\"artwork_url\":\"http://www.feedhost.example/img/am/999-275x275.jpg\"}]"));
        open(main, FeedAccount.AccountType.AT_AUDIOMACK, 0);
        assertFalse(host.settle().isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The exact message, codes included, is pinned.
        assertEquals("There was an error playing the specified audio (1/-1010/). \n\nPlease try again later.",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theLastTrackOfTheListStopsAtItsEnd() throws Exception {
        MainActivity main = PlayerHost.startMain(1);
        // Row 2 is the last item of the list, 203.mp3.
        PlayerHost.tapRow(main, MusicGridFragment.class, 2);
        MediaPlayerService service = host.settle();
        assertEquals("http://www.feedhost.example/media/203.mp3", service.getCurrentURL());
        // Running 1 s past the full duration reaches the end. With no next item, playback stops
        // while the URL and the selection index of 2 stay as they were.
        host.run(service.getDuration() + 1000);
        assertFalse(host.settle().isPlaying());
        assertEquals("http://www.feedhost.example/media/203.mp3", service.getCurrentURL());
        assertEquals(2, FeedAccount.getInstance().getSelectionIndexPlayer());
    }

    @Test
    public void theFullScreenPlayerPlaysALiveStationAndEmbedsMixcloudMixes() throws Exception {
        // freshProcess comes first and startServer after it, so the server is up before the player
        // fetches anything.
        PlayerHost.freshProcess();
        AppDriver.startServer();
        com.lorrolor.radio.FeedAccount radio = com.lorrolor.radio.FeedAccount.getInstance();
        // The radio FeedAccount, a different class from the music one, gets one station. Each
        // array holds one entry at index 0, which setSelectionIndex picks.
        radio.setItemIDArray(new String[]{"1"});
        radio.setTitleArray(new String[]{"Demo FM"});
        radio.setStreamArray(new String[]{"http://www.feedhost.example/stream/1.mp3"});
        radio.setPicArray(new String[]{""});
        radio.setSelectionIndex(0);
        // With accttype listenlive, the full player plays the radio selection instead of a music
        // list item.
        Intent live = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("accttype", "listenlive");
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, live).setup().get();
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertEquals("http://www.feedhost.example/stream/1.mp3", service.getCurrentURL());
        // The title becomes the stream's current StreamTitle.
        MusicPlayerActivity livePlayer = player;
        assertTrue(AppDriver.waitFor(() -> Arrays.asList("Demo Artist - Night Drive", "Kay Rivers - Golden Hour", "Demo Artist - Morning Light")
                .contains(text(livePlayer, R.id.titleTextViewPlayer)), 10000));
        player.findViewById(R.id.playPauseButton).performClick();
        // The live stream is paused before the player switches to the Mixcloud item.
        assertFalse(host.run(500).isPlaying());

        FeedAccount account = FeedAccount.getInstance();
        account.setFeedURL("https://api.mixcloud.com/fridaymix/cloudcasts/");
        account.setAmTrackArrayDict(account.getFeedURL(), new JSONArray("[{\"name\":\"Friday Night Mix #12\",\"slug\":\"friday-night-mix-12\","
                + "\"permalink_url\":\"https://www.mixcloud.com/fridaymix/friday-night-mix-12/\",\"artwork_url_large\":\"\",\"user\":{\"username\":\"fridaymix\"}}]"));
        // With no MainActivity given, open() only writes the selection; the full player built next
        // reads it.
        open(null, FeedAccount.AccountType.AT_MIXCLOUD, 0);
        Intent mix = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Mixes");
        player = Robolectric.buildActivity(MusicPlayerActivity.class, mix).setup().get();
        // The page is read back from the WebView shadow's last loadDataWithBaseURL call.
        String page = shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard"));
        // The mix's permalink must appear URL-encoded as the widget's feed parameter.
        assertTrue(page.contains("feed=https%3A%2F%2Fwww.mixcloud.com%2Ffridaymix%2Ffriday-night-mix-12%2F"));
    }

    @Test
    public void repeatAfterTheLastAlbumStartsTheFirstAlbumAtItsFirstTrack() throws Exception {
        MainActivity main = PlayerHost.startMain(1);
        // There are two albums of two songs each, and index 1 starts on the last album.
        FeedAccount.getInstance().setAmTrackArray(new JSONArray("[{\"id\":\"105\",\"artwork_url\":\"http://www.feedhost.example/img/am/105-275x275.jpg\",\"title\":\"Summer Tape\",\"artist\":\"Demo Artist\",\"tracks\":["
                + "{\"song_id\":\"10501\",\"title\":\"Intro\"},{\"song_id\":\"10502\",\"title\":\"Heatwave\"}]},"
                + "{\"id\":\"201\",\"artwork_url\":\"http://www.feedhost.example/img/am/201-275x275.jpg\",\"title\":\"Friday Night Mix #12\",\"artist\":\"DJ Demo\",\"tracks\":["
                + "{\"song_id\":\"20101\",\"title\":\"Night Drive (Edit)\"},{\"song_id\":\"20102\",\"title\":\"City Lights (Club Mix)\"}]}]"));
        open(main, FeedAccount.AccountType.AT_AUDIOMACK, 1);
        assertTrue(host.settle().getCurrentURL().startsWith("http://www.feedhost.example/media/20101.mp3?"));
        main.findViewById(R.id.forwardButton).performClick();
        assertTrue(host.settle().getCurrentURL().startsWith("http://www.feedhost.example/media/20102.mp3?"));
        // The repeat click before forward makes the step past the last song of the last album wrap
        // to song 10501 of album 0.
        main.findViewById(R.id.repeatButton).performClick();
        main.findViewById(R.id.forwardButton).performClick();
        assertTrue(host.settle().getCurrentURL().startsWith("http://www.feedhost.example/media/10501.mp3?"));
        assertEquals("Intro", text(main, R.id.miniPlayerSongName));
    }

    @Test
    public void theFullPlayerOpenedWithoutAnOriginPlaysAndShowsItsSearch() throws Exception {
        PlayerHost.freshProcess();
        AppDriver.startServer();
        // These items have no tracks array, so index 0 plays the item's own id, 101.
        FeedAccount.getInstance().setAmTrackArray(new JSONArray("[{\"id\":\"101\",\"artwork_url\":\"http://www.feedhost.example/img/am/101-275x275.jpg\",\"title\":\"Night Drive\",\"artist\":\"Demo Artist\"},"
                + "{\"id\":\"102\",\"artwork_url\":\"http://www.feedhost.example/img/am/102-275x275.jpg\",\"title\":\"Morning Light\",\"artist\":\"Demo Artist\"}]"));
        open(null, FeedAccount.AccountType.AT_AUDIOMACK, 0);
        // Unlike the compact-player test, this intent carries no origin extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Music");
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        assertTrue(host.settle().getCurrentURL().startsWith("http://www.feedhost.example/media/101.mp3?"));
        ViewGroup search = player.findViewById(R.id.layoutSearch);
        // once the search has answered, the strip shows the two tracks of the list
        assertTrue(AppDriver.waitFor(() -> search.getChildCount() == 2, 10000));
    }

    @Test
    @Config(shadows = CompactPlayerBuild.class)
    public void aCompactPlayerPlaysATrackWithoutDateOrDescription() throws Exception {
        PlayerHost.freshProcess();
        AppDriver.startServer();
        FeedAccount.getInstance().setAmTrackArray(new JSONArray("[{\"id\":\"102\",\"artwork_url\":\"http://www.feedhost.example/img/am/102-275x275.jpg\",\"title\":\"Morning Light\",\"artist\":\"Demo Artist\",\"duration\":184000}]"));
        open(null, FeedAccount.AccountType.AT_AUDIOMACK, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Music").putExtra("origin", "MusicGridFragment");
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentURL().startsWith("http://www.feedhost.example/media/102.mp3?"));
        // The item's duration of 184000 ms is 184 s, which shows as 3:04 left.
        assertEquals("3:04", text(player, R.id.timeLeftTextView));
    }

    /** A build whose strings.xml gives bMusicPlayerLarge N, the compact player; every other resource as shipped. */
    @Implements(Resources.class)
    public static class CompactPlayerBuild extends ShadowResources {
        /**
         * The real Resources object behind this shadow, used for every id but one.
         */
        @RealObject
        private Resources resources;

        @Implementation
        protected String getString(int id) {
            // Every other id goes through the real getText and is turned into a String, so those
            // resources read as shipped.
            return id == R.string.bMusicPlayerLarge ? "N" : resources.getText(id).toString();
        }
    }

    // Opens the mini player on an item of the given source the way a music list does (with no
    // activity, only the selection is made, as a list does before it opens the full player).
    static void open(MainActivity main, FeedAccount.AccountType type, int index) {
        // Sets the list selection and the player selection to the same type and index, as a list
        // tap does. When an activity is given, loadMiniPlayer(true, false) then brings the mini
        // player up on that selection.
        FeedAccount account = FeedAccount.getInstance();
        account.setAcctType(type);
        account.setSelectionIndex(index);
        account.setAcctTypePlayer(type);
        account.setSelectionIndexPlayer(index);
        if (main != null) main.loadMiniPlayer(true, false);
    }
}

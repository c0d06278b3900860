/*
 * Drives the video tabs and screens with Robolectric against the server AppDriver.startServer
 * starts. mainWithTabs writes TAB1 to TAB5 and the owner's live stream settings, then builds
 * MainActivity directly. Tests find a screen's list with listIn, tap rows with tap, and read the
 * HTML loaded into a WebView with page and the latest dialog with alert. Before each test,
 * freshProcess clears MainActivity's static fragment fields by reflection and resets the
 * FeedAccount settings. After each test, the network is restored and any MainActivity that was
 * built is torn down. noNetwork points the JVM's HTTP and HTTPS proxy properties at a local port,
 * so requests fail to connect.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/** The video tabs and screens on the stand-in's YouTube lists, video channels XML and embed settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class VideoScreensTest {

    /**
     * Controller of the MainActivity built by mainWithTabs, kept so the After method can pause,
     * stop and destroy it. It stays null in tests that build only other activities.
     */
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /** A fresh process: MainActivity keeps its tab fragments and the video screens their state in statics. */
    @Before
    public void freshProcess() throws Exception {
        // Every static field whose type is a Fragment or a subclass is set to null. This way
        // MainActivity does not find tab fragments left by an earlier test in the same JVM.
        for (Field f : MainActivity.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && Fragment.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        // Puts back the account fields that tests may change: first load on, no channel ID or
        // name, header shown and no JSON key.
        FeedAccount account = FeedAccount.getInstance();
        account.setFirstLoad(true);
        account.setChannelID("");
        account.setChannelName("");
        account.setShowHeader(true);
        account.setJsonKey(null);
    }

    @After
    public void networkBackAndMainClosed() {
        // Runs even when a test fails, so a test that turned the network off cannot leave later
        // tests offline.
        noNetwork(false);
        if (main != null) main.pause().stop().destroy();
    }

    /** MainActivity as the splash leaves it, with the given tabs (the rest "empty"). */
    private MainActivity mainWithTabs(String... tabs) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // All five tabs are always written, and unnamed slots get "empty", so tabs saved by an
        // earlier test cannot show up. For example, mainWithTabs("videoembed") stores
        // TAB1=videoembed and TAB2 to TAB5=empty.
        for (int i = 0; i < 5; i++) e.putString("TAB" + (i + 1), i < tabs.length ? tabs[i] : "empty");
        e.putString("OWNER_VIDEO_STREAM_NAME", "Demo Live TV").putString("OWNER_VIDEO_STREAM_EMBED", "https://www.youtube.com/embed/LIVEdemo001").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** A proxy nobody answers on stands in for a phone without network. */
    static void noNetwork(boolean off) {
        // http.proxyHost and https.proxyHost are the standard JVM proxy properties that URL
        // connections read. Pointing both at a loopback port where nothing is listening makes
        // every connection attempt fail.
        for (String p : new String[]{"http", "https"}) {
            if (off) {
                System.setProperty(p + ".proxyHost", "127.0.0.1");
                System.setProperty(p + ".proxyPort", "9");
            } else {
                // Clearing the properties brings back direct connections.
                System.clearProperty(p + ".proxyHost");
                System.clearProperty(p + ".proxyPort");
            }
        }
    }

    /**
     * Waits up to 10 s for an adapter with at least minItems entries and at least one laid-out
     * child, and fails the test otherwise. Waiting only for the adapter could return a list that
     * has not drawn any rows yet.
     */
    private static AdapterView<?> listIn(View view, int minItems) {
        AdapterView<?> list = (AdapterView<?>) AppDriver.list(view);
        assertTrue("list shows its items", AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= minItems && list.getChildCount() > 0, 10000));
        return list;
    }

    /**
     * Builds the row's view from the adapter rather than taking a child, so positions outside the
     * visible rows work too. The row id passed is the position.
     */
    private static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The screens render their text and players as HTML through loadDataWithBaseURL. This returns
     * the data of the last such call on the WebView with that id.
     */
    private static String page(Activity activity, int webViewId) {
        WebView web = activity.findViewById(webViewId);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Formats the latest alert as "title: message", or returns null when no alert has been shown.
     * Tests poll this until a dialog appears.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void videoTabsListTheirPlaylistsAndOpenTheTappedVideo() {
        MainActivity m = mainWithTabs("videosgrid", "videosgrid2");
        // The grid fragments come back in tab order, so index 0 belongs to the "videosgrid" tab
        // and index 1 to "videosgrid2".
        List<YoutubeGridFragment> grids = AppDriver.fragments(m, YoutubeGridFragment.class);
        AdapterView<?> grid = listIn(grids.get(0).getView(), 8);
        List<String> texts = AppDriver.texts(grid);
        assertTrue(texts.toString(), texts.containsAll(List.of("Night Drive (Official Video)", "Morning Light (Official Video)")));
        // cells 2 and 3 hold the slider, so cell 4 is the third video
        tap(grid, 4);
        // follow waits up to 3 s for m to start YoutubeActivity and returns that activity.
        assertTrue(page(AppDriver.follow(m, YoutubeActivity.class, 3000), R.id.titleDescWebView).contains("City Lights ft. Kay Rivers"));

        ((TabLayout) m.findViewById(R.id.tabs)).getTabAt(1).select();
        AdapterView<?> grid2 = listIn(grids.get(1).getView(), 4);
        assertTrue(AppDriver.texts(grid2).containsAll(List.of("Night Drive (Live Session)", "Morning Light (Acoustic)")));
        tap(grid2, 1);
        assertTrue(page(AppDriver.follow(m, YoutubeActivity.class, 3000), R.id.titleDescWebView).contains("Morning Light (Acoustic)"));

        // the list screen (the videos tab's fragment, as More opens it) plays its own row, not the grid's
        YoutubeListActivity list = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
        // The list is found under the container with id 1996. findFragmentById(1996) on that same
        // id returns the list fragment in the channels screen.
        AdapterView<?> rows = listIn(list.findViewById(1996), 6);
        assertTrue(AppDriver.texts(rows).contains("Morning Light (Official Video)"));
        tap(rows, 1);
        YoutubeActivity video = AppDriver.follow(list, YoutubeActivity.class, 3000);
        // The description follows the title heading in white text, which shows that the tapped
        // row's own video was opened.
        assertTrue(page(video, R.id.titleDescWebView).contains("Morning Light (Official Video)</h2><p style=\"color:#ffffff;\">Shot at sunrise."));
        video.findViewById(R.id.playButton).performClick();
        VideoFullScreen player = AppDriver.follow(video, VideoFullScreen.class, 3000);
        // The full-screen player embeds the video's id with autoplay=1.
        assertTrue(page(player, R.id.webView).contains("src=\"https://www.youtube.com/embed/vidDemo0002?autoplay=1"));
    }

    @Test
    public void videoGridWithoutNetworkSaysThereAreNoVideos() {
        // The network is turned off before MainActivity is built, so the grid's first request
        // already fails.
        noNetwork(true);
        MainActivity m = mainWithTabs("videosgrid");
        assertTrue(AppDriver.waitFor(() -> alert() != null, 10000));
        // The two spaces after "time." are part of the expected message.
        assertEquals("No Videos: There are no videos available at this time.  Pull to refresh", alert());
    }

    @Test
    public void videoChannelsOpenTheChannelsVideos() {
        VideoChannelsListActivity channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
        AdapterView<?> list = listIn(channels.findViewById(1996), 2);
        assertEquals(List.of("Official Videos", "Live Sessions"), AppDriver.texts(list));
        // Tapping the second channel opens its videos, and the channel's name becomes the action
        // bar title.
        tap(list, 1);
        YoutubeListActivity videos = AppDriver.follow(channels, YoutubeListActivity.class, 3000);
        AdapterView<?> rows = listIn(videos.findViewById(1996), 2);
        assertEquals(List.of("Night Drive (Live Session)", "Morning Light (Acoustic)"), AppDriver.texts(rows));
        assertEquals("Live Sessions", String.valueOf(videos.getSupportActionBar().getTitle()));
    }

    @Test
    public void videoGridStillOpensAfterAChannelWasPicked() {
        // A channel is picked before the grid tab is created. The test only checks that the grid
        // fragment still builds its view afterwards.
        VideoChannelsListActivity channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
        tap(listIn(channels.findViewById(1996), 2), 1);
        MainActivity m = mainWithTabs("videosgrid");
        assertTrue(AppDriver.fragments(m, YoutubeGridFragment.class).get(0).getView() != null);
    }

    @Test
    public void videoChannelsShowOneListAfterRotation() {
        ActivityController<VideoChannelsListActivity> channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup();
        listIn(channels.get().findViewById(1996), 2);
        // recreate runs the configuration-change path. Exactly one list fragment must exist
        // afterwards, and it must still show both channels.
        channels.recreate();
        assertEquals(1, AppDriver.fragments(channels.get(), VideoChannelsListFragment.class).size());
        assertEquals(List.of("Official Videos", "Live Sessions"), AppDriver.texts(listIn(channels.get().findViewById(1996), 2)));
    }

    @Test
    public void videoChannelsClosedBeforeTheirDownloadFailsDoNotCrash() {
        ActivityController<VideoChannelsListActivity> channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup();
        // The fragment is taken before the activity is destroyed, so it can be handed a late
        // result after its screen is gone. The test passes if nothing throws.
        VideoChannelsListFragment list = (VideoChannelsListFragment) channels.get().getSupportFragmentManager().findFragmentById(1996);
        channels.pause().stop().destroy();
        list.setFeedItems(null); // what the failed download hands over once the screen has closed
    }

    @Test
    public void videoChannelsWithoutNetworkSayNetworkError() {
        // With the network off, the channels screen shows a network error alert. Its list then
        // holds a single placeholder row, which listIn counts as one item.
        noNetwork(true);
        VideoChannelsListActivity channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(() -> alert() != null, 10000));
        assertEquals("Network Error: Failed to connect to network. Please try again later.", alert());
        assertEquals(List.of("No videos available."), AppDriver.texts(listIn(channels.findViewById(1996), 1)));
    }

    /**
     * Types the code into the embed fragment's field and presses send. It returns the fragment's
     * root view so the caller can watch the access panel and the error text.
     */
    private View enterAccessCode(MainActivity m, String code) {
        View embed = AppDriver.fragments(m, VideoEmbedFragment.class).get(0).getView();
        ((EditText) embed.findViewById(R.id.ed_access_code)).setText(code);
        embed.findViewById(R.id.fab_send).performClick();
        return embed;
    }

    @Test
    public void videoEmbedOpensWithATicketAndPlaysFullScreen() {
        MainActivity m = mainWithTabs("videoembed");
        // An accepted code hides the access panel. The WebView then loads an iframe for the embed
        // URL that mainWithTabs stored under OWNER_VIDEO_STREAM_EMBED.
        View embed = enterAccessCode(m, "LIVE-2024-ALPHA");
        assertTrue(AppDriver.waitFor(() -> embed.findViewById(R.id.view_access).getVisibility() == View.GONE, 10000));
        assertTrue(shadowOf((WebView) embed.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
            .contains("<iframe id=\"videoplayer\" src=\"https://www.youtube.com/embed/LIVEdemo001\""));
        embed.findViewById(R.id.fullScreenButton).performClick();
        assertTrue(page(AppDriver.follow(m, VideoFullScreen.class, 3000), R.id.webView).contains("src=\"https://www.youtube.com/embed/LIVEdemo001\""));
    }

    @Test
    public void videoEmbedRefusesAnUnknownTicket() {
        MainActivity m = mainWithTabs("videoembed");
        // A rejected code shows its error on the TextInputLayout and leaves the access panel
        // visible.
        View embed = enterAccessCode(m, "LIVE-1999-NOPE");
        TextInputLayout til = embed.findViewById(R.id.til);
        assertTrue(AppDriver.waitFor(() -> til.getError() != null, 10000));
        assertEquals("Invalid access code", til.getError().toString());
        assertEquals(View.VISIBLE, embed.findViewById(R.id.view_access).getVisibility());
    }

    @Test
    public void liveVideoBuffersTheStreamAndReportsAnError() {
        // With an empty intent, the screen plays the URL in R.string.VideoLiveURL and shows a
        // buffering alert first.
        VideoViewActivity live = Robolectric.buildActivity(VideoViewActivity.class, new Intent()).setup().get();
        VideoView video = live.findViewById(R.id.VideoView);
        assertEquals(live.getString(R.string.VideoLiveURL), shadowOf(video).getVideoURIString());
        assertEquals("Lorrolor - LIVE: Buffering...", alert());
        // The error listener is called by hand with MEDIA_ERROR_UNKNOWN, as a failing stream would
        // report. The error alert then replaces the buffering one.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Error: An error occurred.  Please try again.", alert());
        // The screen stays open until the alert is confirmed. Pressing OK finishes it within 1 s.
        assertTrue(!live.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(live::isFinishing, 1000));
    }
}

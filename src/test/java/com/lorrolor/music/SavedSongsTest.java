/*
 * Covers saving the playing track to public Downloads under com.lorrolor, then using it from the
 * Saved screen. Tests start the app through PlayerHost or build MusicPlayerActivity directly, and
 * call settle or run(0) to get the MediaPlayerService and check its URL, play state and duration.
 * Each test first sets the external storage state, which decides whether a download is allowed.
 * Other tests seed the SQLite Downloads table and FeedAccount's track list, or shadow Resources so
 * allowSaved reads N.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Downloading the playing track, then playing and deleting it in Saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class SavedSongsTest {

    private final PlayerHost host = new PlayerHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void aDownloadedTrackIsListedInSavedPlaysFromTheFileAndCanBeDeleted() throws Exception {
        // Mounted storage is needed for the download to go ahead; compare the MEDIA_SHARED test
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = PlayerHost.startMain(1);
        PlayerHost.tapRow(main, MusicGridFragment.class, 1);
        host.settle();
        main.findViewById(R.id.buyDownloadButton).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.lorrolor/fridaymix-202.mp3");
        assertTrue(AppDriver.waitFor(() -> "Track downloaded to /Downloads".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // run(0) only returns the service without passing time. PlayerHost derived the stream's
        // duration from its Content-Length, so this checks that the saved file has as many bytes
        // as the server sent. E.g. 208,000 bytes give 2000 frames, 2,304,000 / 44.1 ≈ 52,244.9 ms;
        // the int cast gives 52,244, inside the delta of 1.
        assertEquals(host.run(0).getDuration(), file.length() / 104 * 1152 / 44.1, 1);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_saved));
        SavedActivity saved = AppDriver.follow(main, SavedActivity.class, 5000);
        ListView list = saved.findViewById(R.id.listView);
        // The downloaded track is expected at position 1 once the adapter holds two rows.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("[Friday Night Mix #11, DJ Demo]", AppDriver.texts(row).toString());

        list.performItemClick(row, 1, 1);
        // Tapping the row must play from the absolute file path, not from the stream URL.
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertEquals(file.getAbsolutePath(), service.getCurrentURL());

        row.findViewById(R.id.moreButton).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) AppDriver.list(menu.getContentView());
        // The first entry of the row's popup menu deletes the track; the list should fall back to
        // "No music found." and the file should be gone.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        AppDriver.waitFor(() -> "[No music found.]".equals(AppDriver.texts(list.getAdapter().getView(0, null, list)).toString()), 5000);
        assertFalse(file.exists());
        // waitFor's result is not checked above, so the text is asserted again here.
        assertEquals("[No music found.]", AppDriver.texts(list.getAdapter().getView(0, null, list)).toString());
    }

    @Test
    public void withoutWritableStorageTheDownloadIsRefused() throws Exception {
        // Shared storage is not writable, so the download is refused with the toast below and no
        // server call is awaited.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        MainActivity main = PlayerHost.startMain(1);
        PlayerHost.tapRow(main, MusicGridFragment.class, 0);
        host.settle();
        main.findViewById(R.id.buyDownloadButton).performClick();
        assertEquals("Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedTrackWhoseFileIsGoneIsDownloadedAgainFromItsNewStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = PlayerHost.startMain(1);
        // Records id 101 as downloaded while no 101.mp3 file exists, and makes 101 the only track,
        // so opening it finds a saved entry with no file.
        SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
        db.execSQL("INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)", new Object[]{"101"});
        db.close();
        FeedAccount.getInstance().setAmTrackArray(new JSONArray("[{\"id\":\"101\",\"artwork_url\":\"http://www.feedhost.example/img/am/101-275x275.jpg\",\"title\":\"Night Drive\",\"artist\":\"Demo Artist\"}]"));
        MusicPlayerTest.open(main, FeedAccount.AccountType.AT_AUDIOMACK, 0);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("File Not Available", shadowOf(dialog).getTitle().toString());
        // The negative button is the one that downloads the file again; the player then plays a
        // new stream URL with a query string.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.lorrolor/101.mp3");
        assertTrue(AppDriver.waitFor(() -> "Track downloaded to /Downloads".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(host.settle().getCurrentURL().startsWith("http://www.feedhost.example/media/101.mp3?"));
        assertEquals(host.run(0).getDuration(), file.length() / 104 * 1152 / 44.1, 1);
    }

    @Test
    @Config(shadows = NoSavedMusicBuild.class)
    public void withoutSavedMusicADownloadIsNamedByItsTitleAndTheTrackStillStreams() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Skips startMain and the launcher, so the process reset and server start that it does are
        // done by hand.
        PlayerHost.freshProcess();
        AppDriver.startServer();
        FeedAccount.getInstance().setAmTrackArray(new JSONArray("[{\"id\":\"102\",\"artwork_url\":\"http://www.feedhost.example/img/am/102-275x275.jpg\",\"title\":\"Morning Light\","
                + "\"artist\":\"Demo Artist\",\"download_url\":\"http://www.feedhost.example/media/102.mp3\"}]"));
        MusicPlayerTest.open(null, FeedAccount.AccountType.AT_AUDIOMACK, 0);
        // The same intent is built twice below: once for the first player and once to reopen it
        // after the service stops.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Music").putExtra("origin", "MusicGridFragment");
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        host.settle();
        player.findViewById(R.id.buyDownloadButton).performClick();
        assertTrue(AppDriver.waitFor(() -> "Track downloaded to /Downloads".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // With allowSaved N the file is named after the track title, not its id.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.lorrolor/Morning Light.mp3").exists());

        // Stopping the service and reopening the player checks that the track plays from its http
        // URL and not from the downloaded file.
        host.run(0).stop();
        Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentURL().startsWith("http://www.feedhost.example/media/102.mp3?"));
    }

    /** A build whose strings.xml gives allowSaved N; every other resource as shipped. */
    @Implements(Resources.class)
    public static class NoSavedMusicBuild extends ShadowResources {
        /**
         * Robolectric injects the real Resources instance this shadow stands in for.
         */
        @RealObject
        private Resources resources;

        /**
         * Reads other strings through getText, because calling getString on the real object would
         * route back into this method.
         */
        @Implementation
        protected String getString(int id) {
            return id == R.string.allowSaved ? "N" : resources.getText(id).toString();
        }
    }
}

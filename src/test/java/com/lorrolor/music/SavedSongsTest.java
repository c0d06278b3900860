package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = PlayerHost.startMain(1);
        PlayerHost.tapRow(main, MusicGridFragment.class, 1);
        host.settle();
        main.findViewById(R.id.buyDownloadButton).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.lorrolor/fridaymix-202.mp3");
        assertTrue(AppDriver.waitFor(() -> "Track downloaded to /Downloads".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(host.run(0).getDuration(), file.length() / 104 * 1152 / 44.1, 1);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_saved));
        SavedActivity saved = AppDriver.follow(main, SavedActivity.class, 5000);
        ListView list = saved.findViewById(R.id.listView);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("[Friday Night Mix #11, DJ Demo]", AppDriver.texts(row).toString());

        list.performItemClick(row, 1, 1);
        MediaPlayerService service = host.settle();
        assertTrue(service.isPlaying());
        assertEquals(file.getAbsolutePath(), service.getCurrentURL());

        row.findViewById(R.id.moreButton).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) AppDriver.list(menu.getContentView());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        AppDriver.waitFor(() -> "[No music found.]".equals(AppDriver.texts(list.getAdapter().getView(0, null, list)).toString()), 5000);
        assertFalse(file.exists());
        assertEquals("[No music found.]", AppDriver.texts(list.getAdapter().getView(0, null, list)).toString());
    }

    @Test
    public void withoutWritableStorageTheDownloadIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        MainActivity main = PlayerHost.startMain(1);
        PlayerHost.tapRow(main, MusicGridFragment.class, 0);
        host.settle();
        main.findViewById(R.id.buyDownloadButton).performClick();
        assertEquals("Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.",
                ShadowToast.getTextOfLatestToast());
    }
}

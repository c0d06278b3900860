/*
 * Checks SpreakerFragment's episode list. A tap on an episode starts MusicPlayerActivity, which in
 * turn starts MediaPlayerService with the episode's address in the "url" extra. A refresh while
 * ConnectivityManager reports no active network shows an alert instead of loading. The activity
 * and then the service are built by hand from the Intents Robolectric recorded, in the order the
 * app starts them.
 */
package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SpreakerFragmentTest {

    @Test
    public void anEpisodePickedFromTheShowPlays() throws Exception {
        SystemPlayer.install();
        MainActivity main = OwnerTabs.open("spreaker");
        SpreakerFragment spreaker = OwnerTabs.select(main, 0, SpreakerFragment.class);
        ListView list = spreaker.getView().findViewById(R.id.listView);
        // Six episodes are expected; the row 0 title below is read from a newly built row view,
        // not from a laid-out child.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6, 10000));
        assertEquals("Night Drive", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView)).getText().toString());

        // Row 1 is the second episode, whose media URL below ends in 102.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // getNextStartedActivity takes the recorded start off the queue, so it is read once.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, player).setup().get();
        // The player activity starts the service, not the fragment, so the Intent is looked up on
        // the activity.
        Intent start = OwnerTabs.startedService(activity, MediaPlayerService.class);
        assertEquals("http://www.feedhost.example/media/102.mp3", start.getStringExtra("url"));
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1).get();
        assertTrue(AppDriver.waitFor(service::isPlaying, 5000));
        // The text has to appear somewhere in the player window's view tree.
        assertTrue(AppDriver.texts(activity.getWindow().getDecorView()).contains("Morning Light"));
        service.onDestroy();
    }

    @Test
    public void withoutNetworkARefreshSaysSo() throws Exception {
        MainActivity main = OwnerTabs.open("spreaker");
        // Only the connectivity service reports offline; HTTP itself is left as it is.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SpreakerFragment spreaker = OwnerTabs.select(main, 0, SpreakerFragment.class);
        // onRefresh is called directly, and the alert is read right after it with no wait.
        spreaker.onRefresh();
        assertEquals("The Internet is currently unavailable.  Please try again",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}

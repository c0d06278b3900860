/*
 * Picks stations from the list and grid forms of the radio screen, checks which stream
 * MediaPlayerService then plays, and checks that a network failure on the list shows a dialog.
 * pick waits for the three stations, clicks one, idles the main looper past the delayed mini
 * player, then builds and starts the service from the recorded Intent and waits until it plays.
 * The offline case swaps the JVM's default ProxySelector for one that sends each URI to a local
 * proxy nobody answers. It puts the old selector back in a finally block, so later tests keep
 * their network.
 */
package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioListsTest {

    /** Taps the station on the list or grid and runs the service the tap starts, as Android does. */
    private static MediaPlayerService pick(MainActivity main, AbsListView list, int position) {
        // Exactly three stations are expected; a partial load fails here rather than clicking a
        // wrong row.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the mini player opens 250 ms later
        // startedService goes through the recorded starts until it finds one for
        // MediaPlayerService; null means none, which the next assertion reports.
        Intent start = OwnerTabs.startedService(main, MediaPlayerService.class);
        assertNotNull("no player started", start);
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1).get();
        assertTrue(AppDriver.waitFor(service::isPlaying, 5000));
        return service;
    }

    @Test
    public void aStationPickedOnTheListPlays() throws Exception {
        SystemPlayer.install();
        MainActivity main = OwnerTabs.open(); // the owner's third tab is the station list
        // Tab indexes are zero-based, so 2 is the third tab.
        RadioListFragment list = OwnerTabs.select(main, 2, RadioListFragment.class);
        AbsListView view = list.getView().findViewById(R.id.listView);
        // Position 1 is the second station and plays stream 2; the grid's position 2 below plays
        // stream 3.
        MediaPlayerService service = pick(main, view, 1);
        assertEquals("http://www.feedhost.example/stream/2.mp3", service.getCurrentURL());
        List<String> songs = Arrays.asList("DJ Demo - Rooftops (Dub)", "Max Lane - Block Party", "Demo Artist - Heatwave");
        TextView miniPlayerTitle = main.findViewById(R.id.miniPlayerArtistName);
        // Song titles show in the mini player of the main activity, not in the list.
        assertTrue(AppDriver.waitFor(() -> songs.contains(miniPlayerTitle.getText().toString()), 15000));
        service.onDestroy();
    }

    @Test
    public void aStationPickedOnTheGridPlays() throws Exception {
        SystemPlayer.install();
        // TAB1 is blogs and TAB2 radiogrid, so the grid sits at index 1.
        MainActivity main = OwnerTabs.open("blogs", "radiogrid");
        RadioGridFragment grid = OwnerTabs.select(main, 1, RadioGridFragment.class);
        MediaPlayerService service = pick(main, grid.getView().findViewById(R.id.gridView), 2);
        assertEquals("http://www.feedhost.example/stream/3.mp3", service.getCurrentURL());
        service.onDestroy();
    }

    @Test
    public void withoutNetworkTheListSaysSo() throws Exception {
        MainActivity main = OwnerTabs.open();
        // Kept for restoring, because the default selector is JVM-wide and later tests would
        // otherwise stay without network.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // no route anywhere, as when offline
            @Override
            public List<Proxy> select(URI uri) {
                // Each URI goes through the local proxy nobody answers, so each connection fails.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException ioe) {
            }
        });
        try {
            // Selecting the tab starts the list's load, which fails; the wait for the dialog stays
            // inside try, so the failing selector stays in place while the load runs.
            OwnerTabs.select(main, 2, RadioListFragment.class);
            assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        } finally {
            ProxySelector.setDefault(system);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This screen has its own wording, unlike the gallery and the refresh messages, so the
        // exact text is compared.
        assertEquals("Failed to connect to network. Please try again later.", String.valueOf(shadowOf(dialog).getMessage()));
    }
}

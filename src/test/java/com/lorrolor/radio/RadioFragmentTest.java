/*
 * Plays the radio tab, which OwnerTabs opens as tab 0, through MediaPlayerService. The test
 * creates and starts the service by hand from the Intent that the button click recorded, because
 * Robolectric only records service starts. SystemPlayer decides what the shadowed MediaPlayer
 * does: install lets every source open, refuse makes one URL fail. Each test ends the service
 * itself with onDestroy after its checks.
 */
package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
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

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {

    /** Presses play on the radio tab and runs the service the press starts, as Android does. */
    private static MediaPlayerService play(MainActivity main, RadioFragment radio) {
        // The click only records a start Intent; the service does not run until it is built below.
        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        Intent start = OwnerTabs.startedService(main, MediaPlayerService.class);
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        return Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void playsTheStationWithTheStreamsTitleAndStops() throws Exception {
        // Gives every source in the shadowed MediaPlayer media info with a 600000 ms duration, so
        // streams open and play.
        SystemPlayer.install();
        MainActivity main = OwnerTabs.open("radio");
        RadioFragment radio = OwnerTabs.select(main, 0, RadioFragment.class);
        TextView title = radio.getView().findViewById(R.id.titleTextViewPlayerRadio);
        // Before play, the title shows the station's name.
        assertEquals("Demo FM", title.getText().toString());

        MediaPlayerService service = play(main, radio);
        assertEquals("http://www.feedhost.example/stream/1.mp3", service.getCurrentURL());
        // Playback begins after the player prepares, so it is polled for up to 5 s.
        assertTrue(AppDriver.waitFor(service::isPlaying, 5000));
        List<String> songs = Arrays.asList("Demo Artist - Night Drive", "Kay Rivers - Golden Hour", "Demo Artist - Morning Light");
        // Once playing, the title switches to the stream's current song, which has to be one of
        // these three.
        assertTrue(title.getText().toString(), AppDriver.waitFor(() -> songs.contains(title.getText().toString()), 15000));

        // A second click on the same button pauses, and isPlaying is checked at once, with no
        // wait.
        radio.getView().findViewById(R.id.playPauseButtonRadio).performClick();
        assertFalse(service.isPlaying());
        service.onDestroy();
    }

    @Test
    public void aDeadStreamShowsThePlayersError() throws Exception {
        String dead = "http://www.feedhost.example/stream/9.mp3";
        // An IOException is registered for this exact URL, so only this source fails to open.
        SystemPlayer.refuse(dead);
        MainActivity main = OwnerTabs.open("radio");
        // The pref is written after OwnerTabs.open has written its own settings, and before the
        // tab that plays it is selected.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("OWNER_AUDIOSTREAM", dead).commit();
        RadioFragment radio = OwnerTabs.select(main, 0, RadioFragment.class);

        MediaPlayerService service = play(main, radio);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The codes and URL in parentheses come from the failed open; only the start of the
        // message is compared, so whatever follows it may vary.
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).startsWith(
                "There was an error playing the specified audio (1/-1004/" + dead + ")"));
        assertFalse(service.isPlaying());
        service.onDestroy();
    }
}

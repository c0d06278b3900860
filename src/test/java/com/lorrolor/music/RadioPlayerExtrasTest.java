/*
 * Drives the live radio player through the whole app and checks the two screens it opens: the
 * recently played list and the message recorder. Each test either starts the app and plays the
 * first station through PlayerHost, or builds RecordMessageActivity on its own. Recording tests
 * reach the activity's private MediaRecorder and write the audio file themselves, so the bytes the
 * app sends are known. The After hook closes the PlayerHost after each test, ending its service
 * and clearing the player controller's delegate.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.radio.RadioListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What the live radio player opens: recently played titles and recording a message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class RadioPlayerExtrasTest {

    /**
     * Titles the Demo FM stream reports; the test moves to the next one in this order, so all
     * three must stay distinct.
     */
    private static final List<String> DEMO_FM_SONGS = Arrays.asList("Demo Artist - Night Drive", "Kay Rivers - Golden Hour", "Demo Artist - Morning Light");

    private final PlayerHost host = new PlayerHost();

    @After
    public void close() {
        host.close();
    }

    private MainActivity playFirstStation() throws Exception {
        // Tab index 2 is where the RadioListFragment is expected; tapRow fails if no fragment of
        // that type has a view.
        MainActivity main = PlayerHost.startMain(2);
        PlayerHost.tapRow(main, RadioListFragment.class, 0);
        host.settle();
        return main;
    }

    @Test
    public void recentlyPlayedListsTheStreamsTitlesNewestFirst() throws Exception {
        MainActivity main = playFirstStation();
        TextView title = main.findViewById(R.id.titleTextViewPlayer);
        assertTrue(AppDriver.waitFor(() -> DEMO_FM_SONGS.contains(title.getText().toString()), 15000));
        String first = title.getText().toString();
        // Takes the title after the one shown, wrapping around: if the first is index 2, (2 + 1) %
        // 3 = 0 gives "Demo Artist - Night Drive", so the second title always differs from the
        // first.
        String second = DEMO_FM_SONGS.get((DEMO_FM_SONGS.indexOf(first) + 1) % 3);
        AppDriver.waitFor(() -> false, 1500);
        // The stream's next StreamTitle, as the service reports a change.
        MediaPlayerController.getInstance().getDelegate().updateMetadata(second);
        AppDriver.waitFor(() -> false, 1500);

        main.findViewById(R.id.recentlyPlayedActivityButton).performClick();
        RecentlyPlayedActivity recent = AppDriver.follow(main, RecentlyPlayedActivity.class, 5000);
        RecyclerView list = recent.findViewById(R.id.recentlyPlayedRecyclerView);
        // Without measure and layout the RecyclerView makes no child views and getChildCount would
        // be 0.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        assertEquals(2, list.getChildCount());
        // Order is read from the rows' top positions rather than child indexes, so the check holds
        // whichever order the rows were added in.
        boolean newestOnTop = list.getChildAt(0).getTop() < list.getChildAt(1).getTop();
        String top = ((TextView) list.getChildAt(newestOnTop ? 0 : 1).findViewById(R.id.songNameTextView)).getText().toString();
        String below = ((TextView) list.getChildAt(newestOnTop ? 1 : 0).findViewById(R.id.songNameTextView)).getText().toString();
        assertArrayEquals(new String[]{second, first}, new String[]{top, below});
        assertEquals("Demo FM", ((TextView) recent.findViewById(R.id.stationNameTextView)).getText().toString());
    }

    @Test
    public void aRecordedMessageIsSentToTheStation() throws Exception {
        MainActivity main = playFirstStation();
        main.findViewById(R.id.recordMessageActivityButton).performClick();
        RecordMessageActivity record = AppDriver.follow(main, RecordMessageActivity.class, 5000);
        assertEquals("Demo FM", ((TextView) record.findViewById(R.id.recordStationTextView)).getText().toString());

        byte[] audio = record(record);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of main-looper time must show up as 00:05 in the elapsed-time label.
        assertEquals("Elapsed time: 00:05", record.timeRemainingTextView.getText().toString());

        long before = System.currentTimeMillis();
        record.findViewById(R.id.recordButton).performClick();
        assertTrue(AppDriver.waitFor(record::isFinishing, 10000));
        assertEquals("Your message was sent.", ShadowToast.getTextOfLatestToast());
        // Matches only files named recording-...-rid1.mp3; several can exist from earlier runs, so
        // the newest by modification time is taken.
        File[] received = new File("target/stubs/received").listFiles((dir, name) -> name.startsWith("recording-") && name.endsWith("-rid1.mp3"));
        File latest = Arrays.stream(received).max((a, b) -> Long.compare(a.lastModified(), b.lastModified())).get();
        // One second of slack allows for file systems that keep modification times only to the
        // second.
        assertTrue(latest.lastModified() >= before - 1000);
        assertArrayEquals(audio, Files.readAllBytes(latest.toPath()));
    }

    @Test
    public void aMessageTheStationRefusesAfterTheTimeLimitShowsItsReason() throws Exception {
        RecordMessageActivity record = Robolectric.buildActivity(RecordMessageActivity.class).setup().get();
        record(record);
        // No second tap is made: after 16 seconds of looper time, the send that the status reports
        // has to start from the activity itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        TextView status = record.findViewById(R.id.recordStatusTextView);
        // Without the settings there is no recording key, which the station checks.
        assertTrue(AppDriver.waitFor(() -> status.getText().toString().startsWith("Your message could not be sent."), 10000));
        assertEquals("Your message could not be sent. Invalid client key", status.getText().toString());
    }

    // Starts recording. The host's encoder writes to the recorder's output what its format holds:
    // AAC frames (ADTS sync word) for AAC_ADTS, an "ftyp" box first for MPEG_4.
    private static byte[] record(RecordMessageActivity record) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record.findViewById(R.id.recordButton).performClick();
        // The activity keeps its recorder in a private field, so reflection is the only way to
        // reach its shadow's output path and format.
        Field field = RecordMessageActivity.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(record));
        // 4000 bytes with a sync pair every 200 bytes, giving 20 frame starts; i + 1 is at most
        // 3801, so it stays in range.
        byte[] audio = new byte[4000];
        for (int i = 0; i < audio.length; i += 200) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xF1;
        }
        // For MPEG_4 the first 12 bytes are replaced, so the sync pair at offset 0 is overwritten.
        if (recorder.getOutputFormat() == MediaRecorder.OutputFormat.MPEG_4) System.arraycopy("\0\0\0\u0018ftypmp42".getBytes(), 0, audio, 0, 12);
        // The app reads this file when sending; the returned bytes let the caller compare them
        // with what the server received.
        Files.write(new File(recorder.getOutputPath()).toPath(), audio);
        return audio;
    }

    @Test
    public void aRecordingStoppedBeforeAnyAudioIsNotSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordMessageActivity record = Robolectric.buildActivity(RecordMessageActivity.class).setup().get();
        // Two taps with no file written, so the recorder has produced nothing when it stops; the
        // button must go back to "Record".
        record.findViewById(R.id.recordButton).performClick();
        record.findViewById(R.id.recordButton).performClick();
        assertEquals("The recording was too short. Please try again.",
                ((TextView) record.findViewById(R.id.recordStatusTextView)).getText().toString());
        assertEquals("Record", ((TextView) record.findViewById(R.id.recordButton)).getText().toString());
    }
}

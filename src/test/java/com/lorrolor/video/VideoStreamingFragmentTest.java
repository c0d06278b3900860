/*
 * Tests the live video tab. play() opens the app with its first tab set to "videolive" and checks
 * the tab's description text. It then presses play and builds VideoViewActivity from the intent
 * the main activity started. Each test then calls the video view's listeners by hand. A prepared
 * callback must start playback and hide the buffering dialog. An error must show an alert that
 * finishes the activity once confirmed.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.radio.OwnerTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamingFragmentTest {

    /** Opens the live video tab and presses its play button, returning the video screen it opens. */
    private static VideoViewActivity play() throws Exception {
        MainActivity main = OwnerTabs.open("videolive");
        // OwnerTabs.select waits for the page to settle and returns the tab's fragment, or fails
        // if no such fragment exists.
        VideoStreamingFragment live = OwnerTabs.select(main, 0, VideoStreamingFragment.class);
        assertEquals("Official app of Demo Artist: music, mixes, radio, videos and events.",
                ((android.widget.TextView) live.getView().findViewById(R.id.titleDescWebView)).getText().toString());
        live.getView().findViewById(R.id.playButton).performClick();
        // The intent the play button started is taken from the shadow and built by hand, because
        // Robolectric records started activities without launching them.
        Intent video = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
    }

    @Test
    public void theLiveVideoPlaysOnceBuffered() throws Exception {
        VideoViewActivity activity = play();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.VideoView));
        assertEquals(activity.getString(R.string.VideoLiveURL), video.getVideoURIString());
        // The latest dialog right after opening is the buffering progress dialog, which must still
        // be showing before the prepared callback.
        ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());

        activity.mediacontroller.setMediaPlayer(activity.videoview); // as the platform's VideoView does on opening
        // A null player is passed to onPrepared. The expected START state shows that the prepared
        // handler starts the video, and the buffering dialog must be gone afterwards.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(!buffering.isShowing());
    }

    @Test
    public void aStreamThatFailsSaysSoAndCloses() throws Exception {
        VideoViewActivity activity = play();
        // 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN and -1004 is MEDIA_ERROR_IO, as the platform
        // reports a stream that cannot be read.
        shadowOf((VideoView) activity.findViewById(R.id.VideoView)).getOnErrorListener().onError(null, 1, -1004);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An error occurred.  Please try again.", String.valueOf(shadowOf(dialog).getMessage()));
        assertTrue(!activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click queued on the main looper before checking that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Plays the live stream URL from the VideoLiveURL string resource in a VideoView with a
 * MediaController. A progress dialog that can't be cancelled stays up until the player is prepared
 * or fails. On failure an alert's OK button closes the activity.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorrolor.R;

public class VideoViewActivity extends Activity {

    VideoView videoview;
    MediaController mediacontroller;
    ProgressDialog pDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview_main);

        String sVideoURL = getResources().getString(R.string.VideoLiveURL);
        Log.v(getClass().getSimpleName(), "Video URL: " + sVideoURL);

        videoview = findViewById(R.id.VideoView);

        pDialog = new ProgressDialog(VideoViewActivity.this);
        // Set progressbar title
        pDialog.setTitle(getResources().getString(R.string.app_name) + " - LIVE");

        // Set progressbar message
        pDialog.setMessage("Buffering...");
        pDialog.setIndeterminate(false);
        // The dialog can't be cancelled, so only onPrepared, onError or onDestroy dismiss it.
        pDialog.setCancelable(false);
        pDialog.show();

        // Parse or setup failures are logged, and the activity stays open.
        try {
            mediacontroller = new MediaController(VideoViewActivity.this);
            mediacontroller.setAnchorView(videoview);

            Uri videoUri = Uri.parse(sVideoURL);
            videoview.setMediaController(mediacontroller);
            videoview.setVideoURI(videoUri);

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
        videoview.requestFocus();

        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
                pDialog.dismiss();
                videoview.start();
                // Shows the playback controls for 10000 ms, which is ten seconds.
                mediacontroller.show(10000);

            }
        });
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                pDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoViewActivity.this);
                builder.setTitle("Error").setMessage("An error occurred.  Please try again.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-showing dialog before the activity goes away keeps its window from
        // outliving the activity. A failing stopPlayback is only logged.
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        try { 
            if (videoview != null) videoview.stopPlayback();
		} catch (Exception ex) {
			Log.d(this.getClass().getSimpleName(), "Error OnDestroy");
		}
        super.onDestroy();
    }
}

package com.lorrolor.music;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.util.async.ApiConstants;
import com.lorrolor.util.async.ApiResponse;
import com.lorrolor.util.async.AsyncSubmitMp3RecordingCall;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Records a short voice message for a radio station and sends it to the station. Pressing the
 * button starts MediaRecorder on the microphone and the 16 second timer
 * (RecordMessageActivityStartRecordingTimerClosure), which shows the elapsed time in
 * timeRemainingTextView and calls stopMediaRecording when it runs out. Stopping, by the button or
 * the timer, uploads the recording with AsyncSubmitMp3RecordingCall. The station is the single
 * station from the settings when the "isSingleStation" extra is true, otherwise the station
 * selected in the radio FeedAccount.
 */
public class RecordMessageActivity extends BVActivity {

    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 200;
    // The id MoreFragment gives the settings' single station.
    private static final String SINGLE_STATION_RID = "1";

    // Written by the timer closure on every tick.
    public TextView timeRemainingTextView;

    private Button recordButton;
    private TextView statusTextView;
    private ProgressBar progressBar;

    private MediaRecorder mediaRecorder;
    private CountDownTimer recordingTimer;
    private File recordingFile;
    private boolean isRecording = false;

    private String stationName = "";
    private String rid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_message);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Record a Message");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        timeRemainingTextView = findViewById(R.id.timeRemainingTextView);
        statusTextView = findViewById(R.id.recordStatusTextView);
        progressBar = findViewById(R.id.recordProgressBar);
        recordButton = findViewById(R.id.recordButton);

        setStation(getIntent().getBooleanExtra("isSingleStation", false));
        TextView stationTextView = findViewById(R.id.recordStationTextView);
        stationTextView.setText(stationName);

        timeRemainingTextView.setText(String.format(getString(R.string.elapsed_time), "00:00"));

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopMediaRecording();
                } else if (hasRecordPermission()) {
                    startMediaRecording();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
                }
            }
        });

        recordingFile = new File(getCacheDir(), "message_recording.aac");
    }

    private void setStation(boolean isSingleStation) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String settingsName = prefs.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));

        if (isSingleStation) {
            stationName = settingsName;
            rid = SINGLE_STATION_RID;
            return;
        }

        com.lorrolor.radio.FeedAccount radio = com.lorrolor.radio.FeedAccount.getInstance();
        int index = radio.getSelectionIndex();
        String[] titles = radio.getTitleArray();
        String[] ids = radio.getItemIDArray();
        stationName = (titles != null && index >= 0 && index < titles.length && titles[index] != null) ? titles[index] : settingsName;
        rid = (ids != null && index >= 0 && index < ids.length && ids[index] != null) ? ids[index] : "";
    }

    private boolean hasRecordPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_RECORD_AUDIO) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startMediaRecording();
        } else {
            Toast.makeText(this, "Recording needs access to the microphone.", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void startMediaRecording() {
        if (recordingFile.exists()) {
            recordingFile.delete();
        }
        // Android has no MP3 encoder, so the message is recorded as a raw AAC (ADTS) stream: MPEG
        // audio frames like MP3's, which the station's MP3 upload accepts, unlike an MPEG-4 file.
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Unable to start recording", e);
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(this, "Unable to start recording.", Toast.LENGTH_LONG).show();
            return;
        }
        isRecording = true;
        recordButton.setText("Stop and Send");
        statusTextView.setText("Recording...");

        // The closure writes the elapsed time as minutes and seconds of a Date counted from 0,
        // so it is formatted in UTC to keep the zone offset out.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        recordingTimer = new RecordMessageActivityStartRecordingTimerClosure(new Date(0), this, sdf);
        recordingTimer.start();
    }

    /**
     * Ends the recording, from the button or when the timer runs out, and sends it. A recording
     * too short to be finished is dropped.
     */
    public void stopMediaRecording() {
        if (!isRecording) {
            return;
        }
        boolean recorded = finishRecorder();
        if (recorded && recordingFile.length() > 0) {
            submitRecording();
        } else {
            recordingFile.delete();
            recordButton.setText("Record");
            statusTextView.setText("The recording was too short. Please try again.");
        }
    }

    // Stops the timer and the recorder; false when the recorder had no data to finish.
    private boolean finishRecorder() {
        isRecording = false;
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        boolean recorded = true;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when it is called right after start(), before any audio arrived.
                recorded = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        return recorded;
    }

    private void submitRecording() {
        recordButton.setEnabled(false);
        recordButton.setText("Record");
        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setText("Sending your message...");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String clientKey = prefs.getString("OWNER_RADIO_RECORDING_KEY", "");
        String clientSecret = CommonFunctions.getAPIKey(this, "BV_SECRET_KEY");

        new AsyncSubmitMp3RecordingCall(
                getResources().getString(R.string.userid),
                getResources().getString(R.string.username),
                rid,
                stationName,
                clientKey == null ? "" : clientKey,
                clientSecret,
                recordingFile.getAbsolutePath(),
                getCacheDir(),
                response -> recordingSubmitted(response)
        ).execute();
    }

    private void recordingSubmitted(ApiResponse<Void> response) {
        if (isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        recordButton.setEnabled(true);
        recordingFile.delete();

        if (response != null && response.getStatusCode() == ApiConstants.STATUS_SUCCESS) {
            Toast.makeText(this, "Your message was sent.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            String reason = (response != null && response.getStatus() != null && response.getStatusDescription() != null)
                    ? response.getStatusDescription() : "Please try again later.";
            statusTextView.setText("Your message could not be sent. " + reason);
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen while recording drops the recording instead of sending it.
        if (isRecording) {
            finishRecorder();
            recordingFile.delete();
            recordButton.setText("Record");
            statusTextView.setText("Recording cancelled.");
            timeRemainingTextView.setText(String.format(getString(R.string.elapsed_time), "00:00"));
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

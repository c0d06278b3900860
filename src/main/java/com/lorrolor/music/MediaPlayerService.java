package com.lorrolor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.lorrolor.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays one stream or file at a time with android.media.MediaPlayer. A start intent carries:
 * "url" (stream URL or file path, required), "metadata" (true for a live radio stream whose ICY
 * StreamTitle is polled and passed to updateMetadata), "mini_player" (true marks the mini player
 * open) and "notification_controls" (default true: the notification gets previous, play/pause
 * and next actions; false leaves it without actions). Loading, start, buffering, duration,
 * pause, stop, end and errors go to the delegate held by MediaPlayerController, always on the
 * main thread. The service registers itself with MediaPlayerController while it exists.
 * While playing it runs in the foreground with notification id 10, the id the delegates cancel.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Receives the service's callbacks. nextTrack and previousTrack are reached from the
     * notification's actions; delegates that have no track list keep the empty defaults.
     */
    public interface MediaPlayerServiceDelegate {
        void trackStartedLoading();

        void trackStartedPlaying();

        void trackPaused();

        void trackStopped();

        void trackEndedPlaying();

        void trackError(int what, int extra, String url);

        // Buffered share of the media, 0 to 100.
        void trackUpdated(int percent);

        // Duration in milliseconds; 0 or less when unknown, as for a live stream.
        void updateDuration(long duration);

        // The stream's current title; "" when the stream sends none.
        void updateMetadata(String title);

        default void nextTrack() {
        }

        default void previousTrack() {
        }
    }

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private static final int NOTIFICATION_ID = 10;
    private static final String CHANNEL_ID = "media_playback";
    private static final long METADATA_INTERVAL_MS = 10000;

    private static final String ACTION_TOGGLE = "com.lorrolor.music.MediaPlayerService.TOGGLE";
    private static final String ACTION_NEXT = "com.lorrolor.music.MediaPlayerService.NEXT";
    private static final String ACTION_PREVIOUS = "com.lorrolor.music.MediaPlayerService.PREVIOUS";

    private final IBinder binder = new LocalBinder();
    private Handler mainHandler;
    private MediaPlayer mediaPlayer;

    private String currentURL;
    private boolean preparing = false;
    private boolean prepared = false;
    private boolean paused = false;
    private boolean playerOpen = false;
    private int trackIndex = -1;
    // Kept across tracks and applied to each one as it starts.
    private float playbackSpeed = 1.0f;
    // FeedAccount's selection when the current URL was started; see isCurrentSelectionPlaying.
    private String selectionKey;

    private boolean metadataEnabled = false;
    private boolean notificationControls = true;
    private Timer metadataTimer;
    // Raised whenever polling stops, so a title fetched for an older stream is dropped.
    private int metadataGeneration = 0;
    private String lastTitle;

    //region Service

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        MediaPlayerController.getInstance().setMediaPlayerService(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_TOGGLE.equals(action)) {
            togglePlayPause();
        } else if (ACTION_NEXT.equals(action)) {
            MediaPlayerServiceDelegate delegate = getDelegate();
            if (delegate != null) delegate.nextTrack();
        } else if (ACTION_PREVIOUS.equals(action)) {
            MediaPlayerServiceDelegate delegate = getDelegate();
            if (delegate != null) delegate.previousTrack();
        } else {
            Bundle extras = intent.getExtras();
            String url = extras != null ? extras.getString("url") : null;
            boolean metadata = extras != null && extras.getBoolean("metadata", false);
            boolean miniPlayer = extras != null && extras.getBoolean("mini_player", false);
            boolean controls = extras == null || extras.getBoolean("notification_controls", true);
            startPlayback(url, metadata, miniPlayer, controls);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopMetadata();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        preparing = false;
        prepared = false;
        paused = false;
        removeForeground(true);
        if (MediaPlayerController.getInstance().getMediaPlayerService() == this) {
            MediaPlayerController.getInstance().setMediaPlayerService(null);
        }
        super.onDestroy();
    }

    //endregion

    //region Playback

    private void startPlayback(String url, boolean metadata, boolean miniPlayer, boolean controls) {
        stopMetadata();
        currentURL = url;
        metadataEnabled = metadata;
        notificationControls = controls;
        lastTitle = null;
        if (miniPlayer) {
            playerOpen = true;
        }
        // A live stream has no place in a track list, so its index is -1 and the delegates do not
        // advance when it ends; on-demand media takes the player's selection.
        trackIndex = metadata ? -1 : Math.max(0, FeedAccount.getInstance().getSelectionIndexPlayer());
        selectionKey = currentSelectionKey();

        preparing = true;
        prepared = false;
        paused = false;

        // A service started with startForegroundService has to enter the foreground at once.
        showNotification(true);

        if (url == null || url.trim().isEmpty()) {
            Log.e(getClass().getSimpleName(), "No url given to play");
            failed(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return;
        }

        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                // content:// and file:// URIs go through the content resolver.
                mediaPlayer.setDataSource(getApplicationContext(), uri);
            } else {
                // A plain path or an http(s) URL.
                mediaPlayer.setDataSource(url);
            }

            MediaPlayerServiceDelegate delegate = getDelegate();
            if (delegate != null) delegate.trackStartedLoading();

            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Unable to play " + url, e);
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            failed(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void failed(int what, int extra) {
        stopMetadata();
        preparing = false;
        prepared = false;
        paused = false;
        removeForeground(true);
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.trackError(what, extra, currentURL);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        prepared = true;
        paused = false;
        mp.start();
        if (playbackSpeed != 1.0f) {
            applyPlaybackSpeed();
        }
        showNotification(true);

        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.trackStartedPlaying();
            delegate.updateDuration(mp.getDuration());
        }
        // The delegate passes title, text and art to the controller when playback starts.
        updateNotification();

        if (metadataEnabled) {
            startMetadata();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.trackUpdated(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMetadata();
        paused = false;
        removeForeground(true);
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.trackEndedPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(getClass().getSimpleName(), "MediaPlayer error " + what + "/" + extra + " for " + currentURL);
        mp.reset();
        failed(what, extra);
        // Handled here, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Resumes a prepared, paused track and tells the delegate it plays again.
     */
    public void play() {
        if (mediaPlayer == null || !prepared) {
            Log.w(getClass().getSimpleName(), "play() without a prepared track");
            return;
        }
        if (!isPlaying()) {
            mediaPlayer.start();
        }
        paused = false;
        showNotification(true);
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.trackStartedPlaying();
        updateNotification();
        if (metadataEnabled) {
            startMetadata();
        }
    }

    private void pause() {
        if (!isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        paused = true;
        stopMetadata();
        removeForeground(false);
        showNotification(false);
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.trackPaused();
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Stops the loaded track and tells the delegate; nothing happens when no track is loaded.
     */
    public void stop() {
        if (mediaPlayer == null || !(prepared || preparing)) {
            return;
        }
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            mediaPlayer.reset();
        }
        stopMetadata();
        preparing = false;
        prepared = false;
        paused = false;
        removeForeground(true);
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.trackStopped();
    }

    /**
     * Returns the player to its idle state without telling the delegate.
     */
    public void reset() {
        stopMetadata();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        preparing = false;
        prepared = false;
        paused = false;
        removeForeground(true);
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Sets the speed, e.g. 1.5 for one and a half times; needs Android 6, older releases keep
     * normal speed.
     */
    public void setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || speed <= 0f) {
            Log.w(getClass().getSimpleName(), "Playback speed " + speed + " not supported");
            return;
        }
        playbackSpeed = speed;
        if (isPlaying()) {
            applyPlaybackSpeed();
        }
    }

    // Only while playing: on a paused player a new speed would start playback.
    private void applyPlaybackSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Unable to set playback speed " + playbackSpeed, e);
        }
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    //endregion

    //region State

    public boolean isPlaying() {
        if (mediaPlayer == null || !prepared) {
            return false;
        }
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    // Milliseconds; 0 while nothing is prepared.
    public int getDuration() {
        if (mediaPlayer == null || !prepared) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    // Milliseconds; 0 while nothing is prepared.
    public int getCurrentPosition() {
        if (mediaPlayer == null || !prepared) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public String getCurrentURL() {
        return currentURL;
    }

    /**
     * True while the media started for FeedAccount's current selection is loading or playing.
     * The selection is compared as it was when the media was started, so picking another track
     * in a list makes this false until that track is started.
     */
    public boolean isCurrentSelectionPlaying() {
        return isCurrentSelection() && (preparing || isPlaying());
    }

    /**
     * True while the media started for FeedAccount's current selection is prepared and paused.
     */
    public boolean isCurrentSelectionPaused() {
        return isCurrentSelection() && prepared && paused;
    }

    public boolean isCurrentDelegate(MediaPlayerServiceDelegate delegate) {
        return delegate != null && MediaPlayerController.getInstance().getDelegate() == delegate;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public boolean isPlayerOpen() {
        return playerOpen;
    }

    public void setPlayerOpen(boolean playerOpen) {
        this.playerOpen = playerOpen;
    }

    private boolean isCurrentSelection() {
        return selectionKey != null && selectionKey.equals(currentSelectionKey());
    }

    private static String currentSelectionKey() {
        FeedAccount account = FeedAccount.getInstance();
        return account.getAcctTypePlayer() + "|" + account.getJsonKeyPlayer() + "|"
                + account.getSelectionIndexPlayer() + "|" + account.getSelectionIndex() + "|"
                + account.getTrackIndex();
    }

    private MediaPlayerServiceDelegate getDelegate() {
        return MediaPlayerController.getInstance().getDelegate();
    }

    //endregion

    //region Notification

    /**
     * Rebuilds the playback notification from the controller's title, text and image. Only
     * loading or playing media has a notification, so a paused track is left without one.
     */
    public void updateNotification() {
        if (preparing || isPlaying()) {
            showNotification(true);
        }
    }

    private void showNotification(boolean foreground) {
        Notification notification = buildNotification();
        if (foreground) {
            try {
                startForeground(NOTIFICATION_ID, notification);
                return;
            } catch (RuntimeException e) {
                // From Android 14 the manifest must name the mediaPlayback service type;
                // without it the notification is still shown, just not as a foreground one.
                Log.e(getClass().getSimpleName(), "startForeground failed", e);
            }
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    @SuppressWarnings("deprecation")
    private void removeForeground(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        MediaPlayerController controller = MediaPlayerController.getInstance();
        String title = controller.getMediaTitle();
        if (title == null || title.isEmpty()) {
            title = getString(R.string.app_name);
        }
        boolean playing = preparing || isPlaying();

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(controller.getMediaText())
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        Bitmap img = controller.getImg();
        if (img != null) {
            builder.setLargeIcon(img);
        }

        // Tapping brings the app's task back to the front as the user left it.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, pendingIntentFlags()));
        }

        if (notificationControls) {
            builder.addAction(R.drawable.previous_flat, "Previous", actionIntent(ACTION_PREVIOUS, 1));
            if (playing) {
                builder.addAction(R.drawable.pause_flat, "Pause", actionIntent(ACTION_TOGGLE, 2));
            } else {
                builder.addAction(R.drawable.play_flat, "Play", actionIntent(ACTION_TOGGLE, 2));
            }
            builder.addAction(R.drawable.next_flat, "Next", actionIntent(ACTION_NEXT, 3));
            builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MediaPlayerService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    //endregion

    //region Stream metadata

    private void startMetadata() {
        stopMetadata();
        final String url = currentURL;
        final MetadataRetriever retriever = new MetadataRetriever();
        try {
            retriever.setStreamUrl(new URL(url));
        } catch (MalformedURLException e) {
            Log.e(getClass().getSimpleName(), "No metadata for " + url, e);
            return;
        }
        final int generation = metadataGeneration;
        metadataTimer = new Timer("MediaPlayerService-metadata", true);
        metadataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    retriever.refreshMeta();
                    final String title = retriever.getStreamTitle();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            publishMetadata(generation, title);
                        }
                    });
                } catch (IOException e) {
                    Log.w("MediaPlayerService", "Error retrieving stream metadata: " + e.getMessage());
                }
            }
        }, 0, METADATA_INTERVAL_MS);
    }

    private void stopMetadata() {
        metadataGeneration++;
        if (metadataTimer != null) {
            metadataTimer.cancel();
            metadataTimer = null;
        }
    }

    // Only a changed title reaches the delegate; a non-empty one also becomes the notification title.
    private void publishMetadata(int generation, String title) {
        if (generation != metadataGeneration || title.equals(lastTitle)) {
            return;
        }
        lastTitle = title;
        if (!title.isEmpty()) {
            MediaPlayerController.getInstance().setMediaTitle(title);
        }
        MediaPlayerServiceDelegate delegate = getDelegate();
        if (delegate != null) delegate.updateMetadata(title);
        updateNotification();
    }

    //endregion
}

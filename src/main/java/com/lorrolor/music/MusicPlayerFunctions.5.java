/*
 * Keeps the music player screen in step with the media player service and moves through the
 * current playlist. The service calls back when a track pauses, stops, buffers, ends, fails or
 * learns its duration, and each callback updates the play/pause buttons, the optional mini-player,
 * the seek bar, the time labels and the notification with id 10. When a track ends, nextTrack is
 * called. nextTrack and previousTrack read and write the selection index and in-item track index
 * held by the FeedAccount singleton, refresh the forward and backward buttons, and then load the
 * chosen track. Every view lookup goes through the activity field, so it must be set before any
 * callback runs.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;

/**
 * Serves as the delegate for several async tasks and for MediaPlayerService.
 * MediaPlayerController.getInstance() provides the shared service, and each use checks it for
 * null, since no service may exist yet.
 */
public class MusicPlayerFunctions implements SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate, MediaPlayerService.MediaPlayerServiceDelegate {
	
	/**
	 * Static, so every instance shares one repeat setting. When it is on, moving past the last
	 * item wraps to the first, and moving back from the first wraps to the last.
	 */
	private static boolean repeat;
	/**
	 * Created lazily by updateSeekBarProgress. new Handler() binds to the looper of the calling
	 * thread, so the first call must run on the UI thread.
	 */
	private Handler handler;
	private ProgressDialog loadingDialog;
    private BVActivity activity;
    /**
     * One-based position of the current track within the selected item. It only goes above 1 for
     * account types whose getTrackLength reports several tracks per item.
     */
    private int iTrack = 1;
    private boolean bNextTrack = false;
    private boolean bIgnoreRepeat = false;

    @Override
    public void trackPaused(){
        // The mini-player is treated as present when either the bMiniPlayer resource or the
        // OWNER_MINI_PLAYER preference is "Y", compared without regard to case. The null guard
        // keeps that comparison from throwing.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String sOwnerMiniPlayer = preferences.getString("OWNER_MINI_PLAYER", "");
        if (sOwnerMiniPlayer == null) {
            sOwnerMiniPlayer = "";
        }

        ImageButton btnPlayPause = (ImageButton) activity.findViewById(R.id.playPauseButton);
        // The bMusicPlayerLarge resource chooses the circular play icon only for an exact "Y",
        // while the mini-player flag is compared ignoring case.
        if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            btnPlayPause.setImageResource(R.drawable.play_flat_circle);
        } else {
            btnPlayPause.setImageResource(R.drawable.play_flat);
        }

        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")) {
            PlayPauseView btnPlayPause2 = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
            btnPlayPause2.Pause();
        }
        // Removes the notification with id 10, which every stop, pause, end and error path here
        // also cancels.
        NotificationManager mNM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(10);
        final SeekBar seekbar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
        if (seekbar == null) {
            return;
        }
        // While paused, dragging the seek bar can still move the playback position. trackStopped
        // removes this listener again.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls that updateSeekBarProgress makes, so
                // only real drags seek. Seeking also waits until the service reports isPrepared,
                // because getDuration is only used after that point.
                if (fromUser && MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared()) {
                    // Use fromUser to determine this is a user action
                    final int sec = (int) (((progress / 100.f) * MediaPlayerController.getInstance().getMediaPlayerService().getDuration()));
                    // Progress is treated as a percent of the duration. For example, progress 50
                    // on a 200000 ms track seeks to 100000 ms.
                    MediaPlayerController.getInstance().getMediaPlayerService().seekTo(sec);
                    updateSeekBarProgress();
                }
            }
        });
    }

    @Override
	public void trackStopped(){
        // Unlike trackPaused, every view and the NotificationManager are null-checked here, so
        // this callback tolerates a layout without the player views.
        Log.i(getClass().getSimpleName(), "trackStopped()");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String sOwnerMiniPlayer = preferences.getString("OWNER_MINI_PLAYER", "");
        if (sOwnerMiniPlayer == null) {
            sOwnerMiniPlayer = "";
        }

        ImageButton btnPlayPause = (ImageButton) activity.findViewById(R.id.playPauseButton);
        if (btnPlayPause != null) {
            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                btnPlayPause.setImageResource(R.drawable.play_flat_circle);
            } else {
                btnPlayPause.setImageResource(R.drawable.play_flat);
            }
        }

        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")) {
            final PlayPauseView playPauseView = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
            if (playPauseView != null) {
                playPauseView.Pause();
            }
        }
        final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(10);
        }
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            // Passing null detaches the drag-to-seek listener, so the seek bar no longer moves
            // playback after a stop.
            seekBar.setOnSeekBarChangeListener(null);
        }
	}

    @Override
	public void trackUpdated(int percent){
        // The percent reported by the service goes into the secondary progress, which draws
        // separately from the playback position set by updateSeekBarProgress.
        final SeekBar musicPlayerSeekbar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
        if (musicPlayerSeekbar != null) {
            musicPlayerSeekbar.setSecondaryProgress(percent);
        }
    }

    /**
     * Advances only while the service has a non-negative track index. trackError sets it to -1, so
     * a track that ends after a failure does not start the next one.
     */
    @Override
	public void trackEndedPlaying(){
        // Handle Repeat
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().getTrackIndex() >= 0){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String sOwnerMiniPlayer = preferences.getString("OWNER_MINI_PLAYER", "");
            if (sOwnerMiniPlayer == null) {
                sOwnerMiniPlayer = "";
            }

            ImageButton btnPlayPause = (ImageButton) activity.findViewById(R.id.playPauseButton);
            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                btnPlayPause.setImageResource(R.drawable.play_flat_circle);
            } else {
                btnPlayPause.setImageResource(R.drawable.play_flat);
            }

            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")) {
                PlayPauseView btnPlayPause2 = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
                btnPlayPause2.Pause();
            }
            NotificationManager mNM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null) {
                mNM.cancel(10);
            }
            // iTracks here is the last valid selection index, one less than the item count for the
            // current account type. This differs from nextTrack, where iTracks means the number of
            // tracks inside one item.
            int iTracks = 0;
            int iSelectionIndexPlayer = FeedAccount.getInstance().getSelectionIndexPlayer();
            // For SoundCloud, listen to one track at a time unless we select another
            // For AudioMack, read the JSONArray and listen to each track one at a time until we reach the end
            switch (FeedAccount.getInstance().getAcctTypePlayer()) {
                case AT_BLOGTALK:
                case AT_MUSICFEED:
                    // Feed accounts take the size of the list keyed by the feed URL, while the
                    // JSON and AudioMack types take the length of the matching track array.
                    iTracks = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).size() - 1;
                    break;
                case AT_MUSICFEED2:
                    iTracks = FeedAccount.getInstance().getFeedItems2().size() - 1;
                    break;
                case AT_AUDIOMACK:
                    iTracks = FeedAccount.getInstance().getAmTrackArray().length() - 1;
                    break;
                case AT_AUDIOMACK2:
                    iTracks = FeedAccount.getInstance().getAmTrackArray2().length() - 1;
                    break;
                case AT_AUDIOMACK3:
                    iTracks = FeedAccount.getInstance().getAmTrackArray3().length() - 1;
                    break;
                case AT_AUDIOMACK4:
                    iTracks = FeedAccount.getInstance().getAmTrackArray4().length() - 1;
                    break;
                case AT_AUDIOMACK5:
                    iTracks = FeedAccount.getInstance().getAmTrackArray5().length() - 1;
                    break;
                case AT_AUDIOMACK_DICT:
                    iTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length() - 1;
                    break;
                case AT_JSONFEED:
                    iTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length() - 1;
                    break;
                default:
                    // Only this lookup is wrapped. On failure iTracks becomes -1, and the seek bar
                    // reset below is skipped whenever the selection index is not -1.
                    try {
                        iTracks = FeedAccount.getInstance().getScTrackArray().length() - 1;
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Error retrieving FeedAccount item: " + e);
                        iTracks = -1;
                    }
                    break;
            }
            // For example, with 5 items, index 4 and repeat off, the seek bar returns to 0.
            // nextTrack then takes its end-of-list return, so nothing new loads.
            if (iSelectionIndexPlayer == iTracks && !repeat) {
                // Last item reached without repeat: reset the seek bar
                ((SeekBar) activity.findViewById(R.id.seekBarPlayer)).setProgress(0);
            }
            // Go to next song
            nextTrack();
        }
	}

    @Override
	public void trackError(int what, int extra, String message){
        // The notification is cancelled first, so it is gone even if building the dialog throws
        // below.
        NotificationManager mNM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
            mNM.cancel(10);
        }
        try {
            // The alert is built inside try, so a failure to show it, such as a dialog theme
            // problem, is only printed and the rest of the cleanup still runs.
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" + what + "/" + extra + "/" + message +
                            "). \n\nPlease try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            // Collapse Mini-Player
                            if (FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE) {
                                collapseMiniPlayer();
                            }
                        }
                    }).show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        loadingDialog.dismiss();
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
            // A track index of -1 marks the failed state that trackEndedPlaying checks before
            // advancing.
            MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
        }
	}

    @Override
	public void updateDuration(long lDuration){
        // A zero or negative duration leaves the label untouched rather than showing 0:00.
        if (lDuration <= 0) {
            return;
        }
        // Splits milliseconds into minutes and seconds, with seconds zero-padded. For example,
        // 185000 ms is 185 s, which gives 3 minutes and 5 seconds, shown as "3:05".
        final long lSeconds = (lDuration / 1000) % 60;
        final long lMinutes = (lDuration / 1000) / 60;

        // Update TextView
        TextView textView = (TextView) activity.findViewById(R.id.timeLeftTextView);
        if (textView != null) {
            textView.setText("" + lMinutes + ":" + (lSeconds < 10 ? "0" + lSeconds : lSeconds));
        }
	}
	
	public void updateSeekBarProgress() {
        // Runs only while the service reports isPlaying. Each call posts the next one, so the
        // one-second loop ends by itself on the first tick after playback stops.
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying()){
            final long lElapsed = (long) (MediaPlayerController.getInstance().getMediaPlayerService().getCurrentPosition() / 1000);
            final long lSeconds = lElapsed % 60;
            final long lMinutes = lElapsed / 60;
            // The elapsed seconds become a double before dividing by whole duration seconds, so
            // the percent keeps its fraction until the int cast. For example, 45 s of a 180000 ms
            // track gives 45 / 180 * 100 = 25.
            final int iProgress = (int) ((double) lElapsed / (MediaPlayerController.getInstance().getMediaPlayerService().getDuration() / 1000) * 100.);

            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
            if (seekBar != null) {
                seekBar.setProgress(iProgress);
            }

            // Update TextView
            TextView textView = (TextView) activity.findViewById(R.id.timeElapsedTextView);
            // The elapsed label uses the same m:ss format as updateDuration, for example 125 s
            // shows as "2:05".
            textView.setText("" + lMinutes + ":" + (lSeconds < 10 ? "0" + lSeconds : lSeconds));
            // Continue to call after one second
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    updateSeekBarProgress();
                }
            };

            if (handler == null) {
                handler = new Handler();
            }
            // Posts a fresh Runnable each time, so every call started from here or from the seek
            // listener schedules its own one-second follow-up.
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Moves forward one step in this order. First it tries the next track within the current item,
     * then the next item, and then it either wraps to index 0 when repeat is on or stops at the
     * end. It writes the result to FeedAccount, refreshes the buttons and loads the track.
     */
    public void nextTrack() {
        // iSelectionCount is the number of items in the list for the current account type. iTracks
        // is how many tracks one item holds, and it is always 1 for the feed and default types.
        int iSelectionCount = 0, iTracks = 1;
        int iSelectionIndexPlayer = FeedAccount.getInstance().getSelectionIndexPlayer();
        bNextTrack = true;
        // For SoundCloud, listen to one track at a time unless we select another
        // For AudioMack, read the JSONArray and listen to each track one at a time until we reach the end
        switch (FeedAccount.getInstance().getAcctTypePlayer()) {
            case AT_BLOGTALK:
            case AT_MUSICFEED:
                iSelectionCount = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).size();
                iTracks = 1;
                break;
            case AT_MUSICFEED2:
                iSelectionCount = FeedAccount.getInstance().getFeedItems2().size();
                iTracks = 1;
                break;
            case AT_AUDIOMACK:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK2:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray2().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK3:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray3().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK4:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray4().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK5:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray5().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK_DICT:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_JSONFEED:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            default:
                iSelectionCount = FeedAccount.getInstance().getScTrackArray().length();
                iTracks = 1;
        }
        // For example, an AudioMack item with 3 tracks at iTrack 1 becomes iTrack 2 and keeps the
        // same selection index.
        if (iTrack < iTracks) {
            // More tracks within the current item
            iTrack++;
            bNextTrack = true;
        } else if (!bIgnoreRepeat && iSelectionIndexPlayer != iSelectionCount - 1 && repeat) {
            // Do nothing, go to next track
            bNextTrack = true;
            iTrack = 1;
            if (iTracks > 0) {
                bNextTrack = true;
            }
        } else {
            // Past the last track of the last item, repeat moves the index to 0. Without repeat
            // the method returns before writing anything to FeedAccount, so the button state and
            // loaded track stay as they were.
            if (iSelectionIndexPlayer == iSelectionCount - 1 && repeat) {
                // Loop back around
                iSelectionIndexPlayer = 0;
            } else if (iSelectionIndexPlayer == iSelectionCount - 1 && !repeat) {
                // Track has reached end
                return;
            } else {
                // The bound check keeps the index from moving past the item count.
                if (iSelectionIndexPlayer < iSelectionCount) {
                    // Move on to the next item
                    iTrack = 1;
                    iSelectionIndexPlayer++;
                }
            }
        }
        // The same index goes to both the general selection and the player selection, keeping them
        // equal once the player moves on its own.
        FeedAccount.getInstance().setSelectionIndex(iSelectionIndexPlayer);
        FeedAccount.getInstance().setSelectionIndexPlayer(iSelectionIndexPlayer);
        FeedAccount.getInstance().setTrackIndex(iTrack);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }

    /**
     * Mirrors nextTrack, but only needs the item count, because stepping back never enters the
     * tracks of the previous item. It steps iTrack down within the current item, or else moves to
     * the previous item, wrapping to the last one when repeat is on.
     */
    public void previousTrack() {
        int iSelectionCount = 0;
        int iSelectionIndexPlayer = FeedAccount.getInstance().getSelectionIndexPlayer();
        bNextTrack = true;
        // For SoundCloud, listen to one track at a time unless we select another
        // For AudioMack, read the JSONArray and listen to each track one at a time until we reach the end
        switch (FeedAccount.getInstance().getAcctTypePlayer()) {
            case AT_BLOGTALK:
            case AT_MUSICFEED:
                iSelectionCount = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).size();
                break;
            case AT_MUSICFEED2:
                iSelectionCount = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray().length();
                break;
            case AT_AUDIOMACK2:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray2().length();
                break;
            case AT_AUDIOMACK3:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray3().length();
                break;
            case AT_AUDIOMACK4:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray4().length();
                break;
            case AT_AUDIOMACK5:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray5().length();
                break;
            case AT_AUDIOMACK_DICT:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
                break;
            case AT_JSONFEED:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                break;
            default:
                iSelectionCount = FeedAccount.getInstance().getScTrackArray().length();
        }
        // For example, at iTrack 3 of an item this goes to iTrack 2 and keeps the same item.
        if (iTrack > 1) {
            // More tracks (AudioMack)
            iTrack--;
            bNextTrack = true;
        } else if (iSelectionIndexPlayer == 0 && repeat) {
            // Loop back around
            iSelectionIndexPlayer = iSelectionCount - 1;
        } else if (iSelectionIndexPlayer == 0 && !repeat) {
            // Track has reached end
            return;
        } else {
            // More tracks (SoundCloud)
            if (iSelectionIndexPlayer > 0) {
                iSelectionIndexPlayer--;
            }
        }
        FeedAccount.getInstance().setSelectionIndex(iSelectionIndexPlayer);
        FeedAccount.getInstance().setSelectionIndexPlayer(iSelectionIndexPlayer);
        FeedAccount.getInstance().setTrackIndex(iTrack);
        // Update Buttons
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }

    /**
     * Works out the same counts as nextTrack and dims each arrow exactly when the matching move
     * method would hit its no-repeat early return, so call it after every change to iTrack or the
     * selection index.
     */
    public void updatePreviousForwardButtons(){
        int iSelectionCount = 0, iTracks = 1;
        int iSelectionIndexPlayer = FeedAccount.getInstance().getSelectionIndexPlayer();
        // For SoundCloud, listen to one track at a time unless we select another
        // For AudioMack, read the JSONArray and listen to each track one at a time until we reach the end
        switch (FeedAccount.getInstance().getAcctTypePlayer()) {
            case AT_BLOGTALK:
            case AT_MUSICFEED:
                iSelectionCount = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).size();
                iTracks = 1;
                break;
            case AT_MUSICFEED2:
                iSelectionCount = FeedAccount.getInstance().getFeedItems2().size();
                iTracks = 1;
                break;
            case AT_AUDIOMACK:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK2:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray2().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK3:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray3().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK4:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray4().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK5:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArray5().length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK_DICT:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_JSONFEED:
                iSelectionCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                iTracks = FeedAccount.getInstance().getTrackLength();
                break;
            default:
                iSelectionCount = FeedAccount.getInstance().getScTrackArray().length();
                iTracks = 1;
        }
        // The forward arrow is disabled only on the last item, at or past its last track, with
        // repeat off. For example, with 5 items, index 4, iTrack 3 and a track length of 3, it
        // shows next_flat_disabled.
        if (iSelectionIndexPlayer == iSelectionCount - 1 && iTrack >= iTracks &&  !repeat) {
            ((ImageButton) activity.findViewById(R.id.forwardButton)).setImageResource(R.drawable.next_flat_disabled);
        } else {
            ((ImageButton) activity.findViewById(R.id.forwardButton)).setImageResource(R.drawable.next_flat);
        }
        // The backward arrow is disabled only on the first item, at its first track, with repeat
        // off, which is the case where previousTrack returns without moving.
        if (iSelectionIndexPlayer == 0 && iTrack == 1 && !repeat) {
            ((ImageButton) activity.findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
        } else {
            ((ImageButton) activity.findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
        }
    }
	

}

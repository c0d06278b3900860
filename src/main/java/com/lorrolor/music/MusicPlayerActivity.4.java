/*
 * Drives the music player screen from callbacks sent by the media player service, keeping the
 * play/pause button, seek bar, duration label and playback notification (id 10) in step with
 * playback state. A seek listener is attached only when playback pauses and removed when it stops,
 * so dragging the bar moves playback only in those windows. When a track ends, the active feed
 * type of the shared FeedAccount gives the track count, which decides whether the seek bar resets
 * before the next track starts. An error resets the service and marks the track index -1, which
 * makes later end-of-track callbacks do nothing. Sharing builds its text from the shown title,
 * artist and permalink, plus the album art bitmap or a downloaded copy of it.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;

public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
    /**
     * Dismissed in trackError; it must be assigned before an error callback arrives.
     */
    private ProgressDialog loadingDialog;
    /**
     * Fallback source for share artwork, used only when the album image view holds no bitmap; null
     * or empty means share without downloading.
     */
    private String strImageURL = null;
    private String sTitle, sArtist, sPermalink;
    /**
     * Compared against FeedAccount's track length in shareItem to decide whether the
     * song-or-mixtape choice is offered.
     */
    private int iTrack = 1;
    /**
     * Static, so the setting is shared by every instance of this activity; when true, finishing
     * the last track does not reset the seek bar.
     */
    private static boolean repeat = false;

    //region MediaPlayerServiceDelegate
    @Override
    public void trackPaused() {
        // The large layout flag picks the circular play icon; any value other than "Y" uses the
        // flat icon.
        ImageButton playPauseButton = (ImageButton)findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")){
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        }else{
            playPauseButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            // The playback notification is always posted and cancelled under id 10, so cancelling
            // here removes it while paused.
            notificationManager.cancel(10);
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarPlayer);
        if (seekBar == null) return;
        // The listener is installed only on pause, and trackStopped removes it again.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips changes made in code, such as setProgress(0) in
                // trackEndedPlaying, so only real drags seek, and only while a selection is
                // loaded.
                if (fromUser && (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPlaying() || MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused())){
                    // Progress is a percentage of the track: at progress 25 on a 200000 ms track
                    // this seeks to 50000 ms.
                    int iSeekValue = (int)(progress / 100.0f * MediaPlayerController.getInstance().getMediaPlayerService().getDuration());
                    MediaPlayerController.getInstance().getMediaPlayerService().seekTo(iSeekValue);
                    updateSeekBarProgress();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    @Override
    public void trackUpdated(int iProg) {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarPlayer);
        // The secondary bar shows the buffered amount, leaving the primary progress to the
        // playback position.
        if (seekBar != null) seekBar.setSecondaryProgress(iProg);
    }
    @Override
    public void updateDuration(long duration) {
        // Zero or negative durations are ignored, so the label keeps its previous text.
        if (duration <= 0) return;

        // Milliseconds become m:ss with no hour field: 125000 ms gives 2:05, and 3725000 ms gives
        // 62:05.
        long seconds = (duration  / 1000) % 60;
        long minutes = (duration  / 1000) / 60;

        if (findViewById(R.id.timeLeftTextView) != null)
            ((TextView)findViewById(R.id.timeLeftTextView)).setText(new StringBuilder().append(minutes).append(":").append(seconds < 10 ? "0" + seconds : seconds).toString());
    }
    @Override
    public void trackEndedPlaying() {
        // trackError sets the index to -1, so an end callback that follows an error neither
        // advances nor touches the UI.
        if (MediaPlayerController.getInstance().getMediaPlayerService().getTrackIndex() < 0) return;

        ImageButton playPauseButton = (ImageButton)findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")){
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        }else{
            playPauseButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the other callbacks, this cancel has no null check on the manager.
        notificationManager.cancel(10);

        int iCount = 0;
        // Each account type keeps its tracks in a different store, so the count comes from the one
        // matching the active feed; any type not listed counts the SoundCloud array.
        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_BLOGTALK:
            case AT_MUSICFEED: iCount = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).size(); break;
            case AT_MUSICFEED2: iCount = FeedAccount.getInstance().getFeedItems2().size(); break;
            case AT_AUDIOMACK: iCount = FeedAccount.getInstance().getAmTrackArray().length(); break;
            case AT_AUDIOMACK2: iCount = FeedAccount.getInstance().getAmTrackArray2().length(); break;
            case AT_AUDIOMACK3: iCount = FeedAccount.getInstance().getAmTrackArray3().length(); break;
            case AT_AUDIOMACK4: iCount = FeedAccount.getInstance().getAmTrackArray4().length(); break;
            case AT_AUDIOMACK5: iCount = FeedAccount.getInstance().getAmTrackArray5().length(); break;
            case AT_AUDIOMACK_DICT: iCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length(); break;
            case AT_JSONFEED: iCount = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length(); break;
            default: iCount = FeedAccount.getInstance().getScTrackArray().length(); break;
        }

        // Turns the count into the last valid index: with 5 tracks, iCount becomes 4.
        iCount--;

        // This local shadows the iTrack field, so the field is left unchanged here.
        int iTrack = FeedAccount.getInstance().getSelectionIndex();
        // On the last track with repeat off the seek bar goes back to 0; with 5 tracks and
        // selection 4 it resets, while selection 2 keeps its position.
        if (iTrack == iCount && !repeat){
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
            seekBar.setProgress(0);
        }

        // Called whether or not the last track was reached.
        nextTrack();
    }
    @Override
    public void trackError(int what, int extra, final String errorMsg) {
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel the notification first so nothing stays posted for audio that failed.
        if (notificationManager != null) notificationManager.cancel(10);

        try{
            //reset MPS
            MediaPlayerController.getInstance().getMediaPlayerService().reset();

            final MusicPlayerActivity activity = this;
            // The message carries the player's what and extra codes and the error text, e.g.
            // "(1/-1004/...)".
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" + what + "/" + extra + "/" + errorMsg + "). \n\nPlease try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //for listenlive, do nothing, just reset
                            if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        }catch (Exception ex){
            ex.printStackTrace();
        }


        loadingDialog.dismiss();
        // Marks no current track, which trackEndedPlaying checks before advancing.
        MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
    }
    @Override
    public void trackStopped() {
        Log.i(this.getClass().getSimpleName(), "trackStopped()");
        ImageButton playPauseButton = (ImageButton)findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")){
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        }else{
            playPauseButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            notificationManager.cancel(10);
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarPlayer);
        // Detaching the listener means drags made while stopped no longer seek.
        if (seekBar != null) seekBar.setOnSeekBarChangeListener(null);
    }

    //endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The song requests entry appears only for a live stream account whose stored preference
        // is "Y" in any case; the empty default leaves it out.
        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE && PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_SONG_REQUESTS", "").equalsIgnoreCase("Y")){
            inflater.inflate(R.menu.song_requests_link_menu, menu);
        }
        // The standard player menu is always inflated, after the optional song requests menu.
        inflater.inflate(R.menu.music_player_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
        int id = item.getItemId();
        // The home button closes the player; every item still falls through to the superclass
        // handler.
        if (id == android.R.id.home) { finish(); }
        else if (id == R.id.shareButtonMenu) { shareItem(); }
        else if (id == R.id.action_song_requests_link_menu){ launchSongRequests(null); }

        return super.onOptionsItemSelected(item);
    }

    //region Share
    private void shareItem(){
        // The stored preference can turn on mixtape sharing even when the bundled resource flag is
        // off.
        final String strMixtapeList = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_MIXTAPE_LIST", "");

        // The choice between song and mixtape is offered only when iTrack is below the account's
        // track length; otherwise the whole-item share below runs directly.
        if ((getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") || strMixtapeList.equalsIgnoreCase("Y")) && FeedAccount.getInstance().getTrackLength() > iTrack) {
            final MusicPlayerActivity activity = this;
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Share Options")
                    .setMessage("Would you like to share this song or the entire mixtape?")
                    .setNegativeButton("Song", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The song option shares the title currently shown on screen, which
                            // can differ from sTitle, and prefixes the artist when one is set,
                            // e.g. "Artist - Song".
                            final String sSongTitle = (String) ((TextView) findViewById(R.id.titleTextViewPlayer)).getText();
                            final String sShareText = (sArtist != null && !sArtist.equalsIgnoreCase("")) ? sArtist + " - " + sSongTitle : sSongTitle;

                            ImageView imgView = (ImageView) findViewById(R.id.albumImageView);
                            Bitmap bm = null;
                            try {
                                if (imgView != null) {
                                    // The cast throws when the image holds some other drawable
                                    // type; that is caught and leaves bm null so the URL fallback
                                    // can run.
                                    BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
                                    if (drawable != null) bm = drawable.getBitmap();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // With no bitmap on screen but an artwork URL, sharing waits until the
                            // image has downloaded and shares inside the callback; otherwise it
                            // shares at once with bm, which may still be null.
                            if (bm == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                                DownloadImageTask task = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView imageView, Bitmap Bitmap) {
                                        ShareItem shareItem = new ShareItem((Activity) activity);
                                        shareItem.setArtist(sArtist);
                                        shareItem.setSong(sSongTitle);
                                        // Only the song share applies the custom caption and its
                                        // maximum length taken from string resources.
                                        shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
                                        shareItem.Share(sShareText, sPermalink, Bitmap);
                                    }
                                });
                                task.execute(new String[]{strImageURL});
                            } else {
                                ShareItem shareItem = new ShareItem(activity);
                                shareItem.setArtist(sArtist);
                                shareItem.setSong(sSongTitle);
                                shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
                                shareItem.Share(sShareText, sPermalink, bm);
                            }
                        }
                    })
                    .setPositiveButton("Mixtape", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The mixtape option shares sTitle rather than the on-screen title.
                            String sShareText = sTitle;
                            if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
                                sShareText = sArtist + " - " + sShareText;
                            }
                            // Copied into a final local so the download callback below can read
                            // it.
                            final String sShareTextFinal = sShareText;

                            ImageView imgView = (ImageView) findViewById(R.id.albumImageView);
                            Bitmap bm = null;
                            try {
                                if (imgView != null) {
                                    BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
                                    if (drawable != null) bm = drawable.getBitmap();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (bm == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                                DownloadImageTask task = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView imageView, Bitmap Bitmap) {
                                        ShareItem shareItem = new ShareItem((Activity) activity);
                                        shareItem.setArtist(sArtist);
                                        shareItem.setSong(sTitle);
                                        shareItem.Share(sShareTextFinal, sPermalink, Bitmap);
                                    }
                                });
                                task.execute(new String[]{strImageURL});
                            } else {
                                ShareItem shareItem = new ShareItem(activity);
                                shareItem.setArtist(sArtist);
                                shareItem.setSong(sTitle);
                                shareItem.Share(sShareTextFinal, sPermalink, bm);
                            }
                        }
                    })
                    .show();
            } else {
                String sShareText = sTitle;
                if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
                    sShareText = sArtist + " - " + sShareText;
                }

                // For a live stream the on-screen title holds the current song while sTitle holds
                // the stream name.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
                    TextView titleTextView = (TextView)findViewById(R.id.titleTextViewPlayer);
                    if (titleTextView != null) {
                        sShareText = (String) titleTextView.getText();
                        // When the two differ the text becomes "#np <song> on <stream>"; when they
                        // match, only the title is shared.
                        if (!sShareText.equalsIgnoreCase(sTitle)) sShareText = "#np " + (String) titleTextView.getText() + " on " + sTitle;
                    }
                }

                ImageView imgView = null;
                Bitmap bm = null;
                try {
                    // The lookup sits inside the try, so a failed cast to BitmapDrawable is logged
                    // and bm stays null.
                    imgView = (ImageView)findViewById(R.id.albumImageView);
                    if (imgView != null) {
                        BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
                        if (drawable != null) {
                            bm = drawable.getBitmap();
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                // Same rule as the dialog options: download the artwork only when nothing is shown
                // and a URL exists.
                if (bm == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                    final MusicPlayerActivity activity = this;
                    final String sShareTextFinal = sShareText;
                    DownloadImageTask task = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                        @Override
                        public void imageDownloadFinished(ImageView imageView, Bitmap Bitmap) {
                            ShareItem shareItem = new ShareItem(activity);
                            shareItem.setArtist(sArtist);
                            shareItem.setSong(sTitle);
                            shareItem.Share(sShareTextFinal, sPermalink, Bitmap);
                        }
                    });
                    task.execute(new String[]{strImageURL});
                } else {
                    ShareItem shareItem = new ShareItem(this);
                    shareItem.setArtist(sArtist);
                    shareItem.setSong(sTitle);
                    shareItem.Share(sShareText, sPermalink, bm);
                }
            }
    }
    //endregion

    @Override
    public void onBackPressed() {
        Log.i(this.getClass().getSimpleName(), "onBackPressed()");
        super.onBackPressed();
    }
    /**
     * Returns the status bar height in pixels as defined by the platform's "status_bar_height"
     * dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the dimension does not exist, so the result stays 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    public void retryButton_onclick(View view){
        ((Button)findViewById(R.id.retryButton)).setVisibility(View.INVISIBLE);
        // Hiding the button first stops a second tap from starting another load while this one is
        // in progress.
        loadCurrentTrack();
    }
}

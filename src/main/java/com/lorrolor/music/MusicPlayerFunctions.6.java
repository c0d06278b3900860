/*
 * Runs the per-track actions of a mini music player hosted by a BVActivity. It shows download
 * progress and swaps the download/trash button, and it checks and removes saved tracks in a local
 * SQLite Downloads table. It also starts MediaPlayerService with a resolved stream URL, shares the
 * current song or mixtape, and moves a bottom tab bar. Stream tasks report back through
 * playAudioMackStream, which starts playback and, when downloadAgain has set bAutoDownload, goes
 * on to downloadSong. The final icon passed to toggleDownloadProgress decides whether the button
 * next downloads or asks to delete. Most methods read the shared fields, including activity,
 * without null checks, so these must be set first.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

/**
 * Implements the delegate interfaces of the media service and the search, stream and download
 * tasks, so one instance receives all their results and keeps the track state they share.
 */
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
    /**
     * Host screen that supplies every view, resource, database, dialog and toast used here.
     */
    private BVActivity activity;

    /**
     * Shown by downloadAgain and dismissed only on the playback error path; it must be non-null
     * before downloadAgain runs.
     */
    private ProgressDialog loadingDialog;

    /**
     * shareItem offers the song/mixtape choice only when the feed's track length exceeds this;
     * with a length of 3 and iTrack 1 the dialog appears, with a length of 1 it does not.
     */
    private int iTrack = 1;

    /**
     * Title, artist and permalink feed the share text and link built in shareItem.
     */
    private String sTitle;
    private String sArtist;
    private String sPermalink;
    /**
     * Fallback stream source used by playAudioMackStream when the resolved URL is a SoundCloud
     * address without ".mp3".
     */
    private String sDownloadURL;

    /**
     * Key of the Downloads row and base name of the saved "<id>.mp3" and "<id>.jpg" files; also
     * the id sent to the stream task by downloadAgain.
     */
    private String currentTrackId = "";

    /**
     * When true, the next playAudioMackStream call starts a download right after it starts
     * playback.
     */
    private boolean bAutoDownload = false;

    /**
     * The value "SavedActivity" makes deleteItem close the player after a delay instead of
     * reloading the track.
     */
    private String sExtraOrigin = "";

    /**
     * Called with true while a download runs, which swaps the button for the spinner. With false
     * the button comes back and its click action is rebound from the icon id: the download icon
     * leads to downloadSong, the trash icon to promptDelete. Any other icon keeps the previous
     * listener but still becomes the button image.
     */
    @Override
    public void toggleDownloadProgress(boolean bToggle, int iSource) {
        try {
            View progressView = activity.findViewById(R.id.progressBarDownload);
            if (progressView != null) {
                final ProgressBar downloadProgress = (ProgressBar)progressView;
                final ImageButton downloadButton = (ImageButton)activity.findViewById(R.id.buyDownloadImageButton);

                // Returning here also skips refreshActivityContent, whereas a missing progress
                // view still reaches the refresh below.
                if (downloadButton == null) {
                    return;
                }

                if (bToggle) {
                    downloadButton.setVisibility(View.INVISIBLE);
                    downloadProgress.setVisibility(View.VISIBLE);
                } else {
                    downloadProgress.setVisibility(View.INVISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);

                    if (iSource == R.drawable.download_default) {
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                downloadSong();
                            }
                        });
                    } else if (iSource == R.drawable.trash_default) {
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                promptDelete();
                            }
                        });
                    }

                    downloadButton.setImageResource(iSource);
                }
            }

            // Refreshes the host screen after every toggle so lists can reflect the new download
            // state.
            if (activity != null) {
                activity.refreshActivityContent();
            }
        } catch (Exception ex) {
            // Any failure, such as a view that is not the expected type, is only logged and the
            // buttons are left as they were.
            ex.printStackTrace();
        }
    }

    /**
     * Reports whether a row for the id exists in Downloads. Any database error leaves the result
     * false, and the database is always closed.
     */
    private boolean isDownloaded(String sTrackId) {
        boolean bResult = false;

        SQLiteDatabase db = null;

        String sOwnerPreference = PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_ALLOW_SAVED", "");

        // Saving must be enabled: the resource string must be exactly "Y", or the owner preference
        // must be "Y" in any case. For example, allowSaved "N" with an empty preference returns
        // false without opening the database.
        if (!activity.getResources().getString(R.string.allowSaved).equals("Y") && !sOwnerPreference.equalsIgnoreCase("Y")) {
            return false;
        }

        try {
            db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
            // Both tables are created if absent, so the query works on a first run before anything
            // has been saved.
            db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
            db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

            String sQuery = "SELECT downloadId FROM Downloads WHERE downloadId = ?";

            Log.i(this.getClass().getSimpleName(), "SQL: " + sQuery);
            // The id is bound as a parameter; a null id becomes the text "null" through
            // String.valueOf(Object).
            Cursor c = db.rawQuery(sQuery, new String[]{String.valueOf(sTrackId)});

            // downloadId is the primary key, so the count is 0 or 1.
            if (c == null || c.getCount() <= 0) {
                bResult = false;
            } else {
                bResult = true;
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch(SQLException se) {
            se.printStackTrace();
        } catch(OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        Log.i(this.getClass().getSimpleName(), "isDownloaded: " + bResult);
        return bResult;
    }

    /**
     * Asks before deleting; only the Delete button runs deleteItem, and Cancel just dismisses the
     * dialog.
     */
    private void promptDelete() {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);

        // Uses localized resource text, with fixed English text as the fallback.
        String sTitle = (activity != null) ? activity.getResources().getString(R.string.dlgDeleteSongTitle) : "Delete Song";
        String sMessage = (activity != null) ? activity.getResources().getString(R.string.dlgDeleteSongMessage) : "Are you sure you want to delete this song?";

        adb.setTitle(sTitle);
        adb.setMessage(sMessage);
        
        adb.setPositiveButton("Delete", (dialog, which) -> deleteItem());

        adb.setNegativeButton("Cancel", (dialog, which) -> {

        });

        adb.show();
    }

    /**
     * Removes the saved track for currentTrackId: its Downloads row, the mp3 under the public
     * Downloads folder in a subfolder named after the package, and the "<id>.jpg" artwork in
     * app-private storage. For id "42" these are ".../<package>/42.mp3" and "42.jpg".
     */
    private void deleteItem() {
        SQLiteDatabase db = null;

        try {
            Toast.makeText(activity, "Deleting song...", Toast.LENGTH_SHORT).show();

            db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

            String sDelete = "DELETE FROM  Downloads where downloadId = ?;";
            Log.i(this.getClass().getSimpleName(), "SQL: " + sDelete);

            // The id is bound as a parameter, so a missing row simply deletes nothing.
            db.execSQL(sDelete, new Object[]{currentTrackId});

            String sFileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName() + "/" + currentTrackId + ".mp3";

            File fileDelete = new File(sFileLocation);
            if (fileDelete.exists()) {
                Log.v(this.getClass().getSimpleName(), "Deleted File: " + fileDelete.toString());
                // The boolean result of delete is ignored, so a file that cannot be removed fails
                // silently.
                fileDelete.delete();
            }

            // getFileStreamPath resolves the name inside the app's private files directory, unlike
            // the public mp3 path above.
            fileDelete = activity.getFileStreamPath(currentTrackId + ".jpg");
            if (fileDelete.exists()) {
                fileDelete.delete();
            }

            if (activity != null) {
                activity.refreshActivityContent();
            }
        } catch(SQLException se) {
            se.printStackTrace();
        } catch(OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // Runs even when deletion failed. When opened from the saved list, closeMiniPlayer runs
        // one second later on the main looper; otherwise the current track is reloaded.
        if (sExtraOrigin != null && sExtraOrigin.equals("SavedActivity")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeMiniPlayer();
                }
            }, 1000);
        } else {
            loadCurrentTrack();
        }
    }

    /**
     * Re-resolves the stream for currentTrackId using the CLIENT_ID_AM and CLIENT_SECRET_AM keys.
     * The result returns through playAudioMackStream, which, because of the flag set here, starts
     * playback and then calls downloadSong.
     */
    private void downloadAgain() {
        loadingDialog.show();
        bAutoDownload = true;

        String sClientId = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
        String sClientSecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");

        GetAudioMackStreamTask streamTask = new GetAudioMackStreamTask(this, sClientId, sClientSecret);
        streamTask.execute(new String[]{currentTrackId});
    }

    /**
     * Downloads whatever URL the media service currently has loaded, passing this object to
     * DownloadFileTask as its delegate. A null URL or unusable storage only shows a toast.
     */
    private void downloadSong() {
        String sURL = MediaPlayerController.getInstance().getMediaPlayerService().getCurrentURL();

        if (sURL != null) {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            // Both flags are true only in the MEDIA_MOUNTED state, so a read-only mount or any
            // other state is refused.
            if (mExternalStorageAvailable == false || mExternalStorageWriteable == false) {
                Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();

                    DownloadFileTask downloadFileTask = new DownloadFileTask(activity, this);
                    downloadFileTask.execute(new String[]{sURL});
                } catch (Exception ex) {
                    // This catch covers only creating and starting the task; failures inside the
                    // task itself are not reported here.
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(activity, "Failed to download track.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts playback of a resolved stream URL in MediaPlayerService. A null result throws at
     * contains and lands in the error dialog path.
     */
    @Override
    public void playAudioMackStream(String sResult) {
        try {
            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + sResult);

            // A SoundCloud result without ".mp3" is replaced by sDownloadURL after unescaping
            // slashes, removing quotes and swapping "/download" for "/stream". For example,
            // "a\/b\/download" becomes "a/b/stream".
            if (sResult.contains("soundcloud") && !sResult.contains(".mp3")) {
                sResult = sDownloadURL.replace("\\/", "/").replace("\"", "").replace("/download", "/stream");
                Log.i(this.getClass().getSimpleName(), "New Track URL: " + sResult);
            }

            // The extras tell the service which URL to play and that this playback comes from the
            // mini player without metadata.
            Intent svc = new Intent(activity, MediaPlayerService.class);
            svc.putExtra("url", sResult);
            svc.putExtra("metadata", false);
            svc.putExtra("mini_player", true);

            // From Android O on, starting a service from the background requires
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(svc);
            } else {
                activity.startService(svc);
            }

            // Log Analytics data
            CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));

            Log.i(this.getClass().getSimpleName(), "Auto Download: " + bAutoDownload);
            // The download begins only after the service has been started, and it reads the URL
            // from the service.
            if (bAutoDownload) {
                downloadSong();
            }
        } catch(Exception ex) {
            // The error dialog is posted to the UI thread so it works whatever thread delivered
            // the callback; OK collapses the player, and the loading dialog is dismissed at once.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Error")
                        .setMessage("There was an error loading the specified track. Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                collapseMiniPlayer();
                            }
                        })
                        .show();
                    loadingDialog.dismiss();
                }
            });

            ex.printStackTrace();
        }
    }

    /**
     * Shares the current track with album art. When the feed has more tracks than iTrack, the user
     * picks between the song and the whole mixtape; otherwise the single branch shares directly.
     */
    private void shareItem() {
        boolean bMixtapeValid = (FeedAccount.getInstance().getTrackLength()>iTrack) ? true : false;

        if (bMixtapeValid) {
            AlertDialog.Builder b;
            if (Build.VERSION.SDK_INT >= 21) {
                b = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                b = new AlertDialog.Builder(activity);
            }

            b.setTitle("Share Options")
             .setMessage("Would you like to share this song or the entire mixtape?")
             .setNegativeButton("Song", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TextView titleTextView = (TextView)activity.findViewById(R.id.titleTextViewPlayer);

                    // The song option takes its title from the on-screen player text, while the
                    // mixtape option uses sTitle.
                    String sSongTitle = (String)titleTextView.getText();

                    String sTweet = sSongTitle;
                    // Artist "A" and title "B" give "A - B"; a null or empty artist leaves just
                    // the title.
                    if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
                        sTweet = sArtist + " - " + sSongTitle;
                    }

                    Bitmap bitmap = null;
                    try {
                        ImageView albumImageView = (ImageView)activity.findViewById(R.id.albumImageView);
                        // Album art that is not a BitmapDrawable throws a ClassCastException that
                        // is caught, so the share goes out without an image.
                        BitmapDrawable drawable = (BitmapDrawable) albumImageView.getDrawable();
                        if (drawable != null) {
                            bitmap = drawable.getBitmap();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    ShareItem shareItem = new ShareItem(activity);
                    shareItem.setArtist(sArtist);
                    shareItem.setSong(sSongTitle);
                    shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
                    shareItem.Share(sTweet, sPermalink, bitmap);
                }
             })
             .setPositiveButton("Mixtape", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String sTweet = sTitle;
                    if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
                        sTweet = sArtist + " - " + sTitle;
                    }

                    Bitmap bitmap = null;
                    try {
                        ImageView albumImageView = (ImageView)activity.findViewById(R.id.albumImageView);
                        BitmapDrawable drawable = (BitmapDrawable) albumImageView.getDrawable();
                        if (drawable != null) {
                            bitmap = drawable.getBitmap();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    ShareItem shareItem = new ShareItem(activity);
                    shareItem.setArtist(sArtist);
                    shareItem.setSong(sTitle);
                    shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
                    shareItem.Share(sTweet, sPermalink, bitmap);
                }
             })
             .show();
        } else {
            String sTweet = sTitle;

            // Listen-live accounts share the on-screen title text with no artist prefix; other
            // account types use sTitle with the artist.
            if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE) {
                TextView v = (TextView)activity.findViewById(R.id.titleTextViewPlayer);
                if (v != null) {
                    sTweet = (String)v.getText();
                }
            } else {
                if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
                    sTweet = sArtist + " - " + sTitle;
                }
            }

            Bitmap bitmap = null;
            try {
                ImageView albumImageView = (ImageView)activity.findViewById(R.id.albumImageView);
                BitmapDrawable drawable = (BitmapDrawable) albumImageView.getDrawable();
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ShareItem shareItem = new ShareItem(activity);
            shareItem.setArtist(sArtist);
            shareItem.setSong(sTitle);
            shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
            shareItem.Share(sTweet, sPermalink, bitmap);
        }
    }

    /**
     * Collapses the sliding panel, then adds the bottom margin to the tab bar through
     * moveToolbar(true); this does nothing when there is no activity or panel.
     */
    private void collapseMiniPlayer() {
        if (activity != null) {
            if (activity.mMiniPlayer != null) {
                activity.mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                moveToolbar(true);
            }
        }
    }

    /**
     * Applies only when bToolbarBottom is "Y". With bOpen the tab bar's bottom margin becomes the
     * theme's action bar height in pixels, for example 56dp at density 2.0 gives 112 px; with
     * false, or if the attribute does not resolve, it is 0. The left, top and right margins are
     * always reset to 0.
     */
    public void moveToolbar(boolean bOpen) {
        if (activity.getResources().getString(R.string.bToolbarBottom).equalsIgnoreCase("Y")) {
            TabLayout tabLayout = (TabLayout)activity.findViewById(R.id.tabs);
            Log.i(this.getClass().getSimpleName(), "TabLayout: " + tabLayout);

            if (tabLayout != null) {
                int playerHeight = 0;
                if (bOpen) {
                    TypedValue tv = new TypedValue();
                    if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        playerHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                    }
                }

                Log.i(this.getClass().getSimpleName(), "Move Toolbar. Height = " + playerHeight);

                if (tabLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    Log.i(this.getClass().getSimpleName(), "mTabLayout = Linear Layout");
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, playerHeight);
                    // Setting the layout params again is what makes the new margin take effect;
                    // params of other layout types are left unchanged.
                    tabLayout.setLayoutParams(params);
                } else if (tabLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    Log.i(this.getClass().getSimpleName(), "mTabLayout = Relative Layout");
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tabLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, playerHeight);
                    tabLayout.setLayoutParams(params);
                }
            }
        }
    }
}

/*
 * Drives the in-app music player screen around the shared MediaPlayerController. It closes the
 * mini player, builds the options menu, reacts to stream metadata changes, fetches artwork, loads
 * stored mixtape songs and chooses which controls show. Metadata flows from updateMetadata into
 * the static updateSongImage, which may look the title up through iTunes search, update the album
 * views and media session, and log each title into a recently played map keyed by time. Most
 * methods reach views and preferences through the held activity and return quietly when it is
 * null. Flags equal to Y, taken from app resources or from stored owner preferences, turn features
 * such as the mini player, favorites and song requests on.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.SearchTask;
import com.lorrolor.auto.MediaBrowserUtils;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.sr.SongRequestActivity;
import com.soundcloud.api.Http;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate,
        SearchTask.SearchTaskDelegate,
        GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
        DownloadFileTask.DownloadFileTaskDelegate,
        GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
    /**
     * Written only by setNextTrack, so it holds whatever value the caller last passed.
     */
    private boolean bNextTrack = false;
    /**
     * The track that the favorite menu entry checks with isDownloaded. The entry's label and its
     * action both depend on this value.
     */
    private String currentTrackId = "";
    /**
     * Chooses between the two control sets in setPlayerControls. Podcasts get seek-style buttons
     * and a speed button, while other sources get track-skip and repeat buttons.
     */
    private boolean isAudioSourcePodcast = false;
    // Initialize Recently Played Map
    private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<Long, RecentlyPlayedModel>();
    /**
     * Every UI method reads views and preferences through this activity, and most of them do
     * nothing when it is null.
     */
    private BVActivity activity;

    /**
     * Tears the player down in a fixed order. The service is stopped, reset and flagged closed
     * before any UI changes, so the player is no longer open even if no activity is attached.
     */
    public void closeMiniPlayer() {
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
            MediaPlayerController.getInstance().getMediaPlayerService().stop();
            MediaPlayerController.getInstance().getMediaPlayerService().reset();
            MediaPlayerController.getInstance().getMediaPlayerService().setPlayerOpen(false);
        }

        if (activity != null) {
            moveToolbar(false);
            SlidingUpPanelLayout mMiniPlayer = activity.mMiniPlayer;

            // Clears the padding on the activity's main frame, and later on each pager fragment's
            // frame, so content fills the space the mini player had occupied.
            View view = activity.findViewById(R.id.mainFrame);
            if (view != null) {
                RelativeLayout layout = (RelativeLayout) view;
                layout.setPadding(0, 0, 0, 0);
            }
            view = activity.findViewById(R.id.pager);
            if (view != null) {
                ViewPager pager = (ViewPager) view;
                Fragment fragment = null;
                View mainView = null;
                // Looks pages up by the tag FragmentPagerAdapter gives its fragments, which is
                // "android:switcher:" plus the pager id, a colon and the page index. Any page that
                // is missing returns null and is passed over by the instanceof check.
                for (int iPage = 0; iPage <= pager.getChildCount(); iPage++) {
                    fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + iPage);
                    if (fragment instanceof Fragment) {
                        mainView = fragment.getView();
                    }
                    if (mainView != null) {
                        View mainFrame = mainView.findViewById(R.id.mainFrame);
                        if (mainFrame != null) {
                            // The cast is guarded because a page's mainFrame may not be a
                            // RelativeLayout. A failed cast is only logged, and the loop goes on
                            // to the next page.
                            try {
                                RelativeLayout layout = (RelativeLayout) mainFrame;
                                layout.setPadding(0, 0, 0, 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Removing the shadow and hiding playerLayout is the step that actually takes the mini
            // player off screen.
            if (mMiniPlayer != null) {
                mMiniPlayer.setShadowHeight(0);

                LinearLayout layout = activity.findViewById(R.id.playerLayout);
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the option list at the moment the menu opens, so the entries always reflect the
     * current preferences and favorite state. Favorites show when the allowSaved resource or
     * OWNER_ALLOW_SAVED is Y. Song requests show only for listen-live accounts whose
     * OWNER_SONG_REQUESTS is Y. Share and Close Player always appear, first and last.
     */
    private void showMiniPlayerMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Options");

        final String[] aOptions;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String ownerSaved = prefs.getString("OWNER_ALLOW_SAVED", "");
        boolean bShowSongRequests = false;

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE) {
            String ownerRequests = prefs.getString("OWNER_SONG_REQUESTS", "");
            if (ownerRequests.equalsIgnoreCase("Y")) {
                bShowSongRequests = true;
            }
        }

        if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
                ownerSaved.equalsIgnoreCase("Y")) {
            // The label is chosen once, when the menu is built. For example, a track not yet
            // downloaded shows "Set as Favorite".
            String btnSaveTitle = "Remove as Favorite";
            if (!isDownloaded(currentTrackId)) {
                btnSaveTitle = "Set as Favorite";
            }

            if (bShowSongRequests) {
                aOptions = new String[]{"Share", btnSaveTitle, "Request Song", "Close Player"};
            } else {
                aOptions = new String[]{"Share", btnSaveTitle, "Close Player"};
            }
        } else {
            if (bShowSongRequests) {
                aOptions = new String[]{"Share", "Request Song", "Close Player"};
            } else {
                aOptions = new String[]{"Share", "Close Player"};
            }
        }

        builder.setItems(aOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatches on the label text rather than the position, because the position of
                // each entry shifts with which options are present. Each case string must
                // therefore match the label exactly.
                switch (aOptions[which]) {
                    case "Share": {
                        shareItem();
                        break;
                    }
                    case "Set as Favorite":
                    case "Remove as Favorite": {
                        // Downloaded state is checked again at click time and decides the action
                        // on its own, independent of the label shown. A downloaded track prompts
                        // for deletion, and any other track is downloaded.
                        if (isDownloaded(currentTrackId)) {
                            promptDelete();
                        } else {
                            downloadSong();
                        }

                        break;
                    }
                    case "Request Song": {
                        launchSongRequests(null);
                        break;
                    }
                    case "Close Player": {
                        closeMiniPlayer();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    public void setNextTrack(boolean bNext) {
        bNextTrack = bNext;
    }

    @Override
    public void updateMetadata(String songTitle) {
        if (activity == null) {
            return;
        }

        String currentTitle = "";
        String titleText = "";
        boolean bFromDevice = false;

        TextView titleTextViewPlayer = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
        if (titleTextViewPlayer != null) {
            currentTitle = titleTextViewPlayer.getText().toString();
        }

        if (songTitle == null || songTitle.equalsIgnoreCase("")) {
            songTitle = com.lorrolor.radio.FeedAccount.getInstance().getCurrentTitle();
            bFromDevice = true;
        }

        titleText = songTitle;

        // The comparison ignores case, so a title differing only in case does not trigger a new
        // artwork lookup or recently played entry.
        if (!currentTitle.equalsIgnoreCase(titleText)) {
            Log.d(getClass().getSimpleName(), "Metadata Title has changed");
            // Passes the account's current station image, which updateSongImage shows first,
            // before any looked-up artwork replaces it.
            Bitmap metadataImg = com.lorrolor.radio.FeedAccount.getInstance()
                    .getImage(com.lorrolor.radio.FeedAccount.getInstance().getCurrentImage());
            ImageView view = null;
            if (activity != null) {
                view = activity.findViewById(R.id.albumImageView);
            }
            updateSongImage(songTitle, activity, false, view, metadataImg, bFromDevice, null, recentlyPlayedMap);
        }

        // The view updates are posted to the UI thread, which means this method may be called from
        // a background thread.
        final String finalTitleText = titleText;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    String miniPlayerOwner = prefs.getString("OWNER_MINI_PLAYER", "");
                    if (miniPlayerOwner == null) {
                        miniPlayerOwner = "";
                    }

                    // The mini player's text is updated only when the mini player is enabled,
                    // either by the bMiniPlayer resource or by the OWNER_MINI_PLAYER preference.
                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                            miniPlayerOwner.equalsIgnoreCase("Y")) {
                        TextView miniPlayerArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                        if (miniPlayerArtistName != null) {
                            miniPlayerArtistName.setText(finalTitleText);
                        }
                    }

                    TextView titleTextViewPlayer = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                    if (titleTextViewPlayer != null && !titleTextViewPlayer.getText().equals(finalTitleText)) {
                        titleTextViewPlayer.setText(finalTitleText);
                    }
                }
            }
        });
    }

    /**
     * Static, so callers without an instance can use it by passing their own view, media session
     * and map. If bCheckSettings is false, the method records the title without artwork and
     * returns early unless UPDATE_SONG_IMAGE is Y. If bCheckSettings is true, that preference
     * check is skipped. Results arrive asynchronously through RetrieveFeedTask, and a further
     * DownloadImageTask fetches the image.
     */
    public static void updateSongImage(final String songTitle, final BVActivity activity,
                                       boolean bCheckSettings, final ImageView view,
                                       final Bitmap stationImage,
                                       boolean bFromDevice,
                                       final MediaSession mediaSession,
                                       final HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap ) {
        if (!bCheckSettings) {
            if (activity == null) {
                return;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!sharedPref.getString("UPDATE_SONG_IMAGE", "").equalsIgnoreCase("Y")) {
                if (recentlyPlayedMap != null) {
                    recentlyPlayedMap.put(System.currentTimeMillis(), new RecentlyPlayedModel(songTitle, ""));
                }
                return;
            }
        }
        // Resets the views to the station image at once, so the previous song's artwork is not
        // left on screen while the lookup runs.
        if (activity != null && stationImage != null) {
            Log.d("MusicPlayerFunctions", "Reset Station Image");
            activity.runOnUiThread(() -> {
                view.setImageBitmap(stationImage);
                MediaPlayerController.getInstance().setImg(stationImage);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String miniPlayerOwner = prefs.getString("OWNER_MINI_PLAYER", "");
                if (miniPlayerOwner == null) {
                    miniPlayerOwner = "";
                }

                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                        miniPlayerOwner.equalsIgnoreCase("Y")) {
                    ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                    if (miniPlayerAlbum != null) {
                        miniPlayerAlbum.setImageBitmap(stationImage);
                    }
                }
            });
        }

        // Titles that come from the device, or that are empty, are never searched. The station
        // image set above is then the final artwork.
        if (bFromDevice || songTitle == null || songTitle.equalsIgnoreCase("")) {
            return;
        }

        String url;
        try {
            // The title is URL-encoded as UTF-8 and at most three results are requested. If
            // encoding fails, the method logs and returns without recording the title.
            url = "https://itunes.apple.com/search?limit=3&term=" + URLEncoder.encode(songTitle, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        new RetrieveFeedTask(strJSON -> {
            try {
                JSONObject jsonObject = new JSONObject(Http.formatJSON(strJSON));

                // Only the first result is used. A response without a "results" array throws
                // JSONException, which is logged, and no recently played entry is written.
                JSONArray array = jsonObject.getJSONArray("results");
                if (array.length() > 0) {
                    JSONObject item = array.getJSONObject(0);
                    // Asks for a larger image by rewriting the size in the URL. For example,
                    // ".../100x100bb.jpg" becomes ".../600x600bb.jpg". A result without an
                    // artworkUrl100 field throws and is logged.
                    String urlString = item.getString("artworkUrl100").replace("100x100", "600x600");

                    Log.d("MusicPlayerFunctions", "New artwork: " + urlString);
                    if (recentlyPlayedMap != null) {
                        recentlyPlayedMap.put(System.currentTimeMillis(), new RecentlyPlayedModel(songTitle, urlString));
                    }
                    if (mediaSession != null) {
                        // Starts from a copy of the current media's metadata and overwrites three
                        // fields. The artist becomes the current media's title, the title becomes
                        // the song, and the display icon becomes the artwork URL.
                        MediaMetadata metadata = new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
                                .putText(MediaMetadata.METADATA_KEY_ARTIST,
                                        MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
                                .putString(MediaMetadata.METADATA_KEY_TITLE, songTitle)
                                .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, urlString)
                                .build();
                        mediaSession.setMetadata(metadata);
                    }
                    if (view != null) {
                        // The download callback updates both the given view and the controller's
                        // stored image. When the mini player is enabled, it also updates the mini
                        // player's album view.
                        new DownloadImageTask(view, (imageView, result) -> {
                            imageView.setImageBitmap(result);
                            MediaPlayerController.getInstance().setImg(result);
                            if (activity != null) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                String miniPlayerOwner = prefs.getString("OWNER_MINI_PLAYER", "");
                                if (miniPlayerOwner == null) {
                                    miniPlayerOwner = "";
                                }

                                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                                        miniPlayerOwner.equalsIgnoreCase("Y")) {
                                    ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                    if (miniPlayerAlbum != null) {
                                        miniPlayerAlbum.setImageBitmap(result);
                                    }
                                }
                            }
                        }).execute(urlString);
                    }
                } else {
                    // Save track to recently played without artwork
                    Log.d("MusicPlayerFunctions", "No Metadata Image Found");
                    if (recentlyPlayedMap != null) {
                        recentlyPlayedMap.put(System.currentTimeMillis(), new RecentlyPlayedModel(songTitle, ""));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }, null, "", "", "").execute(url);
    }

    /**
     * Fills in an item's "tracks" array from the local Songs table, matching rows whose trackId
     * equals the item's id. Nothing happens if the item has no id or already has tracks, so a
     * repeated call does not query again. Each row becomes an object with song_id and title.
     * Errors are only logged, and in that case "tracks" is not added.
     */
    private void loadMixtapeSongs(JSONObject item) {
        if (item != null) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                if (!item.has("id")) {
                    return;
                }
                if (item.has("tracks")) {
                    return;
                }
                JSONArray tracks = new JSONArray();
                db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                String id = item.getString("id");
                String cmd = "SELECT songId, songTitle FROM Songs where trackId = ?";
                Log.i(getClass().getSimpleName(), "SQL: " + cmd);

                // The id is passed as a bound argument instead of being joined into the SQL text.
                cursor = db.rawQuery(cmd, new String[]{id});

                while (cursor.moveToNext()) {
                    JSONObject trackItem = new JSONObject();
                    trackItem.put("song_id", cursor.getString(0));
                    trackItem.put("title", cursor.getString(1));

                    tracks.put(trackItem);
                    Log.i(getClass().getSimpleName(), "Load Pending Song: " + cursor.getString(0));
                }
                item.put("tracks", tracks);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Shows or hides controls according to the account type and the podcast flag. Listen-live
     * accounts hide seeking, searching, buying and time display, and allow up to three lines of
     * title. INVISIBLE keeps a button's layout space while GONE removes it. The whole body is
     * wrapped in one try, so a failure at any step skips every update after it.
     */
    private void setPlayerControls() {
        try {
            boolean bListenLiveConfig = FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE;

            View buyDownload = activity.findViewById(R.id.buyDownloadButton);
            if (buyDownload != null) {
                buyDownload.setVisibility(View.GONE);
            }

            View seekBar = activity.findViewById(R.id.seekBarPlayer);
            if (seekBar != null) {
                seekBar.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
            }

            ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
            ImageButton fastForwardButton = (ImageButton) activity.findViewById(R.id.fastForwardButton);
            ImageButton rewindButton = (ImageButton) activity.findViewById(R.id.rewindButton);
            ImageButton forwardButton = (ImageButton) activity.findViewById(R.id.forwardButton);
            ImageButton backwardButton = (ImageButton) activity.findViewById(R.id.backwardButton);
            TextView playbackSpeedButton = (TextView) activity.findViewById(R.id.playbackSpeedButton);

            // For a podcast, the skip and repeat buttons are made INVISIBLE. The seek buttons show
            // unless the account is listen-live, and the speed button always shows.
            if (isAudioSourcePodcast) {
                if (forwardButton != null) {
                    forwardButton.setVisibility(View.INVISIBLE);
                }
                if (backwardButton != null) {
                    backwardButton.setVisibility(View.INVISIBLE);
                }
                if (repeatButton != null) {
                    repeatButton.setVisibility(View.INVISIBLE);
                }

                if (fastForwardButton != null) {
                    fastForwardButton.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
                }
                if (rewindButton != null) {
                    rewindButton.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
                }

                if ( playbackSpeedButton != null ) {
                    playbackSpeedButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (forwardButton != null) {
                    forwardButton.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
                }
                if (backwardButton != null) {
                    backwardButton.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
                }
                if (repeatButton != null) {
                    repeatButton.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
                }

                if (fastForwardButton != null) {
                    fastForwardButton.setVisibility(View.INVISIBLE);
                }
                if (rewindButton != null) {
                    rewindButton.setVisibility(View.INVISIBLE);
                }

                if ( playbackSpeedButton != null ) {
                    playbackSpeedButton.setVisibility(View.INVISIBLE);
                }
            }

            TextView titleTextViewPlayer = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
            if (titleTextViewPlayer != null) {
                titleTextViewPlayer.setMaxLines(bListenLiveConfig ? 3 : 1);
            }
            View artistTextViewPlayer = activity.findViewById(R.id.artistTextViewPlayer);
            if (artistTextViewPlayer != null) {
                artistTextViewPlayer.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
            }
            View layoutSearch = activity.findViewById(R.id.layoutSearch);
            if (layoutSearch != null) {
                layoutSearch.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
            }
            View buyFrame = activity.findViewById(R.id.buyFrame);
            if (buyFrame != null) {
                buyFrame.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
            }
            View timeLeftTextView = activity.findViewById(R.id.timeLeftTextView);
            if (timeLeftTextView != null) {
                timeLeftTextView.setVisibility(bListenLiveConfig ? View.GONE : View.VISIBLE);
            }
            TextView timeElapsedTextView = (TextView) activity.findViewById(R.id.timeElapsedTextView);
            timeElapsedTextView.setGravity(Gravity.CENTER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats itunes:duration as minutes and seconds. For most feeds the value is parsed as
     * HH:mm:ss and the hours are dropped. For example, "01:05:07" becomes "5:07". A null or empty
     * value is returned unchanged.
     */
    public String parseMediaDuration(Map<String, String> item) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String duration = item.get("itunes:duration");
        if (duration != null && !duration.equals("")) {
            try {
                // Feeds whose URL contains either of these two markers give the duration as a
                // plain number of seconds instead of a clock time.
                if (!FeedAccount.getInstance().getFeedURL().contains("podomatic") &&
                        !FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
                    Date date = format.parse(duration);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int seconds = calendar.get(Calendar.SECOND) % 60;
                    int minutes = calendar.get(Calendar.MINUTE);
                    return minutes + ":" + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
                }
                // Duration is given in seconds
                int minutes = Integer.parseInt(duration) / 60;
                float seconds = Math.round(Float.parseFloat(duration) - minutes * 60);
                return minutes + ":" + (seconds < 10.0F ? "0" + (int) seconds : String.valueOf((int) seconds));
            } catch (Exception ex) {
                Log.d(getClass().getSimpleName(), "Could not parse date: " + ex);
                return duration;
            }
        }
        return duration;
    }

    /**
     * Opens the song request screen with no extras. The options menu calls this with a null view.
     */
    public void launchSongRequests(View view) {
        if (activity != null) {
            Intent intent = new Intent(activity, SongRequestActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * No action is taken on search results here; the method exists only to meet the search
     * delegate interface.
     */
    @Override
    public void searchVideosComplete(JSONArray items, String type) {
    }

    /**
     * The load-start event from the stream tasks is ignored.
     */
    @Override
    public void trackStartedLoading() {
    }
}

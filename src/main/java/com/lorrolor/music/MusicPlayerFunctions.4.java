/*
 * Builds the music screen's thumbnail strip from search results and tracks of the current feed,
 * and updates the player screen once playback starts. searchMusicComplete clears the layoutSearch
 * strip and rebuilds it with up to five thumbnails through addThumbnail. Tapping a thumbnail
 * points FeedAccount's browse and player keys at that thumbnail's track array, then calls
 * loadCurrentTrack. trackStartedPlaying reads the current track's title and artist for the player
 * account type, then passes them and the album art to MediaPlayerController. It also sets the
 * play/pause icons and the seek bar. The activity field is used by every method, and loadingDialog
 * must be assigned before playback can start.
 */
package com.lorrolor.music;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from the search task and the media player service come back to this object, so both
 * shown callbacks run against the same activity and fields.
 */
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
    /**
     * Dismissed with no null check in trackStartedPlaying, so it must be assigned before any track
     * starts.
     */
    private ProgressDialog loadingDialog;

    /**
     * Used as the listen-live title only when the activity has no titleTextViewPlayer view.
     */
    private String sTitle; //this is for the title textview for the media player view

    /**
     * Source of every view lookup, the display metrics, the private file lookup and the default
     * shared preferences in this class.
     */
    private BVActivity activity;

    /**
     * Reset to 1 on every thumbnail tap and written to FeedAccount's track index before
     * loadCurrentTrack runs.
     */
    private int iTrack = 1;
    /**
     * Set to true together with the track index reset when a thumbnail is tapped.
     */
    private boolean bNextTrack = false;

    /**
     * Compared case-insensitively with "SavedActivity". Any other value, including the default
     * empty string, makes searchMusicComplete ignore the search results.
     */
    private String sExtraOrigin = "";

    /**
     * Appends one square thumbnail to layoutSearch for the track j. selectionIndex is the value
     * written to FeedAccount when the thumbnail is tapped. If "artwork_url" or "id" is missing,
     * getString throws and the outer catch logs it, so no thumbnail is added.
     */
    private void addThumbnail(final JSONObject j, final int selectionIndex, final JSONArray aTracks) {
        try {
            JSONObject json = j;
            String path = json.getString("artwork_url");

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // A fifth of the screen width is split 92/8 between the image size and the padding.
            // Example: on a 1080-pixel screen, width = 216, thumbW = 198 (from 198.72) and
            // thumbPad = 17 (from 17.28). The padding on both sides sits inside the 198-pixel
            // view.
            int width = displaymetrics.widthPixels/5;
            int thumbW = (int)(width * 0.92);
            int thumbPad = (int)(width * 0.08);

            Log.i(getClass().getSimpleName(), "Screen Width: " + displaymetrics.widthPixels);
            Log.i(getClass().getSimpleName(), "Thumbnail Image Width: " + thumbW);
            Log.i(getClass().getSimpleName(), "Thumbnail Padding Width: " + thumbPad);

            ImageView newThumbnail = new ImageView(activity);
            // The track id is used both for the cache file name and in the click log.
            final String pStrSource = json.getString("id");
            newThumbnail.setLayoutParams(new ViewGroup.LayoutParams(thumbW, thumbW));
            newThumbnail.setPadding(thumbPad, 0, thumbPad, 0);
            // The placeholder stays in place until a cached or downloaded image replaces it.
            newThumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
            // The handler captures selectionIndex and aTracks. Both the browse and the player
            // settings are switched to AT_AUDIOMACK_DICT under the "search_player" key.
            // getCurrentTrackArray reads that type by the player JSON key, so it then looks up the
            // same key the tapped array was stored under.
            newThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(getClass().getSimpleName(), "Image Clicked: " + pStrSource);

                    FeedAccount.getInstance().setJsonKey("search_player");
                    FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
                    FeedAccount.getInstance().setSelectionIndex(selectionIndex);
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);

                    FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                    FeedAccount.getInstance().setSelectionIndexPlayer(selectionIndex);
                    FeedAccount.getInstance().setJsonKeyPlayer("search_player");
                    bNextTrack = true;
                    iTrack = 1;
                    FeedAccount.getInstance().setTrackIndex(iTrack);

                    loadCurrentTrack();

                }
            });
            // If layoutSearch is missing, the null reference throws here and the outer catch ends
            // the method.
            LinearLayout thumbnailLayout = (LinearLayout) activity.findViewById(R.id.layoutSearch);
            thumbnailLayout.addView(newThumbnail);

            //use the cached image if there is one, otherwise download it
            boolean bImageLoaded = false;
            // Cache files are named "<id>.jpg" and looked up in the app's private files directory.
            String sFilename = pStrSource + ".jpg";
            File file = activity.getFileStreamPath(sFilename);
            if (file.exists()) {
                Bitmap bitmap;
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(stream);
                    newThumbnail.setImageBitmap(bitmap);
                    bImageLoaded = true;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed on both the success and the error paths.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs when there is no cache file or decoding threw. The task gets the thumbnail view
            // and the artwork_url path, and its completion callback does nothing here.
            if (!bImageLoaded) {
                new DownloadImageTask(newThumbnail, new DownloadImageTask.DownloadImageDelegate() {
                    @Override
                    public void imageDownloadFinished(ImageView imageView, Bitmap bmp) {

                    }
                }).execute(path);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result array leaves the existing thumbnails untouched. Any other result clears the
     * strip and rebuilds it.
     */
    @Override
    public void searchMusicComplete(JSONArray a, String msg) {
        if (a == null) return;

        LinearLayout thumbnailLayout = (LinearLayout) activity.findViewById(R.id.layoutSearch);
        thumbnailLayout.removeAllViews();

        int index;
        // Search results are used only for the saved screen while online. At most the first five
        // entries are used. An entry without "id" or "artwork_url" is skipped but still uses up a
        // slot, so index ends at the smaller of the array length and 5.
        if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(activity)) {
            for (index = 0; index < a.length() && index < 5; index++) {
                try {
                    JSONObject j = a.getJSONObject(index);
                    if (j.has("id") && j.has("artwork_url")) {
                        addThumbnail(j, index, a);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A fresh empty array replaces the results, so the top-up loop below and the tap
            // handlers see only feed tracks.
            a = new JSONArray();
            index = 0;
        }
        // The remaining slots are filled by walking forward from the player's selected track,
        // wrapping to 0 at the end. Example: two slots are used and the selection is 7 in an
        // 8-track array. The next attempts are 0, 1 and 2, since 8 wraps to 0. Every thumbnail
        // shares the array a, which keeps growing, so a tap later sees the whole final list.
        if (index < 5) { //if we have less than 5 thumbnails - add some in from the currently playing feed
            int selectedIndex;
            JSONArray pTrackArray;

            selectedIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
            pTrackArray = getCurrentTrackArray();
            // Account types with no track array leave the strip holding only the search
            // thumbnails.
            if (pTrackArray == null) return;
            for (; index < 5; index++) {
                selectedIndex++;
                try {
                    // The wrap check runs before the lookup. With an empty feed array, each
                    // attempt asks for entry 0, throws, is logged, and adds nothing.
                    if (selectedIndex >= pTrackArray.length()) selectedIndex = 0;
                    JSONObject j = pTrackArray.getJSONObject(selectedIndex);
                    // A duplicate or an entry without the needed fields still uses up its slot, so
                    // the strip can end up with fewer than five thumbnails.
                    if (j.has("id") && j.has("artwork_url") && !isTrackIncluded(j, a)) {
                        a.put(j);
                        addThumbnail(j, index, a);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches by "id" string, ignoring case. A null argument or a pJsonObj without "id" gives
     * false. An array entry without "id" throws and ends the scan with false, even if a later
     * entry would match.
     */
    public boolean isTrackIncluded(JSONObject pJsonObj, JSONArray pJsonArray) {
        boolean bFound = false;
        if (pJsonObj == null) return bFound;
        if (pJsonArray == null) return bFound;
        try {
            String sTrackId = pJsonObj.getString("id");
            if (sTrackId != null) {
                for (int index = 0; index < pJsonArray.length(); index++) {
                    JSONObject j = pJsonArray.getJSONObject(index);
                    if (j != null) {
                        String sTmp = j.getString("id");
                        if (sTrackId.equalsIgnoreCase(sTmp) == true) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bFound;
    }

    /**
     * Returns the track array for the player account type. Types not listed here give null.
     * AT_AUDIOMACK_DICT is keyed by the player JSON key, while AT_JSONFEED is keyed by the feed
     * URL.
     */
    private JSONArray getCurrentTrackArray() {
        JSONArray pTrackArray = null;
        switch (FeedAccount.getInstance().getAcctTypePlayer()) {
            case AT_AUDIOMACK: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArray();
                break;
            }
            case AT_AUDIOMACK_DICT: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
                break;
            }
            case AT_AUDIOMACK2: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArray2();
                break;
            }
            case AT_AUDIOMACK3: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArray3();
                break;
            }
            case AT_AUDIOMACK4: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArray4();
                break;
            }
            case AT_AUDIOMACK5: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArray5();
                break;
            }
            case AT_SOUNDCLOUD: {
                pTrackArray = FeedAccount.getInstance().getScTrackArray();
                break;
            }
            case AT_JSONFEED: {
                pTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                break;
            }
        }
        return pTrackArray;
    }

    @Override
    public void trackStartedPlaying() { //delegate method, called once the track starts playing

        Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

        // This assumes loadingDialog was set before the track was requested, because the call has
        // no null guard.
        loadingDialog.dismiss();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored "Y" turns on the mini-player even when the bMiniPlayer resource is not "Y".
        String sOwnerMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");

        if (sOwnerMiniPlayer == null) sOwnerMiniPlayer = "";

        ImageButton playPauseButton = (ImageButton)activity.findViewById(R.id.playPauseButton);
        if (playPauseButton != null) {
            // The track is now playing, so the button shows pause. The large-player flag is
            // compared case-sensitively here, but the mini-player flag below ignores case.
            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.pause_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.pause_flat);
            }
        }

        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")) {
            // When either mini-player flag is on, bottombar_play must exist, since it is used with
            // no null check.
            PlayPauseView playPauseButton2 = (PlayPauseView)activity.findViewById(R.id.bottombar_play);
            playPauseButton2.Play();
        }

        // Set when the current track's JSON cannot be read. It then skips passing the title,
        // artist and image to the controller and the notification.
        boolean bReRunQueryBoxStation = false;
        String sTrackTitle = "";
        String sTrackArtist = "";
        JSONObject j = null;

        JSONArray trackArray;

        // Feed types read a Map at the player selection index. JSON types use optJSONObject, which
        // returns null for an index out of range. j.getString then throws, and the catch sets the
        // flag. A missing title or artist throws in the same way. Unhandled types leave both
        // strings empty.
        switch (FeedAccount.getInstance().getAcctTypePlayer()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK: {
                Map<String, String> m = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(FeedAccount.getInstance().getSelectionIndexPlayer());
                sTrackTitle = m.get("title");
                sTrackArtist = m.get("artist");
                break;
            }
            case AT_MUSICFEED2: {
                Map<String, String> m = FeedAccount.getInstance().getFeedItems2().get(FeedAccount.getInstance().getSelectionIndexPlayer());
                sTrackTitle = m.get("title");
                sTrackArtist = m.get("artist");
                break;
            }
            case AT_AUDIOMACK: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArray();
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_AUDIOMACK2: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArray2();
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_AUDIOMACK3: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArray3();
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_AUDIOMACK4: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArray4();
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_AUDIOMACK5: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArray5();
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_AUDIOMACK_DICT: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_SOUNDCLOUD: {
                try {
                    trackArray = FeedAccount.getInstance().getScTrackArray();
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_JSONFEED: {
                try {
                    trackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                    if (trackArray != null) {
                        j = trackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
                    }
                    sTrackTitle = j.getString("title");
                    sTrackArtist = j.getString("artist");
                } catch (Exception e) {
                    e.printStackTrace();
                    bReRunQueryBoxStation = true;
                }
                break;
            }
            case AT_MIXCLOUD: {
                // Mixcloud gets a fixed title and an empty artist.
                sTrackTitle = "Mixes";
                break;
            }
            case AT_LISTENLIVE: {
                // For live streams the title comes from the on-screen title view, falling back to
                // sTitle, and is also used as the artist.
                TextView tv = activity.findViewById(R.id.titleTextViewPlayer);
                if (tv != null) {
                    sTrackTitle = (String) tv.getText();
                } else {
                    sTrackTitle = sTitle;
                }
                sTrackArtist = sTrackTitle;
                break;
            }
        }

        // The duration is passed on only when the controller has a service.
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
            updateDuration(MediaPlayerController.getInstance().getMediaPlayerService().getDuration());
        }

        if (bReRunQueryBoxStation == false) {
            ImageView albumImageView = activity.findViewById(R.id.albumImageView);
            if (albumImageView == null) return;
            // The album view must hold a BitmapDrawable, because the cast is not guarded.
            Bitmap bitmap = ((BitmapDrawable)albumImageView.getDrawable()).getBitmap();

            Bitmap roundedImage = bitmap;
            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                // The large player passes a 100x100 scaled copy to the controller. Otherwise the
                // original bitmap is used as is.
                roundedImage = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            }

            MediaPlayerController.getInstance().setMediaTitle(sTrackTitle);
            MediaPlayerController.getInstance().setMediaText(sTrackArtist);
            MediaPlayerController.getInstance().setImg(roundedImage);
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                MediaPlayerController.getInstance().getMediaPlayerService().updateNotification();
            }
        }

        // This runs whether or not the track data was read.
        updateSeekBarProgress();

        // Live streams get no seek listener. Every other type needs seekBarPlayer in the layout.
        if (FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE) {
            SeekBar seekBar = activity.findViewById(R.id.seekBarPlayer);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, so progress set by code does not move the
                    // playback position.
                    if (fromUser) {
                        /****
                         * Here you receive the current value of the seek bar,
                         * much like a slider
                         */
                        if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared()) {
                            // Progress is treated as a percentage of the duration. Example:
                            // progress 25 with duration 200000 gives seekTo(50000). The seek
                            // happens only once the service reports it is prepared.
                            float pos = ((float)progress/(float)100.0) * MediaPlayerController.getInstance().getMediaPlayerService().getDuration();
                            MediaPlayerController.getInstance().getMediaPlayerService().seekTo((int)pos);
                            updateSeekBarProgress();
                        }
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
    }

}

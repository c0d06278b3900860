/*
 * Builds a track player screen for whichever source FeedAccount's account type selects: feed items
 * held as string maps, JSON track arrays, a live radio stream, or a web player widget embedded in
 * a WebView. loadCurrentTrack takes one of two paths. If the shared MediaPlayerService is already
 * playing or paused on the current selection, it only repaints the metadata and resumes playback.
 * Otherwise it fills the views and sends the service a start intent, either directly with a local
 * file path or stream URL or through asynchronous tasks that resolve the stream first. Both paths
 * then wire play/pause, the buy, download or delete button (or the live-stream buttons) and
 * previous/next, sharing state through the FeedAccount and MediaPlayerController singletons and
 * this activity's fields.
 */
package com.lorrolor.music;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.SearchTask;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own delegate for MediaPlayerService callbacks, SearchTask results and
 * GetSoundCloudStreamTask results, so every asynchronous task started from loadCurrentTrack
 * reports back into this same instance rather than into separate listener objects.
 */
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
    /**
     * Artist text last shown for the current track. For feed items it falls back to the musictitle
     * resource and then to app_name when the item has no author.
     */
    private String sArtist;
    private String sTitle;
    /**
     * Link for the current track. Depending on source and path it comes from guid, link,
     * permalink_url or the OWNER_SITE preference.
     */
    private String sPermalink;
    /**
     * Only assigned when the JSON track carries download_url, so otherwise it keeps the value left
     * by an earlier track.
     */
    private String sDownloadURL;
    /**
     * One-based position inside a JSON album's tracks array. loadCurrentTrack subtracts one before
     * indexing, so the default of 1 selects tracks[0].
     */
    private int iTrack = 1;

    /**
     * URL of the artwork most recently chosen for download. It is stored just before the download
     * task starts.
     */
    private String strImageURL = null;
    /**
     * Replaced with a new Handler on every call to loadCurrentTrack.
     */
    private Handler handler;
    /**
     * Must already be created before loadCurrentTrack runs. Fresh loads show it, and every error
     * path plus the widget's full-progress callback dismiss it.
     */
    private ProgressDialog loadingDialog;
    /**
     * When true, the next loadCurrentTrack skips the refresh path even if the service is on the
     * current selection. The fresh-load path clears it again.
     */
    private boolean bNextTrack = false;
    /**
     * Cleared on every fresh load together with bNextTrack.
     */
    private boolean bIgnoreRepeat = false;
    /**
     * Only assigned and configured on the web-widget path.
     */
    private WebView mWebMixcloud;
    /**
     * Id of the track sent for playback: the JSON id, an album track's song_id, or the id of a
     * local download. The download/delete button checks it with isDownloaded, and only the
     * fresh-load path updates it.
     */
    private String currentTrackId = "";
    /**
     * Reset at the start of every load.
     */
    private boolean bAutoDownload = false;
    /**
     * Recently played entries keyed by Long. The map is emptied on each live-stream load and
     * handed whole to RecentlyPlayedActivity.
     */
    private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<>();

    /**
     * Fills the player for FeedAccount's current selection and starts or resumes playback. Every
     * catch shows a dialog and returns before the button wiring at the end, so a failed load
     * leaves play/pause and the buy/download controls without their listeners for that call. The
     * method is re-entered from the play/pause button whenever the service is not prepared.
     */
    public void loadCurrentTrack() {
        Log.i(this.getClass().getSimpleName(), "loadCurrentTrack()");
        // Read once here and captured by the artwork code on the fresh JSON path. That code blurs
        // the background only when this resource is Y.
        boolean bBlurredBackground = getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y");

        // With no account type there is nothing to switch on. The dialog's OK closes the activity,
        // and loadingDialog is dismissed here even though no load has shown it yet.
        if (FeedAccount.getInstance().getAcctType() == null) {
            new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("Please reload the track.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MusicPlayerActivity.this.finish();
                        }
                    }).show();
            loadingDialog.dismiss();
            return;
        }

        // The dark theme only recolours the description frame here. Each description branch below
        // adds its own styling to the HTML.
        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
            Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
            LinearLayout linearLayout = findViewById(R.id.descFrame);
            if (linearLayout != null) linearLayout.setBackgroundColor(Color.BLACK);
        }

        // Index into whichever list the account type selects. The feed branches call items.get
        // before their try blocks, so the index must be in range for that list.
        int selectionIndex = FeedAccount.getInstance().getSelectionIndex();

        String strTitle;
        // A new Handler is created on each load, bound to the calling thread's looper.
        handler = new Handler();
        bAutoDownload = false;

        // The refresh path needs three things: no next-track request, an existing service, and the
        // service reporting the current selection as playing or paused. It repaints views without
        // sending a start intent, so the playback position is kept.
        if ((!bNextTrack) && MediaPlayerController.getInstance().getMediaPlayerService() != null && (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPlaying() || MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused())) {
            Log.v(this.getClass().getSimpleName(), "Track Currently Playing or Paused");

            // The cases below only repaint views. None of them sends an intent to
            // MediaPlayerService.
            switch (FeedAccount.getInstance().getAcctType()) {
                case AT_MUSICFEED:
                case AT_MUSICFEED2:
                case AT_BLOGTALK:
                    {
                        List<Map<String, String>> items;
                        final String url;
                        int minutes;
                        int seconds;

                        // AT_MUSICFEED2 has its own item list and URL. AT_MUSICFEED and
                        // AT_BLOGTALK both read the item list keyed by the primary feed URL.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                            items = FeedAccount.getInstance().getFeedItems2();
                            url = FeedAccount.getInstance().getFeedURL2();
                        } else {
                            items = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL());
                            url = FeedAccount.getInstance().getFeedURL();
                        }

                        Map<String, String> feedItem = items.get(selectionIndex);
                        // The title view is set before the try, so it keeps this title even if a
                        // later step fails into the error dialog.
                        final String trackTitle = feedItem.get("title");
                        TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                        titleTextView.setText(trackTitle);

                        try {
                            // Update album art
                            String strImageStream = feedItem.get("itunes:image:href");
                            if (strImageStream == null) {
                                strImageStream = FeedAccount.getInstance().getFeedImageURL();
                            }

                            if (strImageStream != null) {
                                // Use small image for user images
                                strImageStream = strImageStream.replace("1400x1400", "320x240");

                                // For the large player on the matched host, the small-size suffix
                                // is dropped so the full-size file is fetched.
                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && strImageStream.contains("media-host.example")) {
                                    strImageStream = strImageStream.replace("-s.jpg", ".jpg");
                                }
                                // Recorded before the download starts, so strImageURL reflects the
                                // request even if the download later fails.
                                strImageURL = strImageStream;

                                ImageView imageView = findViewById(R.id.albumImageView);
                                new DownloadImageTask(imageView, null).execute(strImageStream);
                            } else {
                                ImageView imageView = findViewById(R.id.albumImageView);
                                imageView.setImageResource(R.drawable.default_album);
                            }

                            sArtist = feedItem.get("itunes:author");
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.musictitle);
                            }

                            // This second check only catches an empty musictitle resource. A null
                            // author was already replaced by the first check.
                            if (sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            TextView artistTextView = findViewById(R.id.artistTextView);
                            artistTextView.setText(sArtist);

                            // Get Length of Track
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                            // A missing or empty duration leaves the time view with whatever it
                            // showed before.
                            String strDuration = feedItem.get("itunes:duration");

                            if (strDuration != null && !strDuration.equals("")) {
                                // Podomatic
                                if (url.contains("podomatic") || url.contains("spreaker")) {
                                    int trackDur = Integer.parseInt(strDuration);
                                    minutes = trackDur / 60;
                                    float floatSeconds = Float.parseFloat(strDuration);
                                    floatSeconds = floatSeconds - (minutes * 60);
                                    floatSeconds = Math.round(floatSeconds);

                                    TextView timeTextView;
                                    timeTextView = findViewById(R.id.timeLeftTextView);

                                    timeTextView.setText(minutes + ":" + (floatSeconds < 10.0 ? "0" + (int) floatSeconds : (int) floatSeconds));
                                } else {
                                    // Other feeds give HH:mm:ss, and only the minute and second
                                    // fields are read here, so "00:04:07" shows "4:07". A value
                                    // that doesn't parse throws into the catch below and ends in
                                    // the error dialog.
                                    Date trackTime = simpleDateFormat.parse(strDuration);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(trackTime);
                                    seconds = calendar.get(Calendar.SECOND) % 60;
                                    minutes = calendar.get(Calendar.MINUTE);
                                    TextView timeTextView;
                                    timeTextView = findViewById(R.id.timeLeftTextView);

                                    timeTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                                }
                            }

                            // Update date
                            String dateString = feedItem.get("pubDate");

                            // Parses an RFC 822 style pubDate with a US locale, so English day and
                            // month names match whatever the device language is. A missing or
                            // malformed value throws into the catch below.
                            SimpleDateFormat trackSdf = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);

                            Date trackDate = trackSdf.parse(dateString);
                            // Reformats for display as an abbreviated month, two-digit day and
                            // four-digit year.
                            CharSequence trackDateString = DateFormat.format("MMM dd, yyyy", trackDate);

                            TextView dateTextView = findViewById(R.id.dateTextView);
                            dateTextView.setText(trackDateString);

                            // itunes:summary is optional. Without it the description view keeps
                            // its previous content.
                            String strDescription = feedItem.get("itunes:summary");
                            if (strDescription != null) {
                                Log.v(this.getClass().getSimpleName(), "Desc 1: " + strDescription);
                                // Newlines become <br/> because the text is rendered as HTML,
                                // where bare newlines collapse to spaces.
                                strDescription = strDescription.replace("\n", "<br/>");

                                // Dark Theme
                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    // Prepends a link to a stylesheet among the app's drawable
                                    // resources, so the rendered description matches the dark
                                    // frame.
                                    strDescription = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDescription;
                                }

                                WebView descTextView = findViewById(R.id.descTextView);
                                descTextView.setWebChromeClient(new WebChromeClient());
                                // Locks the screen to portrait whenever a description is shown.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                // Passes the charset inside the MIME type, with a null encoding
                                // argument, so the HTML is read as UTF-8.
                                descTextView.loadData(strDescription, "text/html; charset=UTF-8", null);
                            }

                            // On this refresh path the permalink comes from guid. The fresh-load
                            // path below reads link instead.
                            sPermalink = feedItem.get("guid");
                            sTitle = feedItem.get("title");

                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + trackTitle);

                            // Reports a player view through CommonFunctions.FirebaseLogEvent under
                            // the GA_MUSICPLAYER string.
                            CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICPLAYER));
                        } catch (OutOfMemoryError e) {
                            new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MusicPlayerActivity.this.finish();
                                        }
                                    }).show();
                            loadingDialog.dismiss();
                            e.printStackTrace();
                            return;
                        } catch (Exception e) {
                            new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("Error")
                                    .setMessage("There was an error playing the specified track. Please try again later.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MusicPlayerActivity.this.finish();
                                        }
                                    }).show();
                            loadingDialog.dismiss();

                            e.printStackTrace();
                            return;
                        }

                    }
                    break;
                case AT_SOUNDCLOUD:
                case AT_AUDIOMACK:
                case AT_AUDIOMACK2:
                case AT_AUDIOMACK3:
                case AT_AUDIOMACK4:
                case AT_AUDIOMACK5:
                case AT_JSONFEED:
                case AT_AUDIOMACK_DICT:
                    // Update Title and Artist
                    {
                        JSONArray jsonTrackArray;
                        JSONObject jsonObjectTrack;

                        // Each JSON account type keeps its tracks in a separate FeedAccount array.
                        // AT_AUDIOMACK_DICT looks its array up by JSON key, AT_JSONFEED by feed
                        // URL, and the remaining type, AT_SOUNDCLOUD, uses the SC array.
                        // optJSONObject returns null for an out-of-range index, which then fails
                        // inside the try and ends in the error dialog.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray2();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray3();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray4();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray5();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else {
                            jsonTrackArray = FeedAccount.getInstance().getScTrackArray();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        }

                        try {
                            boolean bImageLoaded = false;
                            String strArtworkURL = "";
                            if (jsonObjectTrack.has("artwork_url")) {
                                strArtworkURL = jsonObjectTrack.getString("artwork_url");
                            }
                            // getString throws when id is absent, so a track without an id goes
                            // straight to the error dialog.
                            String trackID = jsonObjectTrack.getString("id");
                            ImageView imageView = findViewById(R.id.albumImageView);

                            // Try to load cached image first
                            File imageCacheFilepath = getFileStreamPath(trackID + ".jpg");
                            if (imageCacheFilepath.exists()) {
                                FileInputStream fileInput = null;
                                try {
                                    fileInput = new FileInputStream(imageCacheFilepath);
                                    imageView.setImageBitmap(BitmapFactory.decodeStream(fileInput));

                                    bImageLoaded = true;
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    Log.e(this.getClass().getSimpleName(), "IOException");
                                    e.printStackTrace();
                                } finally {
                                    // The stream is closed in finally, so the cached file is
                                    // released whether decoding succeeded or failed.
                                    if (fileInput != null) {
                                        try {
                                            fileInput.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            if (!bImageLoaded) {
                                // org.json's getString turns a JSON null into the text "null", so
                                // that text counts as missing. The avatar of the user on the first
                                // track in the array, not the selected one, is then used.
                                if (strArtworkURL == null || strArtworkURL.equals("null")) {
                                    strArtworkURL = jsonTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                                }

                                if (strArtworkURL != null) {
                                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                        // For the large player, the size token is swapped for the
                                        // 500x500 rendition.
                                        strArtworkURL = strArtworkURL.replace("-large", "-t500x500");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + strArtworkURL);
                                    strImageURL = strArtworkURL;
                                    new DownloadImageTask(imageView, null).execute(strArtworkURL);
                                }
                            }

                            // Title and artist are reset to empty first, so a track without those
                            // keys never shows the previous track's values.
                            sTitle = "";
                            if (jsonObjectTrack.has("title")) {
                                sTitle = jsonObjectTrack.getString("title");
                            }
                            TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                            titleTextView.setText(sTitle);

                            sArtist = "";
                            if (jsonObjectTrack.has("artist")) {
                                sArtist = jsonObjectTrack.getString("artist");
                            }

                            TextView artistTextView = findViewById(R.id.artistTextView);
                            // The artist view is optional in this layout, so it is only filled
                            // when present.
                            if (artistTextView != null) {
                                artistTextView.setText(sArtist);
                            }

                            // The compact player shows duration, date and description. The large
                            // layout leaves these views untouched.
                            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") == false) {
                                if (jsonObjectTrack.has("duration")) {
                                    int duration = jsonObjectTrack.getInt("duration");
                                    // duration is in milliseconds. For 245000: 245 s total,
                                    // seconds 245 % 60 = 5, minutes 245 / 60 = 4, shown as "4:05".
                                    long seconds = (duration / 1000) % 60;
                                    long minutes = (duration / 1000) / 60;

                                    TextView timeTextView;
                                    timeTextView = findViewById(R.id.timeLeftTextView);
                                    timeTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                                }

                                if (jsonObjectTrack.has("created_at")) {
                                    String dateString = jsonObjectTrack.getString("created_at");

                                    // created_at uses a slash-separated date, a time and a numeric
                                    // zone offset. The result is reformatted the same way as the
                                    // feed dates.
                                    SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
                                    Date trackDate = datetimeFormatter.parse(dateString);
                                    CharSequence trackDateString = android.text.format.DateFormat.format("MMM dd, yyyy", trackDate);

                                    TextView dateTextView = findViewById(R.id.dateTextView);
                                    dateTextView.setText(trackDateString);
                                }

                                // Show Description
                                if (jsonObjectTrack.has("description")) {
                                    String strDescription = jsonObjectTrack.getString("description");

                                    // A JSON null comes back as the text "null", so it is skipped
                                    // rather than shown.
                                    if (strDescription != null && !strDescription.equals("null")) {
                                        Log.v(this.getClass().getSimpleName(), "Desc 2: " + strDescription);
                                        strDescription = strDescription.replace("\n", "<br/>");

                                        // Dark Theme
                                        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                            strDescription = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDescription;
                                        }

                                        WebView descTextView = findViewById(R.id.descTextView);
                                        descTextView.setWebChromeClient(new WebChromeClient());
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        descTextView.loadData(strDescription, "text/html; charset=UTF-8", null);
                                    }
                                }
                            }

                            // permalink_url and download_url keep their previous values when the
                            // track lacks them.
                            if (jsonObjectTrack.has("permalink_url")) {
                                sPermalink = jsonObjectTrack.getString("permalink_url");
                            }

                            if (jsonObjectTrack.has("download_url")) {
                                sDownloadURL = jsonObjectTrack.getString("download_url");
                            }

                            // strImageURL and currentTrackId are not updated on this path, so they
                            // still describe the last fresh load.
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
                            CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICPLAYER));
                        } catch (OutOfMemoryError e) {
                            (Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(MusicPlayerActivity.this))
                                    .setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MusicPlayerActivity.this.finish();
                                        }
                                    }).show();

                            loadingDialog.dismiss();

                            e.printStackTrace();
                            return;
                        } catch (Exception e) {
                            new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("Error")
                                    .setMessage("There was an error playing the specified track. Please try again later.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MusicPlayerActivity.this.finish();
                                        }
                                    }).show();
                            loadingDialog.dismiss();
                            e.printStackTrace();
                            return;
                        }

                    }
                    break;
                case AT_LISTENLIVE:
                    // The live stream has no per-item metadata here. The title comes from the feed
                    // title, and the artist line is fixed text.
                    strTitle = FeedAccount.getInstance().getFeedTitle();
                    TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                    titleTextView.setText(strTitle);

                    // Update album art
                    try {
                        // Owner-level values in the default SharedPreferences supply the live
                        // stream's description and site link.
                        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

                        // Only the large player swaps in the bundled live-stream banner; the
                        // compact player keeps its current artwork.
                        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                            ImageView bannerImageView = findViewById(R.id.albumImageView);
                            bannerImageView.setImageResource(R.drawable.listenlive_large);
                        }

                        TextView artistTextView = findViewById(R.id.artistTextView);
                        artistTextView.setText("Live Stream");


                        // Show description
                        String strDescription = settings.getString("OWNER_DESCRIPTION", "");
                        if (strDescription != null) {
                            strDescription = strDescription.replace("\n", "<br/>");

                            WebView descTextView = findViewById(R.id.descTextView);
                            descTextView.setWebChromeClient(new WebChromeClient());
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            descTextView.loadData(strDescription, "text/html; charset=UTF-8", null);
                        }
                        // For live streams the permalink is the owner's site taken from
                        // preferences.
                        sPermalink = settings.getString("OWNER_SITE", "");
                        sTitle = FeedAccount.getInstance().getFeedTitle();

                        Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
                        // Live playback is reported under GA_RADIOPLAYER rather than
                        // GA_MUSICPLAYER.
                        CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_RADIOPLAYER));
                    } catch (OutOfMemoryError e) {
                        (Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(MusicPlayerActivity.this))
                                .setTitle("Error")
                                .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MusicPlayerActivity.this.finish();
                                    }
                                }).show();

                        loadingDialog.dismiss();

                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("There was an error playing the stream. Please try again later.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                        loadingDialog.dismiss();

                        e.printStackTrace();
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Update play/pause button
            if (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused()) {
                MediaPlayerController.getInstance().getMediaPlayerService().play();
            } else {
                updateSeekBarProgress();
            }

            ImageButton imageButton = findViewById(R.id.playPauseButton);
            if (imageButton != null) {
                // The large player uses the circular pause icon and the compact one the flat icon.
                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                    imageButton.setImageResource(R.drawable.pause_flat_circle);
                } else {
                    imageButton.setImageResource(R.drawable.pause_flat);
                }
            }
        } else {
            // The flags are used up here, so a later call with the same selection can take the
            // refresh path again.
            bNextTrack = false;
            bIgnoreRepeat = false;

            switch (FeedAccount.getInstance().getAcctType()) {
                case AT_MUSICFEED:
                case AT_MUSICFEED2:
                case AT_BLOGTALK:
                    // Feed tracks always stream, so the loading dialog is shown straight away.
                    loadingDialog.show();
                    {
                        List<Map<String, String>> items;
                        final String url;
                        int hours;
                        int minutes;
                        int seconds;

                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                            items = FeedAccount.getInstance().getFeedItems2();
                            url = FeedAccount.getInstance().getFeedURL2();
                        } else {
                            items = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL());
                            url = FeedAccount.getInstance().getFeedURL();
                        }

                        // items.get sits before the try, so an index outside the list is not
                        // turned into the error dialog.
                        Map<String, String> feedItem = items.get(selectionIndex);
                        final String trackTitle = feedItem.get("title");
                        TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                        titleTextView.setText(trackTitle);

                        try {
                            // Update album art
                            String strImageStream = feedItem.get("itunes:image:href");
                            // Same artwork choice as the refresh path: item image, then feed
                            // image, then the default drawable.
                            if (strImageStream == null) {
                                strImageStream = FeedAccount.getInstance().getFeedImageURL();
                            }

                            if (strImageStream != null) {
                                // Use small image for user images
                                strImageStream = strImageStream.replace("1400x1400", "320x240");

                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && strImageStream.contains("media-host.example")) {
                                    strImageStream = strImageStream.replace("-s.jpg", ".jpg");
                                }
                                strImageURL = strImageStream;

                                ImageView imageView = findViewById(R.id.albumImageView);
                                new DownloadImageTask(imageView, null).execute(strImageStream);
                            } else {
                                ImageView imageView = findViewById(R.id.albumImageView);
                                imageView.setImageResource(R.drawable.default_album);
                            }

                            sArtist = feedItem.get("itunes:author");
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.musictitle);
                            }

                            // Falls back to app_name when both the author and the musictitle
                            // resource are empty.
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            TextView artistTextView = findViewById(R.id.artistTextView);
                            artistTextView.setText(sArtist);

                            // Get Length of Track
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                            String strDuration = feedItem.get("itunes:duration");

                            if (strDuration != null && !strDuration.equals("")) {

                                // Podomatic
                                if (url.contains("podomatic") || url.contains("spreaker") || TextUtils.isDigitsOnly(strDuration)) {
                                    int trackDur = Integer.parseInt(strDuration);

                                    minutes = trackDur / 60;
                                    float floatSeconds = Float.parseFloat(strDuration);
                                    floatSeconds = floatSeconds - (minutes * 60);
                                    floatSeconds = Math.round(floatSeconds);

                                    TextView timeTextView;
                                    timeTextView = findViewById(R.id.timeLeftTextView);

                                    timeTextView.setText(minutes + ":" + (floatSeconds < 10.0 ? "0" + (int) floatSeconds : (int) floatSeconds));
                                } else {
                                    // HH:mm:ss values fold hours into minutes: "01:02:03" gives
                                    // hours 1 and minutes 2 + 60 = 62, shown as "62:03". A parse
                                    // failure is only logged and leaves the previous time text.
                                    try {
                                        Date trackTime = simpleDateFormat.parse(strDuration);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(trackTime);
                                        seconds = calendar.get(Calendar.SECOND) % 60;
                                        minutes = calendar.get(Calendar.MINUTE);
                                        hours = calendar.get(Calendar.HOUR);
                                        minutes += hours * 60;

                                        // Set total time
                                        TextView timeTextView;
                                        timeTextView = findViewById(R.id.timeLeftTextView);
                                        timeTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Update date
                            String dateString = feedItem.get("pubDate");

                            // Same pattern as the refresh path, with EEE for the day name. A
                            // missing or malformed pubDate throws to the outer catch, and because
                            // playback starts further down, the track then never starts.
                            SimpleDateFormat trackSdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

                            Date trackDate = trackSdf.parse(dateString);
                            CharSequence trackDateString = DateFormat.format("MMM dd, yyyy", trackDate);

                            TextView dateTextView = findViewById(R.id.dateTextView);
                            dateTextView.setText(trackDateString);

                            String strDescription = feedItem.get("itunes:summary");
                            // Without itunes:summary the description view keeps its previous
                            // content.
                            if (strDescription != null) {
                                Log.v(this.getClass().getSimpleName(), "Desc 3: " + strDescription);
                                strDescription = strDescription.replace("\n", "<br/>");

                                // Dark Theme
                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    strDescription = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDescription;
                                }

                                WebView descTextView = findViewById(R.id.descTextView);
                                descTextView.setWebChromeClient(new WebChromeClient());
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                descTextView.loadData(strDescription, "text/html; charset=UTF-8", null);
                            }

                            // The fresh-load path takes the permalink from link, not guid.
                            sPermalink = feedItem.get("link");
                            sTitle = feedItem.get("title");

                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + trackTitle);

                            // Logged before playback is requested, so the event is recorded even
                            // if the start intent fails.
                            CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICPLAYER));

                            // Start media player service
                            SeekBar seekBarPlayer = findViewById(R.id.seekBarPlayer);
                            // Reset before the new track starts, so progress from the previous
                            // track is not left on screen.
                            seekBarPlayer.setProgress(0);

                            // The media URL goes to the service as is. "metadata" is false for
                            // on-demand tracks and true only for the live stream further down.
                            String mediaURL = feedItem.get("media:url");
                            try {
                                // From API 26 a service started while the app may be in the
                                // background has to be started with startForegroundService. Older
                                // releases use startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    Intent playIntent = new Intent(this, MediaPlayerService.class);
                                    playIntent.putExtra("url", mediaURL);
                                    playIntent.putExtra("metadata", false);
                                    startForegroundService(playIntent);
                                } else {
                                    Intent playIntent = new Intent(this, MediaPlayerService.class);
                                    playIntent.putExtra("url", mediaURL);
                                    playIntent.putExtra("metadata", false);
                                    startService(playIntent);
                                }
                            } catch (Exception e) {
                                // The error dialog is posted through runOnUiThread, and OK closes
                                // the player.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                                .setTitle("Error")
                                                .setMessage("There was an error loading the specified track. Please try again later.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        MusicPlayerActivity.this.finish();
                                                    }
                                                }).show();

                                        loadingDialog.dismiss();
                                    }
                                });
                                e.printStackTrace();
                                return;
                            }
                        } catch (OutOfMemoryError e) {
                            new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MusicPlayerActivity.this.finish();
                                        }
                                    }).show();
                            loadingDialog.dismiss();
                            e.printStackTrace();
                            return;
                        } catch (Exception e) {
                            // Failures after the views are filled, such as a bad pubDate, end here
                            // before any start intent is sent.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                            .setTitle("Error")
                                            .setMessage("There was an error playing the specified track. Please try again later.")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MusicPlayerActivity.this.finish();
                                                }
                                            }).show();

                                    loadingDialog.dismiss();
                                }
                            });
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
                case AT_SOUNDCLOUD:
                case AT_AUDIOMACK:
                case AT_AUDIOMACK2:
                case AT_AUDIOMACK3:
                case AT_AUDIOMACK4:
                case AT_AUDIOMACK5:
                case AT_JSONFEED:
                case AT_AUDIOMACK_DICT:
                    // Update Title and Artist
                    try {
                        JSONArray jsonTrackArray;
                        JSONObject jsonObjectTrack;

                        // Same array choice as the refresh path. An out-of-range selection yields
                        // null and fails on the first lookup below.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray2();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray3();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray4();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArray5();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                            jsonTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        } else {
                            jsonTrackArray = FeedAccount.getInstance().getScTrackArray();
                            jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);
                        }

                        // Starts as null here, so a missing artwork_url reaches the avatar
                        // fallback below.
                        String strArtworkURL = null;
                        if (jsonObjectTrack.has("artwork_url")) {
                            strArtworkURL = jsonObjectTrack.getString("artwork_url");
                        }
                        // Every JSON source must supply id, because it keys the artwork cache, the
                        // download check and usually the stream request.
                        String trackID = jsonObjectTrack.getString("id");
                        ImageView imageView = findViewById(R.id.albumImageView);

                        Log.i(this.getClass().getSimpleName(), "trackId = " + trackID);
                        // A track already saved locally plays without waiting, so the loading
                        // dialog is only shown when the track has to stream.
                        boolean bTrackDownloaded = isDownloaded(trackID);
                        if (!bTrackDownloaded) {
                            loadingDialog.show();
                        }

                        boolean bImageLoaded = false;
                        // Try to load cached image first
                        File imageCacheFilepath = getFileStreamPath(trackID + ".jpg");
                        // Same cached-artwork lookup as the refresh path, with the blurred
                        // background applied to the decoded bitmap when enabled.
                        if (imageCacheFilepath.exists()) {
                            FileInputStream fileInput = null;
                            try {
                                fileInput = new FileInputStream(imageCacheFilepath);
                                Bitmap bitmapNew = BitmapFactory.decodeStream(fileInput);
                                imageView.setImageBitmap(bitmapNew);

                                LinearLayout musicPlayer = findViewById(R.id.musicPlayer);
                                Log.i(this.getClass().getSimpleName(), "musicPlayer: " + musicPlayer);
                                if (bBlurredBackground) {
                                    setBlurredBackground(bitmapNew);
                                }

                                bImageLoaded = true;
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fileInput != null) {
                                    try {
                                        fileInput.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Download is the fallback when there is no cache file or decoding it
                        // failed.
                        if (!bImageLoaded) {
                            if (strArtworkURL == null || strArtworkURL.equals("null")) {
                                strArtworkURL = jsonTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                            }

                            if (strArtworkURL != null) {
                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                    strArtworkURL = strArtworkURL.replace("-large", "-t500x500");
                                }

                                Log.i(this.getClass().getSimpleName(), "Download Image: " + strArtworkURL);
                                strImageURL = strArtworkURL;

                                // The delegate runs when the download finishes and blurs the
                                // background with the downloaded bitmap when the resource allows
                                // it.
                                new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                        ImageView smallImageView = findViewById(R.id.albumImageView);
                                        smallImageView.getLayoutParams();

                                        LinearLayout musicPlayer = findViewById(R.id.musicPlayer);
                                        Log.i(this.getClass().getSimpleName(), "musicPlayer: " + musicPlayer);
                                        if (bBlurredBackground) {
                                            setBlurredBackground(bitmap);
                                        }
                                    }
                                }).execute(strArtworkURL);
                            }
                        }

                        // strTitle feeds the log line, and sTitle is assigned separately below.
                        // The title view keeps its old text when the track has no title.
                        strTitle = "";
                        if (jsonObjectTrack.has("title")) {
                            strTitle = jsonObjectTrack.getString("title");

                            TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                            titleTextView.setText(strTitle);
                        }

                        sArtist = "";
                        // The JSON artist is shown here, but the compact player replaces it just
                        // below.
                        if (jsonObjectTrack.has("artist")) {
                            sArtist = jsonObjectTrack.getString("artist");

                            TextView artistTextView = findViewById(R.id.artistTextView);
                            if (artistTextView != null) {
                                artistTextView.setText(sArtist);
                            }
                        }

                        // In the compact player the artist line always shows the musictitle
                        // resource, or app_name when that is empty. This replaces any JSON artist,
                        // and the search below uses the replaced text. Missing duration,
                        // created_at or description here throws to the outer catch, so playback is
                        // never requested.
                        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") == false) {
                            sArtist = getResources().getString(R.string.musictitle);

                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            TextView artistTextView = findViewById(R.id.artistTextView);
                            artistTextView.setText(sArtist);

                            int duration = jsonObjectTrack.getInt("duration");
                            long seconds = (duration / 1000) % 60;
                            long minutes = (duration / 1000) / 60;

                            TextView timeTextView;
                            timeTextView = findViewById(R.id.timeLeftTextView);
                            timeTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));

                            String dateString = jsonObjectTrack.getString("created_at");

                            SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
                            Date trackDate = datetimeFormatter.parse(dateString);
                            CharSequence trackDateString = android.text.format.DateFormat.format("MMM dd, yyyy", trackDate);

                            TextView dateTextView = findViewById(R.id.dateTextView);
                            dateTextView.setText(trackDateString);

                            // Show Description
                            String strDescription = jsonObjectTrack.getString("description");

                            if (strDescription != null && !strDescription.equals("null")) {
                                Log.v(this.getClass().getSimpleName(), "Desc 4: " + strDescription);
                                strDescription = strDescription.replace("\n", "<br/>");

                                // Dark Theme
                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    // Dark theme on this path uses an inline black-background,
                                    // white-text style instead of the stylesheet link used by the
                                    // other branches.
                                    strDescription = "<style>body, html {\tbackground: #000000; color:white;}</style>" + strDescription;
                                }

                                WebView descTextView = findViewById(R.id.descTextView);
                                descTextView.setWebChromeClient(new WebChromeClient());
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                descTextView.loadData(strDescription, "text/html; charset=UTF-8", null);
                            }
                        }

                        // Stored for the current track. permalink_url, title and download_url each
                        // keep their previous values when absent.
                        if (jsonObjectTrack.has("permalink_url")) {
                            sPermalink = jsonObjectTrack.getString("permalink_url");
                        }

                        if (jsonObjectTrack.has("title")) {
                            sTitle = jsonObjectTrack.getString("title");
                        }

                        if (jsonObjectTrack.has("download_url")) {
                            sDownloadURL = jsonObjectTrack.getString("download_url");
                        }

                        Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + strTitle);
                        CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICPLAYER));

                        SeekBar seekBarPlayer = findViewById(R.id.seekBarPlayer);
                        // Reset before any start intent, so the old position isn't shown while the
                        // new stream loads.
                        seekBarPlayer.setProgress(0);

                        // The search strip is rebuilt for each track: emptied, given one square
                        // leading item, then filled by SearchTask, whose results come back through
                        // this activity as its delegate.
                        LinearLayout layoutSearch = findViewById(R.id.layoutSearch);
                        if (layoutSearch != null) {
                            layoutSearch.removeAllViews();
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int iWidth = displayMetrics.widthPixels;
                            // Width over five, scaled by 0.92, with the integer division done
                            // first. A 1080 px screen gives 1080 / 5 = 216, then 216 * 0.92 =
                            // 198.72, truncated to 198 px per side.
                            int iLayoutWidth = (int) (((iWidth) / 5) * 0.92);
                            LinearLayout itemLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iLayoutWidth, iLayoutWidth);
                            itemLayout.setLayoutParams(layoutParams);
                            layoutSearch.addView(itemLayout);

                            String searchText = sArtist;
                            String searchTrackID = jsonObjectTrack.getString("id");
                            // When the JSON key is "search", only the text before the first hyphen
                            // is searched, so "Artist - Song" becomes "Artist". With no hyphen,
                            // split returns the whole text.
                            if (FeedAccount.getInstance().getJsonKey() != null && FeedAccount.getInstance().getJsonKey().equalsIgnoreCase("search")) {
                                String[] searchSplit = sArtist.split("-");
                                if (searchSplit != null && searchSplit.length > 0) {
                                    searchText = searchSplit[0].trim();
                                }
                            }

                            // trackid, when present, replaces id as the track passed to
                            // SearchTask.
                            if (jsonObjectTrack.has("trackid")) {
                                searchTrackID = jsonObjectTrack.getString("trackid");
                            }

                            // Starts an ST_MUSIC search for searchText with the count argument 50
                            // and searchTrackID. Results arrive in this activity's
                            // SearchTaskDelegate methods.
                            SearchTask searchTask = new SearchTask(this, this, SearchTask.SearchType.ST_MUSIC, searchText, 50, searchTrackID);
                            searchTask.execute("");
                        }

                        // Falls back to streaming when the local copy can't be handled
                        boolean bStreamTrack = true;
                        // A local copy is used only for a downloaded single track. Albums (tracks
                        // present) check each track's own downloadId further down.
                        if (bTrackDownloaded && !jsonObjectTrack.has("tracks")) {
                            try {
                                String downloadId = jsonObjectTrack.getString("id");
                                Log.i(this.getClass().getSimpleName(), "downloadId: " + downloadId);
                                if (downloadId != null && !downloadId.equalsIgnoreCase("")) {
                                    // Set before the file check, so the download/delete button
                                    // later reflects this id even if the file turns out to be
                                    // missing.
                                    currentTrackId = downloadId;

                                    // Local downloads live in a folder named after the package
                                    // inside the public Downloads folder, as <id>.mp3.
                                    final String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/" + downloadId + ".mp3";
                                    File downloadTrack = new File(downloadPath);
                                    // Throws before exists() when the id resolves outside that
                                    // folder. The catch below then leaves bStreamTrack true, so
                                    // the track streams instead.
                                    checkDownloadPath(downloadTrack);
                                    if (downloadTrack.exists()) {
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            Intent playIntent = new Intent(this, MediaPlayerService.class);
                                            playIntent.putExtra("url", downloadPath);
                                            playIntent.putExtra("metadata", false);
                                            startForegroundService(playIntent);
                                        } else {
                                            Intent playIntent = new Intent(this, MediaPlayerService.class);
                                            playIntent.putExtra("url", downloadPath);
                                            playIntent.putExtra("metadata", false);
                                            startService(playIntent);
                                        }
                                    } else {
                                        // A downloaded track whose file is gone offers Delete or
                                        // Download Again, and nothing plays until the user picks
                                        // one.
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

                                        alertDialog.setTitle("File Not Available");
                                        alertDialog.setMessage("The local verison of this file is not available.");

                                        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteItem();
                                            }
                                        });

                                        alertDialog.setNegativeButton("Download Again", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloadAgain();
                                            }
                                        });

                                        alertDialog.show();
                                    }
                                    // Set whether or not the file existed, so streaming is skipped
                                    // in both cases. Only an exception thrown before this line
                                    // lets the track stream.
                                    bStreamTrack = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (bStreamTrack) {
                            // All the AT_AUDIOMACK types share this path. AT_JSONFEED and
                            // AT_SOUNDCLOUD follow further down.
                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                if (jsonObjectTrack.has("tracks")) {
                                    // iTrack is one-based, so iTrack = 3 selects tracks[2].
                                    int selection = iTrack;
                                    selection = selection - 1;

                                    JSONArray tracks = jsonObjectTrack.getJSONArray("tracks");
                                    JSONObject trackObject = tracks.optJSONObject(selection);

                                    // Shows the album track's own title in place of the album
                                    // title set earlier.
                                    if (trackObject.has("title")) {
                                        String title = trackObject.getString("title");
                                        TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                                        titleTextView.setText(title);
                                    }
                                    // Records the album's size and the zero-based index of the
                                    // chosen track in FeedAccount.
                                    FeedAccount.getInstance().setTrackLength(tracks.length());
                                    FeedAccount.getInstance().setTrackIndex(selection);

                                    // Each album track has its own song_id and may carry a
                                    // downloadId pointing to a saved copy.
                                    if (trackObject.has("song_id")) {
                                        currentTrackId = trackObject.getString("song_id");
                                        boolean bPlayedDownload = false;
                                        if (trackObject.has("downloadId")) {
                                            try {
                                                if (trackObject.getString("downloadId") != null && !trackObject.getString("downloadId").equalsIgnoreCase("")) {
                                                    // The same Downloads/<package>/<id>.mp3 layout and
                                                    // folder check as for single tracks.
                                                    final String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/" + trackObject.getString("downloadId") + ".mp3";
                                                    File downloadTrack = new File(downloadPath);
                                                    checkDownloadPath(downloadTrack);
                                                    if (downloadTrack.exists()) {
                                                        if (Build.VERSION.SDK_INT >= 26) {
                                                            Intent playIntent = new Intent(this, MediaPlayerService.class);
                                                            playIntent.putExtra("url", downloadPath);
                                                            playIntent.putExtra("metadata", false);
                                                            startForegroundService(playIntent);
                                                        } else {
                                                            Intent playIntent = new Intent(this, MediaPlayerService.class);
                                                            playIntent.putExtra("url", downloadPath);
                                                            playIntent.putExtra("metadata", false);
                                                            startService(playIntent);
                                                        }
                                                        // Marks the local copy as played, so the stream task
                                                        // below is skipped.
                                                        bPlayedDownload = true;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Without a playable local copy, GetAudioMackStreamTask
                                        // resolves the stream for song_id.
                                        if (!bPlayedDownload) {
                                            new GetAudioMackStreamTask(MusicPlayerActivity.this).execute(trackObject.getString("song_id"));
                                        }
                                    }
                                } else {
                                    if (jsonObjectTrack.has("id")) {
                                        currentTrackId = jsonObjectTrack.getString("id");
                                        // See if we can stream from JSON
                                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT && jsonObjectTrack.has("audioSource") && !jsonObjectTrack.getString("audioSource").equals("6") && jsonObjectTrack.has("streaming_url") && !jsonObjectTrack.getString("streaming_url").equals("")) {
                                            String strStreamURL = jsonObjectTrack.getString("streaming_url");
                                            // On a QNX runtime or on the matched manufacturer, the
                                            // URL is switched from https to http before playing.
                                            if (System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                                strStreamURL = strStreamURL.replace("https://", "http://");
                                            }

                                            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strStreamURL);

                                            if (Build.VERSION.SDK_INT >= 26) {
                                                Intent playIntent = new Intent(MusicPlayerActivity.this, MediaPlayerService.class);
                                                playIntent.putExtra("url", strStreamURL);
                                                playIntent.putExtra("metadata", false);
                                                startForegroundService(playIntent);
                                            } else {
                                                Intent playIntent = new Intent(MusicPlayerActivity.this, MediaPlayerService.class);
                                                playIntent.putExtra("url", strStreamURL);
                                                playIntent.putExtra("metadata", false);
                                                startService(playIntent);
                                            }
                                        } else {
                                            GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this);
                                            getAudioMackStreamTask.execute(jsonObjectTrack.getString("id"));
                                        }
                                    }
                                    // A single track is recorded as a one-track album.
                                    FeedAccount.getInstance().setTrackLength(1);
                                }
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                // AT_JSONFEED plays only its streaming_url. A track without one
                                // sends no start intent.
                                if (jsonObjectTrack.has("streaming_url")) {
                                    String strStreamURL = jsonObjectTrack.getString("streaming_url");
                                    // Same https-to-http switch as above for the matched runtime
                                    // or manufacturer.
                                    if (System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                        strStreamURL = strStreamURL.replace("https://", "http://");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strStreamURL);

                                    if (Build.VERSION.SDK_INT >= 26) {
                                        Intent playIntent = new Intent(this, MediaPlayerService.class);
                                        playIntent.putExtra("url", strStreamURL);
                                        playIntent.putExtra("metadata", false);
                                        startForegroundService(playIntent);
                                    } else {
                                        Intent playIntent = new Intent(this, MediaPlayerService.class);
                                        playIntent.putExtra("url", strStreamURL);
                                        playIntent.putExtra("metadata", false);
                                        startService(playIntent);
                                    }
                                }
                            } else {
                                // The remaining type, AT_SOUNDCLOUD, needs an access token first.
                                // A client-credentials token request is posted, and on success
                                // GetSoundCloudStreamTask looks up the stream for the track id
                                // using that token.
                                String trackId = jsonObjectTrack.getString("id");
                                currentTrackId = jsonObjectTrack.getString("id");

                                // Form fields for the token request, with the client id and secret
                                // read through CommonFunctions.getAPIKey.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("grant_type", "client_credentials");
                                params.put("client_id", CommonFunctions.getAPIKey(this, "CLIENT_ID_SC"));
                                params.put("client_secret", CommonFunctions.getAPIKey(this, "CLIENT_SECRET_SC"));

                                // Captured here because inside the anonymous delegate, this refers
                                // to the delegate and not to the activity.
                                MusicPlayerActivity context = this;

                                // Log in to SC
                                RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask(new RetrieveFeedTask.RetrieveFeedTaskDelegate() {
                                    @Override
                                    public void retrieveFeedComplete(String result) {
                                        try {
                                            Log.i("GetSoundCloudStreams", "Token response received");
                                            JSONObject jObject = new JSONObject(result);
                                            // A response without access_token ends here silently,
                                            // with no dialog.
                                            if (!jObject.has("access_token")) {
                                                return;
                                            }
                                            String accessToken = jObject.getString("access_token");

                                            GetSoundCloudStreamTask getSoundCloudStreamTask = new GetSoundCloudStreamTask(context, accessToken);
                                            getSoundCloudStreamTask.execute(trackId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                                                            .setTitle("Error")
                                                            .setMessage("There was an error playing the specified track. Please try again later. [ERROR = 378]")
                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    MusicPlayerActivity.this.finish();
                                                                }
                                                            }).show();
                                                    loadingDialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                }, null, "", "", "", params);
                                // The task is given the token endpoint. The params map built above
                                // carries the grant type and client credentials.
                                retrieveFeedTask.execute("https://api.soundcloud.com/oauth2/token");
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MusicPlayerActivity.this.finish();
                                    }
                                }).show();

                        loadingDialog.dismiss();

                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        .setTitle("Error")
                                        .setMessage("There was an error playing the specified track. Please try again later.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                MusicPlayerActivity.this.finish();
                                            }
                                        }).show();
                                loadingDialog.dismiss();
                            }
                        });
                        e.printStackTrace();
                        return;
                    }
                    break;
                case AT_LISTENLIVE:
                    {
                        loadingDialog.show();

                        // The title is also stored in the radio package's FeedAccount, a separate
                        // singleton from the music FeedAccount used elsewhere in this method.
                        strTitle = FeedAccount.getInstance().getFeedTitle();

                        com.lorrolor.radio.FeedAccount.getInstance().setCurrentTitle(strTitle);
                        TextView titleTextView = findViewById(R.id.titleTextViewPlayer);
                        titleTextView.setText(strTitle);

                        // Update album art
                        try {
                            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

                            // The image and the stream URL both come from the radio FeedAccount's
                            // parallel arrays at its own selection index. An index past either
                            // array throws to the catch below.
                            int selection = com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex();
                            String image = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[selection];

                            com.lorrolor.radio.FeedAccount.getInstance().setCurrentImage(image);

                            // The large player shows the bundled live banner first, then replaces
                            // it with the station image once downloaded, if one is set.
                            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                ImageView bannerImageView = findViewById(R.id.albumImageView);
                                bannerImageView.setImageResource(R.drawable.listenlive_large);

                                if (!image.equalsIgnoreCase("")) {
                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + image);
                                    strImageURL = image;
                                    new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(image);
                                }
                            }

                            // The permalink is the owner's site from preferences, as on the
                            // refresh path.
                            sPermalink = settings.getString("OWNER_SITE", "");
                            sTitle = FeedAccount.getInstance().getFeedTitle();

                            titleTextView = findViewById(R.id.titleTextViewPlayer);
                            titleTextView.setText(sTitle);

                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
                            CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_RADIOPLAYER));

                            int selectedIndex = com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex();
                            String streamURL = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[selectedIndex];

                            try {
                                if (Build.VERSION.SDK_INT >= 26) {
                                    Intent playIntent = new Intent(this, MediaPlayerService.class);
                                    playIntent.putExtra("url", streamURL);
                                    // Live streams pass metadata true, the only start intent in
                                    // this method that does.
                                    playIntent.putExtra("metadata", true);
                                    startForegroundService(playIntent);
                                } else {
                                    Intent playIntent = new Intent(this, MediaPlayerService.class);
                                    playIntent.putExtra("url", streamURL);
                                    playIntent.putExtra("metadata", true);
                                    startService(playIntent);
                                }
                            } catch (Exception e) {
                                // A failed start shows a dialog whose OK leaves the player open.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        (Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(MusicPlayerActivity.this))
                                                .setTitle("Error")
                                                .setMessage("There was an error loading the stream. Please try again later.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();

                                        loadingDialog.dismiss();
                                    }
                                });
                                e.printStackTrace();
                                return;
                            }
                        } catch (OutOfMemoryError e) {
                            (Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(MusicPlayerActivity.this))
                                    .setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MusicPlayerActivity.this.finish();
                                        }
                                    }).show();

                            loadingDialog.dismiss();

                            e.printStackTrace();
                            return;
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    (Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(MusicPlayerActivity.this))
                                            .setTitle("Error")
                                            .setMessage("There was an error playing the stream. Please try again later.")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();

                                    loadingDialog.dismiss();
                                }
                            });
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
                // The web widget plays inside a WebView, so no service intent is sent from here.
                case AT_MIXCLOUD:
                    loadingDialog.show();
                    String username = "";
                    String slug = "";
                    // A JSON failure is only logged, and the widget page is still built from
                    // whatever values were read.
                    try {
                        JSONArray jsonTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                        // If there is no array for this feed URL, the load stops here.
                        if (jsonTrackArray == null) {
                            return;
                        }
                        JSONObject jsonObjectTrack = jsonTrackArray.optJSONObject(selectionIndex);

                        username = jsonObjectTrack.getJSONObject("user").getString("username");
                        slug = jsonObjectTrack.getString("slug");
                        sPermalink = jsonObjectTrack.getString("permalink_url");
                        sTitle = jsonObjectTrack.getString("name");
                        strImageURL = jsonObjectTrack.getString("artwork_url_large");

                        Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
                        CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICPLAYER));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // When offline the widget cannot load, so a dialog is shown and the retry
                    // button is made visible.
                    if (!Connectivity.isNetworkOnline(this)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                (Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(MusicPlayerActivity.this))
                                        .setTitle("Error")
                                        .setMessage("No Internet Connection. Please try again later.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();

                                loadingDialog.dismiss();

                                Button retryButton = findViewById(R.id.retryButton);
                                retryButton.setVisibility(View.VISIBLE);
                            }
                        });
                        return;
                    }

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;
                    float density = metrics.density;

                    // Pixel sizes are converted to dp for the page viewport: 1080 px at density
                    // 2.625 gives 411 dp.
                    int dpHeight = (int) (height / density);
                    int dpWidth = (int) (width / density);
                    Log.i(this.getClass().getSimpleName(), "Width = " + dpWidth + ". Height = " + dpHeight);

                    // Wraps the widget iframe in a full-window page that does not scroll. The
                    // username and slug go into the URL-encoded feed parameter between encoded
                    // slashes.
                    String mixcloudHTML = "<html><head><style>*{margin:0;padding:0} html, body {height:100%;width:100%;overflow:hidden} table {height:100%;width:100%;table-layout:static;border-collapse:collapse} iframe {height:100%;width:100%} .header {border-bottom:1px solid #000} .content {height:100%}</style><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + dpWidth + "\"/></head><body style=\"background:#000000;margin-top:0px;margin-left:0px\"><center><iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + username + "%2F" + slug + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe></center></body></html>";
                    // Copied into a final local so the WebViewClient below can open it.
                    final String strMixcloudURL = sPermalink;

                    mWebMixcloud = findViewById(R.id.webView);
                    // On an SSL error the track's permalink is opened outside the app, the page
                    // load is cancelled and the player closes.
                    mWebMixcloud.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(strMixcloudURL));
                            startActivity(intent);
                            handler.cancel();
                            finish();
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Log.i(this.getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
                        }
                    });

                    mWebMixcloud.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            Log.i(this.getClass().getSimpleName(), "Progress Loading: " + progress);

                            // The loading dialog is dismissed once the page reports full progress.
                            if (progress == 100) {
                                loadingDialog.dismiss();
                            }
                        }
                    });

                    // JavaScript and DOM storage are enabled for the embedded widget page.
                    mWebMixcloud.getSettings().setJavaScriptEnabled(true);

                    mWebMixcloud.setVerticalScrollBarEnabled(false);
                    // Set default text encoding
                    mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
                    mWebMixcloud.getSettings().setDomStorageEnabled(true);
                    // Universal access from file URLs stays off.
                    mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    mWebMixcloud.loadDataWithBaseURL("", mixcloudHTML, "text/html", "utf-8", null);
                    break;
                default:
                    break;
            }
        }

        // The widget has its own controls, so none of the native buttons below are wired for it.
        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MIXCLOUD) {
            return;
        }

        ImageButton playPauseButton = findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A prepared service toggles play and pause. Otherwise the press reloads the
                // current track from scratch through this method.
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared()) {
                    MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                } else {
                    loadCurrentTrack();
                }
            }
        });

        RelativeLayout relativeLayout = findViewById(R.id.btnTopFrame);
        if (relativeLayout != null) {
            // Tapping the top frame behaves exactly like pressing play/pause.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton playPauseButton = findViewById(R.id.playPauseButton);
                    playPauseButton.callOnClick();
                }
            });
        }

        TextView playbackSpeedButton = findViewById(R.id.playbackSpeedButton);
        ImageButton recentlyPlayedButton = findViewById(R.id.recentlyPlayedActivityButton);
        ImageButton recordMessageButton = findViewById(R.id.recordMessageActivityButton);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean bShowBuyButton = false;
        boolean bShowDownloadButton = false;
        boolean bDownloaded = false;

        // Live streams hide playback speed and show the recently-played button, plus the
        // record-message button when the owner allows it. Both image buttons must exist in the
        // layout.
        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
            if (playbackSpeedButton != null) {
                playbackSpeedButton.setVisibility(View.INVISIBLE);
            }
            // Emptied on every live load, so the list always starts fresh for the stream.
            recentlyPlayedMap.clear();
            recentlyPlayedButton.setVisibility(View.VISIBLE);
            recentlyPlayedButton.setOnClickListener(v -> {
                Log.d(getClass().getSimpleName(), recentlyPlayedMap.size() + recentlyPlayedMap.toString());
                startActivity(new Intent(this, RecentlyPlayedActivity.class).putExtra("recentlyPlayedList", recentlyPlayedMap));
            });

            // Only Y, in any case, shows the record button. A missing preference hides it.
            String sRecordingAllowed = sharedPreferences.getString("OWNER_RADIO_RECORDING", ""); // Y/N

            if (sRecordingAllowed.equalsIgnoreCase("Y")) {
                recordMessageButton.setVisibility(View.VISIBLE);
                recordMessageButton.setOnClickListener(v -> startActivity(new Intent(this, RecordMessageActivity.class)));

            } else {
                recordMessageButton.setVisibility(View.GONE);
            }
        } else {
            String bAllowSaved = sharedPreferences.getString("OWNER_ALLOW_SAVED", "");
            // Downloads are allowed when either the allowSaved resource or the OWNER_ALLOW_SAVED
            // preference is Y.
            boolean bAllowDownload = getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");
            boolean bAllowDownloadOwner = bAllowSaved.equalsIgnoreCase("Y");
            bAllowDownload = bAllowDownload || bAllowDownloadOwner;

            // Only these JSON types get buy/download handling. AT_JSONFEED gets neither.
            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_SOUNDCLOUD || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                try {
                    JSONObject json;
                    String buyURL = null;
                    boolean bDownloadable = false;

                    // Each AT_AUDIOMACK type reads buy_link and download_url from its own array at
                    // the selected index. Any non-empty download_url counts as downloadable.
                    if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                        JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray();
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("buy_link")) {
                            buyURL = json.getString("buy_link");
                        }

                        if (json.has("download_url")) {
                            boolean bDownload = !json.getString("download_url").equalsIgnoreCase("");

                            bDownloadable = bDownload;
                        }
                    } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                        JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray2();
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("buy_link")) {
                            buyURL = json.getString("buy_link");
                        }

                        if (json.has("download_url")) {
                            boolean bDownload = !json.getString("download_url").equalsIgnoreCase("");

                            bDownloadable = bDownload;
                        }
                    } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                        JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray3();
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("buy_link")) {
                            buyURL = json.getString("buy_link");
                        }

                        if (json.has("download_url")) {
                            boolean bDownload = !json.getString("download_url").equalsIgnoreCase("");

                            bDownloadable = bDownload;
                        }
                    } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                        JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray4();
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("buy_link")) {
                            buyURL = json.getString("buy_link");
                        }

                        if (json.has("download_url")) {
                            boolean bDownload = !json.getString("download_url").equalsIgnoreCase("");

                            bDownloadable = bDownload;
                        }
                    } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                        JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray5();
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("buy_link")) {
                            buyURL = json.getString("buy_link");
                        }

                        if (json.has("download_url")) {
                            boolean bDownload = !json.getString("download_url").equalsIgnoreCase("");

                            bDownloadable = bDownload;
                        }
                    } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                        JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("buy_link")) {
                            buyURL = json.getString("buy_link");
                        }

                        if (json.has("download_url")) {
                            boolean bDownload = !json.getString("download_url").equalsIgnoreCase("");

                            bDownloadable = bDownload;
                        }
                    } else {
                        JSONArray jsonArray = FeedAccount.getInstance().getScTrackArray();
                        json = jsonArray.optJSONObject(selectionIndex);
                        if (json.has("purchase_url")) {
                            buyURL = json.getString("purchase_url");
                        }

                        if (json.has("downloadable")) {
                            boolean bDownload = json.getBoolean("downloadable");

                            bDownloadable = bDownload;
                        }
                    }

                    // Display Buy button
                    if (buyURL != null && buyURL.length() > 4 && !bAllowDownload) {
                        bShowBuyButton = true;
                        // Layouts carry one of two button ids, and whichever exists is used.
                        View view = findViewById(R.id.buyDownloadButton);
                        if (view == null) {
                            view = findViewById(R.id.buyDownloadImageButton);
                        }
                        if (view != null) {
                            ImageButton imageButton = (ImageButton) view;
                            imageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.buy_default));
                            imageButton.setVisibility(View.VISIBLE);

                            // Copied into an effectively final local so the click listener can
                            // capture it.
                            String finalBuyURL = buyURL;
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String strPurchaseURL = finalBuyURL;

                                    Log.v(this.getClass().getSimpleName(), "Purchase URL: " + finalBuyURL);
                                    // For the two store hosts matched here an affiliate parameter
                                    // is added: inserted at the question mark, or appended when
                                    // there is none. For the second host a URL that already has
                                    // tag= is left alone.
                                    if (strPurchaseURL.contains("itunes.apple.com")) {
                                        if (strPurchaseURL.contains("?")) {
                                            strPurchaseURL = strPurchaseURL.replace("?", "?at=YOUR_ITUNES_AFFILIATE_TOKEN");
                                        } else {
                                            strPurchaseURL = strPurchaseURL + "?at=YOUR_ITUNES_AFFILIATE_TOKEN";
                                        }
                                    } else if (strPurchaseURL.contains("amazon.com")) {
                                        if (strPurchaseURL.contains("?")) {
                                            if (!strPurchaseURL.contains("tag=")) {
                                                strPurchaseURL = strPurchaseURL.replace("?", "?tag=YOUR_AMAZON_ASSOCIATE_TAG");
                                            }
                                        } else {
                                            strPurchaseURL = strPurchaseURL + "?linkCode=as2&tag=YOUR_AMAZON_ASSOCIATE_TAG";
                                        }
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(strPurchaseURL));
                                    startActivity(intent);

                                    // The buy event is logged with the final URL under
                                    // GA_BUY_SONG.
                                    Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseURL);
                                    CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_BUY_SONG));
                                }
                            });
                        }
                    } else if (bDownloadable || bAllowDownload) {
                        View view = findViewById(R.id.buyDownloadButton);
                        if (view == null) {
                            view = findViewById(R.id.buyDownloadImageButton);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                            // Checks currentTrackId, which only the fresh-load path sets, so after
                            // a refresh it still holds the id from the last fresh load.
                            bDownloaded = isDownloaded(currentTrackId);
                            ImageButton imageButton = (ImageButton) view;

                            if (bDownloaded) {
                                imageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.trash_default));
                                Log.d(this.getClass().getSimpleName(), "Set Button Text: Delete");
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        promptDelete();
                                    }
                                });
                            } else {
                                imageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_default));
                                Log.d(this.getClass().getSimpleName(), "Set Button Text: Download");
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadSong();
                                    }
                                });
                            }
                        }
                        // Marked even when neither button id exists, so the icon pass below still
                        // knows downloads apply.
                        bShowDownloadButton = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                // Display Buy Button
                Map<String, String> mapItem;

                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                    mapItem = FeedAccount.getInstance().getFeedItems2().get(selectionIndex);
                } else {
                    mapItem = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(selectionIndex);
                }
                try {
                    String trackURL = mapItem.get("purchase:href");
                    String downloadURL = mapItem.get("download:url");
                    String mediaURL = mapItem.get("media:url");

                    // The same more-than-four-characters rule as for JSON buy links.
                    if (trackURL != null && trackURL.length() > 4) {
                        bShowBuyButton = true;
                        ImageButton buyButton = findViewById(R.id.buyDownloadButton);
                        final String finalTrackURL = trackURL;
                        buyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(finalTrackURL));
                                startActivity(intent);

                                Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + finalTrackURL);
                                CommonFunctions.FirebaseLogEvent(MusicPlayerActivity.this, this.getClass().getSimpleName(), getResources().getString(R.string.GA_BUY_SONG));
                            }
                        });
                    } else if ((downloadURL != null && !downloadURL.equals("")) || (bAllowDownload && !mediaURL.equalsIgnoreCase(""))) {
                        ImageButton downloadButton = findViewById(R.id.buyDownloadButton);
                        if (downloadButton != null) {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_default));

                            final MusicPlayerActivity activity = this;
                            downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Downloading needs external storage mounted read-write. A
                                    // read-only mount sets only the readable flag, which still
                                    // fails the check below.
                                    String sdCardState = Environment.getExternalStorageState();
                                    boolean sdCardWriteable = false;
                                    boolean sdCardReadable = false;

                                    // See if external storage is mounted
                                    if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                                        // If mounted, see if we can write to it
                                        sdCardReadable = true;
                                        sdCardWriteable = true;
                                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState)) {
                                        // If not, see if we can at least read from it
                                        sdCardReadable = true;
                                    }

                                    if (!sdCardWriteable || !sdCardReadable) {
                                        Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();

                                            // The explicit download URL is preferred over the
                                            // media URL. DownloadFileTask does the work in the
                                            // background.
                                            if (downloadURL != null && !downloadURL.equals("")) {
                                                DownloadFileTask downloadFileTask = new DownloadFileTask(activity);
                                                downloadFileTask.execute(downloadURL);
                                            } else {
                                                DownloadFileTask downloadFileTask = new DownloadFileTask(activity);
                                                downloadFileTask.execute(mediaURL);
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                        bShowDownloadButton = true;
                    }
                } catch (Exception e) {
                    // Buttons stay hidden when the feed item can't be read
                }

            }

            // The image button's icon is settled last, in priority order: buy, then delete when
            // already downloaded, then download, else a blank image.
            View view = findViewById(R.id.buyDownloadImageButton);
            if (view != null) {
                ImageButton imageButton = (ImageButton) view;

                if (bShowBuyButton) {
                    imageButton.setImageResource(R.drawable.buy_default);
                } else if (bDownloaded) {
                    imageButton.setImageResource(R.drawable.trash_default);
                } else if (bShowDownloadButton) {
                    imageButton.setImageResource(R.drawable.download_default);
                } else {
                    imageButton.setImageResource(R.drawable.blank_image);
                }
            }
        }

        // Live streams have no previous or next tracks, so those buttons are left as they are.
        if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) updatePreviousForwardButtons();
    }

    /**
     * Makes sure a local track file lies inside Downloads/<package>/ by comparing canonical paths,
     * and throws IOException otherwise. The trailing separator keeps out a sibling folder whose
     * name only starts with the package name, and any id containing ../ that resolves outside also
     * fails. For example, <Downloads>/<package>/123.mp3 passes, while
     * <Downloads>/<package>x/123.mp3 and <Downloads>/<package>/../123.mp3 do not.
     */
    private void checkDownloadPath(File file) throws IOException {
        // Built the same way as the download paths above, so both sides resolve against the same
        // public Downloads folder.
        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getPackageName());
        if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Download path outside of download folder");
        }
    }
}

/*
 * Screen that plays the current feed track or a live stream and carries the transport controls.
 * onCreate reads intent extras, may switch the shared FeedAccount singleton to listen-live, and
 * then picks a layout from resource flags and the account type. It tints the toolbar and
 * background and wires the buttons either for podcasts (seek and speed) or for track lists (next,
 * previous, repeat). It then registers itself with MediaPlayerController as delegate before
 * loading the current track. Resolved stream URLs arrive in playAudioMackStream, which starts
 * MediaPlayerService and can also trigger a download.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.util.ControlValues;
import com.soundcloud.api.Stream;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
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

public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {

    public static final int NOTIFICATION_ID = 10;

    /**
     * Static, so its value is shared by every instance of this screen; onCreate resets it to false
     * each time the screen is created.
     */
    private static boolean repeat;
    /**
     * Replaced with a new Handler on every call to loadCurrentTrack.
     */
    private Handler handler;
    /**
     * Must already be created before loadCurrentTrack runs. Fresh loads show it, and every error
     * path plus the widget's full-progress callback dismiss it.
     */
    private ProgressDialog loadingDialog;
    private FeedAccount.AccountType mFeedType;
    /**
     * Only assigned and configured on the web-widget path.
     */
    private WebView mWebMixcloud;
    /**
     * Artist text last shown for the current track. For feed items it falls back to the musictitle
     * resource and then to app_name when the item has no author.
     */
    private String sArtist;
    /**
     * Only assigned when the JSON track carries download_url, so otherwise it keeps the value left
     * by an earlier track.
     */
    private String sDownloadURL;
    /**
     * Link for the current track. Depending on source and path it comes from guid, link,
     * permalink_url or the OWNER_SITE preference.
     */
    private String sPermalink;
    private String sTitle;

    /**
     * Fallback source for share artwork, used only when the album image view holds no bitmap; null
     * or empty means share without downloading.
     */
    private String strImageURL = null;
    /**
     * One-based track number; onCreate replaces it with the "trackNum" extra, which also defaults
     * to 1 when absent.
     */
    private int iTrack = 1;
    /**
     * When true, the next loadCurrentTrack skips the refresh path even if the service is on the
     * current selection. The fresh-load path clears it again.
     */
    private boolean bNextTrack = false;
	/**
	 * When true, nextTrack skips the branch that replays the current item and moves to the next
	 * selection even with repeat on.
	 */
	private boolean bIgnoreRepeat = false;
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
	 * Only the value "SavedActivity" matters: it turns on search-result thumbnails and makes
	 * deleteItem close the activity.
	 */
	private String sExtraOrigin = "";

    /**
     * Chooses which control set onCreate shows. It comes from ControlValues and is forced on when
     * the bAlwaysUseSecondMusicTab resource is "Y".
     */
    private boolean isAudioSourcePodcast = false;

    private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap =new HashMap<Long, RecentlyPlayedModel>();

    private static final int MAX_SEARCH = 5;

    /**
     * Seek steps in milliseconds: 30000 ms is 30 s forward and 15000 ms is 15 s back.
     */
    private static final int FAST_FORWARD_INTERVAL = 30000;
    private static final int REWIND_INTERVAL = 15000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Resets the radio screen's play button to the play image so it doesn't look active
            // while this player runs. Any exception is printed and creation continues.
            if (com.lorrolor.radio.FeedAccount.getRadioPlayBtn() != null) {
                com.lorrolor.radio.FeedAccount.getRadioPlayBtn().setImageResource(R.drawable.play_flat_circle);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Check for any extra passed in like listen live which will override the account.
        String accountTypeExtra = null;
        // Extras are optional, so fields keep their defaults when the intent carries none: origin
        // "" and track 1.
        if (getIntent().getExtras() != null) {
            accountTypeExtra  = getIntent().getExtras().getString("accttype");
            sExtraOrigin      = getIntent().getExtras().getString("origin", "");
            iTrack            = getIntent().getExtras().getInt("trackNum", 1);
        }

        if (accountTypeExtra != null) {
            Log.i(this.getClass().getSimpleName(), "Extra: " + accountTypeExtra);
        }

        if (accountTypeExtra != null) {
            // Two listen-live routes: a non-empty listenlive resource supplies the title from a
            // string resource; otherwise the radio account's title and stream arrays supply the
            // title at its current selection index.
            if (accountTypeExtra.equals("listenlive") && !getResources().getString(R.string.listenlive).equals("")) {
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
                FeedAccount.getInstance().setFeedTitle(getResources().getString(R.string.listenlivetitle));

                if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                    // We will set the index to -1 which will be detected as a listen live account.
                    MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
                }
            }
            else if (accountTypeExtra.equals("listenlive") && com.lorrolor.radio.FeedAccount.getInstance().getTitleArray() != null && com.lorrolor.radio.FeedAccount.getInstance().getStreamArray() != null) {

                // An empty title array leaves the account type unchanged, but the service's track
                // index is still set below.
                if (com.lorrolor.radio.FeedAccount.getInstance().getTitleArray().length > 0) {
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
                    FeedAccount.getInstance().setFeedTitle(com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()]);
                }

                if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                    // We will set the index to -1 which will be detected as a listen live account.
                    MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
                }
            }
        }

        Log.i(this.getClass().getSimpleName(), "Account Type: " + FeedAccount.getInstance().getAcctType());

        // Read only after the extra override above, so a listen-live request decides the layout
        // chosen below.
        mFeedType = FeedAccount.getInstance().getAcctType();

        SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved owner color takes precedence; a null or empty value falls back to the
        // action_bar_bg_color resource, so strPrimaryColor is never empty after this.
        String strPrimaryColor = savedValues.getString("OWNER_PRIMARYCOLOR", "");
        if (strPrimaryColor == null || strPrimaryColor.equalsIgnoreCase("")) {
            strPrimaryColor = getResources().getString(R.string.action_bar_bg_color);
        }

        Log.i(this.getClass().getSimpleName(), "Primary Color: " + strPrimaryColor);

        // Layout choice: the large flag "Y" gives the Mixcloud, large listen-live or large music
        // layout; otherwise the small listen-live or music layout is used.
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MIXCLOUD) {
                setContentView(R.layout.music_player_mixcloud);
            }
            else {
                try {
                    if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
                        setContentView(R.layout.listen_live_large_with_toolbar);
                    }
                    else {
                        setContentView(R.layout.music_player_large);
                    }

                    // Set background color.
                    // Taken from the saved owner setting, falling back to the string resources.
                    String bgColor = savedValues.getString("OWNER_MUSIC_PLAYER_COLOR", "");
                    // The resource fallback has its "#" stripped because "#" is prepended again
                    // when parsing below.
                    if (bgColor != null && bgColor.equalsIgnoreCase("")) {
                        bgColor = getResources().getString(R.string.action_bar_bg_color).replace("#", "");
                    }

                    float[] hsv = new float[3];
                    Color.colorToHSV(Color.parseColor("#" + bgColor), hsv);
                    // Halves the brightness to get the gradient's bottom color; for example a
                    // value of 0.8 becomes 0.4 with hue and saturation unchanged.
                    hsv[2] *= 0.5f; // value component
                    int shadowColor = Color.HSVToColor(hsv);

                    // Create a gradient that ends in a darker shade of the color.
                    View viewGradient = findViewById(R.id.musicPlayerBackground);
                    // Only some layouts contain this view, so the gradient is skipped when it is
                    // absent.
                    if (viewGradient != null) {
                        GradientDrawable gradientDrawable = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                Color.parseColor("#" + bgColor),
                                shadowColor});
                        gradientDrawable.setCornerRadius(0f);

                        viewGradient.setBackground(gradientDrawable);
                    }
                }
                catch (OutOfMemoryError oom) {
                    Log.e(getClass().getSimpleName(), "OUT OF MEMORY CATCH");
                    oom.printStackTrace();
                }
                catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "ERROR CATCH");
                    e.printStackTrace();
                }
            }
        }
        else {
            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
                setContentView(R.layout.listen_live);
            }
            else {
                setContentView(R.layout.music_player);
            }
        }

        // If it is a podcast then we hide the next, previous and repeat buttons and show
        // the fast forward (30 seconds), rewind (15 seconds) and playback speed buttons.

        ImageButton nextButton = null;
        ImageButton previousButton = null;
        ImageButton repeatButton = null;
        ImageButton fastForwardButton = null;
        ImageButton rewindButton = null;
        final TextView mPlaybackButton;

        isAudioSourcePodcast = ControlValues.INSTANCE.getIsPodCastControlsEnabled();

        if (getResources().getString(R.string.bAlwaysUseSecondMusicTab).equalsIgnoreCase("Y")) {
            isAudioSourcePodcast = true;
        }

        repeatButton = (ImageButton) this.findViewById(R.id.repeatButton);
        fastForwardButton = (ImageButton) this.findViewById(R.id.fastForwardButton);
        rewindButton = (ImageButton) this.findViewById(R.id.rewindButton);
        nextButton = (ImageButton) this.findViewById(R.id.forwardButton);
        previousButton = (ImageButton) this.findViewById(R.id.backwardButton);
        mPlaybackButton = (TextView) findViewById(R.id.playbackSpeedButton);


        // Podcast mode hides next, previous and repeat but still gives them listeners, and shows
        // the seek and speed controls. Track mode only makes the three track buttons visible.
        if (isAudioSourcePodcast) {
            if (nextButton != null) {
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        bIgnoreRepeat = true;
                        nextTrack();
                    }
                });
            }

            if (previousButton != null) {
                previousButton.setVisibility(View.INVISIBLE);

                previousButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        previousTrack();
                    }
                });
            }

            if (repeatButton != null) {
                repeatButton.setVisibility(View.INVISIBLE);
                repeatButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        repeat = !repeat;

                        if (repeat) {
                            ((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
                        }
                        else {
                            ((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
                        }

                        updatePreviousForwardButtons();
                    }
                });
            }

            if (fastForwardButton != null) {
                fastForwardButton.setVisibility(View.VISIBLE);

                // Seeks only while playing. The target is the current position plus 30000 ms, and
                // Math.toIntExact throws ArithmeticException if the sum exceeds the int range.
                fastForwardButton.setOnClickListener(v -> {
                    MediaPlayerService mediaPlayerService = MediaPlayerController.getInstance().getMediaPlayerService();
                    if ((mediaPlayerService != null) && (mediaPlayerService.isPlaying())) {
                        mediaPlayerService.seekTo(Math.toIntExact(mediaPlayerService.getCurrentPosition() + FAST_FORWARD_INTERVAL));
                    }
                });
            }

            if (rewindButton != null) {
                rewindButton.setVisibility(View.VISIBLE);

                // Not clamped at zero: at a position of 10000 ms the requested target is -5000 ms.
                rewindButton.setOnClickListener(v-> {
                    MediaPlayerService mediaPlayerService = MediaPlayerController.getInstance().getMediaPlayerService();
                    if ((mediaPlayerService != null) && (mediaPlayerService.isPlaying())) {
                        mediaPlayerService.seekTo(Math.toIntExact(mediaPlayerService.getCurrentPosition() - REWIND_INTERVAL));
                    }
                });
            }

            if (mPlaybackButton != null) {
                mPlaybackButton.setVisibility(View.VISIBLE);

                // Reset to "1x" on every create, whatever speed the service currently holds.
                mPlaybackButton.setText("1x");

                mPlaybackButton.setOnClickListener(v-> {
                    MediaPlayerService mediaPlayerService = MediaPlayerController.getInstance().getMediaPlayerService();
                    if ((mediaPlayerService != null) && (mediaPlayerService.isPlaying())) {

                        // Cycles 0.5, 1.0, 1.5, 2.0 and back to 0.5. Any speed of 2.0 or more
                        // wraps to 0.5, and the label changes only while playing.
                        float playbackSpeed = mediaPlayerService.getPlaybackSpeed();
                        if (playbackSpeed < 2.0f) {
                            playbackSpeed += 0.5f;
                        }
                        else {
                            playbackSpeed = 0.5f;
                        }

                        mediaPlayerService.setPlaybackSpeed(playbackSpeed);

                        // "#.#" drops a trailing zero, so 1.0 shows as "1x" and 1.5 shows as
                        // "1.5x".
                        NumberFormat format = new DecimalFormat("#.#");
                        String formattedTime = format.format(playbackSpeed);

                        mPlaybackButton.setText(String.format(Locale.getDefault(), "%sx", formattedTime));
                    }
                });
            }

        }
        else {
            if (nextButton != null) {
                nextButton.setVisibility(View.VISIBLE);
            }

            if (previousButton != null) {
                previousButton.setVisibility(View.VISIBLE);
            }

            if (repeatButton != null) {
                repeatButton.setVisibility(View.VISIBLE);
            }
        }

        // Set for both modes after the branch above. A view holds a single click listener, so
        // these replace the ones set in the podcast branch.
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bIgnoreRepeat = true;
                    nextTrack();
                }
            });
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    previousTrack();
                }
            });
        }

        if (repeatButton != null) {
            repeatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flips the shared static flag, swaps the icon to match, then refreshes the
                    // previous and forward buttons, which may depend on the repeat state.
                    repeat = !repeat;

                    if (repeat) {
                        ((ImageButton)findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
                    }
                    else {
                        ((ImageButton)findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
                    }

                    updatePreviousForwardButtons();
                }
            });
        }

        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it for the up arrow and tint.
        Toolbar toolbarCommon = findViewById(R.id.toolbarCommon);

        setSupportActionBar(toolbarCommon);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null) {
            // Title comes from the "btnBack" extra; it is null when the caller did not set that
            // extra.
            setTitle(getIntent().getExtras().getString("btnBack"));
        }

        if (!strPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Stripping and re-adding "#" accepts both "#RRGGBB" and "RRGGBB" forms; a parse
                // failure is printed and leaves the default toolbar and status bar colors.
                String colorWithoutHash = strPrimaryColor.replace("#", "");
                ColorDrawable cd = new ColorDrawable(Color.parseColor("#" + colorWithoutHash));

                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(cd);
                }

                getWindow().setStatusBarColor(Color.parseColor("#" + colorWithoutHash));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancelable, so the user can dismiss it with back; the error paths in playAudioMackStream
        // also dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading...");

        // Registered before loadCurrentTrack so that player callbacks raised while loading reach
        // this screen.
        MediaPlayerController.getInstance().setDelegate(this);

        repeat = false;

        TextView mTitleTextView = (TextView)findViewById(R.id.titleTextViewPlayer);
        if (mTitleTextView != null) {
            // A TextView marquee scrolls only while the view is selected, so this lets long titles
            // scroll.
            mTitleTextView.setSelected(true);
        }

        // Starts loading whatever track the shared account and controller point to, using the
        // layout and listeners set up above.
        loadCurrentTrack();
    }

    @Override
    public void playAudioMackStream(String strTrackURL) {
        try {
            Intent intent = null;

            final MusicPlayerActivity activity = this;

            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strTrackURL);

            // An empty URL means no playable stream. The dialog is posted to the UI thread because
            // this callback may arrive from a background task, and pressing OK finishes the
            // activity.
            if (strTrackURL.equalsIgnoreCase("")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("There was an error loading the specified track. Please try again later. [ERROR = 281]")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();

                        loadingDialog.dismiss();
                    }
                });

                // Returns before starting the service, so nothing plays and no download begins.
                return;
            }

            // SoundCloud URLs without ".mp3" are rebuilt from sDownloadURL by unescaping "\/" to
            // "/", removing quotes and turning "/download" into "/stream"; for example
            // a\/b\/download becomes a/b/stream.
            if (strTrackURL.contains("soundcloud") && !strTrackURL.contains(".mp3")) {
                strTrackURL = sDownloadURL.replace("\\/", "/").replace("\"", "").replace("/download", "/stream");

                Log.i(this.getClass().getSimpleName(), "New Track URL: " + strTrackURL);
            }

            intent = new Intent(this, MediaPlayerService.class);

            intent.putExtra("url", strTrackURL);

            // The "metadata" flag is passed as false with every URL started from here.
            intent.putExtra("metadata", false);

            // From Android 8.0 (API 26) onward a service expected to run in the foreground must be
            // started with startForegroundService, which requires it to call startForeground soon
            // after.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else {
                startService(intent);
            }

            Log.i(this.getClass().getSimpleName(), "Auto Download: " + bAutoDownload);

            // if properties set, start download of song.
            if (bAutoDownload) {
                downloadSong(strTrackURL);
            }
        }
        catch (Exception e) {
            final MusicPlayerActivity activity = this;

            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle("Error")
                            .setMessage("There was an error loading the specified track. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                            .show();

                    loadingDialog.dismiss();
                }
            });

            e.printStackTrace();
        }
    }

    /**
     * Converts dps to pixels with the screen density and compares the result with the screen
     * width; for example 360 dp at density 2.0 is 720 px, which fits when the width is at least
     * 720 px.
     */
    protected boolean canFit(int dps) {
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());

        return (getResources().getDisplayMetrics().widthPixels >= pixels);
    }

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
                            SimpleDateFormat trackSdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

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
                        // created_at or description leave their views as they are.
                        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") == false) {
                            sArtist = getResources().getString(R.string.musictitle);

                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            TextView artistTextView = findViewById(R.id.artistTextView);
                            artistTextView.setText(sArtist);

                            if (jsonObjectTrack.has("duration")) {
                                int duration = jsonObjectTrack.getInt("duration");
                                long seconds = (duration / 1000) % 60;
                                long minutes = (duration / 1000) / 60;

                                TextView timeTextView;
                                timeTextView = findViewById(R.id.timeLeftTextView);
                                timeTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                            }

                            if (jsonObjectTrack.has("created_at")) {
                                String dateString = jsonObjectTrack.getString("created_at");

                                SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
                                Date trackDate = datetimeFormatter.parse(dateString);
                                CharSequence trackDateString = android.text.format.DateFormat.format("MMM dd, yyyy", trackDate);

                                TextView dateTextView = findViewById(R.id.dateTextView);
                                dateTextView.setText(trackDateString);
                            }

                            // Show Description
                            String strDescription = jsonObjectTrack.optString("description", null);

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
                    if (!CommonFunctions.HasInternetConnection(this)) {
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

/*
 * Runs the music player screen. It moves a selection index and a per-item track counter through
 * whichever list the shared FeedAccount holds for its account type. nextTrack and previousTrack
 * pick the new position, store it back in FeedAccount, refresh the arrow icons and call
 * loadCurrentTrack. When the media service reports that a track has started, trackStartedPlaying
 * reads the title and artist for the current selection and passes them, with the album bitmap, to
 * MediaPlayerController for the notification. It then starts a seek-bar refresh loop that repeats
 * once a second on the handler, and onDestroy tears down the web view, dialog, notification and
 * playback.
 */

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		Log.i(getClass().getSimpleName(), "onDestroy()");

		super.onDestroy();

		// Null when no web view was created; otherwise it is released before the activity goes
		// away.
		if (mWebMixcloud != null) {
			mWebMixcloud.destroy();
		}

		// Dismissing here keeps the dialog's window from outliving the activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null) {
			// Cancels any notification posted under id 10.
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

		// Stopping and resetting the shared service ends playback together with the screen.
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
			MediaPlayerController.getInstance().getMediaPlayerService().stop();
			MediaPlayerController.getInstance().getMediaPlayerService().reset();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void nextTrack() {
		// go to next track
		int iSelectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int iLength = 0;

		bNextTrack = true;

		int iNumTracks = 1;
		// Works out the length of the active list. For the Audiomack and JSON feed types it also
		// gets the current item's track count from getTrackLength; every other type counts each
		// item as one track, so iNumTracks stays 1.
		switch (FeedAccount.getInstance().getAcctType()) {
		default:
			iLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			iLength = FeedAccount.getInstance()
					.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
					.size();
			break;
		case AT_MUSICFEED2:
			iLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK:
			iLength = FeedAccount.getInstance().getAmTrackArray().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK2:
			iLength = FeedAccount.getInstance().getAmTrackArray2().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK3:
			iLength = FeedAccount.getInstance().getAmTrackArray3().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK4:
			iLength = FeedAccount.getInstance().getAmTrackArray4().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK5:
			iLength = FeedAccount.getInstance().getAmTrackArray5().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK_DICT:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_JSONFEED:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getFeedURL()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		}

		// Example: if getTrackLength returns 3 and iTrack is 2, iTrack becomes 3 and the selection
		// stays put; once iTrack reaches 3, the else branch decides where to go.
		if (iNumTracks > iTrack) {
			// go to next track
			iTrack++;
			bNextTrack = true;
		} else {
			// With repeat on and not ignored, and the selection not on the last item, the
			// selection index is left unchanged. For a 5-item list at index 2, the index stays 2
			// and iTrack goes back to 1.
			if (!bIgnoreRepeat && iSelectionIndex != iLength - 1 && repeat) {
				// repeat the current item from its first track
				iTrack = 1;
				if (iNumTracks > 0) {
					bNextTrack = true;
				}
			} else if (iSelectionIndex == iLength - 1 && repeat) {
				// On the last item with repeat on, the selection wraps to the first, e.g. index 4
				// of 5 becomes 0, starting from its first track.
				iSelectionIndex = 0;
				iTrack = 1;
			} else if (iSelectionIndex == iLength - 1 && !repeat) {
				// stop
				return;

			} else {
				// Otherwise moves one item on and back to its first track, e.g. index 2 becomes 3;
				// the guard stops the index from going past the list length.
				if (iSelectionIndex < iLength) {
					iSelectionIndex++;
					iTrack = 1;
				}
			}
		}

		// set correct selection index
		FeedAccount.getInstance().setSelectionIndex(iSelectionIndex);
		// updatePreviousForwardButtons reads the index back from FeedAccount, so it has to run
		// after setSelectionIndex.
		updatePreviousForwardButtons();
		loadCurrentTrack();

	}

	public void previousTrack() {
		// backward
		int iSelectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int iLength = 0;
		bNextTrack = true;

		// Only the list length is needed here; stepping back within an item uses iTrack alone, so
		// the per-item track count is not read.
		switch (FeedAccount.getInstance().getAcctType()) {
		default:
			iLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			iLength = FeedAccount.getInstance()
					.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
					.size();
			break;
		case AT_MUSICFEED2:
			iLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK:
			iLength = FeedAccount.getInstance().getAmTrackArray().length();
			break;
		case AT_AUDIOMACK2:
			iLength = FeedAccount.getInstance().getAmTrackArray2().length();
			break;
		case AT_AUDIOMACK3:
			iLength = FeedAccount.getInstance().getAmTrackArray3().length();
			break;
		case AT_AUDIOMACK4:
			iLength = FeedAccount.getInstance().getAmTrackArray4().length();
			break;
		case AT_AUDIOMACK5:
			iLength = FeedAccount.getInstance().getAmTrackArray5().length();
			break;
		case AT_AUDIOMACK_DICT:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey()).length();
			break;
		case AT_JSONFEED:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getFeedURL()).length();
			break;
		}

		// Steps back within a multi-track item first, e.g. iTrack 3 becomes 2 and the selection
		// stays the same.
		if (iTrack > 1) {
			iTrack--;
			bNextTrack = true;
		} else {
			// At the first item with repeat on, the selection wraps to the last, e.g. index 0 of 5
			// becomes 4. iTrack is not changed when the selection moves, so it stays at 1.
			if (iSelectionIndex == 0 && repeat) {
				iSelectionIndex = iLength - 1;
			} else if (iSelectionIndex == 0 && !repeat) {
				// stop
				return;

			} else {
				// Moves back one item; the guard stops the index from going below 0.
				if (iSelectionIndex > 0) {
					iSelectionIndex--;
				}
			}
		}
		// set correct selection index
		FeedAccount.getInstance().setSelectionIndex(iSelectionIndex);
		updatePreviousForwardButtons();
		loadCurrentTrack();
	}

	/**
	 * Uses the same end-of-list tests as nextTrack and previousTrack to choose enabled or disabled
	 * arrow icons; this method only swaps images.
	 */
	public void updatePreviousForwardButtons() {
		// update forward and backward button
		int iSelectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int iLength = 0;
		int iNumTracks = 1;
		switch (FeedAccount.getInstance().getAcctType()) {
		default:
			iLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			iLength = FeedAccount.getInstance()
					.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
					.size();
			break;
		case AT_MUSICFEED2:
			iLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK:
			iLength = FeedAccount.getInstance().getAmTrackArray().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK2:
			iLength = FeedAccount.getInstance().getAmTrackArray2().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK3:
			iLength = FeedAccount.getInstance().getAmTrackArray3().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK4:
			iLength = FeedAccount.getInstance().getAmTrackArray4().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK5:
			iLength = FeedAccount.getInstance().getAmTrackArray5().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK_DICT:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_JSONFEED:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getFeedURL()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		}

		// Forward is greyed out only on the last item's last track with repeat off, e.g. index 4
		// of 5 with iTrack 3 and a track count of 3.
		if (iSelectionIndex == iLength - 1 && iTrack >= iNumTracks
				&& !repeat)
			((ImageButton) findViewById(R.id.forwardButton))
					.setImageResource(R.drawable.next_flat_disabled);
		else
			((ImageButton) findViewById(R.id.forwardButton))
					.setImageResource(R.drawable.next_flat);
		// Backward is greyed out only on the first track of the first item with repeat off.
		if (iSelectionIndex == 0 && iTrack == 1 && !repeat)
			((ImageButton) findViewById(R.id.backwardButton))
					.setImageResource(R.drawable.previous_flat_diabled);
		else
			((ImageButton) findViewById(R.id.backwardButton))
					.setImageResource(R.drawable.previous_flat);
	}

	
	/**
	 * Refreshes the bar and the elapsed-time label from the service position, then schedules
	 * itself again. The loop stops on the first call that finds the service not playing, so it has
	 * to be started again when playback resumes.
	 */
	public void updateSeekBarProgress() {

		if (MediaPlayerController.getInstance().getMediaPlayerService()
				.isPlaying()) {
			// update timer progress, again!
			long total = MediaPlayerController.getInstance()
					.getMediaPlayerService().getCurrentPosition() / 1000;
			long mins = total / 60;
			// Progress is a percentage of whole seconds, e.g. 90 s into a 180000 ms track gives 90
			// / 180 * 100 = 50.
			int iProgress = (int) (((double) total / (MediaPlayerController
					.getInstance().getMediaPlayerService().getDuration() / 1000)) * 100);

			SeekBar seekBarPlayer = (SeekBar) findViewById(R.id.seekBarPlayer);
			if (seekBarPlayer != null)
				seekBarPlayer.setProgress(iProgress);
			// Seconds are zero-padded, so a position of 65 s shows as 1:05.
			long secs = total % 60;
			((TextView) findViewById(R.id.timeElapsedTextView)).setText(mins
					+ ":" + (secs < 10 ? "0" + secs : secs));
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					updateSeekBarProgress();

				}

			};

			// Posts the next refresh one second later on the handler.
			handler.postDelayed(runnable, 1000);
		}

	}

	/**
	 * Called by the media service once playback begins. It dismisses the loading dialog, shows the
	 * pause icon, resolves title and artist, updates the duration and notification, starts the
	 * seek-bar loop, attaches the seek listener, and restores the play icon if playback is not
	 * actually running.
	 */
	@Override
	public void trackStartedPlaying() {
		String sTitleText = "";
		String sArtistText = "";
		boolean bDontUpdateNotification = false;

		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

		// Playback has begun, so the loading dialog is closed first.
		loadingDialog.dismiss();

		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (playPauseButton != null) {
			// The R.string.bMusicPlayerLarge flag chooses between the circular and flat icon sets,
			// here and in the two places below.
			if (getResources().getString(R.string.bMusicPlayerLarge).equals(
					"Y")) {
				playPauseButton.setImageResource(R.drawable.pause_flat_circle);
			} else {
				playPauseButton.setImageResource(R.drawable.pause_flat);
			}
		}

		// Resolves title and artist for the current selection; account types with no case here
		// leave both empty.
		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_LISTENLIVE:
			TextView titleTextView = (TextView) findViewById(R.id.titleTextViewPlayer);
			if (titleTextView != null)
				// for listenlive station we have the title already
				sTitleText = (String) titleTextView.getText();
			else
				sTitleText = sTitle;
			// the station title is shown as artist text too
			sArtistText = sTitleText;
			break;
		case AT_MIXCLOUD:
			// Mixcloud sets only a fixed title; the artist stays empty.
			sTitleText = "Mixes";
			break;
		case AT_SOUNDCLOUD:
			try {
				JSONObject scTrackDict = FeedAccount.getInstance()
						.getScTrackArray()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				// optJSONObject returns null for an index out of range. The exception that follows
				// is caught and sets bDontUpdateNotification, so updateNotification is not called
				// for this track.
				if (scTrackDict.has("title"))
					sTitleText = scTrackDict.getString("title");
				else
					sTitleText = "";
				// SoundCloud entries show the app name as the artist.
				sArtistText = getResources().getString(R.string.app_name);

			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}

			break;
		case AT_AUDIOMACK:
			try {
				JSONObject amTrackDict = FeedAccount.getInstance()
						.getAmTrackArray()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK2:
			try {
				JSONObject amTrackDict = FeedAccount.getInstance()
						.getAmTrackArray2()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK3:
			try {
				JSONObject amTrackDict = FeedAccount.getInstance()
						.getAmTrackArray3()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK4:
			JSONObject amTrackDict = FeedAccount.getInstance()
					.getAmTrackArray4()
					.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
			try {
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			// continues with the AT_AUDIOMACK5 lookup
		case AT_AUDIOMACK5:
			try {
				JSONObject amTrackDict5 = FeedAccount.getInstance()
						.getAmTrackArray5()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict5.getString("title");
				sArtistText = amTrackDict5.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK_DICT:
			try {
				JSONObject amTrackDictDict = FeedAccount
						.getInstance()
						.getAmTrackArrayDict(
								FeedAccount.getInstance().getJsonKey())
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDictDict.getString("title");
				sArtistText = amTrackDictDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_JSONFEED:
			try {
				JSONObject amTrackDictDict = FeedAccount
						.getInstance()
						.getAmTrackArrayDict(
								FeedAccount.getInstance().getFeedURL())
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDictDict.getString("title");
				sArtistText = amTrackDictDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_MUSICFEED2:
			// Entries are read as string maps; a missing key gives a null title or artist.
			Map<String, String> itemDict2 = (Map<String, String>) FeedAccount.getInstance()
					.getFeedItems2()
					.get(FeedAccount.getInstance().getSelectionIndex());
			sTitleText = itemDict2.get("title");
			sArtistText = itemDict2.get("artist");
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			try {
				Map<String, String> itemDict = (Map<String, String>) FeedAccount
						.getInstance()
						.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
						.get(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = itemDict.get("title");
				sArtistText = itemDict.get("artist");
			} catch (Exception e) {
				// A failure here empties the artist but leaves bDontUpdateNotification false, so
				// the notification is still refreshed.
				Log.e(getClass().getSimpleName(), "Error setting up MUSICFEED: "
						+ e);
				sArtistText = "";
			}
			break;
		default:
			break;
		}

		// update duration of track
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
			Log.i(getClass().getSimpleName(), "Track Duration: "
					+ MediaPlayerController.getInstance()
							.getMediaPlayerService().getDuration());
			// Passes the service's reported duration to updateDuration.
			updateDuration(MediaPlayerController.getInstance()
					.getMediaPlayerService().getDuration());
		}

		if (!bDontUpdateNotification) {
			ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
			// Returning here also skips the seek-bar loop, the seek listener and the final
			// play-icon check below.
			if (albumImageView == null)
				return;
			Bitmap bm = ((BitmapDrawable) albumImageView.getDrawable()).getBitmap();

			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				// player image is shown large, so scale it down for the
				// notification
				Bitmap src = bm;
				// The large player image is scaled to 100 by 100 pixels, without filtering, before
				// it goes to the notification.
				bm = Bitmap.createScaledBitmap(src, 100, 100, false);
			}

			// The controller gets title, text and bitmap first; then the service is asked to
			// refresh its notification.
			MediaPlayerController.getInstance().setMediaTitle(sTitleText);
			MediaPlayerController.getInstance().setMediaText(sArtistText);
			MediaPlayerController.getInstance().setImg(bm);
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null)
				MediaPlayerController.getInstance().getMediaPlayerService()
						.updateNotification();
		}

		// update progress in progress bar
		updateSeekBarProgress();

		if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE
				&& findViewById(R.id.seekBarPlayer) != null) {
			// listenlive stations cannot seek
			((SeekBar) findViewById(R.id.seekBarPlayer))
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						// Only user drags seek, and only once the service reports that it is
						// prepared. The setProgress calls from updateSeekBarProgress arrive with
						// fromUser false and are ignored.
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// seek audio track
							if (fromUser
									&& MediaPlayerController.getInstance()
											.getMediaPlayerService()
											.isPrepared()) {
								// Maps the 0 to 100 bar position to milliseconds, e.g. progress 25
								// on a 200000 ms track seeks to 50000.
								int iTime = (int) ((float) progress
										/ 100.0f * (float) MediaPlayerController
										.getInstance().getMediaPlayerService()
										.getDuration());
								MediaPlayerController.getInstance()
										.getMediaPlayerService()
										.seekTo(iTime);
								updateSeekBarProgress();
							}

						}
					});
		}
		// If the service is not playing by this point, the pause icon set at the top is swapped
		// back to play.
		if (!MediaPlayerController.getInstance().getMediaPlayerService()
				.isPlaying()) {
			if (playPauseButton != null) {
				if (getResources()
						.getString(R.string.bMusicPlayerLarge)
						.equals("Y")) {
					playPauseButton.setImageResource(R.drawable.play_flat_circle);
				} else {
					playPauseButton.setImageResource(R.drawable.play_flat);
				}

			}
		}
	}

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
            notificationManager.cancel(NOTIFICATION_ID);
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
        notificationManager.cancel(NOTIFICATION_ID);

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
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);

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
            notificationManager.cancel(NOTIFICATION_ID);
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
                                        ShareItem shareItem = new ShareItem(activity);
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
                                        ShareItem shareItem = new ShareItem(activity);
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

/*
 * Shows up to five clickable track thumbnails in the search strip, tracks whether the current
 * track is saved on the device, and handles download, delete and title updates for the player
 * screen. Search results arrive in searchMusicComplete, which builds each thumbnail through
 * addThumbnail. A thumbnail click stores its track list and position in the FeedAccount singleton
 * and then calls loadCurrentTrack. Saved tracks are rows in a Downloads SQLite table keyed by
 * track id: isDownloaded reads that table, and deleteItem removes the row together with the mp3
 * and the cached jpg. currentTrackId and sExtraOrigin are shared by all of these paths.
 */

	/**
	 * Builds one square thumbnail for currentTrack and appends it to layoutSearch. index is the
	 * track's position in aTracks, and a click replays aTracks from that position. If "id" or
	 * "artwork_url" is missing, the outer catch swallows the error and no view is added.
	 */
	private void addThumbnail(final JSONObject currentTrack, int index, final JSONArray aTracks) {

		try {
			final String albumThumbnailURLstring = currentTrack.getString("artwork_url");

			//Calculating the feed item thumbnail width and height
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			// Five slots share the screen width. For a 1080 px screen, itemWidth is 216, padding
			// is (int)17.28 = 17 and the image is (int)198.72 = 198 px square.
			int itemWidth = width / 5;
			int paddingWidth = (int)(itemWidth*0.08);
			final int imageWidth = (int)(itemWidth * 0.92);


			Log.i(getClass().getSimpleName(), "Screen Width: " + width);
			Log.i(getClass().getSimpleName(), "Thumbnail Image Width: " + imageWidth);
			Log.i(getClass().getSimpleName(), "Thumbnail Padding Width: " + paddingWidth);

			ImageView imageView = new ImageView(this);
			String trackId = currentTrack.getString("id");

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageWidth);

			imageView.setLayoutParams(lp);

			imageView.setPadding(paddingWidth, 0, paddingWidth, 0);
			// The placeholder stays until the cached file or the downloaded artwork replaces it.
			imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_album));
			final String finalTrackId = trackId;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(getClass().getSimpleName(), "Image Clicked: " + finalTrackId);
					// Publishing aTracks under the key "search_player" with type AT_AUDIOMACK_DICT
					// makes getCurrentTrackArray return this list, so loadCurrentTrack plays the
					// clicked entry.
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
					FeedAccount.getInstance().setSelectionIndex(index);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					bNextTrack = true;
					loadCurrentTrack();
				}
			});
			LinearLayout mainLayout = findViewById(R.id.layoutSearch);
			mainLayout.addView(imageView);

			// Cached artwork lives in the app's private file area as <trackId>.jpg, the same name
			// deleteItem removes.
			File filePath = this.getFileStreamPath(trackId + ".jpg");
			boolean imageCacheExists = false;

			if (filePath.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(filePath);
					imageView.setImageBitmap(BitmapFactory.decodeStream(fis));
					imageCacheExists = true;
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (!imageCacheExists) {
				// The delegate does nothing. The task is given the ImageView itself.
				DownloadImageTask imageTask = new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imageView, Bitmap image) {

					}

				});

				imageTask.execute(albumThumbnailURLstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * This delegate method is called once the search task has completed
	 * @param items
	 * @param searchText
	 */
	@Override
	public void searchMusicComplete(JSONArray items, String searchText) {

		// A null result leaves the current thumbnails unchanged.
		if (items == null)
			return;

		LinearLayout mainLayout = findViewById(R.id.layoutSearch);
		// Clearing first keeps repeated searches from piling up more than five thumbnails.
		mainLayout.removeAllViews();

		int nCtr = 0;

		// Search results are shown only for the SavedActivity origin while online. nCtr counts
		// slots used, including results skipped for lacking id or artwork. In every other case
		// items becomes an empty array, so all five slots come from the current queue.
		if(sExtraOrigin.equalsIgnoreCase("SavedActivity") && CommonFunctions.HasInternetConnection(this)) {
			for (; nCtr < items.length() && nCtr<MAX_SEARCH; nCtr++) {
				try {
					JSONObject currentTrack = items.getJSONObject(nCtr);
					if (currentTrack.has("id") && currentTrack.has("artwork_url")) {
						addThumbnail(currentTrack, nCtr, items);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			items = new JSONArray();
		}

		// Remaining slots are filled with the tracks after the current selection, wrapping to the
		// start. For example, with a queue of 3 and selection 1, indices 2, 0, 1, 2, 0 are tried;
		// the repeats are rejected by isTrackIncluded, so only three thumbnails appear.
		if(nCtr<MAX_SEARCH) {

			int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			JSONArray currentTrackArray = getCurrentTrackArray();
			// With no active queue (an unknown account type), the strip keeps only what was added
			// above.
			if(currentTrackArray==null)
				return;

			// fill the remaining thumbnails with the tracks that follow the current one
			for (; nCtr < MAX_SEARCH; nCtr++) {
				selectionIndex++;
				try {
					if (selectionIndex>=currentTrackArray.length())
						selectionIndex = 0;

					JSONObject currentTrack = currentTrackArray.getJSONObject(selectionIndex);
					if (currentTrack.has("id") && currentTrack.has("artwork_url")) {
						if(!isTrackIncluded(currentTrack, items)) {
							items.put(currentTrack);
							// The click index is the track's position in items, not in the queue,
							// because items is the list a click publishes.
							addThumbnail(currentTrack, items.length() - 1, items);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Linear scan comparing ids without regard to case. Null arguments give false. A JSON error,
	 * such as an element without an id, ends the scan and returns false, because a match would
	 * already have stopped the loop.
	 */
	public boolean isTrackIncluded(JSONObject track, JSONArray aTracks)
	{
		boolean bRet = false;

		if(track!=null && aTracks!=null) {
			String trackId = null;
			try {
				trackId = track.getString("id");
				if(trackId!=null) {
					for (int i = 0; i < aTracks.length(); i++) {
						JSONObject currObject = aTracks.getJSONObject(i);
						if(currObject!=null) {
							if(trackId.equalsIgnoreCase(currObject.getString("id")))
							{
								bRet = true;
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return bRet;
	}

	/**
	 * Required by SearchTask.SearchTaskDelegate. Video results are ignored here.
	 */
	@Override
	public void searchVideosComplete(JSONArray items, String searchText) {

	}

	/**
	 * Maps the FeedAccount account type to its stored track list. The dictionary types look up by
	 * the JSON key or by the feed URL. Any other type returns null.
	 */
	private JSONArray getCurrentTrackArray()
	{
		JSONArray currentTrackArray = null;

		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_AUDIOMACK:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray();
				break;
			case AT_AUDIOMACK2:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray2();
				break;
			case AT_AUDIOMACK3:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray3();
				break;
			case AT_AUDIOMACK4:
				currentTrackArray =FeedAccount.getInstance().getAmTrackArray4();
				break;
			case AT_AUDIOMACK5:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray5();
				break;
			case AT_SOUNDCLOUD:
				currentTrackArray = FeedAccount.getInstance().getScTrackArray();
				break;
			case AT_AUDIOMACK_DICT:
				JSONArray musicQueue = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
				currentTrackArray = musicQueue;
				break;
			case AT_JSONFEED:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				break;
			default:
				break;
		}

		return currentTrackArray;
	}

	/**
	 * A null or empty id falls back to currentTrackId. Any matching row counts as downloaded. Any
	 * failure is logged and reported as not downloaded. The database is opened per call and closed
	 * in finally.
	 */
	private boolean isDownloaded(String id) {
		boolean downloaded = false;

		if(id==null || id.equalsIgnoreCase("")) {
			id = currentTrackId;
		}
		SQLiteDatabase database = null;
		try {
			database = openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

			String selectQuery = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
			Log.i(getClass().getSimpleName(), "SQL: " + selectQuery);
			// The id is bound as a query argument rather than placed in the SQL text.
			Cursor cursor = database.rawQuery(selectQuery, new String[]{id});


			if (cursor != null && cursor.getCount()>0) {
				downloaded = true;
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
		catch(OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if(database!=null) {
				database.close();
			}
		}
		Log.i(getClass().getSimpleName(), "isDownloaded (trackid = " + id + "): " + downloaded);
		return downloaded;
	}

	/**
	 * Only the Delete button continues to deleteItem. Cancel just dismisses the dialog.
	 */
	private void promptDelete() {

		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle(getResources().getString(R.string.dlgDeleteSongTitle))
				.setMessage(getResources().getString(R.string.dlgDeleteSongMessage))
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteItem();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.show();
	}

	/**
	 * Removes the Downloads row, then <id>.mp3 under the public Downloads/<package> folder, then
	 * the cached jpg, all for currentTrackId. They share one try block, so a failure skips the
	 * later steps. The database is still closed and the follow-up below still runs.
	 */
	private void  deleteItem() {

		SQLiteDatabase database = null;
		try{
			Toast.makeText(MusicPlayerActivity.this, "Deleting song...", Toast.LENGTH_SHORT ).show();
			database = openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

			String deleteQuery = "DELETE FROM  Downloads where downloadId = ?;";
			Log.i(getClass().getSimpleName(), "SQL: " + deleteQuery);
			database.execSQL(deleteQuery, new Object[]{currentTrackId});


			String filepath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/" + getPackageName() + "/" + currentTrackId + ".mp3";
			File audioFile = new File(filepath);
			if (audioFile.exists()) {
				Log.v(getClass().getSimpleName(), "Deleted File: " + audioFile.toString());
				audioFile.delete();
			}

			File imageFile = this.getFileStreamPath(currentTrackId + ".jpg");
			if(imageFile.exists())
				imageFile.delete();

		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
		catch(OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if(database!=null) {
				database.close();
			}
		}

		// When opened from SavedActivity, the activity finishes after one second on the main
		// looper. Otherwise loadCurrentTrack runs again for the same track.
		if(sExtraOrigin!=null && sExtraOrigin.equals("SavedActivity")) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1000);
		}
		else {
			loadCurrentTrack();
		}
	}


	/**
	 * true hides the button and shows the spinner. false restores the button with drawableId. Only
	 * the download and trash icons rebind the click, to downloadSong or promptDelete; any other
	 * icon keeps the previous listener. If either view is missing, nothing changes.
	 */
	private void toggleDownloadProgress(boolean bVisible, int drawableId) {
		try {
			View targetView = findViewById(R.id.progressBarDownload);
			if (targetView != null) {
				ProgressBar progressDownloadImage = (ProgressBar) targetView;
				ImageButton downloadImageButton = (ImageButton) findViewById(R.id.buyDownloadImageButton);

				if(downloadImageButton==null)
					return;


				if (bVisible) {
					downloadImageButton.setVisibility(View.INVISIBLE);
					progressDownloadImage.setVisibility(View.VISIBLE);
				} else {
					progressDownloadImage.setVisibility(View.INVISIBLE);
					downloadImageButton.setVisibility(View.VISIBLE);

					if (drawableId == R.drawable.download_default) {
						downloadImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								downloadSong();
							}
						});
					} else if (drawableId == R.drawable.trash_default) {
						downloadImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								promptDelete();
							}
						});

					}
					downloadImageButton.setImageResource(drawableId);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This method downloads the song for the current track
	 */
	private void downloadSong()
	{
		downloadSong(MediaPlayerController.getInstance().getMediaPlayerService().getCurrentURL());
	}

	/**
	 * This method downloads the song at the given URL
	 */
	private void downloadSong(String currentTrackURL)
	{
		// The URL is the one the media player service is playing or about to play. A null URL
		// ends in the generic failure toast.
		if (currentTrackURL != null) {
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
			} else {
				// Something else is wrong. It may be one of many other states, but all we need
				//  to know is we can neither read nor write
			}

			// Both flags are needed, so read-only media falls through to the storage-unavailable
			// message.
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
				try {
					Toast.makeText(MusicPlayerActivity.this, "Downloading current track in background", Toast.LENGTH_SHORT ).show();
					// The file transfer itself runs in DownloadFileTask in the background. The
					// catch only covers failures to start it.
					DownloadFileTask downloadFileTask = new MusicPlayerActivity.DownloadFileTask(MusicPlayerActivity.this);
					downloadFileTask.execute(currentTrackURL);
				}
				catch(Exception ex)
				{
					Toast.makeText(MusicPlayerActivity.this, "Failed to download track", Toast.LENGTH_SHORT ).show();
				}
			}
			else
			{
				Toast.makeText(MusicPlayerActivity.this, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(MusicPlayerActivity.this, "Failed to download track.", Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * This method requests the stream of the current track again and flags it for automatic download
	 */
	private void downloadAgain()
	{
		loadingDialog.show();
		// The flag is set before the task starts, so it is already in place when the stream task,
		// created with this activity, reports back.
		bAutoDownload = true;
		GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this);
		getAudioMackStreamTask.execute(currentTrackId);
	}

	/**
	 * This method updates the metadata such as the track name and the song image
	 */
	@Override
	public void updateMetadata(String updatedTitle) {

		// An empty updatedTitle falls back to the radio FeedAccount's current title and its image,
		// and bUseDefault is set. Otherwise the title passes through
		// CommonFunctions.removeExtraSpaces.
		String currentTitle = "";
		TextView textView = findViewById(R.id.titleTextViewPlayer);

		if(textView!=null)
			currentTitle = textView.getText().toString();

		boolean bUseDefault = false;

		//use the current track if it is available
		if(updatedTitle == null || updatedTitle.equalsIgnoreCase(""))
		{
			bUseDefault = true;
			updatedTitle = com.lorrolor.radio.FeedAccount.getInstance().getCurrentTitle();
		}
		else {
			updatedTitle = CommonFunctions.removeExtraSpaces(updatedTitle);
		}

		// Image and text are refreshed only when the title differs from the one shown, ignoring
		// case. Repeated identical metadata therefore does no work.
		if(!currentTitle.equalsIgnoreCase(updatedTitle)) {
			Log.d(getClass().getSimpleName(), "Metadata Title has changed");

			Bitmap image = com.lorrolor.radio.FeedAccount.getInstance().getImage(com.lorrolor.radio.FeedAccount.getInstance().getCurrentImage());
			MusicPlayerFunctions.updateSongImage(updatedTitle, this, false, (ImageView) this.findViewById(R.id.albumImageView), image, bUseDefault, null, this.recentlyPlayedMap);

			final String finalSongTitle = updatedTitle;

			// The text is set through runOnUiThread, so this callback can be invoked from any
			// thread.
			runOnUiThread(() -> {
				if(textView!=null)
					textView.setText(finalSongTitle);

			});
		}
	}

	/**
	 * This method is called when SR button is clicked
	 * @param view
	 */
	public void launchSongRequests(View view) {
		// Bound as a click handler that takes the tapped View. It opens the song request screen.
		Intent intent = new Intent(this, SongRequestActivity.class);
		startActivity(intent);
	}

	/**
	 * This method is called once the track has started loading
	 */
	@Override
	public void trackStartedLoading() {

	}

/*
 * Downloads the currently selected track to the public Downloads folder and records its id in a
 * local SQLite table. It also resolves playable stream URLs off the UI thread. Each nested task
 * reads the selection from the shared FeedAccount singleton, so the selection index and account
 * type must already be set when a task runs. DownloadFileTask shows progress when it is
 * constructed, then saves the audio and album art in the background. Back on the UI thread it
 * writes the Downloads row and swaps the progress indicator for an icon. The two resolve tasks
 * hand their result either to a delegate or to the activity's playAudioMackStream.
 */

	/**
	 * Takes the track URL as its only parameter. downloadId is filled in during the background
	 * step and read in onPostExecute as the database key.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
		private final Activity activity;
		private String downloadId;
		/** Whether the file is named by downloadId, the only name the player looks for again. */
		private boolean bNamedById;
		
		public DownloadFileTask(Activity _activity) {
			activity = _activity;
			// Progress is switched on at construction, before any background work starts, and
			// onPostExecute switches it off for both success and failure.
			toggleDownloadProgress(true, 0);
		}
		
		@Override
	    protected Boolean doInBackground(String... params) {		
	        InputStream input = null;
	        FileOutputStream output = null;
	    	
	        String urlString = params[0]; //this is the URL of the content to download.
	        try {
	    	    URL url = new URL(urlString);
	    	    input = new BufferedInputStream(url.openStream());
	    	    String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName();
	    	    File downloadDir = new File(downloadPath);
	    	    // mkdirs returns false when the folder already exists, so the second check treats
	    	    // an existing directory as success and fails only when neither holds.
	    	    if ( !downloadDir.mkdirs() && !downloadDir.isDirectory() ) {
    	    		return false;
	    	    }
	    	    Log.i(getClass().getSimpleName(), "Download Path: " + downloadPath);
	            
	            // Output file name
	            String fileName = "";
	            
	            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
				String savedFolder = sharedPref.getString("OWNER_ALLOW_SAVED", "");
				
				// Title and id both come from the entry at this index in whichever list matches
				// the account type; any type not listed falls to the getScTrackArray list.
				int index = FeedAccount.getInstance().getSelectionIndex();

				switch (FeedAccount.getInstance().getAcctType()) {
					case AT_BLOGTALK:
					case AT_MUSICFEED:
						fileName = (String)FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(index).get("title");
						downloadId = (String)FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(index).get("id");
						break;
					case AT_MUSICFEED2:
						fileName = (String)FeedAccount.getInstance().getFeedItems2().get(index).get("title");
						downloadId = (String)FeedAccount.getInstance().getFeedItems2().get(index).get("id");
						break;
					case AT_AUDIOMACK:
						fileName = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK2:
						fileName = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK3:
						fileName = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK4:
						fileName = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK5:
						fileName = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK_DICT:
						fileName = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("id");
						break;
					case AT_JSONFEED:
						fileName = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("id");
						break;
					default:
						fileName = FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("id");
						break;
				}
				
				// When either the allowSaved resource or the OWNER_ALLOW_SAVED preference is Y,
				// the id replaces the title, so the file is named by the same id later written to
				// the Downloads table. Otherwise a missing or empty title becomes, for index 3,
				// track_3.
				bNamedById = getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || savedFolder.equalsIgnoreCase("Y");
				if ( bNamedById ) {
					fileName = downloadId;
				} else if (fileName == null || fileName.length() == 0) {
					fileName = "track_" + index;
				}
	    	    
	    	    // Comparing the canonical parent with the download folder rejects names whose
	    	    // separators or .. segments would place the file elsewhere. For example, a title
	    	    // of ../x resolves to a different parent, and the task returns false.
	    	    File mp3Output = new File(downloadDir, fileName + ".mp3");
	    	    File mp3Parent = mp3Output.getCanonicalFile().getParentFile();
	    	    if ( mp3Parent == null || !mp3Parent.equals(downloadDir.getCanonicalFile()) ) {
	    	    	return false;
	    	    }
	    	    
	            output = new FileOutputStream(mp3Output);

	            // Stream the file
	            byte data[] = new byte[8192];
	            int count;
	            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
	            while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	            }
	            
	        // Save the album art to app storage
	        if (activity.findViewById(R.id.albumImageView) != null) {
	        	Drawable bitMapD = ((ImageView)activity.findViewById(R.id.albumImageView)).getDrawable();
	        	if ( bitMapD instanceof BitmapDrawable ) {
	            	Bitmap bitmap = ((BitmapDrawable) bitMapD).getBitmap();
	            	File jpgOutput = getFileStreamPath(fileName + ".jpg");
	            	
	            	if (jpgOutput.exists()) {
		             	jpgOutput.delete();
		            }
	            	
	            	FileOutputStream out = null;
	
	        		try {
	        		       out = new FileOutputStream(jpgOutput);
	        		       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        		       out.flush();
	        		} catch (Exception e) {
	        		       e.printStackTrace();
	        		} finally {
	        		       try {
	        		           if (out != null) {
	        		               out.close();
	        		           }
	        		       } catch (IOException e) {
	        		           e.printStackTrace();
	        		       }
	        		}
	    	    }
	        }
				
				Log.v(getClass().getSimpleName(),"Track Event: Download Song, " + fileName);
				CommonFunctions.FirebaseLogEvent(activity, getClass().getSimpleName(), getResources().getString(R.string.GA_DOWNLOAD_SONG));
	        } catch (IOException e) {
	    		return false;
	        } finally {
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            }
	            catch (IOException e) {
	            	return false;
	            }
	        }

	        return true;
	    }
	 
		@Override
	    protected void onPostExecute(Boolean result) {
	    	// On success the id is stored with INSERT OR REPLACE, so downloading the same track
	    	// again leaves a single row. Database errors are only logged, and the success toast
	    	// still shows.
	    	if ( result ) {
	    		// A file named by its title is not one the player looks for again, so it is not
	    		// recorded.
	    		if ( bNamedById ) {
		    		SQLiteDatabase db = null;
	    		
		    		try {
		    			db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			            db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
			            String sql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)";
			            Log.i(getClass().getSimpleName(), "SQL Insert: " + sql);
			            db.execSQL(sql, new Object[] { downloadId });
			    	} catch (SQLException se) {
			    		se.printStackTrace();
			    	}  catch (Exception e) {
			    		e.printStackTrace();
			    	} finally {
			    		if ( db != null ) {
							db.close();
						}
			    	}
	    		}
	    		activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
	    				// After success with a recorded file the button shows the trash icon;
	    				// otherwise it shows the download icon again.
	    				toggleDownloadProgress(false, bNamedById ? R.drawable.trash_default : R.drawable.download_default);
	    			}
	    		});
	    	} else {
	    		activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
	    				toggleDownloadProgress(false, R.drawable.download_default);
	    			}
	    		});
	    	}
	    }
	}
	
	/**
	 * Resolves a stream for the string in params[0] through FeedAccount. On IOException,
	 * resolveError is called from the background thread and null is returned, so onPostExecute
	 * skips resolveResult.
	 */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {
		
		public interface SoundCloudAPIResolveStreamDelegate {
			public void resolveResult(Stream stream);
			public void resolveError(Exception e);
		}
		
		private SoundCloudAPIResolveStreamDelegate delegate;
		
		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate _delegate) {
			super();
			delegate = _delegate;
		}
		
		@Override
		protected Stream doInBackground(String... params) {

			try {
				Stream scSong = FeedAccount.getInstance().preformStreamResolve(params[0]);
				Log.i(this.getClass().getSimpleName(), "Stream URL Returned: " + scSong);
				return scSong;
			} catch (IOException e) {
				delegate.resolveError(e);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Stream scSong) {
			if ( scSong != null ) {
				delegate.resolveResult(scSong);
			}
		}
	}
	
	/**
	 * Fetches the play URL for the track id in params[0] with a POST through OAuthRequest, using
	 * the key and secret read via getAPIKey. The result is passed to playAudioMackStream on the UI
	 * thread.
	 */
	public static class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {
		private final MusicPlayerActivity activity;
		
		public GetAudioMackStreamTask(MusicPlayerActivity _activity) {
			super();
			activity = _activity;
		}
		
		@Override
		protected String doInBackground(String... params) {
			int ii = 0;
			String resultURL = "";
			
			String trackId = params[ii++];
			
			try {
				Log.i(getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + trackId);
				
				String URL = FeedAccount.getInstance().getAudioMackPlayURL(trackId);
				String audioMackAPIKey = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
				String audioMackAPISecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");

				OAuthRequest request = new OAuthRequest(URL, audioMackAPIKey, audioMackAPISecret, "");
				request.setRequestMethod("POST");

				resultURL = request.sendRequest();
				resultURL = resultURL.replace("\\/", "/");
				resultURL = resultURL.replace("\"", "");
			} catch (Exception e1) {
				// On any exception the initial empty string is returned, so playAudioMackStream
				// receives an empty URL rather than null.
				e1.printStackTrace();
			}
			
			return resultURL;
		}
		
		@Override
		protected void onPostExecute(String result) {
			activity.playAudioMackStream(result);
		}
	}
}

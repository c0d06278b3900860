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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.util.ControlValues;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {

    public static final int NOTIFICATION_ID = 10;

    /**
     * Static, so its value is shared by every instance of this screen; onCreate resets it to false
     * each time the screen is created.
     */
    private static boolean repeat;
    private Handler handler;
    private ProgressDialog loadingDialog;
    private FeedAccount.AccountType mFeedType;
    private WebView mWebMixcloud;
    private String sArtist;
    private String sDownloadURL;
    private String sPermalink;
    private String sTitle;

    private String strImageURL = null;
    /**
     * One-based track number; onCreate replaces it with the "trackNum" extra, which also defaults
     * to 1 when absent.
     */
    private int iTrack = 1;
    private boolean bNextTrack = false;
    private boolean bIgnoreRepeat = false;
    private String currentTrackId = "";

    private boolean bAutoDownload = false;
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
            sExtraOrigin      = getIntent().getExtras().getString("origin");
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
                downloadSong();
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
}

/*
 * Plays one live radio stream and keeps its player screen in sync with playback. The screen is
 * built from shared-preference settings, and a tap starts MediaPlayerService with the stream URL,
 * with this fragment as the controller's delegate. The service's callbacks then drive the
 * play/pause button, loading bar, notification and title. If the stream URL is empty, settings are
 * fetched through RetrieveBlogsXML and finishedBlogsXML continues into setupRadio. A header image
 * is shown from the cached "radio_photo.jpg", then RefreshHeaderTask decides whether a newer one
 * exists, downloads it and rewrites that file. Metadata titles reach MusicPlayerFunctions together
 * with recentlyPlayedMap, which the recently played button hands on.
 */
package com.lorrolor.radio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveBlogsXML;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.music.RecentlyPlayedActivity;
import com.lorrolor.music.RecentlyPlayedModel;
import com.lorrolor.music.RecordMessageActivity;
import com.lorrolor.sr.SongRequestActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as delegate for three sources: the cached-file loader (loadCachedFileComplete), the media
 * player service (track* and updateMetadata callbacks), and the settings fetch (finishedBlogsXML).
 */
public class RadioFragment extends Fragment implements LoadCachedFileTask.LoadCachedFilesTaskDelegate, MediaPlayerService.MediaPlayerServiceDelegate, RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

    /**
     * Id of the player notification that this fragment cancels whenever playback pauses, ends,
     * stops or errors, and when the fragment is destroyed.
     */
    public static final int NOTIFICATION_ID = 10;

    /**
     * Converted to 20000 ms by RefreshHeaderTask and applied as both the connect and the read
     * timeout of the header check request.
     */
    private static final int timeoutSeconds = 20; //Internet timeout in seconds

    /**
     * Recreated on every loadCurrentTrack call; updateSeekBarProgress posts its one-second ticks
     * onto it.
     */
    private Handler handler;
    private ProgressBar loadingBar;
    private ImageButton playPauseButton;
    /**
     * Current header bitmap, either decoded from the cached file or taken from the latest
     * download; handed to updateSongImage when the metadata title changes.
     */
    private Bitmap imgRadioStation;
    /**
     * Set by parseHeaderURL from the radiophoto link attribute; the header tap listener reads this
     * field when tapped, so it opens the most recently parsed value.
     */
    private String strHeaderLink;
    /**
     * Created once in onPageSelected, receives the fragment's resume, pause and destroy calls, and
     * is nulled in onDestroy so a later selection would build a new one.
     */
    private LoadBannerTask bannerAd;
    private ImageView albumImageView;
    /**
     * Station name from OWNER_AUDIOSTREAMNAME, or the listenlivetitle resource when unset; shown
     * as the title whenever the stream sends empty metadata.
     */
    private String mStreamName;
    /**
     * Set once setUserVisibleHint has run setupRadio, so later visible hints do not repeat
     * auto-play or the offline dialog.
     */
    private  boolean isRadioSetUp = false;
    /**
     * Records a visible hint that could not run setupRadio at the time; onCreateView replays it
     * once the view exists.
     */
    private  boolean isStreamPending = false;
    /**
     * Filled through MusicPlayerFunctions.updateSongImage as titles change, cleared on every
     * loadCurrentTrack, and passed whole as an intent extra to RecentlyPlayedActivity.
     */
    private final HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<>();

    /**
     * Builds the screen from preferences: the title, the optional song request button, a cached
     * header image, the play/pause handler, the gradient background and the recently played and
     * record message buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(inflater, root, savedInstanceState);

        // FeedAccount's user id and name are set from resources here, before any header refresh or
        // header date check goes through FeedAccount.
        FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
        View view = inflater.inflate(R.layout.listen_live_large, root, false);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mStreamName = shared.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));

        //Show Station Name
        TextView txtAlbum = (TextView) view.findViewById(R.id.titleTextViewPlayerRadio);
        // Selecting the title view is what lets a marquee-ellipsized TextView scroll, so long
        // station names can move.
        if (txtAlbum != null) {
            txtAlbum.setText(mStreamName);
            txtAlbum.setSelected(true);
        }

        loadingBar = view.findViewById(R.id.listProgressBarRadio);
        this.albumImageView = view.findViewById(R.id.albumImageViewRadio);

        playPauseButton = view.findViewById(R.id.playPauseButtonRadio);
        Button msgRequestButton = view.findViewById(R.id.requestButtonLarge);

        String bSRSettings = shared.getString("OWNER_SONG_REQUESTS", "");
        String bSRSDesign = shared.getString("OWNER_SONG_REQUESTS_DESIGN", "0");
        // The button appears only when song requests are "Y" in any case and the design value is
        // exactly "1". For example, "y" with "1" shows it, while "Y" with "0" leaves the layout's
        // default visibility.
        if (bSRSettings.equalsIgnoreCase("Y") && bSRSDesign.equals("1")) {
            String btnColor = shared.getString("OWNER_SONG_REQUESTS_COLOR", "");
            String btnText = shared.getString("OWNER_SONG_REQUESTS_TEXT", "");
            if (!btnText.isEmpty())
                msgRequestButton.setText(btnText);
            // Colors are stored without the leading '#', so "FF8800" becomes "#FF8800"; a
            // malformed value makes Color.parseColor throw.
            if (!btnColor.isEmpty())
                msgRequestButton.setBackgroundColor(Color.parseColor("#" + btnColor));
            msgRequestButton.setVisibility(View.VISIBLE);
            msgRequestButton.setOnClickListener(v -> startActivity(new Intent(getContext(), SongRequestActivity.class)));
        }

        // Shares this play button through FeedAccount's static setter so it can be reached outside
        // this fragment.
        FeedAccount.setRadioPlayBtn(playPauseButton);

        //Load default header if available
        File file = getActivity().getFileStreamPath("radio_photo.jpg");
        // The cached header is shown immediately so the screen is not blank while
        // RefreshHeaderTask checks for a newer image.
        if (file.exists()) {
            FileInputStream fInput = null;
            try {
                fInput = getActivity().openFileInput("radio_photo.jpg");
                imgRadioStation = BitmapFactory.decodeStream(fInput);
                if (albumImageView != null) {
                    albumImageView.setImageBitmap(imgRadioStation);
                    // The cached blogs.xml is parsed only when a cached photo was shown; its
                    // result comes back in loadCachedFileComplete, which restores the header tap
                    // link.
                    new LoadCachedFileTask(this,getActivity(),"blogs.xml").execute();

                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace ();
            } finally {
                if (fInput != null)
                    try {
                        fInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        // Captured because, inside the anonymous listener, "this" would be the listener rather
        // than the fragment passed to isCurrentDelegate.
        final RadioFragment fragment = this;
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only when the service exists, is prepared and still reports this
                // fragment as its delegate. Any other case, such as a first tap or another screen
                // having taken the service, starts the stream again through loadCurrentTrack.
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(fragment)) {
                    MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                } else { //initialize first play
                    loadCurrentTrack();
                }
            }
        });
        // Replays a visible hint that arrived before the view existed; the fragment is added by
        // now, so setUserVisibleHint can run setupRadio.
        if(isStreamPending && !isRadioSetUp){
            this.setUserVisibleHint(true);
        }
        try {
            String color = shared.getString("OWNER_MUSIC_PLAYER_COLOR", "");
            // An empty player color falls back to the action bar color with its '#' stripped, so
            // both paths yield bare hex that gets '#' prepended below.
            if (color != null && color.equalsIgnoreCase("")) {
                color = getResources().getString(R.string.action_bar_bg_color).replace("#", "");
            }
            // for gradient we will create a darker background
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor("#" + color), hsv);
            // Halving the HSV value gives the lower gradient stop. For example, pure red (0, 1, 1)
            // becomes (0, 1, 0.5), a dark red, with the same hue and saturation.
            hsv[2] *= 0.5f; // value component
            int darkerColor = Color.HSVToColor(hsv);

            View background = view.findViewById(R.id.musicPlayerBackgroundRadio);
            if (background != null) {
                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#" + color), darkerColor});
                bg.setCornerRadius(0f);
                background.setBackground(bg);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageButton recentlyPlayedButton = view.findViewById(R.id.recentlyPlayedActivityButtonRadio);
        ImageButton recordMessageButton = view.findViewById(R.id.recordMessageActivityButtonRadio);
        if (recentlyPlayedButton != null) {
            recentlyPlayedButton.setVisibility(View.VISIBLE);
            // The map as it stands at tap time goes into the intent; isSingleStation tells the
            // activity it was opened from this one-station player.
            recentlyPlayedButton.setOnClickListener(v ->
            {
                Log.d(getClass().getSimpleName(), recentlyPlayedMap.size() + recentlyPlayedMap.toString());
                startActivity(new Intent(getActivity(), RecentlyPlayedActivity.class)
                        .putExtra("recentlyPlayedList", recentlyPlayedMap)
                        .putExtra("isSingleStation", true));
            });
        }

        if (recordMessageButton != null) {
            String recordMessageOption = shared.getString("OWNER_RADIO_RECORDING", "");
            // Recording is offered only when OWNER_RADIO_RECORDING is "Y" in any case; any other
            // value, including unset, hides the button.
            if (recordMessageOption.equalsIgnoreCase("Y")) {
                recordMessageButton.setVisibility(View.VISIBLE);
                recordMessageButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), RecordMessageActivity.class)
                        .putExtra("isSingleStation", true)));
            } else {
                recordMessageButton.setVisibility(View.GONE);
            }
        }

        return view;
    }


    /**
     * Refreshes everything that can change between visits: the station title from preferences, the
     * action bar title, the header image through RefreshHeaderTask, and the banner. It also logs
     * an analytics event. finishedBlogsXML calls it as well after a settings fetch.
     */
    public void onPageSelected()
    {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        if(getActivity() != null) {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mStreamName = shared.getString("OWNER_AUDIOSTREAMNAME",getResources().getString(R.string.listenlivetitle));
            MediaPlayerController.getInstance().setMediaText(mStreamName);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mStreamName);
        }
        if(getView() != null) {

            String txt = (String) ((TextView)getView().findViewById(R.id.titleTextViewPlayerRadio)).getText();
            // The title is written only when the view is empty, so a song title already shown from
            // metadata is not replaced by the station name.
            if(txt.equalsIgnoreCase("")) {
                ((TextView)getView().findViewById(R.id.titleTextViewPlayerRadio)).setText(mStreamName);
            }

            //Show the header progress bar while the header is refreshed
            View v = (View)getView().findViewById(R.id.albumImageViewRadio).getParent();
            // The header spinner is a sibling of the header image in the same parent;
            // RefreshHeaderTask hides it again when no update is needed or when the download
            // callback finishes.
            if(v != null) {
                ProgressBar p = (ProgressBar)v.findViewById(R.id.progressBar);
                if(p != null)
                    p.setVisibility(View.VISIBLE);
            }
        }

        //Refresh header and banner Ads
        new RefreshHeaderTask(this).execute();
        // RefreshHeaderTask, started just before, runs on every selection; the banner is built
        // only on the first one and afterwards is just made visible again.
        if(bannerAd == null) {
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        }else {
            bannerAd.makeSureAdViewIsVisible();
        }
        // Unlike the guarded steps above, requireContext throws IllegalStateException if the
        // fragment is not attached.
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(),getString(R.string.GA_RADIOPLAYER));

    }

    /**
     * true disables the button, dims it to alpha 170 of 255 and shows the pause icon beside the
     * visible spinner. false restores it and always shows the play icon, so trackStartedPlaying
     * sets the pause icon itself after calling this.
     */
    public void setLoading(boolean b) {
        if (loadingBar != null) {
            if(b) {
                loadingBar.setVisibility(View.VISIBLE);
            }else {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }
        if(playPauseButton != null) {
            if(b) {
                playPauseButton.setClickable(false);
                playPauseButton.setFocusable(false);
                playPauseButton.setEnabled(false);
                playPauseButton.setImageAlpha(170);
                playPauseButton.setImageResource(R.drawable.btn_pause_radio);
            }else {
                playPauseButton.setClickable(true);
                playPauseButton.setFocusable(true);
                playPauseButton.setEnabled(true);
                playPauseButton.setImageAlpha(255);
                playPauseButton.setImageResource(R.drawable.btn_play_radio);
            }
        }
    }

    /**
     * Starts playback. It shows loading, closes the mini player when the bMiniPlayer resource is
     * "Y", and reads the stream URL. An empty URL goes to refreshSettings; otherwise this fragment
     * becomes the controller's delegate and MediaPlayerService is started with the URL. Later
     * progress arrives through the track* callbacks.
     */
    public void loadCurrentTrack()
    {
        setLoading(true);
        BVActivity act = (BVActivity)getActivity();
        if(act != null && act.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            try {
                act.unloadMiniPlayer();
                if(MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                    MediaPlayerController.getInstance().getMediaPlayerService().setPlayerOpen(false);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // new Handler() binds to the looper of the calling thread, which the one-second progress
        // ticks then run on.
        handler = new Handler();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String streamURL = shared.getString("OWNER_AUDIOSTREAM", getResources().getString(R.string.listenlive));
        Log.i(getClass().getSimpleName(), "Load Stream: " + streamURL);

        //Stream url is not set, so refresh the settings from the server
        if(streamURL.equalsIgnoreCase("")) {
            // Settings are refetched, and finishedBlogsXML → setupRadio → loadCurrentTrack retries
            // playback once a URL is available and auto-play is on.
            refreshSettings();
        }else {

            //lets just start the app as we are now good to go
            try {
                CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(),getString(R.string.GA_RADIOPLAYER));
                if(act != null) {
                    // The delegate is set before the service starts so its first callbacks reach
                    // this fragment, and so isCurrentDelegate passes for later play/pause taps.
                    MediaPlayerController.getInstance().setDelegate(this);
                    Intent intent = new Intent(act, MediaPlayerService.class);
                    intent.putExtra("url", streamURL);
                    intent.putExtra("metadata", true);
                    intent.putExtra("notification_controls", false);
                    // From Android O, starting a service in the background requires
                    // startForegroundService, after which the service must call startForeground
                    // within a few seconds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        act.startForegroundService(intent);
                    } else {
                        act.startService(intent);
                    }
                }

            }catch(Exception enp) {
                // A failed start re-enables the button before the error dialog, so the user can
                // tap play again.
                setLoading(false);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("There was an error playing the stream. Please try again later.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                }).show();
                    }
                });
                enp.printStackTrace();
            }
        }
        // Runs after both branches, so the list empties on every load attempt, including the one
        // that only refreshes settings.
        recentlyPlayedMap.clear();
    }

    @Override
    public void onResume() {
        // Ad lifecycle calls are forwarded before the fragment's own so the banner pauses and
        // resumes with the page.
        if(bannerAd != null)
            bannerAd.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if(bannerAd != null)
            bannerAd.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Cancels the player notification and resets the service only if it is still playing; a paused
     * service is left as it is.
     */
    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy()");
        if(bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying()) {
            MediaPlayerController.getInstance().getMediaPlayerService().reset();
        }
        super.onDestroy();
    }

    /**
     * Writes the elapsed time into its label as minutes:seconds, then schedules itself again one
     * second later. Each call that finds playback active posts one follow-up, so the chain ends on
     * the first tick after isPlaying turns false.
     */
    public void updateSeekBarProgress() {

        if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying())
        {
            try {
                long currentDuration = MediaPlayerController.getInstance().getMediaPlayerService().getCurrentPosition();

                // Example: 75500 ms gives 75 s, which splits into 1 minute and 15 seconds.
                long seconds = currentDuration / 1000;

                long elapsedMinutes = seconds / 60;
                long elapsedSeconds = seconds % 60;

                if(getView() != null) {
                    TextView txtSeconds = (TextView) getView().findViewById(R.id.timeElapsedTextViewRadio);
                    if (txtSeconds != null) {
                        String strMins = String.valueOf(elapsedMinutes);
                        String strSeconds = String.valueOf(elapsedSeconds);

                        // Seconds below 10 get a leading zero, so 65000 ms shows "1:05" rather
                        // than "1:5".
                        if (elapsedSeconds < 10)
                            txtSeconds.setText(strMins + ":" + "0" + strSeconds);
                        else
                            txtSeconds.setText(strMins + ":" + strSeconds);
                    }
                }

                // Running this thread here
                Runnable mUpdateTimeTask = new Runnable() {
                    public void run() {
                        updateSeekBarProgress();
                    }
                };
                // Needs handler from loadCurrentTrack; any exception here is caught below, which
                // ends the tick chain.
                handler.postDelayed(mUpdateTimeTask, 1000);

            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void trackStartedLoading()
    {
        // Disables the button and shows the spinner while the service buffers.
        setLoading(true);
    }

    /**
     * Clears loading and shows the pause icon. It then hands the controller a 100×100 copy of the
     * header image, or the launcher icon if there is none, and starts the elapsed-time loop.
     */
    @Override
    public void trackStartedPlaying() {
        Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
        try {
            setLoading(false);
            if (this.getView() != null) {

                //Stop Loading icon and show pause button
                ImageButton playPauseButton = this.getView().findViewById(R.id.playPauseButtonRadio);
                // The pause icon depends on the bMusicPlayerLarge resource: "Y" uses the large
                // radio icon, anything else the flat one.
                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
                    playPauseButton.setImageResource(R.drawable.btn_pause_radio);
                else
                    playPauseButton.setImageResource(R.drawable.pause_flat);

                TextView txtAlbum = (TextView) getView().findViewById(R.id.titleTextViewPlayerRadio);
                String strAlbum = "Unknown";
                if (txtAlbum != null) {
                    strAlbum = (String) txtAlbum.getText();
                }
            }

            Bitmap bm = null;
            if(albumImageView != null) {
                // A header drawable that is not a BitmapDrawable throws ClassCastException here;
                // the catch below then skips setImg.
                BitmapDrawable would_be_bitmap = (BitmapDrawable)albumImageView.getDrawable();
                if (would_be_bitmap != null) {
                    Bitmap theBitmap = would_be_bitmap.getBitmap();
                    // Scaled without filtering (false) to a fixed 100×100, whatever the source
                    // aspect ratio.
                    bm = Bitmap.createScaledBitmap(theBitmap, 100, 100, false);
                }
            }
            FragmentActivity activity = getActivity();
            // Returning inside the try leaves the whole method, so a detached fragment also skips
            // updateSeekBarProgress.
            if(activity == null) {
                return;
            }
            if(bm == null) {
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_launcher);
                BitmapDrawable bd = (BitmapDrawable)drawable;
                bm = bd.getBitmap();
            }

            MediaPlayerController.getInstance().setImg(bm);
        }catch (Exception e) {
            e.printStackTrace();
        }
        updateSeekBarProgress();
    }

    @Override
    public void trackPaused() {
        // Only the icon changes here; the button stays enabled so a tap toggles playback back on.
        if(playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }
        if(getActivity() != null) {
            NotificationManager mNM = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null) {
                mNM.cancel(NOTIFICATION_ID);
            }
        }
    }

    @Override
    public void trackEndedPlaying() {
        Log.i(getClass().getSimpleName(), "trackEndedPlaying");
        // Resets to the play state and re-enables the button through setLoading(false).
        if(playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }
        if(getActivity() != null) {
            NotificationManager mNM = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null) {
                mNM.cancel(NOTIFICATION_ID);
            }
        }
        setLoading(false);
    }

    /**
     * Cancels the notification and shows the service's what/extra codes and URL in an error
     * dialog. It then restores the play button and sets the service's track index to -1 so the
     * next tap does not toggle a failed player.
     */
    @Override
    public void trackError(int what, int extra, String url) {

        try {
            if(getActivity() != null) {
                NotificationManager mNM = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNM != null) {
                    mNM.cancel(NOTIFICATION_ID);
                }
            }
            AlertDialog.Builder builder = null;
            // The Material dialog theme is used only from Lollipop up; older versions get the
            // default builder theme.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(getActivity());

            // Example message: what 1 and extra -1004 produce "(1/-1004/<url>)". A dialog failure
            // is caught so the UI reset below still runs.
            builder.setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" + what + "/" + extra + "/" + url +
                            "). \n\nPlease try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();

        }catch(Exception e) {
            e.printStackTrace();
        }

        //Stop Loading icon and show Play button
        setLoading(false);
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }
        if(MediaPlayerController.getInstance().getMediaPlayerService() != null) {
            // The service keeps its instance, but its track index is reset to -1.
            MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
        }
    }

    @Override
    public void trackStopped() {
        Log.i(getClass().getSimpleName(), "trackStopped()");
        if(playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }
        if(getActivity() != null) {
            NotificationManager mNM = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Runs the same handler as tapping the play/pause button; it needs the fragment's view to
     * exist.
     */
    public void btnTopFrame_onClick(View v) {
        ImageButton myButton = (ImageButton)getView().findViewById(R.id.playPauseButtonRadio);
        myButton.callOnClick();
    }

    /**
     * Pull-parses header XML for a radiophoto element and returns its text when an update is
     * wanted. Its "link" attribute becomes the header tap target; a "lastupdate" attribute that
     * FeedAccount judges not newer makes the method return null right after that start tag.
     * Otherwise the element's first non-whitespace text is returned, or null at the end of the
     * document. It runs on the main thread from loadCachedFileComplete and on a background thread
     * from RefreshHeaderTask.
     */
    private String parseHeaderURL(String result) throws Exception {
        Log.v(getClass().getSimpleName(), "parseHeaderURL");
        boolean shouldUpdate = true;

        String radioPhoto = "";
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(result));

        String tagName = "";
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for TEXT events, so tagName keeps the last tag seen; that lets the
            // TEXT case below know it is inside radiophoto.
            if(parser.getName() != null) {
                tagName = parser.getName();
            }
            switch(eventType){
                case XmlPullParser.START_TAG:
                    if(tagName.equalsIgnoreCase("radiophoto")) {

                        //Attach link if it exists
                        for(int i=0; i<parser.getAttributeCount(); i++) {
                            // Attributes are handled in document order, so a link before
                            // lastupdate is still attached even when no update follows.
                            String name = parser.getAttributeName(i);
                            if(name.equalsIgnoreCase("link")) {
                                strHeaderLink = parser.getAttributeValue(null, name);
                                if (!strHeaderLink.equalsIgnoreCase("")) {
                                    // Posted to the main looper because this parser also runs on
                                    // RefreshHeaderTask's worker thread, and views may only be
                                    // changed on the main thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            albumImageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    // strHeaderLink is read at tap time, so the last
                                                    // parsed link wins even if the listener was attached
                                                    // earlier.
                                                    i.setData(Uri.parse(strHeaderLink));
                                                    startActivity(i);
                                                    CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(),getString(R.string.GA_LAUNCH_HEADER_LINK));
                                                }
                                            });
                                        }
                                    });
                                }
                            }else if(name.equalsIgnoreCase("lastupdate")) {
                                String lastUpdate = parser.getAttributeValue(null, name);
                                // shouldUpdateHeader may throw; the exception leaves this method
                                // and is caught by the caller.
                                if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(),lastUpdate)) {
                                    shouldUpdate = false;
                                    Log.v(getClass().getSimpleName(),"Checked Header Date.  No need to update");
                                }
                            }
                        }

                    }
                    // Checked after every start tag, but only a radiophoto lastupdate can clear
                    // the flag, ending the parse before its text is read.
                    if(!shouldUpdate)
                        return null;
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text such as indentation is skipped; the first real text
                    // inside radiophoto is the image URL to download.
                    if(tagName.equalsIgnoreCase("radiophoto") && !parser.isWhitespace()) {
                        radioPhoto = parser.getText();
                        Log.v(getClass().getSimpleName(),"More recent header available.  Update It.");
                        return radioPhoto;
                    }
                    break;
            }
            eventType = parser.next();
        }
        Log.v(getClass().getSimpleName(),"Reached End of Document so Return");

        return null;
    }

    /**
     * Shows the stream's current title. An empty or null title falls back to the station name,
     * marks the image as cleared and updates the controller's media title. A title differing
     * case-insensitively from the one on screen goes to updateSongImage along with
     * recentlyPlayedMap. Example: "Song A" on screen and "song a" arriving skips the image update
     * but still rewrites the text.
     */
    @Override
    public void updateMetadata(String title) {

        if(getActivity() == null)
            return;
        String titleOld = "";

        if(getView() != null) {
            TextView txt = (TextView) getView().findViewById(R.id.titleTextViewPlayerRadio);
            if (txt != null) {
                titleOld = txt.getText().toString();
            }
        }
        boolean isClear = false;

        if(title == null || title.equalsIgnoreCase("")) {
            title = mStreamName;
            isClear = true;
            MediaPlayerController.getInstance().setMediaTitle(title);
        }else {
            title = CommonFunctions.removeExtraSpaces(title);
        }

        // Comparing against the displayed text means a repeated metadata title does not trigger
        // another image lookup or recently played entry.
        if (!titleOld.equalsIgnoreCase(title)) {
            Log.d(getClass().getSimpleName(), "Metadata Title has changed");

            MusicPlayerFunctions.updateSongImage(title, (BVActivity) getActivity(), false, albumImageView, imgRadioStation, isClear, null, recentlyPlayedMap);

        }

        //Display Title in RadioFragment
        String finalTitle = title;
        // runOnUiThread runs immediately when already on the UI thread and otherwise posts;
        // finalTitle exists because title is reassigned above and the Runnable needs an
        // effectively final value.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getView() != null) {
                    TextView txtSong = getView().findViewById(R.id.titleTextViewPlayerRadio);
                    if (txtSong != null)
                        txtSong.setText(finalTitle);
                }
            }
        });
    }

    /**
     * Ignored here; the elapsed-time label is driven by updateSeekBarProgress instead.
     */
    @Override
    public void trackUpdated(final int mediaPlayerPos) {
    }

    @Override
    public void updateDuration(final long duration) {
    }

    /**
     * Returns the displayed title, falling back to mStreamName only when the title view is
     * missing; getView must not be null when this is called.
     */
    public String getCurrentTitle() {
        String currentTitle = mStreamName;
        TextView titleTextView = getView().findViewById(R.id.titleTextViewPlayerRadio);
        if (titleTextView != null) {
            currentTitle = (String) titleTextView.getText();
        }

        return currentTitle;
    }

    /**
     * Shows loading and fetches settings with this fragment as delegate; the result arrives in
     * finishedBlogsXML, which clears the loading state.
     */
    private void refreshSettings() {
        setLoading(true);
        RetrieveBlogsXML retrieveBlogs = new RetrieveBlogsXML(getActivity(), this, "");
        retrieveBlogs.execute("");
    }

    @Override
    public void finishedBlogsXML(List<Map<String, String>> jsonList) {

        setLoading(false);
        if(this.getActivity() == null) {
            return;
        }

        // onPageSelected runs after the null-activity check, and the header and banner refresh
        // also run when the settings fetch fails.
        onPageSelected();

        // A null list means the fetch failed. Retry calls refreshSettings again, so the loop ends
        // only on success or Cancel.
        if (jsonList == null) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Refresh Needed")
                    .setMessage("In order to play this station, this app needs the latest settings from the server.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshSettings();
                        }
                    }).show();

        }else
        {
            // With settings stored, setupRadio either auto-plays or reports a still-missing stream
            // URL.
            setupRadio();
        }

    }

    /**
     * Decides what happens once the fragment is ready. A configured URL with the bAutoPlayRadio
     * resource "Y" starts playback; a URL without auto-play waits for the user's tap. An empty URL
     * shows a Station Offline dialog whose Report button emails the station owner.
     */
    private void setupRadio() {
        SharedPreferences shareds = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String streamURL = shareds.getString("OWNER_AUDIOSTREAM",getResources().getString(R.string.listenlive));

        if(!streamURL.equalsIgnoreCase("")) {
            String bAutoPlay = getActivity().getResources().getString(R.string.bAutoPlayRadio);
            if(bAutoPlay.equalsIgnoreCase("Y")) {
                loadCurrentTrack();         //load track and start it automatically
            }
        }else {
            if(getActivity() == null) {
                return;
            }
            if(streamURL.equalsIgnoreCase("")) {
                new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Station Offline")
                        .setMessage("The Streaming URL isn't configured for this station.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // The owner email from settings is preferred; an empty one falls
                                // back to the app's email resource.
                                String email = sp.getString("OWNER_EMAIL", "");
                                if(email.equalsIgnoreCase("") && getActivity() != null) {
                                    email = getActivity().getResources().getString(R.string.email);
                                }

                                String version = "";
                                try {
                                    if(getActivity() != null) {
                                        // A failed package lookup is ignored and leaves the
                                        // version empty in the report.
                                        version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {}
                                // The report body lists manufacturer, model, Android release and
                                // app version so the recipient can identify the device.
                                String body = "Unable to play station because the Streaming URL isn't configured. \n\n Model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n" + "Device Build: " + Build.VERSION.RELEASE + "\n" + "Version: " + version + "\n" + "-----" + "\n" + "\n";
                                CommonFunctions.sendEmail(getActivity(), email, "ERROR: Station Offline", body);
                            }
                        }).show();
            }
        }

    }

    /**
     * Runs setupRadio the first time the fragment becomes visible while added. A visible hint that
     * arrives before attachment, or after setup, only sets isStreamPending; for example, a hint
     * sent before onCreateView is replayed from there. A false hint changes nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser && !isRadioSetUp && isAdded()) {
                setupRadio();
                isRadioSetUp = true;
            }else if(isVisibleToUser)
                isStreamPending = true;
    }

    @Override
    public void loadCachedFileComplete(String result) {

        // Parsing the cached blogs.xml attaches the header tap link; a null result, meaning
        // nothing cached, skips it.
        if(result != null) {

            try {
                String newURL = parseHeaderURL(result);
            }catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Inner class so the background and post steps can use the fragment's getView, getActivity and
     * parseHeaderURL. doInBackground returns a header image URL to download, or null when no newer
     * header exists or the check fails.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        public RefreshHeaderTask(RadioFragment radioFragment) {
        }

        @Override
        protected String doInBackground(String... url) {

            Log.v(getClass().getSimpleName(), "Radio sHeaderDate:  " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Radio sHeaderURL: " + FeedAccount.getHeaderURL());

            InputStream inputStream = null;
            // If either stored header value is empty, the server is asked and its XML is parsed;
            // only when both are set is the stored date compared locally without a network call.
            if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
                //Header info is blank so try to get the values from the server
                String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
                if (refreshCheckURL != null) {
                    try {
                        URL res = new URL(refreshCheckURL);
                        URLConnection conn = res.openConnection();
                        // 20 seconds become 20000 ms, used for both connecting and reading.
                        int timeoutMS = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
                        conn.setConnectTimeout(timeoutMS);
                        conn.setReadTimeout(timeoutMS);
                        inputStream = conn.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder result = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the XML is joined without separators;
                        // text that spans lines is merged into one string.
                        while ((line = rd.readLine()) != null) {
                            result.append(line);
                        }
                        rd.close();
                        // Parsing on this worker thread is why parseHeaderURL posts its view
                        // change to the main looper.
                        return parseHeaderURL(result.toString());

                    } catch (Exception e) {
                        // Any network or parse failure falls through to return null, which only
                        // hides the header spinner.
                        e.printStackTrace();
                    }finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                //Use Stored Values to check header
                Log.v(getClass().getSimpleName(),"Use Stored Values to check header");
                // A stored date that cannot be parsed is treated as not newer, falling through to
                // return null.
                try {

                    if(FeedAccount.getInstance().shouldUpdateHeader(getActivity(),FeedAccount.getHeaderDate())) {
                        Log.v(getClass().getSimpleName(),"More recent header available.  Update It.");
                        return FeedAccount.getHeaderURL();
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.v(getClass().getSimpleName(),"Checked Header Date.  No need to update");

            }

            return null;
        }

        /**
         * Runs on the main thread; a null view means the fragment's view is gone, so nothing is
         * touched.
         */
        @Override
        protected void onPostExecute(String result) {
            //Download an image, using said URL, and place it in the image view
            if (getView() == null) return;

            // No update needed or check failed: hide the spinner and keep the current header.
            if(result == null) {
                View v = (View)getView().findViewById(R.id.albumImageViewRadio).getParent();
                if(v != null) {
                    ProgressBar p = (ProgressBar)v.findViewById(R.id.progressBar);
                    if(p != null)
                        p.setVisibility(View.INVISIBLE);
                }
            }else {
                // The callback re-checks the view and activity because the download completes
                // later, possibly after the fragment's view is gone.
                new DownloadImageTask((ImageView) getView().findViewById(R.id.albumImageViewRadio), new DownloadImageTask.DownloadImageDelegate() {
                    @Override
                    public void imageDownloadFinished(ImageView imageView, Bitmap bm) {
                        if (getView() == null || getActivity() == null) return;
                        //Set image
                        View v = (View)getView().findViewById(R.id.albumImageViewRadio).getParent();
                        // A failed download leaves the current header and cached file untouched
                        // and only hides the spinner.
                        if(bm == null) {

                            if(v != null) {
                                ProgressBar p = (ProgressBar)v.findViewById(R.id.progressBar);
                                if(p != null)
                                    p.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }

                        // Kept so the next updateSongImage call receives the new header.
                        imgRadioStation = bm;

                        //Save the logo locally, replacing any previous copy
                        File logoFile = getActivity().getFileStreamPath("radio_photo.jpg");
                        // The file is recreated so the next onCreateView shows this image
                        // instantly.
                        if (logoFile.exists()) {
                            logoFile.delete();
                        }
                        FileOutputStream out = null;
                        try {
                            out = getActivity().openFileOutput("radio_photo.jpg", Context.MODE_PRIVATE);
                            // Quality 100 is the highest JPEG setting; JPEG has no alpha channel,
                            // so transparent pixels are not kept.
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if(out != null)
                                    out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The spinner is hidden whether or not saving succeeded.
                        if(v != null) {
                            ProgressBar p = (ProgressBar)v.findViewById(R.id.progressBar);
                            if(p != null)
                                p.setVisibility(View.INVISIBLE);
                        }
                    }
                }).execute(result);
            }
        }
    }
}

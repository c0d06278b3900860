/*
 * Sets up the music player screen of a BVActivity. initPlayer registers this object as the
 * MediaPlayerController delegate and copies the saved track index from FeedAccount. It pads the
 * main frame and each pager fragment's frame so content sits above the mini player, and wires the
 * share, close and menu buttons. It then paints a top-to-bottom gradient from the owner colour to
 * a darker shade. The object also receives callbacks from the media service and from the search,
 * stream and download tasks. initPlayer looks views up by id, so it needs the activity's layout
 * already set.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.lorrolor.auto.MediaBrowserUtils;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.util.ControlValues;
import com.soundcloud.api.Http;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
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

/**
 * Sets up and controls the music player screen of a BVActivity.
 */
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
	public static final int NOTIFICATION_ID = 10;
	private static boolean repeat = false;
	private static final int REWIND_INTERVAL = 15000;
	private static final int FAST_FORWARD_INTERVAL = 30000;
	private static final int MAX_SEARCH = 5;
	/**
	 * Starts at 1 until initPlayer replaces it with FeedAccount's track index.
	 */
	private int iTrack = 1;
    /**
     * Written only by setNextTrack, so it holds whatever value the caller last passed.
     */
    private boolean bNextTrack = false;
	private boolean bIgnoreRepeat = false;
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
     * Compared case-insensitively with "SavedActivity". Any other value, including the default
     * empty string, makes searchMusicComplete ignore the search results.
     */
    private String sExtraOrigin = "";
    /**
     * Chooses between the two control sets in setPlayerControls. Podcasts get seek-style buttons
     * and a speed button, while other sources get track-skip and repeat buttons.
     */
    private boolean isAudioSourcePodcast = false;
	/**
	 * Cleared each time a live stream loads and passed whole to RecentlyPlayedActivity as an
	 * intent extra, which works because HashMap is Serializable.
	 */
	private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<>();
    /**
     * Source of every view lookup, the display metrics, the private file lookup and the default
     * shared preferences in this class.
     */
    private BVActivity activity;

	/**
	 * Shown before a network lookup and dismissed on every error path below; it must be non-null
	 * before loadCurrentTrack runs, since no null check guards it.
	 */
	private ProgressDialog loadingDialog;
	private LoadBannerTask bannerAd;
	/**
	 * Created lazily by updateSeekBarProgress. new Handler() binds to the looper of the calling
	 * thread, so the first call must run on the UI thread.
	 */
	private Handler handler;
	private FeedAccount.AccountType mFeedType;
	/**
	 * Held in a field because its WebViewClient and WebChromeClient keep reacting after
	 * loadCurrentTrack has returned.
	 */
	private WebView mWebMixcloud;
	private String sArtist;
    /**
     * Fallback stream source used by playAudioMackStream when the resolved URL is a SoundCloud
     * address without ".mp3".
     */
    private String sDownloadURL;
	private String sPermalink;
    /**
     * Used as the listen-live title only when the activity has no titleTextViewPlayer view.
     */
    private String sTitle; //this is for the title textview for the media player view
	public MusicPlayerFunctions(BVActivity activity) {
		super();
		this.activity = activity;
	}


	public void initPlayer()
	{
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");
		if(activity==null)return;
		// Holds the host activity's simple class name.
		sExtraOrigin = activity.getClass().getSimpleName();
		MediaPlayerController.getInstance().setDelegate(this);
		FeedAccount feedAccount = FeedAccount.getInstance();
		iTrack = feedAccount.getTrackIndex();

		View mainFrameView = activity.findViewById(R.id.mainFrame);
		// Padding by the panel height only happens when the bToolbarBottom resource is not "Y"
		// (any case). The mainFrame view must be a RelativeLayout for this cast.
		if(mainFrameView!=null && activity.mMiniPlayer!=null && !activity.getResources().getString(R.string.bToolbarBottom).equalsIgnoreCase("Y"))
		{
			((RelativeLayout) mainFrameView).setPadding(0,0,0,activity.mMiniPlayer.getPanelHeight());
		}
		View pagerView = activity.findViewById(R.id.pager);
		if(pagerView!=null && activity.mMiniPlayer!=null)
		{
			ViewPager pager = (ViewPager) pagerView;
			View currentFrag = null;
			// Runs i from 0 up to and including the child count, using the
			// "android:switcher:<pagerId>:<i>" tag form of FragmentPagerAdapter. currentFrag keeps
			// the last view found, so an index with no fragment pads that earlier view again.
			for(int i = 0; i<=pager.getChildCount(); i ++)
			{
				Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag( "android:switcher:" + R.id.pager + ":" + i);
				if( fragment != null)
				{
					currentFrag = fragment.getView();
				}
				if(currentFrag!=null)
				{
					View fragView = currentFrag.findViewById(R.id.mainFrame);
					if(fragView!=null && !activity.getResources().getString(R.string.bToolbarBottom).equalsIgnoreCase("Y"))
					{
						((ViewGroup) fragView).setPadding(0,0,0,activity.mMiniPlayer.getPanelHeight());
					}
				}
			}
		}


		View shareBtn = activity.findViewById(R.id.shareButton);
		if(shareBtn!=null)
			((ImageButton) shareBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareItem();
				}
			});

		View closeBtn = activity.findViewById(R.id.closeButton);
		if(closeBtn!=null)
			((ImageButton) closeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapseMiniPlayer();
				}
			});

		View menuBtn = activity.findViewById(R.id.miniPlayerMenu);
		if(menuBtn!=null)
			((ImageButton) menuBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMiniPlayerMenu();
				}
			});

		//Set the player gradient background
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(activity);
		try {

			// An empty preference falls back to the action_bar_bg_color resource with its "#"
			// stripped, because "#" is added back before parsing.
			String ownerColor = prefs.getString("OWNER_MUSIC_PLAYER_COLOR", "");
			if(ownerColor!=null && ownerColor.equalsIgnoreCase("")) ownerColor = activity.getResources().getString(R.string.action_bar_bg_color).replace("#","");



			float[] hsv = new float[3];
			int color = Color.parseColor("#" + ownerColor);
			Color.colorToHSV(color, hsv);
			// Halving the HSV value darkens the colour for the gradient's bottom stop. For
			// example, a value of 0.8 becomes 0.4, while hue and saturation stay the same.
			hsv[2] *= 0.5f; // value component
			color = Color.HSVToColor(hsv);


			View parentLL = activity.findViewById(R.id.musicPlayerBackground);
			if(parentLL!=null)
			{
				GradientDrawable browseGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#" + ownerColor), color});
				browseGrad.setCornerRadius(0.0f);
				parentLL.setBackground(browseGrad);
			}
		}
		catch (OutOfMemoryError ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}




		// Podcast controls come from ControlValues, but the check below forces them on when
		// bAlwaysUseSecondMusicTab is "Y".
		isAudioSourcePodcast = ControlValues.INSTANCE.getIsPodCastControlsEnabled();

		if(activity.getResources().getString(R.string.bAlwaysUseSecondMusicTab).equalsIgnoreCase("Y")) isAudioSourcePodcast = true;
		TextView titleTextView = activity.findViewById(R.id.titleTextViewPlayer);
		// Selecting the title lets it scroll when its layout uses marquee ellipsizing. The view is
		// used without a null check.
		titleTextView.setSelected(true);
	}


    public void setPlayerContent() {

        setPlayerControls();

        int iSelectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();

        boolean useBlurredSongBackground = activity.getResources().getString(R.string.blurredBackground).equalsIgnoreCase(
                "Y");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {
            ownerMiniPlayer = "";
        }

        switch (FeedAccount.getInstance().getAcctTypePlayer()) {


            default:
                break;


            case AT_BLOGTALK:
            case AT_MUSICFEED:
            case AT_MUSICFEED2: {
                List<Map<String, String>> itemArray;
                String sURL;
                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
                    itemArray = FeedAccount.getInstance().getFeedItems2();
                    sURL = FeedAccount.getInstance().getFeedURL2();
                } else {
                    itemArray = FeedAccount.getInstance().getFeedArrayDict(FeedAccount
                            .getInstance().getFeedURL());
                    sURL = FeedAccount.getInstance().getFeedURL();
                }

                if (itemArray == null) {
                    return;
                }

                Map<String, String> item = itemArray.get(iSelectionIndex);

                String sTitle = item.get("title");

                TextView nameView = ((TextView) activity.findViewById(R.id.titleTextViewPlayer));
                nameView.setText(sTitle);

                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                    nameView = ((TextView) activity.findViewById(R.id.miniPlayerSongName));
                    nameView.setText(sTitle);
                }

                try {
                    boolean localArtworkFound = false;

                    String sArtworkId = item.get("guid");
                    if (sArtworkId != null) {
                        sArtworkId = sArtworkId.replaceAll("[\\D]", "");
                    } else {
                        sArtworkId = "";
                    }
                    currentTrackId = sArtworkId;

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        ((ImageView) activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
                    }


                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                    ImageView miniAlbumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);

                    File myFile = activity.getFileStreamPath(sArtworkId + ".jpg");
                    if(myFile.exists()) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(myFile);
                            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);

                            albumView.setImageBitmap(bitmap);

                            miniAlbumView.setImageBitmap(bitmap);

                            localArtworkFound = true;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if(fileInputStream != null) {
                                    fileInputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(!localArtworkFound) {
                        String sImageURL = item.get("itunes:image:href");

                        if(sImageURL == null) {
                            sImageURL = FeedAccount.getInstance().getFeedImageURL();
                        }
                        if (sImageURL != null) {
                            sImageURL = sImageURL.replace("1400x1400", "600x600");

                            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && sImageURL.contains("media-cdn.example")) {
                                sImageURL = sImageURL.replace("-s.jpg", ".jpg");
                            }

                            new DownloadImageTask(albumView, new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                                    ViewGroup.LayoutParams albumLayoutParams = albumView.getLayoutParams();
                                    albumLayoutParams.height = albumView.getWidth();

                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
                                    if (ownerMiniPlayer == null) {
                                        ownerMiniPlayer = "";
                                    }


                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                        albumView.setImageBitmap(bitmap);
                                    }
                                }
                            }).execute(sImageURL);
                        } else {
                            ((ImageView) activity.findViewById(R.id.albumImageView)).setImageResource(R.drawable.default_album);
                        }
                    }



                    sArtist = item.get("itunes:author");
                    if(sArtist == null || sArtist.equals("")) {
                        sArtist = activity.getResources().getString(R.string.musictitle);
                    }
                    if(sArtist == null || sArtist.equals("")) {
                        sArtist = activity.getResources().getString(R.string.app_name);
                    }

                    TextView artistView = ((TextView) activity.findViewById(R.id.artistTextViewPlayer));
                    if (artistView != null) {
                        artistView.setText(sArtist);
                    }

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        artistView = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                        if (artistView != null) {
                            artistView.setText(sArtist);
                        }
                    }

                    if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

                        String sDur = item.get("itunes:duration");
                        if (sDur != null && !sDur.equals("")) {

                            if(sURL.contains("podomatic") || sURL.contains("spreaker")) {
                                int numSeconds = Integer.parseInt(sDur);

                                int minutes = numSeconds / 60;
                                float seconds = Math.round(Float.parseFloat(sDur) - (minutes * 60));

                                ((TextView) activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + (int) seconds : (int) seconds));
                            } else {
                                Date d = sdf.parse(sDur);
                                Calendar myCal = Calendar.getInstance();
                                myCal.setTime(d);

                                int second = myCal.get(Calendar.SECOND) % 60;
                                int minute = myCal.get(Calendar.MINUTE);
                                ((TextView) activity.findViewById(R.id.timeLeftTextView)).setText(minute + ":" + (second < 10 ? "0" + second : second));
                            }
                        }

                        String sDate = item.get("pubDate");
                        sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

                        Date theDate = sdf.parse(sDate);

                        CharSequence formattedDate = DateFormat.format("MMM dd, yyyy",
                                theDate);

                        ((TextView) activity.findViewById(R.id.dateTextView)).setText(
                                formattedDate.toString());

                        String sDesc = item.get("itunes:summary");

                        if (sDesc != null && activity.findViewById(R.id.descTextView) != null) {
                            Log.v(getClass().getSimpleName(), "Desc 1: " + sDesc);
                            String sDescription = sDesc.replace("\n", "<br/>");

                            if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                String head = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local"+".css\" type=\"text/css\" charset=\"iso-8859-1\" />";
                                sDescription = head + sDescription;
                            }

                            WebView descWebView = ((WebView) activity.findViewById(R.id.descTextView));
                            descWebView.setWebChromeClient(new WebChromeClient());
                            activity.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
                            descWebView.loadData(sDescription, "text/html; charset=UTF-8", null);
                        }
                    }

                    sPermalink = item.get("guid");
                    this.sTitle = item.get("title");
                    Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
                } catch (OutOfMemoryError e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the specified track. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                break;
            }


            case AT_SOUNDCLOUD:
            case AT_AUDIOMACK:
            case AT_AUDIOMACK2:
            case AT_AUDIOMACK3:
            case AT_AUDIOMACK4:
            case AT_AUDIOMACK5:
            case AT_AUDIOMACK_DICT:
            case AT_JSONFEED: {
                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                    ((ImageView) activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
                }

                JSONArray jsonArray = null;
                JSONObject resultsObject = null;

                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray2();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray3();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray4();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray5();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_JSONFEED) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else {
                    jsonArray = FeedAccount.getInstance().getScTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                }

                try {
                    if (resultsObject.has("track_type") && resultsObject.getString("track_type").equalsIgnoreCase("1")) {
                        if (!resultsObject.has("tracks")) {
                            loadMixtapeSongs(resultsObject);
                        }
                    }

                    String sArtworkPath = null;
                    if (resultsObject.has("artwork_url")) {
                        sArtworkPath = resultsObject.getString("artwork_url");
                    }
                    String sArtworkId = null;
                    if (resultsObject.has("id")) {
                        sArtworkId = resultsObject.getString("id");
                    }
                    boolean localArtworkFound = false;

                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                    ImageView miniAlbumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);

                    File myFile = activity.getFileStreamPath(sArtworkId + ".jpg");
                    if(myFile.exists()) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(myFile);
                            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);

                            albumView.setImageBitmap(bitmap);

                            miniAlbumView.setImageBitmap(bitmap);

                            localArtworkFound = true;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if(fileInputStream != null) {
                                    fileInputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(!localArtworkFound) {
                        if (sArtworkPath == null || sArtworkPath.equals("null")) {
                            sArtworkPath = jsonArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                        }
                        if (sArtworkPath != null) {
                            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                sArtworkPath = sArtworkPath.replace("-large", "-crop");
                            }
                            Log.i(getClass().getSimpleName(), "Download Image: " + sArtworkPath);
                            new DownloadImageTask(albumView, new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                                    ViewGroup.LayoutParams albumLayoutParams = albumView.getLayoutParams();
                                    albumLayoutParams.height = albumView.getWidth();

                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
                                    if (ownerMiniPlayer == null) {
                                        ownerMiniPlayer = "";
                                    }
                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);

                                        albumView.setImageBitmap(bitmap);
                                    }
                                }
                            }).execute(sArtworkPath);
                        }
                    }

                    String trackTitle = "";
                    if (resultsObject.has("title")) {
                        trackTitle = resultsObject.getString("title");

                        TextView nameView = ((TextView) activity.findViewById(R.id.titleTextViewPlayer));
                        nameView.setText(trackTitle);

                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                            nameView = ((TextView) activity.findViewById(R.id.miniPlayerSongName));
                            nameView.setText(trackTitle);
                        }
                    }

                    // fall back to the app name when the track has no artist
                    sArtist = "";
                    if (resultsObject.has("artist")) {
                        sArtist = resultsObject.getString("artist");
                    } else {
                        sArtist = activity.getResources().getString(R.string.app_name);
                    }

                    TextView artistView = ((TextView) activity.findViewById(R.id.artistTextViewPlayer));
                    if (artistView != null) {
                        artistView.setText(sArtist);
                    }

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        TextView miniArtistView = ((TextView) activity.findViewById(R.id.miniPlayerArtistName));
                        miniArtistView.setText(sArtist);
                    }

                    if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        int duration = resultsObject.getInt("duration");
                        long seconds = (duration / 1000) % 60;
                        long minutes = ((duration / 1000) / 60);

                        ((TextView) activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));

                        String createdAt = resultsObject.getString("created_at");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);

                        Date theDate = sdf.parse(createdAt);

                        CharSequence formattedDate = DateFormat.format("MMM dd, yyyy",
                                theDate);

                        ((TextView) activity.findViewById(R.id.dateTextView)).setText(formattedDate.toString());

                        String sDesc = resultsObject.getString("description");

                        if (sDesc != null && !sDesc.equals("null") && activity.findViewById(R.id.descTextView) != null) {
                            Log.v(getClass().getSimpleName(), "Desc 2: " + sDesc);
                            String sDescription = sDesc.replace("\n", "<br/>");

                            if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                String head = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local"+".css\" type=\"text/css\" charset=\"iso-8859-1\" />";
                                sDescription = head + sDescription;
                            }

                            WebView descWebView = ((WebView) activity.findViewById(R.id.descTextView));
                            descWebView.setWebChromeClient(new WebChromeClient());
                            activity.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
                            descWebView.loadData(sDescription, "text/html; charset=UTF-8", null);
                        }
                    }


                    if (resultsObject.has("permalink_url")) {
                        sPermalink = resultsObject.getString("permalink_url");
                    }

                    sTitle = resultsObject.getString("title");

                    if (resultsObject.has("download_url")) {
                        sDownloadURL = resultsObject.getString("download_url");
                    }

                    if (activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y")) {

                        LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
                        layoutSearch.removeAllViews();

                        DisplayMetrics dm = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                        int width = dm.widthPixels;
                        int itemWidth = width / 5;
                        double dItemWidth = itemWidth * 0.92;
                        int iItemWidth = (int) dItemWidth;

                        LinearLayout itemLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(iItemWidth, iItemWidth);
                        itemLayout.setLayoutParams(itemParams);

                        layoutSearch.addView(itemLayout);

                        String search = sArtist;

                        String excludeId = resultsObject.getString("id");

                        if (FeedAccount.getInstance().getJsonKeyPlayer() != null && FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search")) {
                            String[] tArtist = sArtist.split("-");
                            if (tArtist != null && tArtist.length > 0) {
                                search = tArtist[0].trim();
                            }
                        }

                        if (resultsObject.has("trackid")) {
                            excludeId = resultsObject.getString("trackid");
                        }

                        SearchTask searchTask = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, search, 50, excludeId);
                        searchTask.execute("");

                        if (!resultsObject.has("tracks")) {
                            if (resultsObject.has("id")) {
                                currentTrackId = resultsObject.getString("id");
                            }
                            FeedAccount.getInstance().setTrackLength(1);
                        } else {

                            int iTrackIndex = iTrack-1;

                            JSONArray tracks = resultsObject.getJSONArray("tracks");

                            JSONObject trackObj = null;
                            if (tracks != null) {
                                trackObj = tracks.optJSONObject(iTrackIndex);
                            }

                            if (trackObj != null && trackObj.has("song_id")) {
                                currentTrackId = trackObj.getString("song_id");
                            }


                        }
                    }

                    if (resultsObject.has("tracks")) {

                        int iTrackIndex = iTrack-1;

                        JSONArray tracks = resultsObject.getJSONArray("tracks");

                        JSONObject trackObj = null;
                        if (tracks != null) {
                            trackObj = tracks.optJSONObject(iTrackIndex);
                        }

                        if (trackObj != null && trackObj.has("title")) {
                            trackTitle = trackObj.getString("title");

                            TextView nameView = ((TextView) activity.findViewById(R.id.titleTextViewPlayer));
                            nameView.setText(trackTitle);


                            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                nameView = ((TextView) activity.findViewById(R.id.miniPlayerSongName));
                                nameView.setText(trackTitle);
                            }
                        }
                    }

                } catch (OutOfMemoryError e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the specified track. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }

                break;
            }


            case AT_LISTENLIVE:
                try {
                    sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount
                            .getInstance().getSelectionIndex()];

                    com.lorrolor.radio.FeedAccount.getInstance().setCurrentTitle(sTitle);

                    TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                    titleTextView.setText(sTitle);

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        titleTextView = (TextView) activity.findViewById(R.id.miniPlayerSongName);
                        titleTextView.setText(sTitle);
                    }

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        titleTextView = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                        titleTextView.setText(sTitle);
                    }

                    final String artworkURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount
                            .getInstance().getSelectionIndex()];

                    com.lorrolor.radio.FeedAccount.getInstance().setCurrentImage(artworkURL);

                    if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        ((ImageView) activity.findViewById(R.id.albumImageView)).setImageResource(R.drawable.listenlive_large);

                        if (!artworkURL.equalsIgnoreCase("")) {
                            Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);

                            DownloadImageTask downloadImageTask = new DownloadImageTask((ImageView) activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    com.lorrolor.radio.FeedAccount.getInstance().cacheImage(artworkURL, bitmap);

                                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                                    ViewGroup.LayoutParams albumLayoutParams = albumView.getLayoutParams();
                                    albumLayoutParams.height = albumView.getWidth();


                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
                                    if (ownerMiniPlayer == null) {
                                        ownerMiniPlayer = "";
                                    }

                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                        albumView.setImageBitmap(bitmap);
                                    }


                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                        albumView.setImageBitmap(bitmap);
                                    }


                                    LinearLayout rlMain = (LinearLayout) activity.findViewById(R.id.musicPlayer);

                                    // apply the blurred background
                                    if (useBlurredSongBackground) {
                                        activity.setBlurredBackground(bitmap, rlMain);
                                    }
                                }
                            });

                            downloadImageTask.execute(artworkURL);

                        }
                    }

                    TextView artistView = ((TextView) activity.findViewById(R.id.artistTextViewPlayer));
                    if (artistView != null) {
                        artistView.setText("Live Stream");

                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                            artistView = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                            artistView.setText("Live Stream");
                        }
                    }


                    sPermalink = activity.getResources().getString(R.string.site);
                    Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
                } catch (OutOfMemoryError e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the stream. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }

                break;

        }

        final ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);

        if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused()) {
            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.play_flat);
            }

            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                ((PlayPauseView) activity.findViewById(R.id.bottombar_play)).Pause();
            }
        } else {
            updateSeekBarProgress();

            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.pause_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.pause_flat);
            }
            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                ((PlayPauseView) activity.findViewById(R.id.bottombar_play)).Play();
            }
        }

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MIXCLOUD) {
            return;
        }

        final MusicPlayerFunctions playerFunctions = this;
        playPauseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if((MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared()) && (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(playerFunctions))) {
                    MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                } else {
                    loadCurrentTrack();
                }
            }
        });

        RelativeLayout rlDetailView = (RelativeLayout) activity.findViewById(R.id.btnTopFrame);
        if (rlDetailView != null) {
            rlDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageButton) activity.findViewById(R.id.playPauseButton)).callOnClick();
                }
            });
        }

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE) {
            return;
        }

        ImageButton nextButton = (ImageButton) activity.findViewById(R.id.forwardButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIgnoreRepeat = true;

                nextTrack();
            }
        });

        ImageButton previousButton = (ImageButton) activity.findViewById(R.id.backwardButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousTrack();
            }
        });

        // repeat button
        ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                repeat = !repeat;
                if (repeat) {
                    ((ImageButton) activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
                } else {
                    ((ImageButton) activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
                }

                updatePreviousForwardButtons();
            }
        });


        boolean allowSavedMusic = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")
                || sharedPref.getString("OWNER_ALLOW_SAVED", "").equalsIgnoreCase("Y");

        boolean purchaseAvailable = false;
        boolean downloadAvailable = false;
        boolean downloaded = false;

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_SOUNDCLOUD ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT ) {
            try {
                String sPurchaseURL = null;
                JSONObject resultsObject = null;
                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }
                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }

                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray2();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray3();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray4();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray5();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else {
                    JSONArray jsonArray = FeedAccount.getInstance().getScTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("purchase_url")) {
                            sPurchaseURL = resultsObject.getString("purchase_url");
                        }

                        if (resultsObject.has("downloadable")) {
                            downloadAvailable = resultsObject.getBoolean("downloadable");
                        }
                    }
                }

                if (sPurchaseURL != null && sPurchaseURL.length() > 4 && !allowSavedMusic) {
                    purchaseAvailable = true;
                    downloadAvailable = false;

                    View buyDownloadButton = activity.findViewById(R.id.buyDownloadButton);
                    if (buyDownloadButton == null) {
                        buyDownloadButton = activity.findViewById(R.id.buyDownloadImageButton);
                    }
                    if (buyDownloadButton != null) {
                        ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.buy_default));


                        final String purchaseLink = sPurchaseURL;
                        buyDownloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // add the affiliate parameters for iTunes and Amazon links
                                String sURL = purchaseLink;
                                Log.v(getClass().getSimpleName(), "Purchase URL: " + purchaseLink);
                                if (sURL.contains("itunes.apple.com")) {
                                    if (sURL.contains("?")) {
                                        sURL = sURL.replace("?", "?at=ITUNES_AFFILIATE_TOKEN&");
                                    } else {
                                        sURL += "?at=ITUNES_AFFILIATE_TOKEN";
                                    }
                                } else if (sURL.contains("amazon.com")) {
                                    if (sURL.contains("?")) {
                                        if (!sURL.contains("tag=")) {
                                            sURL = sURL.replace("?", "?tag=AMAZON_ASSOCIATE_TAG&");
                                        }
                                    } else {
                                        sURL += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
                                    }
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sURL));
                                activity.startActivity(intent);

                                Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + sURL);
                                CommonFunctions.FirebaseLogEvent(activity, getClass().getSimpleName(), activity
                                        .getResources().getString(R.string.GA_BUY_SONG));
                            }
                        });
                    }


                } else {


                    if (!downloadAvailable && !allowSavedMusic) {
                        purchaseAvailable = false;
                    } else {
                        downloadAvailable = true;

                        View buyDownloadButton = activity.findViewById(R.id.buyDownloadButton);
                        if (buyDownloadButton == null) {
                            buyDownloadButton = activity.findViewById(R.id.buyDownloadImageButton);
                        }
                        if (buyDownloadButton != null) {
                            purchaseAvailable = false;

                            // change buy/download button
                            downloaded = isDownloaded(currentTrackId);
                            if (downloaded) {
                                ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));

                                buyDownloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        promptDelete();
                                    }
                                });
                            } else {
                                ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.download_default));

                                buyDownloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadSong();
                                    }
                                });
                            }

                        } else {
                            purchaseAvailable = false;
                        }
                    }
                }
            } catch (Exception e) {
                downloadAvailable = false;
                e.printStackTrace();
            }
        } else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
            Map<String, String> item;
            if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
                item = FeedAccount.getInstance().getFeedItems2().get(iSelectionIndex);
            } else {
                item = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(iSelectionIndex);
            }

            try {
                final String sURL = item.get("purchase:href");
                String sDownloadURL = item.get("download:url");

                if (sURL != null && sURL.length() > 4 && !allowSavedMusic) {
                    purchaseAvailable = true;
                    ((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(sURL));
                            activity.startActivity(intent);

                            Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + sURL);
                            CommonFunctions.FirebaseLogEvent(activity, getClass().getSimpleName(), activity
                                    .getResources().getString(R.string.GA_BUY_SONG));
                        }
                    });
                } else if ((sDownloadURL != null && !sDownloadURL.equals("")) || allowSavedMusic) {
                    downloaded = isDownloaded(currentTrackId);
                    ((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDownloaded(currentTrackId)) {
                                promptDelete();
                            } else {
                                downloadSong();
                            }
                        }
                    });

                    downloadAvailable = true;
                }
            } catch (Exception e) {
            }
        }

        View buyDownloadButton = activity.findViewById(R.id.buyDownloadButton);
        if (buyDownloadButton != null) {
            if (purchaseAvailable || downloadAvailable) {
                // change buy/download button
                if (downloaded) {
                    ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));
                }
                ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(2);
                ((ImageButton) buyDownloadButton).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(4);
                ((ImageButton) buyDownloadButton).setVisibility(View.GONE);
            }
        }

        buyDownloadButton = activity.findViewById(R.id.buyDownloadImageButton);
        if (buyDownloadButton != null) {
            ImageButton imageButton = ((ImageButton) buyDownloadButton);
            if (purchaseAvailable) {
                imageButton.setImageResource(R.drawable.buy_default);
            } else if (downloaded) {
                imageButton.setImageResource(R.drawable.trash_default);
            } else if (downloadAvailable) {
                imageButton.setImageResource(R.drawable.download_default);
            } else {
                imageButton.setImageResource(R.drawable.blank_image);
            }
        }

        if(FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE) {
            updatePreviousForwardButtons();
        }
    }

/*
 * Loads the selected track into the music player screen and starts playback through
 * MediaPlayerService, choosing the data source by the player account type held in the FeedAccount
 * singleton. RSS-style feeds, JSON track arrays, live radio streams and Mixcloud embeds each fill
 * the title, artist, artwork, duration and description views. Each then either starts the service
 * with a stream URL or local file path, or asks an async task for a stream URL whose result comes
 * back through one of the delegate interfaces. After that the same call wires the play/pause,
 * skip, repeat, speed and buy/download buttons to the current track. It needs activity and
 * loadingDialog set beforehand and must run on a thread with a Looper, since it builds a Handler
 * and touches views.
 */

	/**
	 * Fills the player for FeedAccount's current player selection and starts audio, or, if the
	 * service already plays or has paused the current selection and bNextTrack is not set, hands
	 * the screen to setPlayerContent instead of restarting it. Error paths show a dialog, dismiss
	 * loadingDialog and return before the button wiring at the end.
	 */
	public void loadCurrentTrack()
	{
		// Nothing can be looked up or started without the screen, so the call is a no-op rather
		// than a crash.
		if(activity == null)
		{
			return;
		}
		
		// Runs before the delegate is registered, so the controls exist before any service
		// callback could reach them.
		setPlayerControls();
		
		// Registers this object for service callbacks; the play/pause listener later checks
		// isCurrentDelegate against this same object.
		MediaPlayerController.getInstance().setDelegate(this);
		
		// Read once here and captured by the image-download callbacks below, which is why it is a
		// local that is never reassigned.
		boolean bBlurredBackground = activity.getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y");
		
		File file;

		// The owner preference can enable the mini player even when the bMiniPlayer resource is
		// off; every mini-player update below checks both.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
		// Normalised to "" so the many equalsIgnoreCase calls on it cannot throw.
		if(allowMiniPlayer == null) allowMiniPlayer = "";

		// The switch below on the account type would throw a NullPointerException on a null enum,
		// so a missing type ends here with a dialog whose OK collapses the mini player.
		if(FeedAccount.getInstance().getAcctTypePlayer() == null)
		{
			new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Error").setMessage("Please reload the track.").setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							collapseMiniPlayer();
						}
					}).show();
			loadingDialog.dismiss();
			return;
		}

		if(activity.getResources().getString(R.string.bDarkTheme).equals("Y"))
		{
			Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
			LinearLayout mainFrame = activity.findViewById(R.id.descFrame);
			mainFrame.setBackgroundColor(Color.BLACK);
		}
		
		// Index into whichever track list the account type selects; every branch except live radio
		// reads it.
		final int selectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
		
		// The no-argument Handler binds to the calling thread's Looper, so this method has to be
		// called from a Looper thread such as the main thread.
		this.handler = new Handler();
		
		this.bAutoDownload = false;

		// Reuses the running playback when the user is only reopening the player; the service is
		// queried three times, so all three calls must see the same service instance.
		if(!bNextTrack && MediaPlayerController.getInstance().getMediaPlayerService() != null && (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPlaying() || MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused()))
		{
			setPlayerContent();
		}
		else
		{
			// A fresh load consumes both flags, so a later reopen of the same track does not
			// restart it and a user skip does not leak into the next automatic advance.
			bNextTrack = false;
			bIgnoreRepeat = false;

			switch(FeedAccount.getInstance().getAcctTypePlayer())
			{
				// RSS-style feeds, where each item is a string map with keys such as "title",
				// "guid", "media:url" and "itunes:duration".
				case AT_BLOGTALK:
				case AT_MUSICFEED:
				case AT_MUSICFEED2:
				{
					
					// Shown unconditionally for these feeds, because the local-file check used by
					// the JSON branch is not done here.
					loadingDialog.show();
					
					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
					{
						((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
					}
					
					// AT_MUSICFEED2 keeps its items and URL apart from the primary feed; the URL
					// chosen here later decides how the duration string is parsed.
					List<Map<String, String>> feedDict;
					String feedURL;
					if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
					{
						feedDict = FeedAccount.getInstance().getFeedItems2();
						feedURL = FeedAccount.getInstance().getFeedURL2();
					}
					else
					{
						feedDict = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL());
						feedURL = FeedAccount.getInstance().getFeedURL();
					}
					
					// selectionIndex must be a valid list index; this lookup sits outside the try
					// below, so an out-of-range index propagates out of the method instead of
					// showing the error dialog.
					Map<String, String> selDict = feedDict.get(selectionIndex);
					
					String sTitle = selDict.get("title");
					
					((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(sTitle);

					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
					{
						((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(sTitle);
					}
					
					try
					{
						String sId = selDict.get("guid");
						String sTrackId;
						if(sId != null)
						{
							// Keeps only the digits of the guid to form a file-name-friendly id;
							// for example "track-12a34" becomes "1234", and a missing guid gives
							// "".
							sTrackId = sId.replaceAll("[\\D]", "");
						}
						else
						{
							sTrackId = "";
						}
						
						currentTrackId = sTrackId;
						
						ImageView albumImageView = activity.findViewById(R.id.albumImageView);
						FileInputStream fis = null;
						boolean bImageFound = false;
						// Cached artwork lives in the app's private files directory as
						// <trackId>.jpg; only when that file is absent or cannot be decoded is the
						// image downloaded.
						file = activity.getFileStreamPath(sTrackId + ".jpg");
						
						//try to load album image from local file
						if(file.exists())
						{
							// An OutOfMemoryError or IOException while decoding leaves bImageFound
							// false, so the code falls back to the network image instead of
							// failing the load.
							try
							{
								fis = new FileInputStream(file);
								Bitmap bmp = BitmapFactory.decodeStream(fis);
								albumImageView.setImageBitmap(bmp);

								if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
								{
									((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(bmp);
								}
							
								bImageFound = true;
							}
							catch(OutOfMemoryError o)
							{
								o.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Closes the stream on every path, including after a failed
								// decode.
								try
								{
									if(fis != null)
									{
										fis.close();
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
						
						if(!bImageFound)
						{
							// The episode's own itunes:image:href wins; the feed-level image is
							// the fallback, and with neither the default album image set earlier
							// stays.
							String sImageURL = null;

							sImageURL = selDict.get("itunes:image:href");
							
							//If not set for this episode, use feed image
							if(sImageURL == null)
								sImageURL = FeedAccount.getInstance().getFeedImageURL();
							
							if(sImageURL != null)
							{
								// The large layout swaps "-large" for "-crop" in the URL, so an
								// address ending in "-large.jpg" is requested as "-crop.jpg"; URLs
								// without that text are unchanged.
								if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
									sImageURL = sImageURL.replace("-large", "-crop");
								
								Log.i(this.getClass().getSimpleName(), "Download Image: " + sImageURL);
								
								// On completion the album view's height is set to its width to
								// keep it square, and the bitmap is copied to the mini player.
								DownloadImageTask dlImageTask = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate()
								{
									@Override
									public void imageDownloadFinished(ImageView imageView, Bitmap image)
									{
										ImageView imageView1 = activity.findViewById(R.id.albumImageView);
										int width = imageView1.getWidth();
										imageView1.getLayoutParams().height = width;

										// The outer allowMiniPlayer is reassigned above, so it is
										// not effectively final and cannot be captured by this
										// anonymous class; the preference is read again here
										// instead.
										SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
										String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
										if(allowMiniPlayer == null) allowMiniPlayer = "";
										if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
										{
											((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(image);
										}
									}
								});
								
								dlImageTask.execute(new String[] { sImageURL } );
							}
						}

						// Artist falls back from itunes:author to the configured musictitle string
						// and then to the app name, so the artist label is not left blank when
						// those strings are set.
						this.sArtist = selDict.get("itunes:author");

						//If no author, try to load station name
						if(this.sArtist == null || this.sArtist.equals(""))
						{
							this.sArtist = activity.getResources().getString(R.string.musictitle);

							//If station name not in config file, use app name
							if(this.sArtist == null || this.sArtist.equals(""))
							{
								this.sArtist = activity.getResources().getString(R.string.app_name);
							}
						}

						View artistView = activity.findViewById(R.id.artistTextViewPlayer);
						if(artistView != null)
							((TextView)artistView).setText(this.sArtist);

						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							View miniArtistView = activity.findViewById(R.id.miniPlayerArtistName);
							if(miniArtistView != null)
								((TextView)miniArtistView).setText(this.sArtist);
						}

						// Duration and publish date are shown only in the small layout, whose
						// views these ids refer to.
						if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
							final String trackDurationStr = selDict.get("itunes:duration");
							if(trackDurationStr != null && !trackDurationStr.equals(""))
							{
								// Feeds from these hosts give itunes:duration as plain seconds.
								// For "125", iMinutes is 2 and fSeconds is 125 - 120 = 5, shown as
								// "2:05". A value parseInt cannot read throws and reaches the
								// general catch below.
								if(feedURL.contains("podomatic") || feedURL.contains("spreaker"))
								{
									int iMinutes = Integer.parseInt(trackDurationStr) / 60;
									float fSeconds = Float.parseFloat(trackDurationStr) - (iMinutes * 60);
									fSeconds = Math.round(fSeconds);
									
									((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(iMinutes + ":" + (fSeconds < 10 ? "0" + (int)fSeconds : (int)fSeconds));
								}
								else
								{
									// Other feeds use HH:mm:ss; the hour field is folded into
									// minutes, so "01:02:03" gives 1 * 60 + 2 = 62 minutes and 3
									// seconds, shown as "62:03".
									Date trackDuration = sdf.parse(trackDurationStr);
									Calendar c = Calendar.getInstance();
									c.setTime(trackDuration);
			
									int seconds = c.get(Calendar.SECOND) % 60;
									int minutes = (c.get(Calendar.MINUTE)) + (c.get(Calendar.HOUR) * 60);
		
									((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
								}
							}
		
							// pubDate must be present and match this pattern; otherwise parse
							// throws, and the catch below shows an error and returns before the
							// stream is started.
							final String episodePublishDateStr = selDict.get("pubDate");
							SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
							Date episodePublishDate = sdf2.parse(episodePublishDateStr);
							
							String sDate = DateFormat.format("MMM dd, yyyy", episodePublishDate).toString();					
							((TextView)activity.findViewById(R.id.dateTextView)).setText(sDate);
						}

						if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							// The summary is plain text turned into HTML by replacing newlines
							// with <br/>; in the dark theme a link to the bundled local.css is
							// prepended so the WebView matches the theme.
							final String sDesc = selDict.get("itunes:summary");
							if(sDesc != null && activity.findViewById(R.id.descTextView) != null)
							{
								String sIframe;
								
								Log.v(this.getClass().getSimpleName(), "Desc 3: " + sDesc);
								sIframe = sDesc.replace("\n", "<br/>");
								
								if(activity.getResources().getString(R.string.bDarkTheme).equals("Y"))
								{
									sIframe = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + sIframe;
								}
								
								final WebView webView = activity.findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());

								//Lock orientation to portrait
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

								webView.loadData(sIframe,"text/html; charset=UTF-8", null);
							}
						}

						// Kept in fields so that later actions on this track can read the feed's
						// link and title.
						this.sPermalink = selDict.get("link");
						this.sTitle = selDict.get("title");
						Log.v(this.getClass().getSimpleName(), "Permalink: " + this.sPermalink);
						
						((SeekBar)activity.findViewById(R.id.seekBarPlayer)).setProgress(0);
						
						// Stream address of the episode; the service receives it unchanged in the
						// "url" extra.
						final String sTrackURL = selDict.get("media:url");
						
					
						// The service takes its source from the intent extras: "url" is what to
						// play, "metadata" false marks an on-demand track, and "mini_player" true
						// requests mini-player handling.
						try
						{
							Intent i = new Intent(activity, MediaPlayerService.class);
							i.putExtra("url", sTrackURL);
							i.putExtra("metadata", false);
							i.putExtra("mini_player", true);
							// From API 26 a service started while the app may be in the background
							// has to be started with startForegroundService; older releases use
							// startService.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								activity.startForegroundService(i);
							}
							else
							{
								activity.startService(i);
							}
							
							CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));					
						}
						catch (Exception e)
						{
							// The dialog is posted to the UI thread, and its OK collapses the mini
							// player so a failed track does not leave an empty player open.
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
											.setTitle("Error").setMessage("There was an error loading the specified track. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													collapseMiniPlayer();
												}
											}).show();
									
									loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					}
					catch(OutOfMemoryError outOfMemoryError)
					{
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
						: new AlertDialog.Builder(activity))
								.setTitle("Error").setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										collapseMiniPlayer();
									}
								}).show();
						loadingDialog.dismiss();
						outOfMemoryError.printStackTrace();
						return;
					}
					catch (Exception e2)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								: new AlertDialog.Builder(activity))
										.setTitle("Error")
										.setMessage("There was an error playing the specified track. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												collapseMiniPlayer();
											}
										}).show();
								loadingDialog.dismiss();
							}
						});
						e2.printStackTrace();
						return;
					}
				}
				break;
				// JSON track sources; each item is a JSONObject with fields such as "id", "title",
				// "duration" and optional "tracks" for playlists.
				case AT_SOUNDCLOUD:
				case AT_AUDIOMACK:
				case AT_AUDIOMACK2:
				case AT_AUDIOMACK3:
				case AT_AUDIOMACK4:
				case AT_AUDIOMACK5:
				case AT_AUDIOMACK_DICT:
				case AT_JSONFEED:
				{
					
					try
					{
						// Resets the mini-player artwork first so the previous track's image is
						// not shown while the new one loads.
						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
						}
						
						final JSONArray arr;
						JSONObject obj = null;
						// Each Audiomack variant keeps its own array in FeedAccount; the
						// dictionary variant is keyed by the player's JSON key and the JSON feed
						// by the feed URL.
						if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK)
						{
							arr = FeedAccount.getInstance().getAmTrackArray();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2)
						{
							arr = FeedAccount.getInstance().getAmTrackArray2();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3)
						{
							arr = FeedAccount.getInstance().getAmTrackArray3();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4)
						{
							arr = FeedAccount.getInstance().getAmTrackArray4();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5)
						{
							arr = FeedAccount.getInstance().getAmTrackArray5();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
						{
							arr = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED)
						{
							arr = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else
						{
							// Types not matched above, including AT_SOUNDCLOUD, read the
							// SoundCloud array; optJSONObject yields null for an index out of
							// range.
							arr = FeedAccount.getInstance().getScTrackArray();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						
						// A missing array or entry ends the call quietly; the loading dialog has
						// not been shown yet, so there is nothing to dismiss, and no buttons are
						// wired.
						if(obj == null)
						{
							return;
						}
	
						
						//Check to see if file has previously been downloaded
						String sTrackID = obj.getString("id");
						boolean bTrackDownloaded = isDownloaded(sTrackID);
						// The loading dialog is shown only when the track has to be streamed; a
						// downloaded track starts from local storage without it.
						if(!bTrackDownloaded)
						{
							loadingDialog.show();
						}
						
						//check for playlist
						if(obj.has("track_type") && obj.getString("track_type").equalsIgnoreCase("1") && !obj.has("tracks"))
						{
							loadMixtapeSongs(obj);
						}
						
						String sImageURL = null;
						if(obj.has("artwork_url"))
							sImageURL = obj.getString("artwork_url");

						ImageView albumImageView = activity.findViewById(R.id.albumImageView);
						FileInputStream fis;
						boolean bImageFound = false;
						file = activity.getFileStreamPath(sTrackID + ".jpg");
						
						//try to load album image from local file
						if(file.exists())
						{
							fis = null;
							try
							{
								fis = new FileInputStream(file);
								Bitmap bmp = BitmapFactory.decodeStream(fis);
								albumImageView.setImageBitmap(bmp);
								
								LinearLayout mainLayout = activity.findViewById(R.id.musicPlayer);
								// The blurred background is drawn from the same bitmap when the
								// resource flag is on.
								if(bBlurredBackground)
								{
									activity.setBlurredBackground(bmp, mainLayout);
								}

								if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
								{
									((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(bmp);
								}

								bImageFound = true;
							}
							catch(OutOfMemoryError o)
							{
								o.printStackTrace();
							}
							catch (IOException e)
							{
								Log.e(this.getClass().getSimpleName(), "IOException");
								e.printStackTrace();
							}
							finally
							{
								try
								{
									if(fis != null)
									{
										fis.close();
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
						
						if(!bImageFound)
						{
								//If not set for this episode, use feed image
								if((sImageURL == null || sImageURL.equals("null")))
								{
									JSONObject userObj = arr.getJSONObject(0).getJSONObject("user");
									sImageURL = userObj.getString("avatar_url");
								}
									
								if(sImageURL != null)
								{
									if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
										sImageURL = sImageURL.replace("-large", "-crop");
									
									Log.i(this.getClass().getSimpleName(), "Download Image: " + sImageURL);
									
									// In this branch the callback makes the album view square by
									// copying its height into its width, the reverse of the RSS
									// branch, then updates the mini player and the blurred
									// background.
									DownloadImageTask dlImageTask = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate()
									{
										@Override
										public void imageDownloadFinished(ImageView imageView, Bitmap image)
										{
											ImageView imageV = activity.findViewById(R.id.albumImageView);
											int width = imageV.getHeight();
											imageV.getLayoutParams().width = width;

											SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
											String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
											if(allowMiniPlayer == null) allowMiniPlayer = "";
											if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
											{
												((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(image);
											}
											
											LinearLayout mainLayout = activity.findViewById(R.id.musicPlayer);
											if(bBlurredBackground)
											{
												activity.setBlurredBackground(image, mainLayout);
											}
										}
									});
									
									dlImageTask.execute(new String[] { sImageURL } );
								}
							}	
									
						if(obj.has("title"))
						{
							final String sTitle = obj.getString("title");
							((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(sTitle);

							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
							{
								((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(sTitle);
							}
						}
						
						// Without an "artist" field the app name is used as the artist.
						this.sArtist = "";
						if(obj.has("artist"))
						{
							this.sArtist = obj.getString("artist");
						}
						else
						{
							this.sArtist = activity.getResources().getString(R.string.app_name);
						}
						

						View artistView = activity.findViewById(R.id.artistTextViewPlayer);
						if(artistView != null)
							((TextView)artistView).setText(this.sArtist);
							

						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((TextView)activity.findViewById(R.id.miniPlayerArtistName)).setText(this.sArtist);
						}
						

						// In the small layout the artist label is overwritten with the station
						// title, or the app name when that is empty, so the value set just above
						// shows only in the large layout and mini player.
						if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							this.sArtist = activity.getResources().getString(R.string.musictitle);

							if(this.sArtist.equals(""))
							{
								this.sArtist = activity.getResources().getString(R.string.app_name);
							}
							
							((TextView)activity.findViewById(R.id.artistTextViewPlayer)).setText(this.sArtist);

							// The JSON duration is in milliseconds; 215000 gives 215 seconds, so 3
							// minutes and 35 seconds, shown as "3:35".
							final int trackDuration = obj.getInt("duration");
							long seconds = (trackDuration / 1000) % 60;
							long minutes = (trackDuration / 1000) / 60;

							((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
		
							final String episodePublishDateStr = obj.getString("created_at");
							// created_at must look like "yyyy/MM/dd HH:mm:ss" followed by a
							// numeric offset such as "+0000"; a mismatch throws and ends in the
							// error dialog.
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
							Date episodePublishDate = sdf2.parse(episodePublishDateStr);
							
							String sDate = DateFormat.format("MMM dd, yyyy", episodePublishDate).toString();					
							((TextView)activity.findViewById(R.id.dateTextView)).setText(sDate);
							
							
							// Absent descriptions arrive as the text "null" and are skipped; in
							// the dark theme an inline style sets a black background and white
							// text.
							String sDesc = obj.getString("description");
							if(sDesc != null && !sDesc.equals("null") && activity.findViewById(R.id.descTextView) != null)
							{
								Log.v(this.getClass().getSimpleName(), "Desc 4: " + sDesc);
								sDesc = sDesc.replace("\n", "<br/>");
								
								if(activity.getResources().getString(R.string.bDarkTheme).equals("Y"))
								{
									String sDescBlack = "<style>body, html {\tbackground: #000000; color:white;}</style>";
									sDesc = sDescBlack + sDesc;
								}
								
								final WebView webView = activity.findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								
								//Lock orientation to portrait
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

								webView.loadData(sDesc,"text/html; charset=UTF-8", null);
							}
						}
						
						// Each of these is read only when present, so a field missing from this
						// track keeps the previous track's value.
						if(obj.has("permalink_url"))
							this.sPermalink = obj.getString("permalink_url");
						
						if(obj.has("title"))
							this.sTitle = obj.getString("title");
						
						if(obj.has("download_url"))
						{
							this.sDownloadURL = obj.getString("download_url");
						}
						
						((SeekBar)activity.findViewById(R.id.seekBarPlayer)).setProgress(0);
						
						
						// Rebuilds the related-music row when the layout has it and the resource
						// enables it; the first child is an empty square spacer.
						if(activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y"))
						{
							//Reset search results layout
							LinearLayout layoutSearch = activity.findViewById(R.id.layoutSearch);
							layoutSearch.removeAllViews();

							DisplayMetrics displayMetrics = new DisplayMetrics();
							activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
							int width = displayMetrics.widthPixels;
							// The spacer side is 92% of a fifth of the screen width, with the
							// fifth taken in integer arithmetic: at 1080 px that is 1080 / 5 =
							// 216, then 216 * 0.92 = 198.72, truncated to 198.
							int margin = (int)(width / 5 * 0.92);
							LinearLayout adFrame = new LinearLayout(activity);
							adFrame.setLayoutParams(new LinearLayout.LayoutParams(margin, margin));
							
							layoutSearch.addView(adFrame);

							// Searches by sArtist as it stands after the steps above; for the
							// "search" JSON key only the text before the first hyphen is used, so
							// "Artist - Song" searches "Artist".
							String sSearch = this.sArtist;
							String sTempTrackID = obj.getString("id");
							if(FeedAccount.getInstance().getJsonKeyPlayer() != null && FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search"))
							{
								String[] split = this.sArtist.split("-");
								if(split.length > 0)
								{
									sSearch = split[0].trim();
								}
							}

							// A "trackid" field, when present, replaces "id" as the track passed
							// to the search.
							if (obj.has("trackid")) {
								sTempTrackID = obj.getString("trackid");
							}

							// Asks for up to 50 music results; they arrive through this object's
							// SearchTaskDelegate methods.
							SearchTask task = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, sSearch, 50, sTempTrackID);
							task.execute(new String[]{ "" });
						}


						
						// A downloaded single track plays from Downloads/<package name>/<id>.mp3;
						// playlists skip this and go through the per-song logic below.
						if(bTrackDownloaded)
						{
							//check for playlist
							if(!obj.has("tracks"))
							{
								String sFilePath;
									try
									{
										if(sTrackID != null && !sTrackID.equalsIgnoreCase(""))
										{
											this.currentTrackId = obj.getString("id");
											
											Intent i;
											
											sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName() + "/" + sTrackID + ".mp3";
											File details = new File(sFilePath);
											if(details.exists())
											{
												i = new Intent(activity, MediaPlayerService.class);
												i.putExtra("url", sFilePath);
												i.putExtra("metadata", false);
												i.putExtra("mini_player", true);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
												{
													activity.startForegroundService(i);
												}
												else
												{
													activity.startService(i);
												}
											}
											else
											{
												// When the record says downloaded but the file is
												// gone, the user chooses between deleting the record
												// and downloading again.
												new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
												  .setTitle("File Not Available")
												  .setMessage("The local version of this file is not available.")
												  .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
												      public void onClick(DialogInterface dialog, int whichButton) {
												          deleteItem();
												      }
												  })
												  .setNegativeButton("Download Again", new DialogInterface.OnClickListener() {
												      @Override
												      public void onClick(DialogInterface dialog, int which) {
												          downloadAgain();
												      }
												  }).show();
											}
											// Leaves the switch whether or not the file existed,
											// so no stream lookup follows and control goes
											// straight to the button wiring.
											break;
										}
									}
									catch(Exception exception)
									{
										exception.printStackTrace();
									}
							}
						}
						
						// The condition is true for the SoundCloud and JSON-feed types; every
						// Audiomack variant goes to the branches after it instead.
						if(FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK2 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK3 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK4 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK5 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK_DICT)
						{
							String sStreamURL = "";
							Intent i;
							// The JSON-feed branch plays the record's streaming_url directly.
							if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED)
							{
								sStreamURL = obj.getString("streaming_url");
								
								// On a system whose os.name is "qnx" or a device whose
								// manufacturer is "amazon", the https scheme is replaced with http
								// before playing.
								if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon"))
								{
									sStreamURL = sStreamURL.replace("https://", "http://");
								}
								
								Log.i(this.getClass().getSimpleName(), "Load Track URL: " + sStreamURL);
								i = new Intent(activity, MediaPlayerService.class);
								i.putExtra("url", sStreamURL);
								i.putExtra("metadata", false);
								i.putExtra("mini_player", true);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									activity.startForegroundService(i);
								}
								else
								{
									activity.startService(i);
								}
								
								CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));	
							}
							else //SoundCloud
							{
								// The stream itself is found in two steps: a client-credentials
								// token is requested with the configured SoundCloud key and
								// secret, then GetSoundCloudStreamTask resolves the track id with
								// that token and reports back through this object's delegate
								// method.
								final String stream_url = obj.getString("id");
								this.currentTrackId = obj.getString("id");
								
								Map<String,String> params = new HashMap<String,String>();
						        params.put("grant_type", "client_credentials");
						        params.put("client_id", com.lorrolor.CommonFunctions.getAPIKey(activity, "CLIENT_ID_SC"));
						        params.put("client_secret", com.lorrolor.CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_SC"));

						        RetrieveFeedTask getSoundCloudAuth = new RetrieveFeedTask(new RetrieveFeedTask.RetrieveFeedTaskDelegate()
								{
									@Override
									public void retrieveFeedComplete(String result)
									{
										try
										{
											Log.i("GetSoundCloudStreams", "Token response received");
											JSONObject resultObj = new JSONObject(result);
											// A response without access_token ends the callback
											// without a stream request or dialog.
											if(!resultObj.has("access_token"))
											{
												return;
											}
											GetSoundCloudStreamTask getSoundCloudStreamTask = new GetSoundCloudStreamTask(MusicPlayerFunctions.this, resultObj.getString("access_token"));
											getSoundCloudStreamTask.execute(new String[] { stream_url });
										}
										catch(Exception e2)
										{
											e2.printStackTrace();
											activity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
															.setTitle("Error")
															.setMessage("There was an error playing the specified track. Please try again later. [ERROR = 378]")
															.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	// Unlike the other error dialogs, this one closes
																	// the whole screen when dismissed.
																	activity.finish();
																}
															}).show();
													loadingDialog.dismiss();
												}
											});
										}
									}
								}, null, "", "", "", params);
						        getSoundCloudAuth.execute(new String[] { "https://api.soundcloud.com/oauth2/token" });
							}
						}
						else if(!obj.has("tracks"))
						{
							if(obj.has("id"))
							{
								this.currentTrackId = obj.getString("id");
								boolean bStreamLoaded = false;
								
								// The dictionary variant can carry a ready streaming_url; it is
								// used when audioSource is present and not "6" and the URL is
								// non-empty. In every other case bStreamLoaded stays false and
								// GetAudioMackStreamTask looks up the stream by id with the
								// configured Audiomack key and secret.
								if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT && obj.has("audioSource") && !obj.getString("audioSource").equals("6") && obj.has("streaming_url") && !obj.getString("streaming_url").equals(""))
								{
									String sStreamURL = obj.getString("streaming_url");
									
									if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon"))
									{
										sStreamURL = sStreamURL.replace("https://", "http://");
									}
									
									Log.i(this.getClass().getSimpleName(), "Load Track URL: " + sStreamURL);
									Intent i = new Intent(activity, MediaPlayerService.class);
									i.putExtra("url", sStreamURL);
									i.putExtra("metadata", false);
									i.putExtra("mini_player", true);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									{
										activity.startForegroundService(i);
									}
									else
									{
										activity.startService(i);
									}
									
									CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));	
									bStreamLoaded = true;
								}
								
								if(!bStreamLoaded)
								{
									//find streaming_url for track
									String clientID = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
									String clientSecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");
									GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this, clientID, clientSecret);
									getAudioMackStreamTask.execute(new String[] { obj.getString("id") });
								}
							}
							// A single Audiomack track counts as a playlist of length 1.
							FeedAccount.getInstance().setTrackLength(1);
						}
						else
						{
							//Playlist
							final int seekToTrack = iTrack - 1;
							final JSONArray playlist = obj.getJSONArray("tracks");
							JSONObject playlistObj = null;
							if(playlist != null)
							{
								playlistObj = playlist.optJSONObject(seekToTrack);
							}
							
							// Records the playlist length for FeedAccount's other readers.
							FeedAccount.getInstance().setTrackLength(playlist.length());
							
							if(playlistObj != null)
							{
								if(playlistObj.has("title"))
								{
									final String sTitle = playlistObj.getString("title");
									((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(sTitle);

									if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
									{
										((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(sTitle);
									}
								}
								
								// Each playlist song is identified by song_id, which becomes
								// currentTrackId and drives the local-file check and the stream
								// lookup.
								if(playlistObj.has("song_id"))
								{
									final String trackId = playlistObj.getString("song_id");
									this.currentTrackId = trackId;
									boolean bAlreadyDownloaded = isDownloaded(trackId);
									
									//Check to see if file has previously been downloaded
									if(!bAlreadyDownloaded)
									{
										loadingDialog.show();
									}
									
									if(bAlreadyDownloaded)
									{
										try
										{
											String sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName() + "/" + this.currentTrackId + ".mp3";
											File details = new File(sFilePath);
											if(details.exists())
											{
												Intent i = new Intent(activity, MediaPlayerService.class);
												i.putExtra("url", sFilePath);
												i.putExtra("metadata", false);
												i.putExtra("mini_player", true);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
												{
													activity.startForegroundService(i);
												}
												else
												{
													activity.startService(i);
												}
												
												CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));	
												// Leaves the switch only when the local file was
												// started; a missing file or an exception falls
												// through to the stream lookup below.
												break;
											}
										}
										catch(Exception exception)
										{
											exception.printStackTrace();
										}
									}
									
									//find streaming_url for track
									String clientID = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
									String clientSecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");
									GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this, clientID, clientSecret);
									getAudioMackStreamTask.execute(new String[] { this.currentTrackId });
								}
							}
						}
					}
					catch(OutOfMemoryError outOfMemoryError)
					{
						new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								.setTitle("Error").setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										collapseMiniPlayer();
									}
								}).show();
						loadingDialog.dismiss();
						outOfMemoryError.printStackTrace();
						return;
					}
					catch (final Exception e)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Error").setMessage("There was an error playing the specified track. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											collapseMiniPlayer();
										}
									}).show();
									
									loadingDialog.dismiss();
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
						e.printStackTrace();
						return;
					}
				}
				break;
				// Live radio reads its title, image and stream arrays from the radio package's
				// FeedAccount, all indexed by that class's selection index rather than the music
				// selectionIndex.
				case AT_LISTENLIVE:
				{
					
					loadingDialog.show();
					
					try
					{
						this.sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
						com.lorrolor.radio.FeedAccount.getInstance().setCurrentTitle(this.sTitle);
						((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(this.sTitle);

						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(this.sTitle);
						}
						
						// The mini player has no separate artist for a live stream, so the station
						// title fills both of its lines.
						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((TextView)activity.findViewById(R.id.miniPlayerArtistName)).setText(this.sTitle);
						}
						
						String sImageURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
						
						// Only the large layout shows station artwork: the bundled
						// listenlive_large image goes in first and is replaced when the download
						// finishes; an empty URL keeps the bundled image.
						if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							((ImageView)activity.findViewById(R.id.albumImageView)).setImageResource(R.drawable.listenlive_large);
							if(!sImageURL.equalsIgnoreCase(""))
							{
								Log.i(this.getClass().getSimpleName(), "Download Image: " + sImageURL);
								
								DownloadImageTask dlImageTask = new DownloadImageTask((ImageView)activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate()
								{

									@Override
									public void imageDownloadFinished(ImageView imageView, Bitmap image)
									{
										ImageView imageV = activity.findViewById(R.id.albumImageView);
										// The album view is squared by copying its width into its
										// height before the mini player and blurred background are
										// updated.
										int height = imageV.getWidth();
										imageV.getLayoutParams().height = height;

										SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
										String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
										if(allowMiniPlayer == null) allowMiniPlayer = "";
										if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
										{
											((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(image);
										}
										
										LinearLayout mainLayout = activity.findViewById(R.id.musicPlayer);
										if(bBlurredBackground)
										{
											activity.setBlurredBackground(image, mainLayout);
										}
									}
								});
								
								dlImageTask.execute(new String[] { sImageURL } );
							}
						}
						
						// A live stream has no per-item link, so the configured site string serves
						// as the permalink.
						this.sPermalink = activity.getResources().getString(R.string.site);
						
						((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(this.sTitle);

						String streamURL = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
						
						try
						{
							// "metadata" true marks a live stream, and "notification_controls"
							// false is passed for it; the mini_player extra the track branches
							// send is left out here.
							Intent i = new Intent(activity, MediaPlayerService.class);
							i.putExtra("url", streamURL);
							i.putExtra("metadata", true);
							i.putExtra("notification_controls", false);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								activity.startForegroundService(i);
							}
							else
							{
								activity.startService(i);
							}
							
							// Logs a radio-player event rather than the music-player event used
							// for on-demand tracks.
							CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_RADIOPLAYER));	
						}
						catch (Exception e)
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
									: new AlertDialog.Builder(activity))
											.setTitle("Error").setMessage("There was an error loading the stream. Please try again later.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												// The OK button only closes the dialog; unlike the
												// track branches the mini player stays open.
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													
												}
											}).show();
									
									loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					}
					catch(OutOfMemoryError outOfMemoryError)
					{
						new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								.setTitle("Error").setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										collapseMiniPlayer();
									}
								}).show();
						loadingDialog.dismiss();
						outOfMemoryError.printStackTrace();
						return;
					}
					catch(Exception e)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Error").setMessage("There was an error playing the stream. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										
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
				// Mixcloud is not played by MediaPlayerService: the track is embedded as
				// Mixcloud's web widget in a WebView.
				case AT_MIXCLOUD:
				{
					loadingDialog.show();
					
					String username = "";
					String trackname = "";
					try
					{
						// A JSON error leaves username and trackname empty and the load carries on
						// with an empty widget feed.
						final JSONArray tracks = FeedAccount.getInstance().getMcTrackArray();
						JSONObject track = null;
						if (tracks != null)
						{
							track = tracks.optJSONObject(selectionIndex);
						}

						if (track != null)
						{
							JSONObject userObj = track.getJSONObject("user");
							username = userObj.getString("username");
							trackname = track.getString("slug");
							sPermalink = track.getString("permalink_url");
							sTitle = track.getString("name");
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					// When offline the user is told and the retry button is shown; break leaves
					// the switch, and the Mixcloud check after it returns before any buttons are
					// wired.
					if(!CommonFunctions.HasInternetConnection(activity))
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								: new AlertDialog.Builder(activity))
										.setTitle("Error")
										.setMessage("No Internet Connection. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												
											}
										}).show();
								
								loadingDialog.dismiss();
								Button retryButton = activity.findViewById(R.id.retryButton);
								retryButton.setVisibility(View.VISIBLE);
							}
						});
						break;
					}

					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int height = displaymetrics.heightPixels;
					int width = displaymetrics.widthPixels;
					float density = displaymetrics.density;
					// The viewport is sized in density-independent pixels: a 1080 px wide screen
					// at density 2.625 gives 411.
					final int widthInDP = (int)(width / density);
					int heightInDP = (int)(height / density);

					Log.i(this.getClass().getSimpleName(), "Width = " + widthInDP + ". Height = " + heightInDP);

					// The page is a full-size iframe with the widget on a black background;
					// username and trackname are placed into the widget's feed parameter between
					// encoded slashes.
					String sHTML = "<html>" +
									"<head>" +
									"<style>*{margin:0;padding:0} html, body {height:100%;width:100%;overflow:hidden} table {height:100%;width:100%;table-layout:static;border-collapse:collapse} iframe {height:100%;width:100%} .header {border-bottom:1px solid #000} .content {height:100%}</style>" + 
									"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + widthInDP + "\"/>" +
									"</head>" +
									"<body style=\"background:#000000;margin-top:0px;margin-left:0px\">" + 
									
									"<center>" +
										"<iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + username + "%2F" + trackname + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe>" +
									"</center>" +
									
									"</body>" +
								"</html>";
					
					
					// Copied into a local so the SSL callback can capture it; the callback opens
					// the address held at this moment even if sPermalink changes later.
					String strMixcloudURL = sPermalink;
					mWebMixcloud = activity.findViewById(R.id.webView);
					if(mWebMixcloud == null)
					{
						return;
					}

					mWebMixcloud.setWebViewClient(new WebViewClient()
					{
						// On an SSL error the page load is cancelled, the permalink is opened in
						// an external viewer, and the mini player is closed.
						public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(strMixcloudURL));
							activity.startActivity(intent);
							handler.cancel();
							closeMiniPlayer();
						}

						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
						{
							Log.i(this.getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
						}
					});

					mWebMixcloud.setWebChromeClient(new WebChromeClient()
					{
						public void onProgressChanged(WebView view, int progress)
						{
							Log.i(this.getClass().getSimpleName(), "Progress Loading: " + progress);
							// For Mixcloud this is the only place the loading dialog is dismissed
							// on success, once the page reports 100 percent progress.
							if(progress == 100)
							{
								loadingDialog.dismiss();
							}
						}
					});

					// The widget needs JavaScript and DOM storage; loading with an empty base URL
					// keeps the page off the file scheme, and universal file access is turned off.
					mWebMixcloud.getSettings().setJavaScriptEnabled(true);
					mWebMixcloud.setVerticalScrollBarEnabled(false);


					mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
					mWebMixcloud.getSettings().setDomStorageEnabled(true);
					mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(false);
					mWebMixcloud.loadDataWithBaseURL("", sHTML, "text/html", "utf-8", null);
				}
				break;
				default:
				{

				}
			}
		}

		// The embedded widget has its own controls, so none of the native buttons below are wired
		// for Mixcloud.
		if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MIXCLOUD)
		{
			return;
		}

		// Inside the anonymous listener "this" is the listener, so this alias is needed to ask the
		// service whether this object is still its delegate.
		final MusicPlayerFunctions playerFunctions = this;

		final ImageButton playPauseButton = activity.findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles only when the service is prepared and still reports to this object;
				// otherwise the whole track is reloaded, for example after another player took
				// over the service.
				if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(playerFunctions))
				{
					MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
				}
				else
				{
					loadCurrentTrack();
				}
			}
		});
		
		// The optional top frame forwards taps to the play/pause button, so both share one
		// handler.
		final RelativeLayout btnTopFrame = activity.findViewById(R.id.btnTopFrame);
		if(btnTopFrame != null)
		{
			btnTopFrame.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((ImageButton)activity.findViewById(R.id.playPauseButton)).callOnClick();
				}
			});
		}

		final TextView playbackSpeedButton = activity.findViewById(R.id.playbackSpeedButton);
		if(isAudioSourcePodcast)
		{
			// Adds 30000 ms to the position, so 60000 becomes 90000; Math.toIntExact throws
			// ArithmeticException if the sum no longer fits in an int.
			activity.findViewById(R.id.fastForwardButton).setOnClickListener(view -> {
				MediaPlayerService mediaPlayer = MediaPlayerController.getInstance().getMediaPlayerService();
				if(mediaPlayer != null && mediaPlayer.isPlaying())
				{
					//Skip 30 seconds
					long currentPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.seekTo(Math.toIntExact(currentPosition + FAST_FORWARD_INTERVAL));
				}
			});

			// Subtracts 15000 ms, so a position of 60000 becomes 45000.
			activity.findViewById(R.id.rewindButton).setOnClickListener(view -> {
				MediaPlayerService mediaPlayer = MediaPlayerController.getInstance().getMediaPlayerService();
				if(mediaPlayer != null  && mediaPlayer.isPlaying())
				{
					//Rewind 15 seconds
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - REWIND_INTERVAL);
				}
			});

			//Set Playback speed menu option
			playbackSpeedButton.setText("1x");
			// Each tap steps the speed by 0.5 while it is below 2.0, then wraps to 0.5: 1.0, 1.5,
			// 2.0, 0.5, 1.0. The label goes through the "#.#" pattern, so 1.5 reads "1.5x" and 2.0
			// reads "2x". Taps while paused are ignored.
			playbackSpeedButton.setOnClickListener(view -> {
				MediaPlayerService mediaPlayer = MediaPlayerController.getInstance().getMediaPlayerService();
				if(mediaPlayer != null && mediaPlayer.isPlaying())
				{
					float currentPlaybackSpeed = mediaPlayer.getPlaybackSpeed();
					float newPlaybackSpeed = currentPlaybackSpeed < 2.0f ? currentPlaybackSpeed + 0.5f : 0.5f;
					mediaPlayer.setPlaybackSpeed(newPlaybackSpeed);
					NumberFormat decimalFormat = new DecimalFormat("#.#");
					playbackSpeedButton.setText(String.format(Locale.getDefault(), "%sx", decimalFormat.format(newPlaybackSpeed)));
				}
			});
		}

		//If Listen Live, show the recently played button instead
		ImageButton recentlyPlayedButton = activity.findViewById(R.id.recentlyPlayedActivityButton);
		ImageButton recordMessageButton = activity.findViewById(R.id.recordMessageActivityButton);
		// Live radio hides the speed control, resets the recently played list and shows its
		// button; the recording button appears only when OWNER_RADIO_RECORDING is "Y". The return
		// skips the skip, repeat and download wiring, which do not apply to a stream.
		if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE)
		{
			if(playbackSpeedButton != null) playbackSpeedButton.setVisibility(View.INVISIBLE);
			recentlyPlayedMap.clear();
			recentlyPlayedButton.setVisibility(View.VISIBLE);
			recentlyPlayedButton.setOnClickListener(view -> {
				Log.d(this.getClass().getSimpleName(), recentlyPlayedMap.size() + recentlyPlayedMap.toString());
				activity.startActivity(new Intent(activity, RecentlyPlayedActivity.class).putExtra("recentlyPlayedList", recentlyPlayedMap));
			});

			String allowRecord = sharedPreferences.getString("OWNER_RADIO_RECORDING", "");
			if(allowRecord.equalsIgnoreCase("Y"))
			{
				recordMessageButton.setVisibility(View.VISIBLE);
				recordMessageButton.setOnClickListener(view -> {
					activity.startActivity(new Intent(activity, RecordMessageActivity.class));
				});
			}
			else
			{
				recordMessageButton.setVisibility(View.GONE);
			}

			return;
		}
		else
		{
			recentlyPlayedButton.setVisibility(View.GONE);
			recordMessageButton.setVisibility(View.GONE);
		}

		// The flag is raised before nextTrack runs so the advance is seen as a user skip;
		// loadCurrentTrack clears it again when the next track loads.
		final ImageButton forwardButton = activity.findViewById(R.id.forwardButton);
		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bIgnoreRepeat = true;
				nextTrack();
			}
		});
		
		final ImageButton backwardButton = activity.findViewById(R.id.backwardButton);
		backwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				previousTrack();
			}
		});
		
		final ImageButton repeatButton = activity.findViewById(R.id.repeatButton);
		repeatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the shared static flag, swaps the icon to match, and refreshes the
				// previous/forward buttons, whose state depends on repeat.
				repeat = !repeat;
				if(repeat)
				{
					((ImageButton)activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
				}
				else
				{
					((ImageButton)activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
				}
				updatePreviousForwardButtons();
			}
		});

		// The owner preference OWNER_ALLOW_SAVED and the allowSaved resource each enable
		// downloads; either being "Y" gives every track a download or delete button and suppresses
		// the buy button.
		String allowSaved = sharedPreferences.getString("OWNER_ALLOW_SAVED", "");
		if(allowSaved == null)
		{
			return;
		}

		boolean downloadsAllowed = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || allowSaved.equalsIgnoreCase("Y");
		
		// bOn means a buy button was set up, bOff a download or delete button; the visibility code
		// at the end reads both.
		boolean bOn, bOff;
		bOn = false;
		bOff = false;
		boolean bTrackDownloaded = false;
		
		if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_SOUNDCLOUD || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
		{
			try
			{
				String sBuyURL = null;
				boolean bDownload = false;
				//Check SoundCloud for Buy/Download URL
				if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray2();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray3();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray4();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray5();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("purchase_url"))
							sBuyURL = scTrackObject.getString("purchase_url");
						
						if(scTrackObject.has("downloadable"))
							bDownload = scTrackObject.getBoolean("downloadable");
					}
				}
				
				final String sPurchaseURL = sBuyURL;

				// A buy link must be longer than 4 characters, which rejects both "" and the
				// four-letter "null" that getString returns for a JSON null; global downloads win
				// over buying.
				if(sBuyURL != null && sBuyURL.length() > 4 && !downloadsAllowed)
				{
					bOn = true;

					// Layouts have one of two button ids; whichever is found is cast to
					// ImageButton.
					View btnView = activity.findViewById(R.id.buyDownloadButton);
					if(btnView == null)
						btnView = activity.findViewById(R.id.buyDownloadImageButton);

					if(btnView != null)
					{
						((ImageButton)btnView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.buy_default));
						btnView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								String sPurchaseMod = sPurchaseURL;
								Log.v(this.getClass().getSimpleName(), "Purchase URL: " + sPurchaseURL);
								// Store links get a partner parameter: for itunes.apple.com an at=
								// parameter goes at the "?" or is appended when there is no query;
								// for amazon.com a tag= parameter goes at the "?" unless one is
								// already present, or linkCode and tag are appended when there is
								// no query. Other links open as they are.
								if(sPurchaseURL.contains("itunes.apple.com"))
								{
									if(sPurchaseURL.contains("?"))
									{
										sPurchaseMod = sPurchaseURL.replace("?", "?at=ITUNES_AFFILIATE_TOKEN");
									}
									else
									{
										sPurchaseMod += "?at=ITUNES_AFFILIATE_TOKEN";
									}
								}
								else if(sPurchaseURL.contains("amazon.com"))
								{
									//Add affiliate code to url
									if(sPurchaseURL.contains("?"))
									{
										if(!sPurchaseURL.contains("tag="))
											sPurchaseMod = sPurchaseURL.replace("?", "?tag=AMAZON_ASSOCIATE_TAG");
									}
									else
									{
										sPurchaseMod += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
									}
								}

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(sPurchaseMod));
								activity.startActivity(intent);
								Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + sPurchaseMod);
								CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_BUY_SONG));
							}
						});
					}
				}
				else if (bDownload || downloadsAllowed)
				{
					View btnView = activity.findViewById(R.id.buyDownloadButton);
					if(btnView == null)
						btnView = activity.findViewById(R.id.buyDownloadImageButton);

					if(btnView != null)
					{
						// The downloaded state is checked once here, so the trash or download
						// listener chosen now stays until the next loadCurrentTrack.
						bTrackDownloaded = isDownloaded(this.currentTrackId);
						if(bTrackDownloaded)
						{
							((ImageButton)btnView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));
							btnView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									promptDelete();
								}
							});
						}
						else
						{
							((ImageButton)btnView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.download_default));
							btnView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									downloadSong();
								}
							});
						}
					}

					bOff = true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
		{
			//Check for purchase:href in item
			final Map<String, String> itemMap;
			if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
			{
				itemMap = FeedAccount.getInstance().getFeedItems2().get(selectionIndex);
			}
			else
			{
				itemMap = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(selectionIndex);
			}
			
			try
			{
				final String purchaseURL = itemMap.get("purchase:href");
				final String downloadURL = itemMap.get("download:url");
				if(purchaseURL != null && purchaseURL.length() > 4 && !downloadsAllowed)
				{
					bOn = true;

					((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(purchaseURL));
							activity.startActivity(intent);
							Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
							CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_BUY_SONG));
						}
					});
				}
				else if((downloadURL != null && !downloadURL.equals("")) || downloadsAllowed)
				{
					bTrackDownloaded = isDownloaded(this.currentTrackId);
					((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(isDownloaded(currentTrackId))
							{
								promptDelete();
							}
							else
							{
								downloadSong();
							}
						}
					});
					
					bOff = true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// With neither buy nor download available the button is hidden and the title may use four
		// lines; otherwise it is shown, with two title lines.
		View btnView = activity.findViewById(R.id.buyDownloadButton);

		if(btnView != null)
		{
			ImageButton btnImageView = (ImageButton)btnView;
			if(!bOn && !bOff)
			{
				((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(4);
				btnImageView.setVisibility(View.GONE);
			}
			else
			{
				if(bTrackDownloaded)
				{
					btnImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));
				}
				((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(2);
				btnImageView.setVisibility(View.VISIBLE);
			}
		}
		
		// The image-button layout always stays visible and its icon is chosen in order of
		// priority: buy, then trash for a downloaded track, then download, else a blank image.
		btnView = activity.findViewById(R.id.buyDownloadImageButton);
		if(btnView != null)
		{
			ImageButton btnImageView = (ImageButton)btnView;
			if(bOn)
			{
				btnImageView.setImageResource(R.drawable.buy_default);
			}
			else if(bTrackDownloaded)
			{
				btnImageView.setImageResource(R.drawable.trash_default);
			}
			else if(bOff)
			{
				btnImageView.setImageResource(R.drawable.download_default);
			}
			else
			{
				btnImageView.setImageResource(R.drawable.blank_image);
			}
		}

		// The previous and forward buttons are refreshed once the download button state is
		// settled.
		if(FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE)
		{
			updatePreviousForwardButtons();
		}
	}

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
        if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && CommonFunctions.HasInternetConnection(activity)) {
            for (index = 0; index < a.length() && index < MAX_SEARCH; index++) {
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
        if (index < MAX_SEARCH) { //if we have less than 5 thumbnails - add some in from the currently playing feed
            int selectedIndex;
            JSONArray pTrackArray;

            selectedIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
            pTrackArray = getCurrentTrackArray();
            // Account types with no track array leave the strip holding only the search
            // thumbnails.
            if (pTrackArray == null) return;
            for (; index < MAX_SEARCH; index++) {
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
        boolean bTrackUnreadable = false;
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
                sTrackArtist = m.get("itunes:author");
                break;
            }
            case AT_MUSICFEED2: {
                Map<String, String> m = FeedAccount.getInstance().getFeedItems2().get(FeedAccount.getInstance().getSelectionIndexPlayer());
                sTrackTitle = m.get("title");
                sTrackArtist = m.get("itunes:author");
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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
                    bTrackUnreadable = true;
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

        if (bTrackUnreadable == false) {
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
        mNM.cancel(NOTIFICATION_ID);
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
            notificationManager.cancel(NOTIFICATION_ID);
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
                mNM.cancel(NOTIFICATION_ID);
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
            mNM.cancel(NOTIFICATION_ID);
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
                // Loop back around, to the first track of the first item
                iSelectionIndexPlayer = 0;
                iTrack = 1;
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
     * Downloads whatever URL the media service currently has loaded.
     */
    private void downloadSong() {
        downloadSong(MediaPlayerController.getInstance().getMediaPlayerService().getCurrentURL());
    }

    /**
     * Downloads the given URL, the one the media service has loaded or is about to load, passing
     * this object to DownloadFileTask as its delegate. A null URL or unusable storage only shows a
     * toast.
     */
    private void downloadSong(String sURL) {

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
            // The download begins once the service has been started, with the URL handed to it:
            // the service may not have taken the new intent yet.
            if (bAutoDownload) {
                downloadSong(sResult);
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

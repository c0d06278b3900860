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

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.util.ControlValues;
import java.util.HashMap;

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
	private boolean bNextTrack = false;
	private boolean bIgnoreRepeat = false;
	private String currentTrackId = "";
	private boolean bAutoDownload = false;
	private String sExtraOrigin = "";
	private boolean isAudioSourcePodcast = false;
	private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<>();
	private BVActivity activity;

	private ProgressDialog loadingDialog;
	private LoadBannerTask bannerAd;
	private Handler handler;
	private FeedAccount.AccountType mFeedType;
	private WebView mWebMixcloud;
	private String sArtist;
	private String sDownloadURL;
	private String sPermalink;
	private String sTitle;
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
				if( fragment instanceof Fragment)
				{
					currentFrag = ((Fragment) fragment).getView();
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

}

/*
 * Shows a music feed in a GridView and opens a player or a mixtape screen when an item is tapped;
 * an optional image slider can occupy grid positions 2 and 3. onCreateView and onPageSelected
 * resolve the feed type through MusicListingHelper.GetAcctType, and reloadData hands loading to
 * MusicListingHelper.LoadData with this fragment as listener, so results arrive in setTrackItems
 * or setFeedItems. The inner RSS, Audiomack, Mixcloud and SoundCloud tasks feed the same two
 * methods. Fetched arrays are cached in the FeedAccount singleton: refresh clears them first, and
 * the click handlers read them by selection index, so grid positions must line up with those
 * arrays. addItemToDB copies tracks into a local SQLite database when saving or search is enabled.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.photo.ExtendedViewPager;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MusicGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener, MusicListingHelper.OnFeedLoadListener {
	/**
	 * Seconds handed to pagerView.enableAutoScroll when the slider cell is built and the
	 * autoScroll resource is "Y".
	 */
	private static final int AUTOSCROLL_SECS = 4;
	/**
	 * Title for the action bar and the pageTitle view, also passed to GetAcctType; when null,
	 * onPageSelected falls back to the tabMusic string.
	 */
	private String strActionBarTitle = null;
	/**
	 * Read by onCreateView to hide header buttons, by setAcctType, and to pick the analytics event
	 * in onPageSelected; onCreateView forces it true when bAlwaysUseSecondMusicTab is "Y".
	 */
	private boolean bSecondMusicTab = false;
	/**
	 * One-based Audiomack page number. refresh resets it to 1 and loadNextFeedPage raises it.
	 * Above 1, DownloadAudioMackTask appends to the cached tracks and the result handlers restore
	 * the grid's scroll position.
	 */
	private int iPage = 1;
	/**
	 * Set by DownloadAudioMackTask when a page returns no results; stops the scroll listener from
	 * asking for more until refresh clears it.
	 */
	private boolean bPageEnd = false;
	/**
	 * True while a next-page download is running, so further scroll events do not start another.
	 */
	private boolean bLoadingPage = false;
	/**
	 * Both overrides are passed straight to GetAcctType; the source override is also compared in
	 * setMusicSliderSource to set bSliderSameAcct.
	 */
	private String strMusicTypeOverride = null;
	private String strMusicSourceOverride = null;
	/**
	 * When true, onCreateView calls onPageSelected itself, so the first tab loads without waiting
	 * for a page selection event from its host.
	 */
	private boolean bFirstTab = false;
	private int iTab = 0;
	/**
	 * True when a non-empty slider source was set. The grid adapter then reports two extra cells,
	 * and item positions above 3 are shifted back by two.
	 */
	private boolean bSlider = false;
	/**
	 * True when the slider source matches the music source override, ignoring case. Slider tracks
	 * are then split off page 1 of the main Audiomack download instead of being fetched by
	 * checkSlider.
	 */
	private boolean bSliderSameAcct = false;
	private String strSliderSource;
	/**
	 * Key under which slider tracks are cached in FeedAccount's Audiomack track dictionary; also
	 * the JSON key the slider click handler hands to the player.
	 */
	private String strSliderKey;
	/**
	 * Assigned only when the adapter builds the slider cell, so it stays null until position 2 is
	 * rendered; every slider and autoscroll call checks it first.
	 */
	private ExtendedViewPager pagerView = null;
	/**
	 * Caps the slider's page count, the number of tracks checkSlider requests, and the indexes
	 * diverted to the slider; setMusicSliderMax replaces the default of 10.
	 */
	private int MAX_ITEMS_SLIDER = 10;
	/**
	 * Taken from the GetAcctType payload and forwarded unchanged to LoadData.
	 */
	private String audioSource = "";
	/**
	 * Adds the "Featured Tapes" label and "SEE MORE" button to each slider page.
	 */
	private boolean bSliderMore = false;
	/**
	 * Created lazily by the scroll listener once the grid passes position 3; lifecycle calls are
	 * forwarded to it, and onDestroy releases it and sets it back to null.
	 */
	private LoadBannerTask bannerAd;
	/**
	 * Lets onPageSelected reload only on the first selection after a view is created; onCreateView
	 * sets it back to true.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Mirrors setUserVisibleHint; onResume skips the ad, mini player and autoscroll steps while it
	 * is false.
	 */
	private boolean bVisible = false;
	/**
	 * Hides the header image, podcast header, saved and search buttons in onCreateView; set it
	 * before the view is created.
	 */
	private boolean bHideHeader = false;
	private GridView itemsListView;
	/**
	 * This fragment's own feed type and URL. onItemClick writes them back into the FeedAccount
	 * singleton before opening a player.
	 */
	private FeedAccount.AccountType mFeedType;
	private String mFeedURL;
	/**
	 * Dictionary key and source for dictionary-based feeds. refresh resets the dictionary's page
	 * only when both are set, and both are forwarded to LoadData.
	 */
	private String dictKey;
	private String dictSource;
	/**
	 * Sent as the "btnBack" extra to the player, mixtape and listing screens.
	 */
	private String mBackButton;
	private ProgressBar loadingBar;
	/**
	 * Shared by both adapters of this instance. It is taken again from the attached activity
	 * each time an adapter is built.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Connect and read timeouts for the Mixcloud request, converted to 20000 milliseconds there.
	 */
	private static final int timeoutSeconds = 20;
	private ImageView albumImage;

	/**
	 * Public no-argument constructor the framework needs to recreate the fragment; every option
	 * then keeps its field default.
	 */
	public MusicGridFragment() {
	}

	/**
	 * Marks this instance as the first tab so onCreateView triggers its first load.
	 */
	public MusicGridFragment(boolean bFirst) {
		super();
		bFirstTab = bFirst;
	}

	/**
	 * Builds the grid screen and prepares shared state in FeedAccount, then resolves the feed type
	 * if none is set. It also wires pull-to-refresh and the paging and ad scroll listener, and for
	 * the first tab starts loading through onPageSelected.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.music_grid, container, false);

		if (getActivity() != null) {
			// Each lookup is null-checked, so a layout without one of these ids is skipped.
			if (bHideHeader) {
				ImageView imgView = (ImageView)rootView.findViewById(R.id.headerPodcast);
				if (imgView != null) {
					imgView.setVisibility(View.GONE);
				}
				imgView = (ImageView)rootView.findViewById(R.id.header);
				if (imgView != null) {
					imgView.setVisibility(View.GONE);
				}
				imgView = (ImageView)rootView.findViewById(R.id.btnSaved);
				if (imgView != null) {
					imgView.setVisibility(View.GONE);
				}
				imgView = (ImageView)rootView.findViewById(R.id.btnSearch);
				if (imgView != null) {
					imgView.setVisibility(View.GONE);
				}
			}
			else if (bSecondMusicTab) {
				// On the second music tab the header, saved and search buttons are hidden only
				// when the username resource equals "sampleuser", ignoring case; the podcast
				// header stays.
				if (getActivity().getString(R.string.username).equalsIgnoreCase("sampleuser")) {
					ImageView imgView = (ImageView)rootView.findViewById(R.id.header);
					if (imgView != null) {
						imgView.setVisibility(View.GONE);
					}
					imgView = (ImageView)rootView.findViewById(R.id.btnSaved);
					if (imgView != null) {
						imgView.setVisibility(View.GONE);
					}
					imgView = (ImageView)rootView.findViewById(R.id.btnSearch);
					if (imgView != null) {
						imgView.setVisibility(View.GONE);
					}
				}
			}
		}

		setFeedTitle(getResources().getString(R.string.loading), rootView);

		// User id and name come from string resources and are stored in the FeedAccount singleton,
		// where other screens can read them.
		FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));

		// Reset here so the next onPageSelected reloads, even when this instance outlived an
		// earlier view.
		bFirstLoad = true;

		// Must run before setAcctType below, because GetAcctType receives bSecondMusicTab.
		if (getResources().getString(R.string.bAlwaysUseSecondMusicTab).equalsIgnoreCase("Y")) {
			setSecondMusicTab(true);
		}

		// Only resolves when no type is set yet. mBackButton is assigned after setAcctType, so on
		// this path tabMusic replaces any back text from the payload.
		if (mFeedType == null) {
			setAcctType();
			mBackButton = getResources().getString(R.string.tabMusic);
		}

		// An empty musictitle resource falls back to app_name for the shared feed title.
		String strTitle = getResources().getString(R.string.musictitle);
		if (strTitle.equals("")) {
			strTitle = getResources().getString(R.string.app_name);
		}
		FeedAccount.getInstance().setFeedTitle(strTitle);

		Log.v(getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());

		itemsListView = (GridView)rootView.findViewById(R.id.gridView);

		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		swipeLayout.setOnRefreshListener(this);

		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Before the first result arrives the grid has no adapter, so paging cannot be
				// checked.
				if (itemsListView.getAdapter() == null) {
					return;
				}

				// load the next page once the last item is fully visible
				final View lastChild = itemsListView.getChildAt(itemsListView.getChildCount() - 1);

				// Fires only when the adapter's last position is on screen and its bottom edge is
				// inside the grid. Example: 20 cells, last visible position 19, bottom 980 within
				// a height of 1000, so the next page loads.
				if (itemsListView.getLastVisiblePosition() == (itemsListView.getAdapter().getCount() - 1) &&
						lastChild != null && lastChild.getBottom() <= itemsListView.getHeight()) {
					// bLoadingPage blocks a second request while one is running, and bPageEnd
					// blocks requests after an empty page.
					if (!bPageEnd && !bLoadingPage) {
						Log.i(getClass().getSimpleName(), "Load Next Set of Data");
						loadNextFeedPage();
					}
				}

				// The ad starts loading once the user scrolls past position 3; the null check
				// keeps it to one per instance until onDestroy.
				if (itemsListView.getLastVisiblePosition() > 3) {
					if (bannerAd == null) {
						bannerAd = new LoadBannerTask(getActivity(), (Fragment) MusicGridFragment.this);
						bannerAd.execute();
					}
				}
			}
		});

		// The title view is found by its tag, not by id; without a view tagged "pageTitle" this
		// step is skipped.
		View titleView = rootView.findViewWithTag("pageTitle");
		if (titleView != null) {
			TextView titleText = (TextView) titleView;
			String str = getActionBarTitle();
			// A non-empty headerFont resource wraps the whole title in a TypefaceSpan; otherwise
			// the plain text is set.
			if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
				SpannableString s = new SpannableString(str);
				s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleText.setText(s);
			}
			else {
				titleText.setText(str);
			}
		}

		Log.i(getClass().getSimpleName(), "bFirstTab: " + bFirstTab);
		if (bFirstTab) {
			onPageSelected();
		}

		return rootView;
	}

	/**
	 * Only the five Audiomack types page. iPage is raised before the request, so the URL asks for
	 * the next page. Every other type does nothing here, so it never pages.
	 */
	private void loadNextFeedPage() {
		switch (mFeedType) {
			case AT_AUDIOMACK:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage));
				break;
			case AT_AUDIOMACK2:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage));
				break;
			case AT_AUDIOMACK3:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage));
				break;
			case AT_AUDIOMACK4:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage));
				break;
			case AT_AUDIOMACK5:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage));
				break;
			default:
				break;
		}
	}

	/**
	 * Called when this tab is shown, and by onCreateView for the first tab. It sets the action bar
	 * title, re-resolves the feed type, reloads on first selection, logs an analytics event and
	 * restarts slider autoscroll.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		Log.i(getClass().getSimpleName(), "activity: " + getActivity());
		ActionBar actionBar = null;

		// The cast is inside try, so a host that is not a BVActivity only leaves actionBar null
		// and skips the title step.
		if (getActivity() != null) {
			try {
				actionBar = ((BVActivity) getActivity()).getSupportActionBar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (actionBar != null) {
			if (strActionBarTitle != null) {
				if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
					SpannableString s = new SpannableString(strActionBarTitle);
					s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					actionBar.setTitle(s);
				}
				else {
					actionBar.setTitle(strActionBarTitle);
				}
			}
			else {
				actionBar.setTitle(getResources().getString(R.string.tabMusic));
			}
		}

		// The type is resolved again on every selection so override changes apply. The reload
		// additionally needs FeedAccount's own type, not mFeedType, to be set.
		setAcctType();
		if (FeedAccount.getInstance().getAcctType() != null && bFirstLoad) {
			reloadData();
			bFirstLoad = false;
		}

		if (bannerAd != null) {
			bannerAd.makeSureAdViewIsVisible();
		}
		// The event name is a different string resource on the second music tab.
		if (bSecondMusicTab) {
			CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICGRID2));
		}
		else {
			CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getResources().getString(R.string.GA_MUSICGRID));
		}

		// The pager exists only after the slider cell was rendered, so autoscroll starts only when
		// it was built.
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y") && pagerView != null) {
			pagerView.startAutoscroll();
		}
	}

	/**
	 * Stops slider autoscroll while this tab is not shown; it restarts in onPageSelected or
	 * onResume.
	 */
	public void onPageUnselected() {
		Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y") && pagerView != null) {
			pagerView.stopAutoscroll();
		}
	}

	/**
	 * Copies the GetAcctType payload into fields. A null back-button text or dictKey keeps the
	 * previous value, while the feed type and URL are always overwritten, even with null.
	 */
	private void setAcctType() {
		MusicListingHelper.AcctTypePayload payload = MusicListingHelper.GetAcctType(getActivity(), bSecondMusicTab, 0, strMusicTypeOverride, strMusicSourceOverride, strActionBarTitle, dictSource);
		audioSource = payload.audioSource;
		if (payload.backButtonText != null){
			mBackButton = payload.backButtonText;
		}
		if (payload.dictKey != null){
			dictKey = payload.dictKey;
		}
		mFeedType = payload.feedType;
		mFeedURL = payload.feedURL;
	}

	/**
	 * Has the View-argument signature used by layout onClick handlers and only delegates to
	 * refresh().
	 */
	public void refresh(View view) {
		refresh();
	}

	/**
	 * Resets paging, clears the cached array for the current feed type so the reload fetches fresh
	 * data, shows both loading indicators and reloads. Without a type in FeedAccount it shows a
	 * dialog asking the user to refresh the main tab.
	 */
	public void refresh() {
		iPage = 1;
		bPageEnd = false;

		// The dictionary's stored page is reset only when both dictKey and dictSource are set.
		if (dictKey != null && dictSource != null) {
			FeedAccount.getInstance().setPageForDict(dictKey, iPage);
		}

		if (FeedAccount.getInstance().getAcctType() != null && mFeedType != null) {
			// Clearing the slider cache makes checkSlider fetch it again during reloadData.
			if (bSlider) {
				FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey, null);
			}

			// Each type has its own cache slot: SoundCloud and the Audiomack types use fixed
			// arrays, while Mixcloud and the RSS types use dictionaries keyed by FeedAccount's
			// feed URL.
			switch (mFeedType) {
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(null);
				break;
			case AT_MIXCLOUD:
				FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
				break;
			case AT_MUSICFEED:
				FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
				break;
			case AT_BLOGTALK:
				FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
				break;
			// The second tab's type comes from preferences, falling back to the SecondMusicTabType
			// resource. "soundcloud" clears the SoundCloud array; any other value clears the
			// second feed item list.
			case AT_MUSICFEED2:
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String type = prefs.getString("OWNER_SECONDMUSICTABTYPE", getActivity().getResources().getString(R.string.SecondMusicTabType));
				if (type == null) {
					type = "";
				}
				Log.v(getClass().getSimpleName(), "SecondMusicTabType: " + type);
				if (type.equalsIgnoreCase("soundcloud")) {
					FeedAccount.getInstance().setScTrackArray(null);
				}
				else {
					FeedAccount.getInstance().setFeedItems2(null);
				}
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(null);
				break;
			case AT_AUDIOMACK2:
				FeedAccount.getInstance().setAmTrackArray2(null);
				break;
			case AT_AUDIOMACK3:
				FeedAccount.getInstance().setAmTrackArray3(null);
				break;
			case AT_AUDIOMACK4:
				FeedAccount.getInstance().setAmTrackArray4(null);
				break;
			case AT_AUDIOMACK5:
				FeedAccount.getInstance().setAmTrackArray5(null);
				break;
			default:
				break;
			}
			// Failures while showing the indicators are printed and the reload still runs.
			try {
				View view = getView();
				if (view != null) {
					SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
					swipeLayout.setRefreshing(true);
				}
				loadingBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			reloadData();
			// The header date is cleared after the reload has been started.
			FeedAccount.setHeaderDate("");
		}
		else {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			if (swipeLayout != null) {
				swipeLayout.setRefreshing(false);
			}
			new AlertDialog.Builder(
					getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Refresh Needed")
					.setMessage("Please click Refresh on the Main Tab and try again.")
					.setPositiveButton("OK", null)
					.show();
		}
	}

	/**
	 * When FeedAccount has no type yet, this picks the first usable account from preferences in
	 * the order SoundCloud, BlogTalkRadio, RSS, Audiomack, builds its URL and reloads. The
	 * Mixcloud and audio source preferences are only logged. Visibility-dependent work follows.
	 */
	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String mini = prefs.getString("OWNER_MINI_PLAYER", "");
		if (mini == null) {
			mini = "";
		}

		if (FeedAccount.getInstance().getAcctType() == null) {
			final String strSC = prefs.getString("OWNER_SOUNDCLOUD", "");
			Log.v(getClass().getSimpleName(), "Soundcloud: " + strSC);
			final String strBTR = prefs.getString("OWNER_BLOGTALK", "");
			Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + strBTR);
			final String strRSS = prefs.getString("OWNER_MUSICFEED", "");
			Log.v(getClass().getSimpleName(), "Music Feed: " + strRSS);
			final String strMC = prefs.getString("OWNER_MIXCLOUD", "");
			Log.v(getClass().getSimpleName(), "Mixcloud: " + strMC);
			final String strAM = prefs.getString("OWNER_AUDIOMACK", "");
			Log.v(getClass().getSimpleName(), "Audio Mack: " + strAM);
			final String strAudioSource = prefs.getString("OWNER_AUDIOSOURCE", "");
			Log.v(getClass().getSimpleName(), "Audio Source: " + strAudioSource);

			if (strSC != null && !strSC.equals("") && !strSC.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + strSC;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				reloadData();
			}
			else if (strBTR != null && !strBTR.equals("") && !strBTR.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/" + strBTR + "/podcast";
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				reloadData();
			}
			else if (strRSS != null && !strRSS.equals("") && !strRSS.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
				mFeedURL = strRSS;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				reloadData();
			}
			else if (strAM != null && !strAM.equals("") && !strAM.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK;
				mFeedURL = "http://audiomack.com/" + strAM;
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack(strAM);
				reloadData();
			}
		}

		// Everything after this runs only while the tab is visible to the user.
		if (!bVisible) {
			return;
		}
		if (bannerAd != null) {
			bannerAd.onResume();
		}

		//check if a mini media player should be displayed
		if ((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
				mini.equalsIgnoreCase("Y"))) {

			// The mini player is shown only when the bMiniPlayer resource or the OWNER_MINI_PLAYER
			// preference is "Y" and the media service reports an open player.
			BVActivity activity = (BVActivity) getActivity();
			if (activity != null && MediaPlayerController.getInstance().getMediaPlayerService() != null &&
					MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				activity.loadMiniPlayer(false, true);
			}
		}
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y") && pagerView != null) {
			pagerView.startAutoscroll();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bannerAd != null) {
			bannerAd.onPause();
		}
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y") && pagerView != null) {
			pagerView.stopAutoscroll();
		}
	}

	/**
	 * Destroys the ad and sets the field to null, so a later scroll on a new view creates a fresh
	 * one.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y") && pagerView != null) {
			pagerView.stopAutoscroll();
		}
	}

	/**
	 * Only records the flag; onResume reads it.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		bVisible = isVisibleToUser;
	}

	/**
	 * Stops both loading indicators; DownloadAudioMackTask calls it when a page brings no tracks.
	 * Any exception is printed and ignored.
	 */
	private void hideLoadingInd() {
		try {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			View view = getView();
			if (view != null) {
				SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
				swipeLayout.setRefreshing(false);
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The pull-to-refresh gesture runs the same reset and reload as the refresh button.
	 */
	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Shows an error dialog and stops when there is no connection. Otherwise it fetches the
	 * separate slider source if needed and asks MusicListingHelper.LoadData to load the current
	 * feed type and page. The refresh layout is passed only while a view exists.
	 */
	public void reloadData() {
		Log.v(getClass().getSimpleName(), "reloadData()");
		if (!CommonFunctions.HasInternetConnection(getActivity())) {
			new AlertDialog.Builder(
					getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Error")
					.setMessage("There was a network error loading the content. Please try again later.")
					.setPositiveButton("OK", null)
					.show();
			return;
		}
		checkSlider();
		SwipeRefreshLayout refreshLayout =
				getView() != null
						? (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)
						: null;
		MusicListingHelper.LoadData(getContext(),
				mFeedType,
				true,
				iPage,
				dictKey,
				dictSource,
				audioSource,
				this,
				getActivity(),
				loadingBar,
				refreshLayout);
	}

	/**
	 * Fetches slider tracks only for a separate slider source whose cache is empty, asking for
	 * page 1 capped at MAX_ITEMS_SLIDER. When the result arrives before the pager exists, the
	 * adapter reads the cache later as it builds the slider cell.
	 */
	private void checkSlider() {
		if (!bSlider) {
			return;
		}
		if (bSliderSameAcct) {
			return;
		}
		if (FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey) == null) {
			RetrieveAudioMackTask amTask = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
				@Override
				public void audioMackComplete(String key, JSONArray results, String strSource) {
					// A null result leaves the cache empty, so the next reloadData tries again.
					if (results == null) {
						return;
					}

					FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey, results);
					if (pagerView != null) {
						loadSliderContent(results);
					}
				}},
					getActivity(), strSliderKey, strSliderSource, null, 1, MAX_ITEMS_SLIDER);
			amTask.execute(FeedAccount.getInstance().getAudioMackTracksURL(strSliderSource, 1));
		}
	}

	/**
	 * Called from outside to return the grid smoothly to its first cell.
	 */
	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	/**
	 * SoundCloud login callback. A null token shows an empty grid and stops the indicators.
	 * Otherwise the track list URL is resolved to a user id, that user's tracks are requested with
	 * the soundcloud_limit resource, decorated, saved and passed to setTrackItems.
	 */
	public void loginFinished(Token token) {
		if (token == null) {
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this, new String[0], null, null, null);
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);

			loadingBar.setVisibility(View.INVISIBLE);
			View view = getView();
			SwipeRefreshLayout lpRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
			lpRefreshView.setRefreshing(false);
			return;
		}

		new SoudCloudAPIResolveTask(new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
			// SoudCloudAPIResolveTask calls resolveError from its background thread, so the dialog
			// and loading bar updates are posted to the main looper.
			@Override
			public void resolveError(Exception e) {
				(new Handler(Looper.getMainLooper())).post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder alert = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							alert = new AlertDialog.Builder(
								getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
						}
						else{
							alert = new AlertDialog.Builder(getActivity());
						}

						alert.setTitle("Error")
							.setMessage("Failed to retrieve tracks. Please try again later.")
							.setPositiveButton("OK", null)
							.show();

						loadingBar.setVisibility(View.INVISIBLE);
					}
				});
			}

			// Runs on the main thread from onPostExecute; an id of zero or below counts as a
			// failed resolve and ends the flow with a dialog.
			@Override
			public void resolveResult(long userID) {
				if (userID <= 0) {
					AlertDialog.Builder alert = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						alert = new AlertDialog.Builder(
							getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					}
					else{
						alert = new AlertDialog.Builder(getActivity());
					}

					alert.setTitle("Error")
						.setMessage("Failed to retrieve user ID. Please try again later.")
						.setPositiveButton("OK", null)
						.show();

					loadingBar.setVisibility(View.INVISIBLE);
					View view = getView();
					SwipeRefreshLayout lpRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
					lpRefreshView.setRefreshing(false);
					return;
				}

				// The path is built as /users/{id}/tracks?limit=N, with N taken from the
				// soundcloud_limit resource.
				SoundCloudAPITask soundCloudAPITask = new SoundCloudAPITask("/users/" + userID + "/tracks?limit=" + getResources().getString(R.string.soundcloud_limit), new SoundCloudAPITask.SoundCloudAPIDelegate() {
					@Override
					public void requestError(Exception e) {
						AlertDialog.Builder alert = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							alert = new AlertDialog.Builder(
								getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
						}
						else{
							alert = new AlertDialog.Builder(getActivity());
						}

						alert.setTitle("Error")
							.setMessage("Failed to retrieve tracks. Please try again later.")
							.setPositiveButton("OK", null)
							.show();

						loadingBar.setVisibility(View.INVISIBLE);
						View view = getView();
						SwipeRefreshLayout lpRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
						lpRefreshView.setRefreshing(false);
					}

					@Override
					public void requestResult(String result) {
						JSONArray arr = null;

						try {
							//convert the string returned to a JSON object
							arr = new JSONArray(result);

							// The first track's user.username becomes the artist for every track;
							// it stays empty when the array is empty or that track has no user
							// object.
							String artist = "";
							if (arr.length() > 0) {
								if (arr.getJSONObject(0).optJSONObject("user") != null) {
									artist = arr.getJSONObject(0).getJSONObject("user").getString("username");
								}
							}

							for (int i = 0; i < arr.length(); i++) {
								JSONObject track = arr.getJSONObject(i);
								track.put("artist", artist);
								// get throws JSONException when purchase_url is missing, so one
								// such track sends the whole batch to requestError.
								track.put("buy_link", track.get("purchase_url"));
								// The numeric tag 1 ends up in the Tracks table's audioSource
								// column through addItemToDB.
								track.put("audioSource", 1);
								Log.d(getClass().getSimpleName(), "track: " + track);
								addItemToDB(track);
							}
							setTrackItems(arr);
						}
						catch (JSONException e) {
							requestError(e);
						}
					}
				});
				soundCloudAPITask.execute();
			}
		}).execute(FeedAccount.getInstance().getScTrackListURL());

		loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Listener callback for track-style feeds. A null array means failure and shows a dialog.
	 * Otherwise it builds parallel title, artwork, artist and id arrays for a new grid adapter,
	 * then caches the array in FeedAccount's slot for the current feed type.
	 */
	@Override
	public void setTrackItems(JSONArray tracks) {
		if (tracks == null) {
			//error occurred
			if (getActivity() != null) {
				new AlertDialog.Builder(
						getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
						.setTitle("Error")
						.setMessage("Failed to retrieve tracks. Please try again later.")
						.setPositiveButton("OK", null)
						.show();
			}

			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			View view = getView();
			if (view != null) {
				SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
				swipeLayout.setRefreshing(false);
			}
			return;
		}

		View view = getView();
		String strTitle = FeedAccount.getInstance().getFeedTitle();
		setFeedTitle(strTitle, view);

		// All arrays share the track count; a field missing from a track leaves that entry null.
		int items = tracks.length();
		String titleArray[] = new String[items];
		String imageURLArray[] = new String[items];
		String durationArray[] = new String[items];
		String artistArray[] = new String[items];
		String idArray[] = new String[items];
		for (int i = 0; i < items; i++) {
			try {
				JSONObject track = tracks.getJSONObject(i);
				// The id is required: getString throws for a missing one, and the JSONException
				// branch below abandons the whole list.
				idArray[i] = track.getString("id");

				if (track.has("title"))
					titleArray[i] = track.getString("title");

				// The artist comes from "artist", or failing that from user.username.
				if (track.has("artist"))
					artistArray[i] = track.getString("artist");
				else if (track.has("user")) {
					JSONObject user = track.getJSONObject("user");
					if (user.has("username"))
						artistArray[i] = user.getString("username");
				}

				// The large artwork URL wins over the normal one.
				if (track.has("artwork_url_large"))
					imageURLArray[i] = track.getString("artwork_url_large");
				else if (track.has("artwork_url"))
					imageURLArray[i] = track.getString("artwork_url");

				// Durations are milliseconds. Example: 215000 gives 215 seconds, which becomes
				// "3:35", and 65000 becomes "1:05"; a missing duration leaves the entry null.
				try {
					int duration = track.getInt("duration");
					long minutes = (duration / 1000)  / 60;
					long seconds = (duration / 1000) % 60;
					durationArray[i] = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} catch (SQLException s) {
				s.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
				new AlertDialog.Builder(
						getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
						.setTitle("Error")
						.setMessage("Failed to retrieve tracks. Please try again later.")
						.setPositiveButton("OK", null)
						.show();

				loadingBar.setVisibility(View.INVISIBLE);
				View loadingView = getView();
				if (loadingView != null) {
					SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) loadingView.findViewById(R.id.ptr_layout);
					swipeLayout.setRefreshing(false);
				}
				return;
			}
		}

		// Replacing the adapter returns the grid to the top, so the position is saved first. It is
		// restored only for pages after the first, so a refresh starts at the top again.
		Parcelable state = itemsListView.onSaveInstanceState();
		MusicGridRowAdapter adapter = new MusicGridRowAdapter(this, titleArray, imageURLArray, artistArray, idArray);
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);

		if (iPage > 1) {
			itemsListView.onRestoreInstanceState(state);
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		if (view != null) {
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
			swipeLayout.setRefreshing(false);
		}

		// cases are FeedAccount.AccountType ordinals
		switch (mFeedType.ordinal()) {
		// Ordinal values must follow FeedAccount.AccountType's declaration order; reordering that
		// enum sends tracks to another slot. Values 5 and 11 use dictionaries keyed by the feed
		// URL and the JSON key.
		case 0:
			FeedAccount.getInstance().setScTrackArray(tracks);
			break;
		case 5:
			FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), tracks);
			break;
		case 6:
			FeedAccount.getInstance().setAmTrackArray(tracks);
			break;
		case 7:
			FeedAccount.getInstance().setAmTrackArray2(tracks);
			break;
		case 8:
			FeedAccount.getInstance().setAmTrackArray3(tracks);
			break;
		case 9:
			FeedAccount.getInstance().setAmTrackArray4(tracks);
			break;
		case 10:
			FeedAccount.getInstance().setAmTrackArray5(tracks);
			break;
		case 11:
			FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getJsonKey(), tracks);
			break;
		default:
			break;
		}
	}

	/**
	 * Listener callback for RSS-style feeds. A null list means a network failure and shows a
	 * dialog. Otherwise the items are cached and a new adapter is built from title, artist and
	 * artwork columns.
	 */
	@Override
	public void setFeedItems(List<Map<String, String>> items, String feedImageURL, FeedAccount.AccountType type) {
		if (items == null) {
			//error occurred
			if (getActivity() != null) {
				(new AlertDialog.Builder(
						getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert))
				.setTitle("Network Error")
				.setMessage("Failed to connect to network. Please try again later.")
				.setPositiveButton("OK", null)
				.show();
			}

			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			View view = getView();
			if (view != null) {
				SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
				swipeLayout.setRefreshing(false);
			}
			return;
		}

		// The second music feed keeps its items in a separate slot; every other type is stored in
		// the dictionary keyed by the current feed URL.
		if (type == FeedAccount.AccountType.AT_MUSICFEED2) {
			FeedAccount.getInstance().setFeedItems2(items);
			FeedAccount.getInstance().setFeedImageURL(feedImageURL);
		}
		else {
			FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), items);
			FeedAccount.getInstance().setFeedImageURL(feedImageURL);
		}

		int items_number = items.size();
		String titleArray[] = new String[items_number];
		String imageURLArray[] = new String[items_number];
		String durationArray[] = new String[items_number];
		String artistArray[] = new String[items_number];
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		// Item maps use DownloadRSSTask's keys: tag names, with attributes as "tag:attribute",
		// such as "itunes:image:href".
		for (int i = 0; i < items_number; i++) {
			Map<String, String> item = items.get(i);
			String artist = item.get("dc:creator");
			if (artist == null || artist.equalsIgnoreCase("")) {
				artist = item.get("itunes:author");
			}
			titleArray[i] = item.get("title");
			artistArray[i] = artist;
			String imageURL = item.get("itunes:image:href");
			// An item without its own artwork uses the feed image, and the "1400x1400" size
			// segment in the URL is swapped for "600x600".
			if (imageURL == null) {
				imageURL = feedImageURL;
			}
			if (imageURL != null) {
				imageURL = imageURL.replace("1400x1400", "600x600");
			}
			imageURLArray[i] = imageURL;

			try {
				String dur = item.get("itunes:duration");
				if (dur != null) {
					int minutes, seconds;
					// Feed URLs containing "podomatic" or "spreaker" give plain seconds. Example:
					// "185" gives 3 minutes, and round(185 - 180) = 5 gives "3:05".
					if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
						// duration is given in seconds
						minutes = Integer.parseInt(dur) / 60;
						float fSec = Math.round(Float.parseFloat(dur) - (minutes * 60));
						durationArray[i] = minutes + ":" + (fSec < 10 ? "0" + (int)fSec : (int)fSec);
					}
					else {
						// Other feeds are parsed as HH:mm:ss. Example: "01:02:03" gives 2 + 1 × 60
						// = 62 minutes and 3 seconds, so "62:03"; a value such as "05:30" does not
						// match the pattern and throws.
						Date d = sdf.parse(dur);
						Calendar c = Calendar.getInstance();
						c.setTime(d);

						seconds = c.get(Calendar.SECOND) % 60;
						minutes = c.get(Calendar.MINUTE) + c.get(Calendar.HOUR) * 60;
						durationArray[i] = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
					}
				}
			} catch (Exception e) {
				// Any parse failure leaves an empty duration instead of dropping the item.
				durationArray[i] = "";
			}
		}

		View view = getView();
		Parcelable state = itemsListView.onSaveInstanceState();

		// No ids are passed, so the adapter skips its saved-artwork file lookup for these items.
		MusicGridRowAdapter adapter = new MusicGridRowAdapter(this, titleArray, imageURLArray, artistArray, null);
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);
		if (iPage > 1) {
			itemsListView.onRestoreInstanceState(state);
		}

		loadingBar.setVisibility(View.INVISIBLE);
		if (view != null) {
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Stores the selection index and this fragment's feed in FeedAccount. Album items go to the
	 * mixtape screen when that setting is on; anything else opens the mini player or the full
	 * player.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the slider occupies two grid cells
		if (bSlider && position > 3) {
			// Example with a slider: position 5 maps to track index 3, because grid positions 2
			// and 3 belong to the slider.
			position -= 2;
		}

		// Set before the activity check, so the index is stored even when the fragment is
		// detached.
		FeedAccount.getInstance().setSelectionIndex(position);

		BVActivity bvactivity = (BVActivity) getActivity();
		if (bvactivity == null) {
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(bvactivity);
		String strMixtapeList = prefs.getString("OWNER_MIXTAPE_LIST", "");

		String mini = prefs.getString("OWNER_MINI_PLAYER", "");
		if (mini == null) {
			mini = "";
		}

		// SoundCloud reads from the track list URL and every other type from the feed URL, so the
		// matching field is rewritten from this fragment.
		if (mFeedType == FeedAccount.AccountType.AT_SOUNDCLOUD) {
			Log.i(getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
		}
		else {
			Log.i(getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}

		// An Audiomack item with a "tracks" array counts as an album. When the cached array for
		// the type is missing, the click returns without opening anything.
		boolean bFeatured = false;
		if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK) {
			JSONArray jsonArrAm = FeedAccount.getInstance().getAmTrackArray();
			if (jsonArrAm == null) {
				return;
			}
			JSONObject jsonArr = jsonArrAm.optJSONObject(position);
			if (jsonArr != null && jsonArr.has("tracks")) {
				bFeatured = true;
			}
		}
		else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
			JSONArray jsonArrAm = FeedAccount.getInstance().getAmTrackArray2();
			if (jsonArrAm == null) {
				return;
			}
			JSONObject jsonArr = jsonArrAm.optJSONObject(position);
			if (jsonArr != null && jsonArr.has("tracks")) {
				bFeatured = true;
			}
		}
		else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
			JSONArray jsonArrAm = FeedAccount.getInstance().getAmTrackArray3();
			if (jsonArrAm == null) {
				return;
			}
			JSONObject jsonArr = jsonArrAm.optJSONObject(position);
			if (jsonArr != null && jsonArr.has("tracks")) {
				bFeatured = true;
			}
		}
		else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
			JSONArray jsonArrAm = FeedAccount.getInstance().getAmTrackArray4();
			if (jsonArrAm == null) {
				return;
			}
			JSONObject jsonArr = jsonArrAm.optJSONObject(position);
			if (jsonArr != null && jsonArr.has("tracks")) {
				bFeatured = true;
			}
		}
		else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
			JSONArray jsonArrAm = FeedAccount.getInstance().getAmTrackArray5();
			if (jsonArrAm == null) {
				return;
			}
			JSONObject jsonArr = jsonArrAm.optJSONObject(position);
			if (jsonArr != null && jsonArr.has("tracks")) {
				bFeatured = true;
			}
		}
		else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
			JSONArray jsonArrDict = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
			if (jsonArrDict == null) {
				return;
			}
			JSONObject jsonArr = jsonArrDict.optJSONObject(position);
			if (jsonArr != null && jsonArr.has("tracks")) {
				bFeatured = true;
			}
		}

		// The mixtape screen is used only for albums and only when the bMixtapeList resource or
		// the OWNER_MIXTAPE_LIST preference is "Y".
		if (bFeatured && (getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") ||
				strMixtapeList.equalsIgnoreCase("Y"))){
			startActivity(new Intent(getActivity(), MixtapeActivity.class)
			.putExtra("accttype", "")
			.putExtra("btnBack", mBackButton)
			.putExtra("origin", getClass().getSimpleName()));
		}
		else {
			// The player's type, JSON key and index are set before either player opens.
			FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
			FeedAccount.getInstance().setJsonKeyPlayer(dictKey);
			FeedAccount.getInstance().setSelectionIndexPlayer(position);
			// Mixcloud always opens the full player, even when the mini player is enabled.
			if ((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
					mini.equalsIgnoreCase("Y")) && mFeedType != FeedAccount.AccountType.AT_MIXCLOUD) {
				bvactivity.loadMiniPlayer(true, false);
			}
			else {
				// An open mini player is unloaded before the full player starts.
				if (MediaPlayerController.getInstance().getMediaPlayerService() != null &&
						MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
					bvactivity.unloadMiniPlayer();
				}
				startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
				.putExtra("accttype", "")
				.putExtra("btnBack", mBackButton)
				.putExtra("origin", getClass().getSimpleName()));
			}
		}
	}

	public ImageView getAlbumImage() {
		return albumImage;
	}

	public void setAlbumImage(ImageView albumImage) {
		this.albumImage = albumImage;
	}

	/**
	 * Read in onCreateView, onPageSelected and setAcctType, so set it before the fragment's view
	 * is created.
	 */
	public void setActionBarTitle(String strTitle) {
		strActionBarTitle = strTitle;
	}

	public String getActionBarTitle() {
		return strActionBarTitle;
	}

	/**
	 * Read by onCreateView and setAcctType; set it before the view is created.
	 */
	public void setSecondMusicTab(boolean bSecond) {
		bSecondMusicTab = bSecond;
	}

	public void setHideHeader(boolean bHide) {
		bHideHeader = bHide;
	}

	public void setMusicTab(int i) {
		iTab = i;
	}

	public void setMusicTypeOverride(String s) {
		strMusicTypeOverride = s;
	}

	public void setMusicSourceOverride(String s) {
		strMusicSourceOverride = s;
	}

	public void setMusicSliderMore(boolean b) {
		bSliderMore = b;
	}

	/**
	 * Parses with Integer.parseInt, so non-numeric text throws NumberFormatException out of this
	 * method. Example: "5" limits the slider to five pages.
	 */
	public void setMusicSliderMax(String s) {
		if (s != null && !s.equalsIgnoreCase("")) {
			float f = Integer.parseInt(s);
			if (!Float.isNaN(f)) {
				MAX_ITEMS_SLIDER = (int) f;
			}
		}
	}

	/**
	 * A null or empty source turns the slider off. bSliderSameAcct compares against the source
	 * override, so call setMusicSourceOverride first.
	 */
	public void setMusicSliderSource(String key, String s) {
		strSliderSource = s;
		strSliderKey = key;
		bSlider = s != null && !s.equalsIgnoreCase("");
		if (bSlider) {
			bSliderSameAcct = s.equalsIgnoreCase(strMusicSourceOverride);
		}
	}

	public void setFirstTab(boolean b) {
		bFirstTab = b;
	}

	public void setDictKey(String key) {
		dictKey = key;
	}

	public void setDictSource(String source) {
		dictSource = source;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * This fragment is registered as the slider pager's page change listener. On any scroll state
	 * change while the grid sits at its top, the grid scrolls over 1000 ms until the third child's
	 * bottom meets the grid's bottom edge.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		try {
			// Without a grid or adapter there are no cells to measure.
			if (itemsListView == null || itemsListView.getAdapter() == null) {
				// pre-condition
				return;
			}

			View firstVisibleView = itemsListView.getChildAt(0);
			View thirdVisibleView = itemsListView.getChildAt(2);

			if (firstVisibleView ==  null || thirdVisibleView == null) {
				return;
			}
			if (firstVisibleView.getTop() == 0) {
				// Example: third child bottom at 1400 and grid height 1200 gives a 200-pixel
				// scroll down.
				itemsListView.smoothScrollBy(thirdVisibleView.getBottom() - itemsListView.getHeight(),1000);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageSelected(int pos) {

	}

	@Override
	public void setFeedTitle(String title) {
	}

	public void setFeedTitle(String title, View view) {
	}

	/**
	 * Opens the database named by the dbName resource and creates three tables if needed. It then
	 * writes the track with INSERT OR REPLACE, plus album songs, and closes the database in
	 * finally. Nothing is written unless saving or search is enabled by resource or preference.
	 */
	private void addItemToDB(JSONObject event) {
		BVActivity activity = (BVActivity)getActivity();
		if (activity == null) {
			Log.e(getClass().getSimpleName(), "addItemToDB: activity is null");
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String allowSaved = prefs.getString("OWNER_ALLOW_SAVED", "");
		String allowSearch = prefs.getString("OWNER_ALLOW_SEARCH", "");

		// Any one of the four flags set to "Y", ignoring case, allows the write.
		if (!(activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
				activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
				allowSaved.equalsIgnoreCase("Y") || allowSearch.equalsIgnoreCase("Y"))) {
			Log.d(getClass().getSimpleName(), "addItemToDB: user not allowed to save or search");
			return;
		}

		SQLiteDatabase db = null;
		try	{
			db = activity.openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS Videos(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");

			// A "tracks" array marks an album, stored as trackType 1.
			int trackType = event.has("tracks") ? 1 : 0;

			long trackDate = 0;

			// Dates come from released, updated or uploaded, parsed as whole numbers, then
			// created_at in "yyyy/MM/dd HH:mm:ss ZZZ", then the current time. A non-numeric value
			// throws, and the outer catch skips the row.
			if (event.has("released")) {
				trackDate = Long.parseLong(event.getString("released"));
			}
			if (trackDate == 0 && event.has("updated")) {
				trackDate = Long.parseLong(event.getString("updated"));
			}
			if (trackDate == 0 && event.has("uploaded")) {
				trackDate = Long.parseLong(event.getString("uploaded"));
			}
			if (trackDate == 0 && event.has("created_at")) {
				String str = event.getString("created_at");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
				Date dt = formatter.parse(str);
				trackDate = dt.getTime();
			}

			if (trackDate == 0) {
				trackDate = System.currentTimeMillis();
			}

			String audioSource = "";
			if (event.has("audioSource")) {
				audioSource = event.getString("audioSource");
			}
			String artist = "";
			if (event.has("artist")) {
				artist = event.getString("artist");
			}

			String streamUrl = "";
			if (event.has("streaming_url")){
				streamUrl = event.getString("streaming_url");
			}

			String purchaseUrl = "";
			if (event.has("buy_link")){
				purchaseUrl = event.getString("buy_link");
			}

			String permalinkUrl = "";
			if (event.has("permalink_url")){
				permalinkUrl = event.getString("permalink_url");
			}

			String artworkUrl = "";
			if (event.has("artwork_url")){
				artworkUrl = event.getString("artwork_url");
			}

			// Rows need both an id and a title; otherwise nothing is written.
			if (event.has("id") && event.has("title")) {
				String sql = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?,?,?,?,?,?,?,?,?,?);";
				Object[] trackArgs = new Object[] {
						event.getString("id"),
						audioSource,
						artist,
						event.getString("title"),
						artworkUrl,
						permalinkUrl,
						trackDate,
						purchaseUrl,
						trackType,
						streamUrl };
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				// A failing insert whose message mentions streamUrl adds that column and runs the
				// insert once more.
				try {
					db.execSQL(sql, trackArgs);
				}
				catch(Exception e0){
					e0.printStackTrace();
					// older databases lack the streamUrl column
					if (e0.getMessage().contains("streamUrl")) {
						try {
							db.execSQL("ALTER TABLE Tracks ADD COLUMN streamUrl TEXT");
							if (!sql.equals("")) {
								db.execSQL(sql, trackArgs);
							}
						}
						catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				}

				// Album songs are numbered from 1 in array order and linked to the album's id;
				// song_id and title are required for each.
				if (trackType == 1) {
					JSONArray songs = event.getJSONArray("tracks");

					for (int j = 0; j < songs.length(); j++) {
						JSONObject song = songs.optJSONObject(j);

						String songId = song.getString("song_id");
						String songTitle = song.getString("title");
						sql = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) " +
							" VALUES(?,?,?,?);";

						Log.i(getClass().getSimpleName(), "SQL: " + sql);
						db.execSQL(sql, new Object[] { songId, songTitle, j + 1, event.getString("id") });
					}
				}
			}
		}
		catch(OutOfMemoryError e2){
			// Memory and other failures are printed so a save never interrupts the caller's
			// loading.
			e2.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Builds title, artwork and artist arrays from the slider tracks and installs a new
	 * TouchImageAdapter on page 0. A missing title or artist abandons the whole slider update.
	 */
	private void loadSliderContent(JSONArray amTrackArray) {
		Log.i(getClass().getSimpleName(), "loadSliderContent");
		if (pagerView == null) {
			return;
		}
		int nSize = amTrackArray.length();

		String titleArray[] = new String[nSize];
		String imageURLArray[] = new String[nSize];
		String durationArray[] = new String[nSize];
		String artistArray[] = new String[nSize];

		for (int i = 0; i < nSize; i++) {
			try{
				JSONObject track = amTrackArray.getJSONObject(i);

				titleArray[i] = track.getString("title");
				artistArray[i] = track.getString("artist");

				if (track.has("artwork_url")) {
					imageURLArray[i] = track.getString("artwork_url");
				}

				try {
					int duration = track.getInt("duration");
					long minutes = (duration / 1000)  / 60;
					long seconds = (duration / 1000) % 60;
					durationArray[i] = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}

		// A new adapter replaces the old one on each call; the pager returns to its first page.
		pagerView.setAdapter(new TouchImageAdapter(titleArray, imageURLArray, artistArray));
		pagerView.setCurrentItem(0);
	}

	/**
	 * Has a click-handler signature and finishes the host activity when attached.
	 */
	public void exitActivity(View view){
		BVActivity activity = (BVActivity)getActivity();
		if (activity == null)
			return;

		activity.finish();
	}

	/**
	 * Builds each slider page in code. A full-size image sits over an info box with artist and
	 * title, an optional See More box, and a row of page dots; a tap opens the item from the
	 * slider's cached tracks.
	 */
	public class TouchImageAdapter extends PagerAdapter {

		private String titleArray[];
		private String imageURLArray[];
		private String artistArray[];

		public TouchImageAdapter(String titleArray[], String imageURLArray[], String artistArray[]) {
			this.titleArray = titleArray;
			this.artistArray = artistArray;
			this.imageURLArray = imageURLArray;

			if(getActivity() != null)
				inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Returns at least 1 for a non-null array, even an empty one, then caps at
			// MAX_ITEMS_SLIDER. Example: 15 titles with a cap of 10 gives 10 pages.
			int size = titleArray != null ? Math.max(titleArray.length, 1) : 0;
			return size > MAX_ITEMS_SLIDER ? MAX_ITEMS_SLIDER : size;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout pagerLayout = new RelativeLayout(container.getContext());
			container.addView(pagerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			try {
				ImageView imgDisplay = new ImageView(container.getContext());
				imgDisplay.setScaleType(ImageView.ScaleType.FIT_XY);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				imgDisplay.setLayoutParams(params);
				pagerLayout.addView(imgDisplay);

				imgDisplay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A tap switches FeedAccount to the Audiomack dictionary type with the
						// slider key, so the player reads the slider's tracks; the page position
						// is used directly as the index.
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setJsonKey(strSliderKey);
						FeedAccount.getInstance().setFeedURL(mFeedURL);
						FeedAccount.getInstance().setSelectionIndex(position);
						JSONArray jsonArrDict = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
						if (jsonArrDict == null) {
							return;
						}

						JSONObject jsonArr = jsonArrDict.optJSONObject(position);
						// Albums always open the mixtape screen here; unlike the grid click, no
						// mixtape setting is checked.
						if (jsonArr != null && jsonArr.has("tracks")) {
							getActivity().startActivity(new Intent(getActivity(), MixtapeActivity.class)
									.putExtra("accttype", "")
									.putExtra("btnBack", mBackButton)
									.putExtra("origin", getClass().getSimpleName()));
						}
						else {
							FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
							FeedAccount.getInstance().setJsonKeyPlayer(strSliderKey);
							FeedAccount.getInstance().setSelectionIndexPlayer(position);
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							String mini = prefs.getString("OWNER_MINI_PLAYER", "");
							if (mini == null) {
								mini = "";
							}

							// The mini player setting is honoured for every slider item, with no
							// Mixcloud exception.
							if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
									mini.equalsIgnoreCase("Y")) {
								BVActivity bvactivity = (BVActivity) getActivity();
								if (bvactivity != null) {
									bvactivity.loadMiniPlayer(true, false);
								}
							}
							else {
								getActivity().startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
									.putExtra("accttype", "")
									.putExtra("btnBack", mBackButton)
									.putExtra("origin", getClass().getSimpleName()));
							}
						}
					}
				});

				// The bounds check lets the image step be skipped when there are fewer URLs than
				// pages.
				if (imageURLArray.length > position) {
					final String strImageURL = imageURLArray[position];
					// A cached bitmap is shown at once; otherwise a centred progress bar is added
					// and the download's delegate stores the bitmap in the shared cache.
					Bitmap image = FeedAccount.getInstance().getImage(strImageURL);
					if (image != null) {
						imgDisplay.setImageBitmap(image);
					}
					else if (strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
						ProgressBar itemProgress = new ProgressBar(container.getContext());
						itemProgress.setId(R.id.progressBar);
						RelativeLayout.LayoutParams progressparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						progressparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						progressparams.addRule(RelativeLayout.CENTER_VERTICAL);
						itemProgress.setLayoutParams(progressparams);
						pagerLayout.addView(itemProgress);

						DownloadImageTask imageTask = new DownloadImageTask(imgDisplay, new DownloadImageTask.DownloadImageDelegate() {
							@Override
							public void imageDownloadFinished(ImageView image, Bitmap bmp) {
								FeedAccount.getInstance().cacheImage(strImageURL, bmp);
							}
						});
						imageTask.execute(strImageURL);
					}
				}

				//adding info box below image
				RelativeLayout infoLayout = new RelativeLayout(container.getContext());

				RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rparams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				// Each view's id is the page position plus a fixed offset, so sibling views in one
				// page get distinct ids for the BELOW and LEFT_OF rules.
				infoLayout.setId(position + 7777);
				infoLayout.setClipChildren(false);

				infoLayout.setLayoutParams(rparams2);

				infoLayout.setBackgroundColor(Color.parseColor("#dd942192"));
				pagerLayout.addView(infoLayout);

				RelativeLayout txtLayout = null;
				TextView txtSeeMore = null;

				// The See More box is right-aligned inside the info box and opens the full listing
				// for the slider's key and source.
				if (bSliderMore) {
					txtLayout = new RelativeLayout(container.getContext());

					RelativeLayout.LayoutParams txtparams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					txtparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					txtparams1.addRule(RelativeLayout.CENTER_VERTICAL);

					txtLayout.setId(position + 9605);
					txtLayout.setClipChildren(false);

					txtLayout.setLayoutParams(txtparams1);
					txtLayout.setPadding(0, 0, 15,  0);
					infoLayout.addView(txtLayout);

					TextView txtTitle = new TextView(container.getContext());
					txtTitle.setId(position + 4545);
					if (getResources().getString(R.string.headerFont).equalsIgnoreCase("") == false) {
						SpannableString s = new SpannableString("Featured Tapes");
						s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						txtTitle.setText(s);
					}
					else {
						txtTitle.setText("Featured Tapes");
					}
					txtTitle.setTextColor(Color.WHITE);
					txtTitle.setGravity(Gravity.CENTER);
					txtTitle.setPadding(getDPSize(5), 0, getDPSize(5),  0);
					txtTitle.setTextSize(14);
					txtTitle.setLines(1);
					txtTitle.setEllipsize(TextUtils.TruncateAt.END);

					RelativeLayout.LayoutParams txtparams1b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					txtparams1b.addRule(RelativeLayout.CENTER_HORIZONTAL);

					txtTitle.setLayoutParams(txtparams1b);
					txtTitle.setPadding(0, 0, 0, 20);
					txtLayout.addView(txtTitle);

					GradientDrawable gd = new GradientDrawable();
					gd.setColor(Color.TRANSPARENT);
					gd.setStroke(1, Color.WHITE);

					txtSeeMore = new TextView(container.getContext());
					txtSeeMore.setId(position + 9090);
					txtSeeMore.setText("SEE MORE");
					txtSeeMore.setTextColor(Color.WHITE);
					txtSeeMore.setGravity(Gravity.CENTER);
					txtSeeMore.setPadding(getDPSize(5), 0, getDPSize(5),  0);
					txtSeeMore.setTextSize(16);
					txtSeeMore.setLines(1);

					RelativeLayout.LayoutParams seeMoreParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					seeMoreParams.addRule(RelativeLayout.BELOW, txtTitle.getId());
					seeMoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

					txtSeeMore.setLayoutParams(seeMoreParams);
					txtSeeMore.setBackground(gd);
					txtLayout.addView(txtSeeMore);

					txtLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent listActivity = new Intent(getActivity(), MusicListingActivity.class)
								.putExtra("title", strActionBarTitle)
								.putExtra("bRemoveRegHeader", "Y")
								.putExtra("dictKey", strSliderKey)
								.putExtra("dictSource", strSliderSource)
								.putExtra("rowAdapter", R.layout.music_listing_row_albums);
							startActivity(listActivity);
						}

					});
				}

				RelativeLayout textLayout = new RelativeLayout(container.getContext());

				RelativeLayout.LayoutParams rparams5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rparams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				// LEFT_OF keeps the artist and title text from running under the See More box.
				if (txtLayout != null) {
					rparams5.addRule(RelativeLayout.LEFT_OF, txtLayout.getId());
				}

				textLayout.setId(position + 1818);
				textLayout.setClipChildren(false);

				textLayout.setLayoutParams(rparams5);
				infoLayout.addView(textLayout);

				TextView textArtist = new TextView(container.getContext());
				textArtist.setId(position + 1234);
				textArtist.setText(artistArray[position]);
				textArtist.setTextColor(Color.WHITE);
				textArtist.setGravity(Gravity.START);
				textArtist.setPadding(getDPSize(5), 0, getDPSize(5),  0);
				textArtist.setTextSize(20);
				textArtist.setLines(1);
				textArtist.setEllipsize(TextUtils.TruncateAt.END);

				RelativeLayout.LayoutParams txtparams1e = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				textArtist.setLayoutParams(txtparams1e);
				textLayout.addView(textArtist);

				TextView textTitle = new TextView(container.getContext());
				textTitle.setId(position + 5678);
				textTitle.setText(titleArray[position]);
				textTitle.setTextColor(Color.parseColor("#dddddd"));
				textTitle.setGravity(Gravity.START);
				textTitle.setPadding(getDPSize(5), 0, getDPSize(5),  getDPSize(5));
				textTitle.setTextSize(14);
				textTitle.setLines(1);
				textTitle.setEllipsize(TextUtils.TruncateAt.END);

				RelativeLayout.LayoutParams txtparams1f = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				txtparams1f.addRule(RelativeLayout.BELOW, textArtist.getId());

				textTitle.setLayoutParams(txtparams1f);
				textLayout.addView(textTitle);

				LinearLayout indicatorLayout = new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams llparams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				indicatorLayout.setLayoutParams(llparams1);
				indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				indicatorLayout.setPadding(0, 0, 0, getDPSize(57));
				List<ImageView> indicatorList = new ArrayList<ImageView>();

				//layout for page indicator
				for (int i=0; i < titleArray.length; i++) {
					// Each page draws its own dot row, one dot per title, with its own position
					// highlighted and the rest gray, so a swipe needs no dot updates.
					ImageView imageView = new ImageView(getActivity());
					Drawable imageDrawable = ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator);
					imageView.setImageDrawable(imageDrawable);
					if (i == position) {
						imageView.setColorFilter(Color.parseColor("#942192"));
					}
					else {
						imageView.setColorFilter(Color.GRAY);
					}
					imageView.setPadding(getDPSize(5), 0, getDPSize(5),  0);

					LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					indicatorLayout.addView(imageView, imageViewParams);
					indicatorList.add(imageView);
				}
				pagerLayout.addView(indicatorLayout);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return pagerLayout;
		}

		/**
		 * Converts dp to pixels, rounding to nearest. Example: 5 dp at density 1.5 gives 7.5 + 0.5
		 * = 8 pixels.
		 */
		private int getDPSize(int size) {
			// Converts dip to pixel
			float scale = getResources().getDisplayMetrics().density;
			return (int) (size * scale + 0.5f);
		}

		/**
		 * Removes the page layout that instantiateItem added to the container.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Downloads an RSS feed, parses its items into string maps with XmlPullParser and saves
	 * playable items to the database. onPostExecute passes the list to setFeedItems together with
	 * the feed image and mFeedType.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

		private String title = null;
		private MusicGridFragment activity;
		private String feedImageURL = null;

		public DownloadRSSTask(MusicGridFragment activity) {
			super();
			this.activity = activity;
			title = null;
			feedImageURL = null;
		}

		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			// A detached fragment yields null, which setFeedItems treats as a network failure.
			if (getActivity() == null) {
				return null;
			}
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String saved = prefs.getString("OWNER_ALLOW_SAVED", "");
			String search = prefs.getString("OWNER_ALLOW_SEARCH", "");

			String url = params[0];
			StringBuilder sb = new StringBuilder();
			title = getActivity().getResources().getString(R.string.musictitle);
			try {
				// The whole body is read into memory with newlines kept before parsing.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						new URL(url).openStream()))) {
					for (String line; (line = reader.readLine()) != null;) {
						sb.append(line).append("\n");
					}
				}
				String str = sb.toString();

				String sPodcastType = prefs.getString("OWNER_SECONDMUSICTABTYPE", getActivity().getResources().getString(R.string.SecondMusicTabType));
				if (sPodcastType == null) {
					sPodcastType = "";
				}
				Log.v(getClass().getSimpleName(), "SecondMusicTabType: " + sPodcastType);

				// The tag written as audioSource for saved tracks is 2 for BlogTalkRadio feeds,
				// including a second music tab set to "blogtalkradio", and 3 otherwise.
				int type = 3;
				if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_BLOGTALK || (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 && sPodcastType.equalsIgnoreCase("blogtalkradio"))) {
					// For those feeds the first character of the downloaded text is dropped before
					// parsing.
					str = str.substring(1);
					type = 2;
				}

				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				// With namespace processing off, prefixed names such as "itunes:image" come back
				// whole, which the name checks below rely on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				parser.setInput(new StringReader(str));
				List<Map<String, String>> feed_items = null;
				Map<String,String> element = null;
				int event;
				String lastTag = "";
				event = parser.getEventType();

				// Walks tokens with element non-null only inside an item. Text goes under the
				// previous token's name, and attributes are stored as "tag:attribute". Example:
				// <itunes:image href="x"/> inside an item sets "itunes:image:href" to "x".
				while (event != XmlPullParser.END_DOCUMENT){
					String name = parser.getName();
					switch (event){
						case XmlPullParser.START_TAG:
							if (element != null) {
								int count = parser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String key = parser.getAttributeName(i);
									String val = parser.getAttributeValue(null, key);
									element.put(name + ":" + key, val);
								}
							}

							// The channel title is taken only when the musictitle resource is
							// empty and no item has started yet.
							if (title.equals("") && name.equalsIgnoreCase("title") && (element == null)) {
								title = parser.nextText();
							}

							// A feed-level itunes:image becomes the fallback artwork, with its
							// size segment swapped as in setFeedItems.
							if (name.equalsIgnoreCase("itunes:image") && element == null) {
								String ref = parser.getAttributeValue(null, "href");
								if (ref != null)
									feedImageURL = ref.replace("1400x1400", "600x600");
							}

							if(name.equalsIgnoreCase("item") && element == null){
								element = new HashMap<String,String>();
							}
							// The first media:content or enclosure URL in an item becomes its
							// playable "media:url".
							if (element != null && (name.equalsIgnoreCase("media:content") && !element.containsKey("media:url"))) {
								element.put("media:url", parser.getAttributeValue(null, "url"));
								Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
							}
							if (element != null && (name.equalsIgnoreCase("enclosure") && !element.containsKey("media:url"))) {
								element.put("media:url", parser.getAttributeValue(null, "url"));
								Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
							}
							break;

						// Whitespace-only text is skipped so line breaks between tags do not
						// replace stored values; CDATA text is stored as is.
						case XmlPullParser.TEXT:
							if (element != null && lastTag != null && !parser.isWhitespace()) {
								element.put(lastTag, parser.getText());
							}
							break;

						case XmlPullParser.CDSECT:
							if (lastTag != null && element != null) {
								element.put(lastTag, parser.getText());
							}
							break;

						case XmlPullParser.END_TAG:
							if (element != null) {
								int count = parser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String key = parser.getAttributeName(i);
									String val = parser.getAttributeValue(null, key);
									element.put(lastTag + ":" + key, val);
								}
							}
							if(name.equalsIgnoreCase("item") && element != null){
								// Only items with a media URL are kept. The list exists only after
								// a START_DOCUMENT event has been seen.
								if (element.containsKey("media:url") && feed_items != null) {
									feed_items.add(element);
									//save info for saved tracks and search
									if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
											activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
											saved.equalsIgnoreCase("Y") ||
											search.equalsIgnoreCase("Y")) {
										try {
											// The track id is the guid with all non-digit
											// characters removed. Example: "ep-12-a34" becomes
											// "1234".
											String str2 = ((String) element.get("guid")).replaceAll("[\\D]", "");
											String str3 = (String) element.get("pubDate");
											// The pubDate must match "EEE, d MMM yyyy HH:mm:ss z";
											// a parse failure skips the database save, but the
											// item stays in the list.
											SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
											Date pubDate = formatter.parse(str3);

											String strArtist = (String) element.get("dc:creator");
											if (strArtist == null || strArtist.equalsIgnoreCase(""))
												strArtist = (String) element.get("itunes:author");

											JSONObject track = new JSONObject();
											track.put("id", str2);
											track.put("audioSource", type);
											track.put("artist", strArtist);
											track.put("title", element.get("title"));
											track.put("artwork_url", element.get("itunes:image:href"));
											track.put("permalink_url", element.get("link"));
											track.put("released", pubDate.getTime());
											track.put("buy_link", "");
											track.put("streaming_url", element.get("media:url"));
											Log.d(getClass().getSimpleName(), "track: " + track);
											addItemToDB(track);
										}
										catch(Exception e) {
											e.printStackTrace();
										}
									}
								}
								element = null;
							}
							break;

						case XmlPullParser.START_DOCUMENT:
							feed_items = new ArrayList<Map<String, String>>();
							break;
					}
					// nextToken reports CDATA sections as their own events, which the CDSECT case
					// handles. lastTag is updated only after reading the next token, so it names
					// the token just handled.
					event = parser.nextToken();
					lastTag = name;
				}
				return feed_items;
			}
			catch (IOException e) {
				// A read failure yields null, which setFeedItems reports as a network error.
				e.printStackTrace();
				return null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> result) {
			// The feed title falls back to app_name, and the suffixes "| Blog Talk Radio Feed" and
			// "| Spreaker" are removed.
			activity.setFeedItems(result, feedImageURL, mFeedType);

			if (title == null || title.equals("")) {
				title = getResources().getString(R.string.app_name);
			}

			title = title.replace("| Blog Talk Radio Feed", "");
			title = title.replace("| Spreaker", "");

			activity.setFeedTitle(title, getView());
		}
	}

	/**
	 * Fetches one page of Audiomack results with OAuthRequest and reshapes each track into the
	 * fields the grid and player read. Later pages are appended to the cached array, and slider
	 * tracks are split off when the slider shares this account. Each track is also saved to the
	 * database.
	 */
	public class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray> {
		private String title = null;
		private MusicGridFragment activity;

		public DownloadAudioMackTask(MusicGridFragment musicListingFragment) {
			super();
			this.activity = musicListingFragment;
			title = null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, so the scroll listener sees a
			// request in progress at once; onPostExecute clears the flag on every outcome.
			bLoadingPage = true;
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			if (getActivity() != null) {
				title = getActivity().getResources().getString(R.string.musictitle);
			}
			if (title == null)
				title = "";
			// Without a connection the task returns null and onPostExecute only hides the
			// indicators.
			if (!CommonFunctions.HasInternetConnection(getActivity())) {
				return null;
			}
			String url = params[0];
			Log.i(getClass().getSimpleName(), "Load AudioMack URL: " + url);
			JSONArray jsonArray = null;
			try {
				// Client id and secret come from CommonFunctions.getAPIKey and sign the GET
				// request.
				String clientID = CommonFunctions.getAPIKey(getActivity(), "CLIENT_ID_AM");
				String clientSecret = CommonFunctions.getAPIKey(getActivity(), "CLIENT_SECRET_AM");
				OAuthRequest request = new OAuthRequest(url, clientID, clientSecret, "");
				request.setRequestMethod("GET");
				String json = request.sendRequest();

				if (json == null || json == "") {
					return null;
				}

				json = Http.formatJSON(json);
				Log.i(getClass().getSimpleName(), "json=" + json);
				// The JSON response must be an object with a "results" array; anything else throws
				// and yields null.
				jsonArray = (new JSONObject(json)).getJSONArray("results");

				// An empty page marks the end of paging until refresh resets bPageEnd.
				if (jsonArray.length() <= 0) {
					bPageEnd = true;
					return null;
				}

				// The first result's uploader image is stored as user.avatar_url, and the uploader
				// name becomes the title when the musictitle resource is empty.
				String artwork = jsonArray.getJSONObject(0).getJSONObject("uploader").getString("image").replace("\\/", "/");
				jsonArray.getJSONObject(0).put("user", (new JSONObject()).put("avatar_url", artwork));

				if (title.equals("")){
					title = jsonArray.getJSONObject(0).getJSONObject("uploader").getString("name");
				}

				// later pages are appended to the tracks already loaded
				JSONArray modifiedTracks = new JSONArray();
				JSONArray modifiedTracksSlider = new JSONArray();
				// On later pages new tracks are put into the cached array for this feed type, so
				// setTrackItems receives all pages together.
				if (iPage > 1) {
					if (MusicGridFragment.this.mFeedType == FeedAccount.AccountType.AT_AUDIOMACK) {
						modifiedTracks = FeedAccount.getInstance().getAmTrackArray();
					}
					else if (MusicGridFragment.this.mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
						modifiedTracks = FeedAccount.getInstance().getAmTrackArray2();
					}
					else if (MusicGridFragment.this.mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
						modifiedTracks = FeedAccount.getInstance().getAmTrackArray3();
					}
					else if (MusicGridFragment.this.mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
						modifiedTracks = FeedAccount.getInstance().getAmTrackArray4();
					}
					else if (MusicGridFragment.this.mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
						modifiedTracks = FeedAccount.getInstance().getAmTrackArray5();
					}
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject track = jsonArray.getJSONObject(i);

					// Tracks whose streaming URL contains "soundcloud" and whose download_url is
					// empty are left out of both arrays and the database.
					if (track.has("streaming_url") &&
							track.getString("streaming_url").contains("soundcloud") &&
							track.getString("download_url").equalsIgnoreCase("")) {
						//wrong info from Audiomack, skip the track
					}
					else {
						// The permalink is built from the uploader's url_slug and the track's
						// url_slug.
						String permalink_url = "https://www.audiomack.com/song/" + track.getJSONObject("uploader").getString("url_slug") + "/" + track.getString("url_slug");
						String artworkURL = track.getString("image").replace("\\/", "/");

						// Durations arrive in seconds and are stored as milliseconds. Example:
						// "215" becomes 215000, which setTrackItems shows as "3:35".
						double duration = 0;
						if (track.has("duration")) {
							String dur = track.getString("duration");
							if (dur != null && !dur.equalsIgnoreCase("")) {
								duration  = Double.parseDouble(dur) * 1000;
							}
						}

						// With a shared-account slider, page-1 indexes 1 to MAX_ITEMS_SLIDER go to
						// the slider. Example: 20 results and a cap of 10 send 1 to 10 to the
						// slider and keep 0 and 11 to 19 in the grid.
						boolean isSlider = MusicGridFragment.this.bSlider && MusicGridFragment.this.bSliderSameAcct && iPage == 1 && i >= 1 && i <= MAX_ITEMS_SLIDER;
						// Slider tracks prefer the "song" image and then "original"; every track
						// then tries "playlist" before keeping the top-level image.
						if (track.optJSONObject("images") != null) {
							artworkURL = isSlider &&
									track.getJSONObject("images").optJSONObject("song") != null ?
									track.getJSONObject("images").getJSONObject("song").getString("filename") :
										isSlider && track.getJSONObject("images").optJSONObject("original") != null ?
												track.getJSONObject("images").getJSONObject("original").getString("filename") :
													track.getJSONObject("images").optJSONObject("playlist") != null ?
															track.getJSONObject("images").getJSONObject("playlist").getString("filename") :
																artworkURL;

							artworkURL = artworkURL.replace("\\/", "/");
						}

						track.put("id", track.getString("id"));
						track.put("title", track.getString("title"));
						track.put("duration", duration);
						track.put("permalink_url", permalink_url);
						track.put("artist_name", track.getString("artist"));
						track.put("artwork_url", artworkURL);
						track.put("artwork_url_large", artworkURL);
						// The numeric tag 6 ends up in the Tracks table's audioSource column.
						track.put("audioSource", 6);

						if (isSlider) {
							modifiedTracksSlider.put(track);
						}
						else {
							modifiedTracks.put(track);
						}

						addItemToDB(track);
					}
				}

				// The slider dictionary is written only on page 1, so later pages never change the
				// slider.
				if (bSlider && bSliderSameAcct && iPage == 1) {
					FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey, modifiedTracksSlider);
				}

				return modifiedTracks;
			}
			catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// After another exception this returns the raw, unconverted results array, or null if
			// parsing never reached it.
			return jsonArray;
		}

		/**
		 * A non-null result updates the grid and cache; otherwise only the indicators stop.
		 */
		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				activity.setTrackItems(result);
				activity.setFeedTitle(title, getView());
			}
			else {
				activity.hideLoadingInd();
			}
			bLoadingPage = false;
		}
	}

	/**
	 * Fetches a Mixcloud listing over HTTPS and reshapes each entry into the id, title, duration,
	 * artist and artwork fields the grid and player read.
	 */
	public class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray> {
		private String title = null;
		private MusicGridFragment activity;

		public DownloadMixcloudTask(MusicGridFragment musicListingFragment) {
			super();
			this.activity = musicListingFragment;
			title = null;
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			title = getActivity().getResources().getString(R.string.musictitle);
			if (title == null)
				title = "";
			String url = params[0];
			JSONArray jsonArray = null;
			InputStream stream = null;

			try {
				URLConnection conn = new URL(url).openConnection();
				// The connection is cast to HttpsURLConnection to set the timeouts. A plain http
				// URL makes the cast fail; that exception is caught and null is returned.
				HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
				httpsConn.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				httpsConn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				stream = conn.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));

				String json = "";
				for (String line; (line = reader.readLine()) != null;) {
					json+=line;
				}
				reader.close();

				json = Http.formatJSON(json);
				Log.i(getClass().getSimpleName(), "json=" + json);
				// The response must hold a "data" array. The first entry's user gets avatar_url
				// from its 640wx640h picture.
				jsonArray = (new JSONObject(json)).getJSONArray("data");
				jsonArray.getJSONObject(0).getJSONObject("user").put("avatar_url", jsonArray.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("640wx640h"));

				if (title.equals("")){
					title = jsonArray.getJSONObject(0).getJSONObject("user").getString("name");
				}

				// keeps the previous track's length when audio_length is missing
				double duration = 0;
				for (int i = 0; i < jsonArray.length(); i++) {
					String permalink_url = "https://www.mixcloud.com" + jsonArray.getJSONObject(i).getString("key");

					// Example: audio_length "3600" becomes 3600000 milliseconds.
					if (jsonArray.getJSONObject(i).has("audio_length")) {
						duration  = Double.parseDouble(jsonArray.getJSONObject(i).getString("audio_length")) * 1000;
					}

					// The slug becomes the id and the name becomes the title; the permalink joins
					// the Mixcloud site with the entry's key.
					jsonArray.getJSONObject(i).put("id", jsonArray.getJSONObject(i).getString("slug"));
					jsonArray.getJSONObject(i).put("title", jsonArray.getJSONObject(i).getString("name"));
					jsonArray.getJSONObject(i).put("duration", duration);
					jsonArray.getJSONObject(i).put("permalink_url", permalink_url);
					jsonArray.getJSONObject(i).put("artist", jsonArray.getJSONObject(i).getJSONObject("user").getString("name"));
					jsonArray.getJSONObject(i).put("artist_name", jsonArray.getJSONObject(i).getJSONObject("user").getString("name"));
					jsonArray.getJSONObject(i).put("artwork_url", jsonArray.getJSONObject(i).getJSONObject("pictures").getString("320wx320h"));
					jsonArray.getJSONObject(i).put("artwork_url_large", jsonArray.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// After a failure partway through, the array is returned as far as it was reshaped, or
			// null if parsing never produced it.
			return jsonArray;
		}

		/**
		 * A null result leaves the grid unchanged.
		 */
		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				activity.setTrackItems(result);
				activity.setFeedTitle(title, getView());
			}
		}
	}

	/**
	 * Turns a SoundCloud URL into a user id through FeedAccount.preformResolve. An IOException is
	 * reported through resolveError on the background thread and yields null, so resolveResult is
	 * not called.
	 */
	public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {
		private SoundCloudAPIResolveDelegate delegate;

		public interface SoundCloudAPIResolveDelegate {
			public void resolveResult(long userID);
			public void resolveError(Exception e);
		}

		public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate del) {
			delegate = del;
		}

		@Override
		protected Long doInBackground(String... params) {
			long userID = 0;

			try {
				userID = FeedAccount.getInstance().preformResolve(params[0]);
			}
			catch (IOException e) {
				delegate.resolveError(e);
				return null;
			}

			return userID;
		}

		@Override
		protected void onPostExecute(Long userID) {
			if (userID != null) {
				delegate.resolveResult(userID);
			}
		}
	}

	/**
	 * Runs the request path given to the constructor through FeedAccount.preformRequest; arguments
	 * passed to execute are ignored. An IOException goes to requestError on the background thread,
	 * and a null result skips requestResult.
	 */
	public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {
		private String request;
		private SoundCloudAPIDelegate delegate;

		public interface SoundCloudAPIDelegate {
			public void requestResult(String result);
			public void requestError(Exception e);
		}

		public SoundCloudAPITask(String request, SoundCloudAPIDelegate del) {
			this.request = request;
			delegate = del;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {
				result = FeedAccount.getInstance().preformRequest(request);
			}
			catch (IOException e) {
				delegate.requestError(e);
				return null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				delegate.requestResult(result);
			}
		}
	}

	/**
	 * Grid adapter over parallel title, artwork, artist and optional id arrays. With a slider,
	 * position 2 holds the pager cell, position 3 a hidden placeholder, and later positions map
	 * back to track indexes by subtracting two.
	 */
	public class MusicGridRowAdapter extends BaseAdapter {
		private Fragment fragment;
		private String[] titleArray;
		private String[] imageURLArray;
		private String[] artistArray;
		private String[] idArray;

		public MusicGridRowAdapter(Fragment f, String[] titles, String[] imageURLs,
				String[] artists, String[] ids){
			setFragment(f);
			titleArray = titles;
			artistArray = artists;
			imageURLArray = imageURLs;
			idArray = ids;

			if(getActivity() != null)
				inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Example: 6 titles with a slider give 8 cells, and position 7 shows track 5.
		 */
		@Override
		public int getCount() {
			// the slider takes two extra cells
			return bSlider ? titleArray.length + 2 : titleArray.length;
		}

		/**
		 * Items are their own positions; callers read track data from FeedAccount instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is never reused for rows: each call inflates a new view, and convertView
			// is returned only when parent is null.
			View vi = convertView;
			if (parent != null) {
				try {
					// positions 2 and 3 hold the slider when one is shown
					if (bSlider && position >= 2 && position <= 3) {
						if (position == 2) {
							vi = inflater.inflate(R.layout.categories_item_slider, parent, false);
							// The slider cell is sized square to the grid's width.
							ViewGroup.LayoutParams params = vi.getLayoutParams();
							params.height = itemsListView.getWidth();
							params.width = itemsListView.getWidth();

							if (bSlider) {
								// Each time this cell is built, pagerView is replaced and the
								// fragment is registered as its page change listener.
								pagerView = (ExtendedViewPager) vi.findViewById(R.id.pagerView);
								pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener)fragment);
								if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
									pagerView.enableAutoScroll((BVActivity)getActivity(), AUTOSCROLL_SECS);
								}

								// Slider tracks cached before the pager existed are loaded into it
								// here.
								if (FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey) != null) {
									loadSliderContent(FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey));
								}
							}
						}
						else {
							// Position 3 gets a grid item with the slider's height that is hidden.
							vi = inflater.inflate(R.layout.grid_item, parent, false);
							ViewGroup.LayoutParams layoutParams = vi.getLayoutParams();
							layoutParams.height = itemsListView.getWidth();

							vi.setVisibility(View.GONE);
						}
					}
					else {
						if (bSlider && position > 3) {
							position -= 2;
						}

						vi = inflater.inflate(R.layout.grid_item, parent, false);

						TextView title = (TextView)vi.findViewById(R.id.titleTextView);
						title.setText(titleArray[position]);
						TextView duration = (TextView)vi.findViewById(R.id.artistTextView);
						duration.setText(artistArray[position]);
						ImageView image = (ImageView)vi.findViewById(R.id.thumbImageView);

						// The thumbnail height is half the grid's width.
						if (itemsListView != null) {
							ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
							layoutParams.height = itemsListView.getWidth() / 2;
						}

						// prefer locally saved artwork
						boolean bLoaded = false;
						// A file named id plus ".jpg" in the app's files directory is used first;
						// ids exist only for track-style feeds.
						if (idArray != null) {
							File f = getActivity().getFileStreamPath(idArray[position] + ".jpg");
							if (f.exists()) {
								FileInputStream fis = null;
								try {
									fis = new FileInputStream(f);
									ImageView img=(ImageView)vi.findViewById(R.id.thumbImageView);
									img.setImageBitmap(BitmapFactory.decodeStream(fis));
									bLoaded = true;
								}
								catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
								finally {
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}

						if (!bLoaded)
						{
							// Next comes the shared bitmap cache, then a download that shows the
							// row's progress bar and stores the bitmap in that cache when done.
							final String strImageURL = imageURLArray[position];
							Bitmap image2 = FeedAccount.getInstance().getImage(strImageURL);
							if (image2 != null) {
								image.setImageBitmap(image2);
							}
							else if (strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
								View imageView = vi.findViewById(R.id.thumbImageView);
								if (imageView != null) {
									View itemImageFrame = (View)imageView.getParent();
									if (itemImageFrame != null) {
										ProgressBar itemProgress = (ProgressBar) itemImageFrame.findViewById(R.id.progressBar);
										if (itemProgress != null) {
											itemProgress.setVisibility(View.VISIBLE);
										}
									}
								}

								DownloadImageTask imageTask = new DownloadImageTask(image, new DownloadImageTask.DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(ImageView image, Bitmap bmp) {
										FeedAccount.getInstance().cacheImage(strImageURL, bmp);
									}
								});
								imageTask.execute(strImageURL);
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			return vi;
		}

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
	}

}

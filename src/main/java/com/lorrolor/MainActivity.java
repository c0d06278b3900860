/*
 * Hosts the main screen: a tab bar over a ViewPager whose pages are fragments chosen by tab names,
 * read slot by slot from owner preferences (TAB1 to TAB5) or else from string resources. onCreate
 * styles the action bar, seeds preferences, starts login, push and download work, and then calls
 * setTabs. setTabs fills three parallel lists (names, icon ids, texts) that the pager adapter, the
 * tab listener and the options menu all read by the same position. Fragments are kept in static
 * fields and created lazily by getTabFragment. Selection, reselection, refresh and menu actions
 * reach them by tab name, and a login result or a logout rebuilds the tab set through setTabs.
 */
package com.lorrolor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.account.LoginFragment;
import com.lorrolor.account.LoginTask;
import com.lorrolor.auto.AutoMediaService;
import com.lorrolor.categories.CategoriesFragment;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.events.EventListFragment;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MultiPodcastsFragment;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.music.MusicListingFragment;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.music.SongDownloaderService;
import com.lorrolor.photo.FeedAccount;
import com.lorrolor.photo.PhotoGalleryFragment;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.radio.RadioGridFragment;
import com.lorrolor.radio.RadioListFragment;
import com.lorrolor.radio.SpreakerFragment;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.twitter.TwitterAPI;
import com.lorrolor.twitter.TwitterFragment;
import com.lorrolor.util.ControlValues;
import com.lorrolor.video.VideoChannelsListFragment;
import com.lorrolor.video.VideoEmbedFragment;
import com.lorrolor.video.VideoStreamingFragment;
import com.lorrolor.video.YoutubeGridFragment;
import com.lorrolor.video.YoutubeListFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the login callback so that a finished LoginTask can rebuild the tabs with the login
 * outcome; see loginTaskComplete.
 */
public class MainActivity extends BVActivity implements LoginTask.LoginTaskDelegate {

	/**
	 * A tab slot holding this name, compared ignoring case, is dropped by setTabItem. This lets a
	 * slot be declared without producing a tab.
	 */
	private static final String EMPTY_TAB = "empty";
	
	/**
	 * Ids for the overflow items that onCreateOptionsMenu builds in code. onOptionsItemSelected
	 * checks them beside the XML menu ids, so they must stay distinct from each other and from the
	 * submenu's own id 1.
	 */
	private static final int TWITTER_ID = 1235;
	private static final int RATE_APP_ID = 1236;
	private static final int RECOMMEND_ID = 1237;
	private static final int HOME_MENU_ID = 1238;

	/**
	 * Request code used by launchRadioGenres when it starts the genre picker. onActivityResult
	 * tests for it first and returns, so other results are handled as survey results.
	 */
	private static final int RADIO_GENRES = 950;

    private ViewPager pager;
	private TabLayout mTabLayout;

	/**
	 * Tab names in display order; an index here is also the pager page and the TabLayout tab
	 * position. The field is null until setTabs runs, and each setTabs call replaces it with a new
	 * list.
	 */
	private List<String> aTabNames = null;
	/**
	 * Position of the last tab handled by onTabSelected or set from the defaultTab extra.
	 * onTabReselected scrolls to the top only when the reselected position equals it.
	 */
	private int iCurrentTab = 0;
	
	/**
	 * Drawable ids kept parallel to aTabNames, so entry i is the icon of tab i. setTabs clears it
	 * before rebuilding.
	 */
	private final List<Integer> iconIDs = new ArrayList<>();
	/**
	 * Tab captions parallel to aTabNames; they are shown only when use_tab_text is not "N".
	 */
	private final List<String> tabTexts = new ArrayList<>();
	
	// Blogs
	private static BlogsFragment blogsFragment;

	// Photos
	private static PhotoGalleryFragment photoGalleryFragment;

	// Videos
	private static YoutubeListFragment youtubeListFragment;
	/**
	 * The fragment fields are static, so an instance created by getTabFragment stays in its field
	 * across activity instances. setTabs resets only some of them; the others keep their earlier
	 * instance and are handed out again.
	 */
	private static YoutubeGridFragment youtubeGridFragment;

	// Music
	private static MusicListingFragment musicFragment;
    private static MusicGridFragment musicGridFragment;

	// More
	private static MoreFragment moreFragment;
	private static MoreGridFragment moreGridFragment;

	// Radio
	private static RadioFragment radioFragment;

	// Twitter
	private static TwitterFragment twitterFragment;

	/**
	 * Filled for the "multipodcasts" tab. It is also the target of that tab's refresh, select and
	 * scroll calls.
	 */
	private static MultiPodcastsFragment multiPodcastsFragment;
	
	// Video Channels List
	private static VideoChannelsListFragment videoChannelsListFragment;

	private static CategoriesFragment categoriesFragment;

	/**
	 * Second blog tab, named "blogs2". It is built with the first-tab flag false and given the
	 * category and title of its own slot.
	 */
	private static BlogsFragment blogsFragment2;

	/**
	 * Fragment for the "music2" tab, marked as the second music tab when created.
	 */
	private static MusicListingFragment musicFragment2;

	/**
	 * Fragment for the "music3" tab; its title, type and source come from the tabMusic3 resources.
	 */
	private static MusicListingFragment musicFragment3;

	// Spreaker (Audio)
	private static SpreakerFragment spreakerFragment;

	// Live TV
	private static VideoStreamingFragment videoStreamingFragment;
	
	// Live Radio
	private static RadioListFragment radioListFragment;
	/**
	 * Created for the "radiogrid" tab. launchRadioGenres and onActivityResult also read its genre
	 * list, so genre picking needs this fragment to exist.
	 */
	private static RadioGridFragment radioGridFragment;

	/**
	 * Fragments for the "musicgrid2" to "musicgrid5" tabs. Each is configured from its own
	 * numbered resources, including a slider source key from "slider2" to "slider5".
	 */
	private static MusicGridFragment musicGridFragment2;
	private static MusicGridFragment musicGridFragment3;
    private static MusicGridFragment musicGridFragment4;
    private static MusicGridFragment musicGridFragment5;

	/**
	 * Fragment for "videosgrid2", given the channel and playlist overrides of the tabVideos2
	 * resources.
	 */
	private static YoutubeGridFragment youtubeGridFragment2;

	// About
	private static AboutFragment aboutFragment;
	
	// Login
	private static LoginFragment loginFragment;

	// Web
	private static WebFragment webFragment;

	/**
	 * Fragment for the "videoembed" tab. It can be refreshed, but scrollToTop skips it.
	 */
	private static VideoEmbedFragment videoEmbedFragment;

	// Events
	private static EventListFragment eventListFragment;

	// Links
	private static LinksFragment linksFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Default analytics parameters
		String version = "";
		// If the package lookup fails the version stays empty, and the analytics parameter below
		// is sent as an empty string.
		try {
		  PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		  version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}

		// These become default parameters for every event this app logs through FirebaseAnalytics,
		// so later FirebaseLogEvent calls do not need to repeat them.
		Bundle params = new Bundle();
		params.putString("Platform", Build.MANUFACTURER);
		params.putString("App_Name", getString(R.string.app_name));
		params.putString("UserID", getString(R.string.userid));
		params.putString("App_Version", version);
		FirebaseAnalytics.getInstance(this).setDefaultEventParameters(params);

		// The Android Auto service check runs only when the android_auto_enabled resource reads
		// "Y", in any case.
		if (getResources().getString(R.string.android_auto_enabled).equalsIgnoreCase("Y"))
			AutoMediaService.ValidateAndroidAutoService(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Owner settings live in the default SharedPreferences under OWNER_ keys. This one can
        // switch on the mini player even when the bMiniPlayer resource is not "Y".
        String miniPlayerOwnerOverride = prefs.getString("OWNER_MINI_PLAYER", "");
        if (miniPlayerOwnerOverride == null) miniPlayerOwnerOverride = "";

		// Either flag set to "Y" selects the mini player layout. Otherwise the plain main layout
		// is the content view.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || miniPlayerOwnerOverride.equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The main layout is inflated with attachToRoot false and then added at index 0, so it
			// becomes the first child of the sliding panel. The player panel declared in
			// view_with_mini_player comes after it.
			View viewMain = inflater.inflate(R.layout.main, mLayout, false);
			// Gives the inflated main view a fixed id.
			final int CHILD_ID = 1996;
			viewMain.setId(CHILD_ID);
			mLayout.addView(viewMain, 0);
            
			// Runs only on the mini player branch, after the main view has been placed in the
			// sliding layout.
			initMiniPlayer();
		} else
			setContentView(R.layout.main);

		// Writes the blog URLs into preferences before any tab fragment is created.
		setBlogsURL();

		// The toolbar must be installed as the support action bar before getSupportActionBar is
		// called on the next line.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));

		// Put logo and hide home button
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.header_logo);

		// A non-empty headerFont wraps the whole app name in a TypefaceSpan using that font name.
		// An empty one leaves the plain title.
		if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
			SpannableString s = new SpannableString(getResources().getString(R.string.app_name));
			s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(s);
		} else
			actionBar.setTitle(getResources().getString(R.string.app_name));

		// The owner colour wins over the action_bar_bg_color resource. Stripping "#" and adding it
		// back lets both "336699" and "#336699" parse the same way.
		String primaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
		if (primaryColor.equalsIgnoreCase(""))
			primaryColor = getResources().getString(R.color.action_bar_bg_color);
		
		if (primaryColor != null && !primaryColor.equalsIgnoreCase("")) {
			try {
				primaryColor = primaryColor.replace("#", "");
				actionBar.setBackgroundDrawable((new ColorDrawable(Color.parseColor("#" + primaryColor))));
				// The status bar colour can only be set from API 21. An unparsable colour throws
				// inside the try, and the bars keep their theme colours.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
	                getWindow().setStatusBarColor(Color.parseColor("#" + primaryColor));
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Stores the secondary colour from owner_sec_color when none is saved. Tab tinting in
		// setTabs and onTabSelected reads OWNER_SECCOLOR and parses it with a "#" prefix.
		String secondaryColor = prefs.getString("OWNER_SECCOLOR", "");
		if (secondaryColor == null || secondaryColor.equalsIgnoreCase("")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("OWNER_SECCOLOR", getResources().getString(R.string.owner_sec_color));
			editor.apply();
		}

		// The base context must be set first, because the PendingIntent below is built from
		// FeedAccount's getBaseContext.
		FeedAccount.getInstance().setBaseContext(this);

		// A copy of the launching intent, wrapped as an immutable PendingIntent with request code
		// 0, is handed to FeedAccount as its crash intent.
		Intent logIntent = new Intent(getIntent());
		final PendingIntent logIntentHold = PendingIntent.getActivity(FeedAccount.getInstance().getBaseContext(), 0, logIntent, PendingIntent.FLAG_IMMUTABLE);
		FeedAccount.getInstance().setCrashIntent(logIntentHold);

		// get stored "lastUpdate" value
		SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// Read from the separate "MyPreferences" file, not the default preferences; it is null
		// when never saved and is passed on unchanged.
		String lastUpdate = pref.getString("lastUpdate", null);

		// When getFilesDir returns null, onCreate stops here. The tabs, push setup, permission
		// request and download service below are then not set up.
		File cacheDir = getFilesDir();
		if (cacheDir == null)
			return;

		FeedAccount.getInstance().setLastUpdate(lastUpdate, null);

		FeedAccount.getInstance().setSaveFileDir(cacheDir.getAbsolutePath() + File.pathSeparator + "cache");

		// With loginRequired "Y" the login runs asynchronously. Its result reaches
		// loginTaskComplete, which rebuilds the tabs later, while the call below builds the
		// logged-out set right away.
		if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y"))
			new LoginTask(this, this, true).execute(getResources().getString(R.string.loginUrl));

		// The first build always assumes no valid login, so slots 2 to 4 listed in
		// loginRequiredTabs stay hidden until loginTaskComplete passes true.
		setTabs(false);

		SharedPreferences.Editor editor = prefs.edit();

		String registerPush = prefs.getString("PUSH_REGISTERED", "");
		String refreshContent = prefs.getString("PREF_REFRESH_CONTENT", "");

		// Push setup runs only while PUSH_REGISTERED is empty and PREF_REFRESH_CONTENT is not "0".
		// The manufacturer branch stores "0", so it is not entered again on such devices; the
		// other branch stores "-1" and requests the installation id.
		if (registerPush.equalsIgnoreCase("") && !refreshContent.equalsIgnoreCase("0")) {
			if (!(android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"))) {
				// Initialize Firebase for new/unregistered users
				editor.putString("PREF_REFRESH_CONTENT", "-1");
				editor.apply();
				FirebaseInstallations.getInstance().getId();
			} else {
				editor.putString("PREF_REFRESH_CONTENT", "0");
				editor.commit();
			}
		}
		
		// Every launch marks that no push has been received yet; commit writes this synchronously
		// along with any pending edits.
		editor.putString("PUSH_RECEIVED", "N");
		editor.commit();

		// Verify Permissions
		if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult under the same request code. There
			// a denial may open a dialog that leads to the app's settings page.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, CommonFunctions.MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
		}

		// Starts SongDownloaderService only when isMyServiceRunning does not find it among the
		// running services.
		if (!isMyServiceRunning(SongDownloaderService.class))
			this.startService(new Intent(this, SongDownloaderService.class));

        if ((getIntent() != null) && (getIntent().getExtras() != null)){
            final int iDefaultTab = getIntent().getExtras().getInt("defaultTab", 0);
            // Zero is skipped because the pager already starts at page 0.
            if (iDefaultTab > 0){
                try {
                    // Tab indexes count only the tabs that setTabItem accepted, so a defaultTab
                    // extra refers to the built list and not to the TAB1 to TAB5 slot numbers. An
                    // index past the end is clamped by the pager and the delayed call is skipped.
                    pager.setCurrentItem(iDefaultTab);

                    // Delay the calling of onPageSelected method
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The 100 ms delay gives the pager time to create the page before
                    // callPageSelected looks for its fragment. The size check avoids reading past
                    // the end of aTabNames.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (iDefaultTab < aTabNames.size())
                                callPageSelected(aTabNames.get(iDefaultTab));
                        }
                    }, 100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Recording the tab lets a later tap on the same tab count as a reselect and
                // scroll to the top.
                iCurrentTab = iDefaultTab;
            }
        }
	}


	@Override
	public void onResume() {
		super.onResume();
		// Clears all of this app's notifications each time the activity resumes; onStart and
		// onDestroy do the same.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancelAll();
	}

	@Override
	public void onStart() {
		super.onStart();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancelAll();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancelAll();
		
		// Destroy Media Service
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
			MediaPlayerController.getInstance().getMediaPlayerService().stopSelf();
		}
    }

	/**
	 * Rebuilt whenever supportInvalidateOptionsMenu runs, which onTabSelected does on every tab
	 * change. Every choice below is keyed to the name of the tab selected in mTabLayout.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (aTabNames.size() > 0) {
			MenuInflater menuInflater = getMenuInflater();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An owner value of "Y" in either preference turns on Saved or Search even when the
            // allowSaved or allowSearch resource is off.
            String ownerAllowSaved = prefs.getString("OWNER_ALLOW_SAVED", "");
            // The checks below append a comma to the selected name and test whether a comma-ended
            // list contains it. For example "musicgrid3" becomes "musicgrid3,", which the Saved
            // list holds, while "music2," is absent from it. Unlike the equalsIgnoreCase tests,
            // this check is case-sensitive.
            String ownerAllowSearch = prefs.getString("OWNER_ALLOW_SEARCH", "");

            // Add Saved button
			if ("music,musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,videosgrid2,multipodcasts,moregrid,categories,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")
                    && (getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || ownerAllowSaved.equalsIgnoreCase("Y")))
				menuInflater.inflate(R.menu.saved_menu, menu);
			
			// Add Search button
			if ("music,musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,videosgrid2,multipodcasts,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")
                    && (getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") || ownerAllowSearch.equalsIgnoreCase("Y")))
				menuInflater.inflate(R.menu.search_menu, menu);
			
			// Add Refresh button
			if ("blogs,photos,videos,music,twitter,categories,blogs2,music2,music3,spreaker,videochannels,radiolist,videoembed,events,multipodcasts,links,"
					.contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ","))
				menuInflater.inflate(R.menu.refresh_menu, menu);

			// Radio Tab
			if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radio"))
				menuInflater.inflate(R.menu.radio_menu, menu);
			
			// Web Tab
			if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("web")) {
				menuInflater.inflate(R.menu.web_menu, menu);
			}

			// The home link falls back to the homeMenuURL and homeMenuText resources when the
			// owner has not set them.
			String sHomeMenuUrl = prefs.getString("OWNER_HOME_MENU_URL", getResources().getString(R.string.homeMenuURL));
			String sHomeMenuText = prefs.getString("OWNER_HOME_MENU_TEXT", getResources().getString(R.string.homeMenuText));
			String showSongRequests = prefs.getString("OWNER_SONG_REQUESTS", "");
			// A design value of "0", the default, means the song request link is shown as the XML
			// menu item.
			String songRequestsDesign = prefs.getString("OWNER_SONG_REQUESTS_DESIGN", "0");

			boolean bShowRadioGenres = prefs.getBoolean("RADIO_GENRES", false);
			boolean bRadioGenresAdded = false;
			boolean bSongRequestsLinkAdded = false;
			
			// The genres link appears only on the "radiogrid" tab and only when the RADIO_GENRES
			// preference is true.
			if (bShowRadioGenres && aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radiogrid")) {
				menuInflater.inflate(R.menu.radio_genres_link_menu, menu);
				bRadioGenresAdded = true;
			}
			
			// Song requests show on the first tab or on a "radiolist" or "radiogrid" tab, and only
			// when OWNER_SONG_REQUESTS is "Y" and the design is "0".
			if (showSongRequests.equalsIgnoreCase("Y") &&
					(mTabLayout.getSelectedTabPosition() == 0 || aTabNames.get(mTabLayout.getSelectedTabPosition())
							.equalsIgnoreCase("radiolist") || aTabNames.get(mTabLayout.getSelectedTabPosition())
							.equalsIgnoreCase("radiogrid"))) {

				if (songRequestsDesign.equalsIgnoreCase("0")) {
					// Show XML Menu Item
					menuInflater.inflate(R.menu.song_requests_link_menu, menu);
					bSongRequestsLinkAdded = true;
				}
			}

			// The action bar home link is used only on the first tab and only when neither the
			// song request link nor the genres link was added. Other tabs get the home link in the
			// overflow instead.
			if (!bSongRequestsLinkAdded && !bRadioGenresAdded) {
                if (mTabLayout.getSelectedTabPosition() == 0 && !sHomeMenuUrl.equalsIgnoreCase("") && !sHomeMenuText.equalsIgnoreCase("")) {
                    menuInflater.inflate(R.menu.home_menu, menu);
                    // The item's title is replaced with the configured text, so the XML title of
                    // action_home_menu is not shown.
                    MenuItem item = menu.findItem(R.id.action_home_menu);
                    if (item != null) {
                        item.setTitle(sHomeMenuText);
                    }
				}
            }

			// create the overflow submenu
			SubMenu submenu = menu.addSubMenu(0, 1, 1, null);
			
			// add menu items to that submenu
			int iMenuItemCount = 1;
			
			// Overflow items are ordered by iMenuItemCount, which grows by one per item added. On
			// a twitter tab that is not first, with a home link and recommend enabled, the orders
			// run 1 twitter, 2 home, 3 rate, 4 recommend.
			if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("twitter")) {
				submenu.add(0, TWITTER_ID, iMenuItemCount, getString(R.string.menu_twitter));
				iMenuItemCount++;
			}
			
			// The overflow home link is left off the first tab, which may carry it in the action
			// bar, and off the "more" and "moregrid" tabs.
			if (mTabLayout.getSelectedTabPosition() != 0 && !aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("more")
					&& !aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("moregrid")) {
				if (sHomeMenuUrl != null && !sHomeMenuUrl.equalsIgnoreCase("") && sHomeMenuText != null && !sHomeMenuText.equalsIgnoreCase(""))
				{
					MenuItem itemHomeMenu = submenu.add(0, HOME_MENU_ID, iMenuItemCount, sHomeMenuText);
					itemHomeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
					iMenuItemCount++;
				}
			}

			// Add Rate button
			MenuItem itemRate = submenu.add(0, RATE_APP_ID, iMenuItemCount, getString(R.string.rate_app));
			// The rate item is added on every tab.
			itemRate.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			iMenuItemCount++;

			// Uses equals, so bShowRecommend must be exactly "Y"; "y" hides the item.
			if (getString(R.string.bShowRecommend).equals("Y")) {
				submenu.add(0, RECOMMEND_ID, iMenuItemCount, getString(R.string.recommend_app));
			}
			
			// submenu item icon
			MenuItem subMenuItem = submenu.getItem();
			// The submenu has no title, so this icon is its only label in the action bar.
			subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);				
			subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Appends one tab to the three parallel lists, so all of them grow together and their indices
	 * stay aligned. The duplicate test uses List.contains and is case-sensitive. A tab named
	 * "empty" is skipped before anything is added.
	 */
	private void setTabItem(String sTab, String sIcon, String sTabText){
		if (aTabNames.contains(sTab)) {
			Log.i(getClass().getSimpleName(), "Duplicate tab found: '" + sTab + "' In list: " + aTabNames + ". Omitting tab.");
		} else if (sTab.equalsIgnoreCase(EMPTY_TAB)){
			Log.i(getClass().getSimpleName(), "Empty tab declared, omitting tab.");
		}
		else {
			// A named icon is used only if it resolves to a drawable in this package; otherwise
			// getTabIcon supplies the default for the tab name. For example, sIcon "" on a "radio"
			// tab gives tab_icon_microphone.
			if (!sIcon.equalsIgnoreCase("") && getResources().getIdentifier(sIcon, "drawable", getPackageName()) != 0)
				this.iconIDs.add(getResources().getIdentifier(sIcon, "drawable", getPackageName()));
			else
				this.iconIDs.add(getTabIcon(sTab));

			this.tabTexts.add(sTabText);
			this.aTabNames.add(sTab);

			// Set Audio Tabs
			if (sTab.equals("music") || sTab.equals("musicgrid"))
				ControlValues.INSTANCE.setAudioSource1TabPosition(aTabNames.size() - 1);
			else if (sTab.equals("music2") || sTab.equals("musicgrid2"))
				ControlValues.INSTANCE.setAudioSource2TabPosition(aTabNames.size() - 1);
		}
	}

	/**
	 * Rebuilds the tab set from scratch, picking each slot from the owner preference first and the
	 * resource second. It then removes the old fragments, installs a new adapter and listener, and
	 * decorates each tab. It is called from onCreate, loginTaskComplete and logout.
	 */
	public void setTabs(boolean bLoginValid) {
		Log.i(getClass().getSimpleName(), "MainActivity: setTabs");

		// Add Tabs for Top-Level Folders
		aTabNames = new ArrayList<>();
		iconIDs.clear();
		tabTexts.clear();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-empty TABn preference replaces the tabn resource for that slot. The captions still
		// come from the tabn_text resources in both cases.
		String sTab1 = prefs.getString("TAB1", "");
		String sTab2 = prefs.getString("TAB2", "");
		String sTab3 = prefs.getString("TAB3", "");
		String sTab4 = prefs.getString("TAB4", "");
		String sTab5 = prefs.getString("TAB5", "");

		String sTab1Icon = prefs.getString("TAB1_ICON", "");
		String sTab2Icon = prefs.getString("TAB2_ICON", "");
		String sTab3Icon = prefs.getString("TAB3_ICON", "");
		String sTab4Icon = prefs.getString("TAB4_ICON", "");
		String sTab5Icon = prefs.getString("TAB5_ICON", "");

		// Stored in static fields of ControlValues, where code outside this class can read them.
		ControlValues.audioSourceType = prefs.getString("OWNER_AUDIO_SOURCE_TYPE", "0");
		ControlValues.audioSourceType2 = prefs.getString("OWNER_AUDIO_SOURCE_TYPE2", "0");

		// Set Tabs from user profile, otherwise use Tabs from application settings
		if (sTab1 != null && !sTab1.equalsIgnoreCase("")) {
			// Slot 1 has no login gate; slots 2 to 4 go through isShowTab, and slot 5 is again
			// ungated.
			setTabItem(sTab1, sTab1Icon, getString(R.string.tab1_text));
		} else if (!getResources().getString(R.string.tab1).equalsIgnoreCase("")){
			setTabItem(getString(R.string.tab1), getString(R.string.tab1_icon), getString(R.string.tab1_text));
		}

		// When slot 2 is hidden or empty and login is required, a "login" tab takes its place.
		if (sTab2 != null && !sTab2.equalsIgnoreCase("") && isShowTab(bLoginValid, "2")) {
			setTabItem(sTab2, sTab2Icon, getString(R.string.tab2_text));
		} else if (!getResources().getString(R.string.tab2).equalsIgnoreCase("")
				&& isShowTab(bLoginValid, "2")) {
			setTabItem(getString(R.string.tab2), getString(R.string.tab2_icon), getString(R.string.tab2_text));
		} else if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y")) {
			// The login placeholder stands in for tab 2 with the login tab's icon, text and name.
			this.iconIDs.add(getTabIcon("login"));
			this.tabTexts.add(getString(R.string.login_title));
			// Added directly rather than through setTabItem, so it skips the duplicate and empty
			// checks and does not set audio tab positions.
			this.aTabNames.add("login");
		}

		if (sTab3 != null && !sTab3.equalsIgnoreCase("") && isShowTab(bLoginValid, "3")) {
			setTabItem(sTab3, sTab3Icon, getString(R.string.tab3_text));
		} else if (!getResources().getString(R.string.tab3).equalsIgnoreCase("") &&
				isShowTab(bLoginValid, "3"))  {
			setTabItem(getString(R.string.tab3), getString(R.string.tab3_icon), getString(R.string.tab3_text));
		}

		if (sTab4 != null && !sTab4.equalsIgnoreCase("") && isShowTab(bLoginValid, "4")) {
			setTabItem(sTab4, sTab4Icon, getString(R.string.tab4_text));
		} else if (!getResources().getString(R.string.tab4).equalsIgnoreCase("") &&
				isShowTab(bLoginValid, "4")) {
			setTabItem(getString(R.string.tab4), getString(R.string.tab4_icon), getString(R.string.tab4_text));
		}

		if (sTab5 != null && !sTab5.equalsIgnoreCase("")) {
			setTabItem(sTab5, sTab5Icon, getString(R.string.tab5_text));
		} else if (!getResources().getString(R.string.tab5).equalsIgnoreCase("")) {
			setTabItem(getString(R.string.tab5), getString(R.string.tab5_icon), getString(R.string.tab5_text));
		}
		
		// Set Request Button visibility
		if (aTabNames.get(0).equalsIgnoreCase("blogs") || aTabNames.get(0).equalsIgnoreCase("blogs2"))
			ControlValues.INSTANCE.setCanBlogsShowRequestButton(true);
		
		// Every fragment still held by the manager is removed with commitNow, so the removal
		// finishes before the new adapter is installed. Otherwise the new adapter could pick up a
		// fragment still held by the manager instead of calling getItem.
		List<Fragment> list = getSupportFragmentManager().getFragments();

		if (list != null) {
			Log.i(getClass().getSimpleName(), "List size: " + list.size());
			
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) != null)
					getSupportFragmentManager().beginTransaction().remove(list.get(i)).commitNow();
			}

			// Only these six static fragments are reset. Fragments for other tab names stay in
			// their static fields and getTabFragment returns those same instances on the next
			// build.
			blogsFragment = null;
			radioFragment = null;
			
			musicFragment = null;

			loginFragment = null;
			
			moreFragment = null;

			webFragment = null;
		}

		// Initialize the ViewPager and set an adapter
		pager = (ViewPager) findViewById(R.id.pager);
		// A new adapter is created on every rebuild, so the pager reads the current aTabNames.
		pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
		// A limit of 4 pages on each side keeps up to nine pages alive, which covers every page
		// setTabs can build, since it builds at most five. Their fragments therefore stay created
		// while the user switches tabs.
		pager.setOffscreenPageLimit(4);

		// Post 5.0 Tab implementation
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		// Creates one tab per adapter page. The adapter supplies no page titles, so the loop at
		// the end of setTabs sets each tab's text or icon view.
		mTabLayout.setupWithViewPager(pager);
		
		Drawable d = ContextCompat.getDrawable(this, R.drawable.background_toolbar);
		mTabLayout.setBackground(d);

		mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
                // The listener's methods all read aTabNames by tab position, so the three lists
                // must match the pager's page count.
                final int iSelectedPosition = tab.getPosition();

				// Finally update the options menu if some tabs have the menu.
				supportInvalidateOptionsMenu();

				// If the ActionBar has tabs, the tabs' icon doesn't change here. So have to manually change it:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				String secondaryColor = prefs.getString("OWNER_SECCOLOR", "");

				// Icon tinting applies only to tabs with a custom view, which exist only when
				// use_tab_text is "N". The selected icon gets the secondary colour only if one is
				// set, is not "ffffff" and bChangeTabColor is "Y"; otherwise its tint is left
				// unchanged. All other icons get tab_default_color.
				for (int x = 0; x < mTabLayout.getTabCount(); x++) {
					RelativeLayout rl = (RelativeLayout) mTabLayout.getTabAt(x).getCustomView();
					if (rl != null) {
						ImageView iv = (ImageView) rl.getChildAt(0);
						if (x == iSelectedPosition) {
							if (secondaryColor != null && !secondaryColor.equalsIgnoreCase("") && !secondaryColor.equalsIgnoreCase("ffffff") &&
                                    getResources().getString(R.string.bChangeTabColor).equalsIgnoreCase("Y"))
								iv.setColorFilter(Color.parseColor("#" + secondaryColor));
						} else {
							iv.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
						}
					}
				}

                // The pager is moved before the fragment is notified. Any exception is printed and
                // does not stop iCurrentTab from being updated below.
                try {
                    // Prioritize pager
                    pager.setCurrentItem(iSelectedPosition);

                    callPageSelected(aTabNames.get(iSelectedPosition));

                    Log.d(getClass().getSimpleName(), "ViewPager position: " + pager.getCurrentItem());
                    ControlValues.INSTANCE.setCurrentViewPagerPosition(pager.getCurrentItem());
                }catch (Exception ex){
                    ex.printStackTrace();
                }

				iCurrentTab = iSelectedPosition;
			}

			public void onTabUnselected(TabLayout.Tab tab) {
				int iUnSelectedPosition = tab.getPosition();
				// Only some tab names react to being left; see callPageUnselected.
				callPageUnselected(aTabNames.get(iUnSelectedPosition));
			}

			public void onTabReselected(TabLayout.Tab tab) {
				int iSelectedPosition = tab.getPosition();

				// A reselect scrolls the page to its top only when it matches the position
				// recorded on the last selection.
				if (iSelectedPosition == iCurrentTab) {
					scrollToTop(aTabNames.get(iSelectedPosition));
				}
			}
		});

		// iTabIndex walks aTabNames, iconIDs, tabTexts and the TabLayout tabs in step. This relies
		// on setupWithViewPager having created exactly aTabNames.size() tabs.
		int iTabIndex = 0;
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		String secondaryColor2 = prefs2.getString("OWNER_SECCOLOR", "");
		
		// Add all the tabs
		for (String tabName : aTabNames) {
			Log.i(getClass().getSimpleName(), "Add Tab: " + tabName);

			final ImageView imageView = new ImageView(this);
			imageView.setImageDrawable(ContextCompat.getDrawable(this, iconIDs.get(iTabIndex)));
			// Position 0 starts selected, so its icon gets the secondary colour when one is
			// stored. A parse failure is printed and leaves that icon untinted; every other tab
			// gets tab_default_color.
			if (iTabIndex == 0 && !secondaryColor2.equalsIgnoreCase("")) {
				try {
					imageView.setColorFilter(Color.parseColor("#" + secondaryColor2));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				imageView.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
			}
			
			// Create the relative layout parameters for the image
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.tabIconSize), RelativeLayout.LayoutParams.MATCH_PARENT);			

			// The icon slot is tabIconSize wide and as tall as its parent. The same params are set
			// on the container layout below.
			Log.i(getClass().getSimpleName(), "Tab Icon Size: " + getResources().getDimension(R.dimen.tabIconSize));
			
			// Create the nested relative layout
			RelativeLayout linearLayout = new RelativeLayout(this);
			linearLayout.setGravity(Gravity.CENTER);
			Log.i(getClass().getSimpleName(), "Tab Icon Padding: " + getResources().getDimension(R.dimen.tabPadding));
			// tabPadding is applied above and below the centered icon.
			linearLayout.setPadding(0, (int) getResources().getDimension(R.dimen.tabPadding), 0, (int) getResources().getDimension(R.dimen.tabPadding));
			linearLayout.setLayoutParams(imageViewParams);

			// Add the ImageView to the layout
			linearLayout.addView(imageView);

			// With use_tab_text "N" the tab shows the icon layout as its custom view; any other
			// value shows the caption from tabTexts.
			if (getResources().getString(R.string.use_tab_text).equalsIgnoreCase("N"))
				mTabLayout.getTabAt(iTabIndex).setCustomView(linearLayout);
			else
				mTabLayout.getTabAt(iTabIndex).setText(this.tabTexts.get(iTabIndex));
				
			iTabIndex++;
		}
	}

	/**
	 * A tab is gated only when loginRequired is "Y" and loginRequiredTabs contains the slot number
	 * as a substring. For example, "2,4" contains "2", so slot 2 shows only with a valid login,
	 * while slot 3 always shows.
	 */
	private boolean isShowTab(boolean bLoginValid, String sTabNumber) {
		// If login is required and this tab is one of the tabs that require it
		if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y") &&
				getResources().getString(R.string.loginRequiredTabs).contains(sTabNumber))
			return bLoginValid;
		else
			return true;
	}

	/**
	 * The rebuild is posted to the main looper 500 ms later, so setTabs runs on the UI thread
	 * whatever thread delivers the result.
	 */
	@Override
	public void loginTaskComplete(final Boolean bLoginValid, String sSMRespondent) {
		// Delay the setTabs until 500ms later
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				setTabs(bLoginValid);
			}
		}, 500);
	}

	/** Handle options menu item-clicks */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_refresh) {
			// The refresh goes to the fragment of the selected tab, found by its name.
			menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
		}
		else if (item.getItemId() == R.id.action_home_menu || item.getItemId() == HOME_MENU_ID) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String url = prefs.getString("OWNER_HOME_MENU_URL", "");

			try {
				// Any failure to start the viewer, such as a blank URL with no handler, is caught
				// and printed, and the analytics event is then not logged.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), getString(R.string.GA_LAUNCH_FEATURE_LINK));
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		else if (item.getItemId() == R.id.shareButtonMenu) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String sShareName = prefs.getString("OWNER_AUDIOSTREAMNAME", "");
			// The currently playing title, when the radio fragment has one, replaces the
			// configured stream name in the share text.
			if (radioFragment != null && radioFragment.getCurrentTitle() != null && !radioFragment.getCurrentTitle().equalsIgnoreCase(""))
				sShareName = radioFragment.getCurrentTitle();

			String sShareURL = prefs.getString("OWNER_SITE", "");
			// bShareHideURLRadio "Y" shares the item without the site link.
			if (getResources().getString(R.string.bShareHideURLRadio).equalsIgnoreCase("Y"))
				sShareURL = "";

			// The header image comes from the radio package's FeedAccount, a different class from
			// the photo FeedAccount used in onCreate.
			new ShareItem(this).ShareDownloadImage(sShareName, sShareURL, com.lorrolor.radio.FeedAccount.getHeaderURL());
		} else if (item.getItemId() == TWITTER_ID) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The owner handle overrides the twitter resource but is used only in the dialog text;
			// opening the page is left to TwitterAPI.
			String twitterTag = prefs.getString("OWNER_TWITTER", getResources().getString(R.string.twitter));

			//Ask the user if they want to open in their browser
			new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Notice").setMessage("Would you like to open @" + twitterTag + "'s Twitter page?")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TwitterAPI.openTwitterProfilePage(MainActivity.this);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.show();
		}
		else if (item.getItemId() == RATE_APP_ID)
		{
			rateApp();
		}
		else if (item.getItemId() == RECOMMEND_ID) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String sLink = prefs.getString("OWNER_SHARE_LINK", "");

			// With no owner share link, the link is built from the username resource.
			if (sLink.equalsIgnoreCase(""))
				sLink = "https://vendor.example/" + getResources().getString(R.string.username);

			String text = "You should try " + getResources().getString(R.string.app_name) + " mobile app!  You can download it for free here:\n\n" + sLink +
				"\n\nReply if you have any questions.";
			// The recipient is passed empty, so the user picks who receives the recommendation.
			CommonFunctions.sendEmail(this, "", "Cool App by " + getResources().getString(R.string.app_name), text);
			CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), getString(R.string.GA_RECOMMEND_APP));
		} else if (item.getItemId() == android.R.id.home)
			finish();
		else if (item.getItemId() == R.id.action_song_requests_link_menu){
			launchSongRequests(null);
		}
		else if (item.getItemId() == R.id.action_search){
			launchSearch(null);
		}
		else if (item.getItemId() == R.id.action_saved) {
			launchSaved(null);
		}
		else if (item.getItemId() == R.id.action_donate) {
			startActivity(new Intent(this, DonationActivity.class));
		}
		else if (item.getItemId() == R.id.action_radio_genres_link_menu){
			launchRadioGenres(null);
		}
		else if (item.getItemId() == R.id.logoutButtonMenu) {
			// After logout the tabs are rebuilt at once with login false, so login-gated slots
			// disappear.
			new LoginTask(this, this, true).logout();
			setTabs(false);
		}

		// Returns true for every item, including ids that match no branch.
		return true;
	}

	public void launchSearch(View view){
		startActivity(new Intent(this, SearchActivity.class));
	}

	public void launchSaved(View view){
		startActivity(new Intent(this, SavedActivity.class));
	}

	/**
	 * Refreshes the selected tab from a view click by the same route as the menu refresh item.
	 */
	public void refresh(View view) {
		menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
	}

	public void exitActivity(View view) {
		finish();
	}
	
	/**
	 * Dispatches a refresh by tab name, ignoring case. The names "more", "radio" and "videolive",
	 * and names with no branch such as "about" or "web", do nothing.
	 */
	private void menuRefresh(String sTabName) {
		if (sTabName.equalsIgnoreCase("blogs"))
			blogsFragment.refresh();
		else if (sTabName.equalsIgnoreCase("photos"))
			photoGalleryFragment.refresh();
		else if (sTabName.equalsIgnoreCase("videos"))
			youtubeListFragment.refresh();
		else if (sTabName.equalsIgnoreCase("music"))
			musicFragment.refresh();
		else if (sTabName.equalsIgnoreCase("twitter"))
			twitterFragment.refreshTwitterFeed();
		else if (!sTabName.equalsIgnoreCase("more") && !sTabName.equalsIgnoreCase("radio")) {
			if (sTabName.equalsIgnoreCase("videochannels"))
				videoChannelsListFragment.refresh();
			else if (sTabName.equalsIgnoreCase("categories"))
				categoriesFragment.refresh();
			else if (sTabName.equalsIgnoreCase("blogs2"))
				blogsFragment2.refresh();
			else if (sTabName.equalsIgnoreCase("music2"))
				musicFragment2.refresh();
			else if (sTabName.equalsIgnoreCase("music3"))
				musicFragment3.refresh();
			else if (sTabName.equalsIgnoreCase("spreaker"))
				spreakerFragment.refresh();
			else if (sTabName.equalsIgnoreCase("videolive"))
				return;
			else if (sTabName.equalsIgnoreCase("radiolist"))
				radioListFragment.refresh();
			else if (sTabName.equalsIgnoreCase("radiogrid"))
				radioGridFragment.refresh();
			else if (sTabName.equalsIgnoreCase("musicgrid"))
				musicGridFragment.refresh();
			else if (sTabName.equalsIgnoreCase("musicgrid2"))
				musicGridFragment2.refresh();
			else if (sTabName.equalsIgnoreCase("musicgrid3"))
				musicGridFragment3.refresh();
            else if (sTabName.equalsIgnoreCase("musicgrid4"))
				musicGridFragment4.refresh();
            else if (sTabName.equalsIgnoreCase("musicgrid5"))
                musicGridFragment5.refresh();
			else if (sTabName.equalsIgnoreCase("videosgrid"))
				youtubeGridFragment.refresh();
            else if (sTabName.equalsIgnoreCase("videosgrid2"))
				youtubeGridFragment2.refresh();
			else if (sTabName.equalsIgnoreCase("videoembed"))
				videoEmbedFragment.refresh();
			else if (sTabName.equalsIgnoreCase("events"))
				eventListFragment.refresh();
			else if (sTabName.equalsIgnoreCase("multipodcasts"))
				multiPodcastsFragment.refresh();
			else if (sTabName.equalsIgnoreCase("links"))
				linksFragment.refresh();
		}
	}

	/**
	 * Pages come from aTabNames read at call time. FragmentPagerAdapter asks getItem only for a
	 * position whose fragment it does not already hold.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A position past the end still yields a page: getTabFragment with an empty name
			// returns a plain Fragment.
			if (aTabNames.size() > position)
				return getTabFragment(aTabNames.get(position), position);

			// Default
			return getTabFragment("", 0);
		}

		@Override
		public int getCount() {
			return aTabNames.size();
		}
	}
	
	/**
	 * Returns the fragment for a tab name, creating and configuring it on first use and returning
	 * the same static instance after that. Unknown names get a new plain Fragment that is not
	 * kept.
	 */
	private Fragment getTabFragment(String sTabName, int iPosition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The post runs after this method has returned and assigned the static field. This lets
		// callPageSelected find the first page's fragment instead of a null field.
		if (iPosition == 0) {
            // Run onPageSelected once the current message has been handled
            new Handler(Looper.getMainLooper()).post(() -> callPageSelected(sTabName));
		}

		if (sTabName.equalsIgnoreCase("blogs")) {
			if (blogsFragment == null) {
				// The flag is true only when the blog tab is at position 0.
				blogsFragment = new BlogsFragment((iPosition == 0));
				// getCategoryID maps positions 0 to 3 to the tab1 to tab4 category resources. A
				// blog tab at position 4 gets null and keeps its own category.
				String sCatId = getCategoryID(iPosition);

				if (sCatId != null) {
					Log.i(getClass().getSimpleName(), "Set Category = " + sCatId + " for Blogs tab = " + iPosition);
					blogsFragment.setCategoryId(sCatId);
				}

				String sActionBarTitle = prefs.getString("TAB_BLOGS", getString(R.string.tabBlogs));
				blogsFragment.setActionBarTitle(sActionBarTitle);
			}

			return blogsFragment;
		} else if (sTabName.equalsIgnoreCase("photos")) {
			if (photoGalleryFragment == null)
				photoGalleryFragment = new PhotoGalleryFragment();

			return photoGalleryFragment;
		} else if (sTabName.equalsIgnoreCase("videos")) {
			if (youtubeListFragment == null)
				youtubeListFragment = new YoutubeListFragment();
			
			return youtubeListFragment;
		} else if (sTabName.equalsIgnoreCase("music")) {
				if (musicFragment == null) {
					musicFragment = new MusicListingFragment();
					// Type and source overrides come from the tabMusicType and tabMusicSource
					// resources.
					musicFragment.setMusicTypeOverride(getResources().getString(R.string.tabMusicType));
					musicFragment.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource));
					
					// Set action bar title from Tab name
					String sActionBarTitle = prefs.getString("TAB_MUSIC", getString(R.string.tabMusic));
					// An empty TAB_MUSIC value, owner or resource, leaves the fragment's own
					// title.
					if (!sActionBarTitle.equalsIgnoreCase(""))
						musicFragment.setActionBarTitle(sActionBarTitle);
				}

				return musicFragment;
		} else if (sTabName.equalsIgnoreCase("more")) {
				if (moreFragment == null)
					moreFragment = new MoreFragment();
				
				return moreFragment;
		} else if (sTabName.equalsIgnoreCase("radio")) {
			if (radioFragment == null)
				radioFragment = new RadioFragment();

			return radioFragment;
		} else if (sTabName.equalsIgnoreCase("twitter")) {
			if (twitterFragment == null)
				twitterFragment = new TwitterFragment();

			return twitterFragment;
		} else if (sTabName.equalsIgnoreCase("videochannels")) {
			if (videoChannelsListFragment == null)
				videoChannelsListFragment = new VideoChannelsListFragment();

			return videoChannelsListFragment;
		} else if (sTabName.equalsIgnoreCase("categories")) {
			if (categoriesFragment == null)
				categoriesFragment = new CategoriesFragment();
			
			return categoriesFragment;
		} else if (sTabName.equalsIgnoreCase("blogs2")) {
			if (blogsFragment2 == null) {
				// Always built with the first-tab flag false, even at position 0.
				blogsFragment2 = new BlogsFragment((false));
				String sCatId = getCategoryID(iPosition);

				if (sCatId != null) {
					Log.i(getClass().getSimpleName(), "Set Category = " + sCatId + " for Blogs tab = " + iPosition);
					blogsFragment2.setCategoryId(sCatId);
					// The category name is set only together with a category id, that is only at
					// positions 0 to 3.
					blogsFragment2.setCategory(getResources().getString(R.string.tabBlogs2));
				}

				String sActionBarTitle = prefs.getString("TAB_BLOGS2", getString(R.string.tabBlogs));
				blogsFragment2.setActionBarTitle(sActionBarTitle);
			}

			return blogsFragment2;
		} else if (sTabName.equalsIgnoreCase("music2")) {
				if (musicFragment2 == null) {
					musicFragment2 = new MusicListingFragment();
					musicFragment2.setSecondMusicTab(true);
					
					// Set action bar title from Tab name
					String sActionBarTitle = prefs.getString("SECOND_MUSIC_TAB_NAME", getString(R.string.SecondMusicTabName));
					if (!sActionBarTitle.equalsIgnoreCase(""))
						musicFragment2.setActionBarTitle(sActionBarTitle);
				}

				return musicFragment2;
		} else if (sTabName.equalsIgnoreCase("music3")) {
				if (musicFragment3 == null) {
					musicFragment3 = new MusicListingFragment();
					
					// Set action bar title from Tab name
					musicFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
					musicFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
					musicFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
					musicFragment3.setShowLargeHeader(false);
				}

				return musicFragment3;
		} 
		else if (sTabName.equalsIgnoreCase("spreaker")) {
            if (spreakerFragment == null)
				spreakerFragment = new SpreakerFragment();

			return spreakerFragment;
		} else if (sTabName.equalsIgnoreCase("videolive")) {
			if (videoStreamingFragment == null)
				videoStreamingFragment = new VideoStreamingFragment();
			
			return videoStreamingFragment;
		} else if (sTabName.equalsIgnoreCase("radiolist")) {
			if (radioListFragment == null)
				radioListFragment = new RadioListFragment();

			return radioListFragment;
		} else if (sTabName.equalsIgnoreCase("radiogrid")) {
			if (radioGridFragment == null)
				radioGridFragment = new RadioGridFragment();

			return radioGridFragment;
		} else if (sTabName.equalsIgnoreCase("musicgrid")) {
			if (musicGridFragment == null) {
				musicGridFragment = new MusicGridFragment();
				
				// Set action bar title from Tab name
				String sActionBarTitle = prefs.getString("TAB_MUSIC", getString(R.string.tabMusic));
				// Unlike the list tab, the grid tab sets the title even when it is empty.
				musicGridFragment.setActionBarTitle(sActionBarTitle);
			}

			return musicGridFragment;
		} else if (sTabName.equalsIgnoreCase("musicgrid2")) {
			if (musicGridFragment2 == null) {
				musicGridFragment2 = new MusicGridFragment();
				
				// Set action bar title from Tab name
				String sActionBarTitle = prefs.getString("SECOND_MUSIC_TAB_NAME", getString(R.string.SecondMusicTabName));
				musicGridFragment2.setActionBarTitle(sActionBarTitle);
				musicGridFragment2.setSecondMusicTab(true);
				musicGridFragment2.setMusicSourceOverride(getResources().getString(R.string.SecondMusicTabSource));
				musicGridFragment2.setMusicSliderSource("slider2", getResources().getString(R.string.SecondMusicTabSliderSource));
				musicGridFragment2.setMusicSliderMax(getResources().getString(R.string.SecondMusicTabSliderMax));
				musicGridFragment2.setMusicSliderMore(getResources().getString(R.string.SecondMusicTabSliderMore).equalsIgnoreCase("Y"));
			}

			return musicGridFragment2;
		} else if (sTabName.equalsIgnoreCase("musicgrid3")) {
			if (musicGridFragment3 == null) {
				// Only the third grid tab is built with the boolean constructor argument set to
				// true.
				musicGridFragment3 = new MusicGridFragment(true);

				musicGridFragment3.setMusicTab(3);

				// Set action bar title from Tab name
				musicGridFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
				musicGridFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
				musicGridFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
				musicGridFragment3.setMusicSliderSource("slider3", getResources().getString(R.string.tabMusicSliderSource3));
				musicGridFragment3.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax3));
				musicGridFragment3.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore3).equalsIgnoreCase("Y"));
			}

			return musicGridFragment3;
        } else if (sTabName.equalsIgnoreCase("musicgrid4")) {
            if (musicGridFragment4 == null) {
                musicGridFragment4 = new MusicGridFragment();

                musicGridFragment4.setMusicTab(4);

                // Set action bar title from Tab name
                musicGridFragment4.setActionBarTitle(getResources().getString(R.string.tabMusic4));
                musicGridFragment4.setMusicTypeOverride(getResources().getString(R.string.tabMusicType4));
                musicGridFragment4.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource4));
                musicGridFragment4.setMusicSliderSource("slider4", getResources().getString(R.string.tabMusicSliderSource4));
                musicGridFragment4.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax4));
                musicGridFragment4.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore4).equalsIgnoreCase("Y"));
            }

            return musicGridFragment4;
		} else if (sTabName.equalsIgnoreCase("musicgrid5")) {
            if (musicGridFragment5 == null) {
                musicGridFragment5 = new MusicGridFragment();

                musicGridFragment5.setMusicTab(5);

                // Set action bar title from Tab name
                musicGridFragment5.setActionBarTitle(getResources().getString(R.string.tabMusic5));
                musicGridFragment5.setMusicTypeOverride(getResources().getString(R.string.tabMusicType5));
                musicGridFragment5.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource5));
                musicGridFragment5.setMusicSliderSource("slider5", getResources().getString(R.string.tabMusicSliderSource5));
                musicGridFragment5.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax5));
                musicGridFragment5.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore5).equalsIgnoreCase("Y"));
            }

            return musicGridFragment5;
        } else if (sTabName.equalsIgnoreCase("videosgrid")) {
			if (youtubeGridFragment == null)
				youtubeGridFragment = new YoutubeGridFragment();
			
			return youtubeGridFragment;
        } else if (sTabName.equalsIgnoreCase("videosgrid2")) {
			if (youtubeGridFragment2 == null) {
				youtubeGridFragment2 = new YoutubeGridFragment();
				// Both overrides come from resources, not owner preferences.
				youtubeGridFragment2.setYoutubeOverride(getResources().getString(R.string.tabVideos2youtube));
				youtubeGridFragment2.setPlaylistOverride(getResources().getString(R.string.tabVideos2playlist));
			}

			return youtubeGridFragment2;
		} else if (sTabName.equalsIgnoreCase("about")) {
			if (aboutFragment == null)
				aboutFragment = new AboutFragment();
			
			return aboutFragment;
		} else if (sTabName.equalsIgnoreCase("login")) {
			if (loginFragment == null)
				loginFragment = new LoginFragment();
			
			return loginFragment;
		} else if (sTabName.equalsIgnoreCase("web")) {
			if (webFragment == null)
				webFragment = new WebFragment();
			
			return webFragment;
		} else if (sTabName.equalsIgnoreCase("videoembed")) {
			if (videoEmbedFragment == null)
				videoEmbedFragment = new VideoEmbedFragment();

			return videoEmbedFragment;
		} else if (sTabName.equalsIgnoreCase("events")) {
			if (eventListFragment == null)
				eventListFragment = new EventListFragment();

			return eventListFragment;
		} else if (sTabName.equalsIgnoreCase("multipodcasts")) {
			if (multiPodcastsFragment == null)
				multiPodcastsFragment = new MultiPodcastsFragment();

			return multiPodcastsFragment;
		} else if (sTabName.equalsIgnoreCase("links")) {
			if (linksFragment == null)
				linksFragment = new LinksFragment();

			return linksFragment;
		} else if (sTabName.equalsIgnoreCase("moregrid")) {
            if (moreGridFragment == null)
                moreGridFragment = new MoreGridFragment();

            return moreGridFragment;
        } else {
			// A new Fragment is returned on each call and is not stored, so callPageSelected and
			// menuRefresh have nothing to reach for this name.
			return new Fragment();
		}
	}

	/**
	 * Converts the 0-based page position to a 1-based slot. Slots 1 to 4 read their
	 * tabn_categoryid resource; slot 5 and beyond return null.
	 */
	private String getCategoryID(int iPosition) {
		iPosition = iPosition + 1;
		String sID = null;
		
		switch (iPosition) {
		case 1:
			sID = getResources().getString(R.string.tab1_categoryid);
			break;
		case 2:
			sID = getResources().getString(R.string.tab2_categoryid);
			break;
		case 3:
			sID = getResources().getString(R.string.tab3_categoryid);
			break;
		case 4:
			sID = getResources().getString(R.string.tab4_categoryid);
			break;
		}

		return sID;
	}
	
	/**
	 * Tells the fragment for a tab name that its page was selected. Each branch checks for a
	 * created fragment, and any exception from the fragment is printed rather than passed to the
	 * caller.
	 */
	private void callPageSelected(String sTabName) {
        try {
            if (sTabName.equalsIgnoreCase("blogs")) {
                if (blogsFragment != null)
                    blogsFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("photos")) {

				if (photoGalleryFragment != null)
					photoGalleryFragment.onPageSelected();
			}
			else if (sTabName.equalsIgnoreCase("videos")) {
				if (youtubeListFragment != null)
					youtubeListFragment.onPageSelected();
			}
			else if (sTabName.equalsIgnoreCase("music")) {
                if (musicFragment != null)
                    musicFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("more")) {
                if (moreFragment != null)
                    moreFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("radio")) {
                if (radioFragment != null)
                    radioFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("twitter")) {
                if (twitterFragment != null)
                    twitterFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("videochannels")) {
                if (videoChannelsListFragment != null)
                    videoChannelsListFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("categories")) {
                if (categoriesFragment != null)
                    categoriesFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("blogs2")) {
                if (blogsFragment2 != null)
                    blogsFragment2.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("music2")) {
                if (musicFragment2 != null)
                    musicFragment2.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("music3")) {
                if (musicFragment3 != null)
                    musicFragment3.onPageSelected();
            }
            else if (sTabName.equalsIgnoreCase("spreaker")) {
                if (spreakerFragment != null)
                    spreakerFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("videolive")) {
        		if (videoStreamingFragment != null)
        			videoStreamingFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("radiolist")) {
                if (radioListFragment != null)
                    radioListFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("radiogrid")) {
                if (radioGridFragment != null)
                    radioGridFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("musicgrid")) {
                if (musicGridFragment != null)
                    musicGridFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("musicgrid2")) {
                if (musicGridFragment2 != null)
                    musicGridFragment2.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("musicgrid3")) {
                if (musicGridFragment3 != null)
                    musicGridFragment3.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("musicgrid4")) {
                if (musicGridFragment4 != null)
                    musicGridFragment4.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("musicgrid5")) {
                if (musicGridFragment5 != null)
                    musicGridFragment5.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("videosgrid")) {
                if (youtubeGridFragment != null)
                    youtubeGridFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("videosgrid2")) {
                if (youtubeGridFragment2 != null)
                    youtubeGridFragment2.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("about")) {
                if (aboutFragment != null)
                    aboutFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("login")) {
                if (loginFragment != null)
                    loginFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("web")) {
                if (webFragment != null)
                    webFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("videoembed")) {
                if (videoEmbedFragment != null)
                    videoEmbedFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("events")) {
                if (eventListFragment != null)
                    eventListFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("multipodcasts")) {
                if (multiPodcastsFragment != null)
                    multiPodcastsFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("links")) {
                if (linksFragment != null)
                    linksFragment.onPageSelected();
            } else if (sTabName.equalsIgnoreCase("moregrid")) {
                if (moreGridFragment != null)
                    moreGridFragment.onPageSelected();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
	}
	
	/**
	 * Only the "login" tab and the grid tabs react to being left; every other name is ignored.
	 * Exceptions are printed, so none reaches the TabLayout listener.
	 */
	private void callPageUnselected(String sTabName) {
	    try {
            if (sTabName.equalsIgnoreCase("login")) {
                if (loginFragment != null)
                    loginFragment.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("musicgrid")) {
                musicGridFragment.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("musicgrid2")) {
                musicGridFragment2.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("musicgrid3")) {
                musicGridFragment3.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("musicgrid4")) {
                musicGridFragment4.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("musicgrid5")) {
                musicGridFragment5.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.onPageUnselected();
            } else if (sTabName.equalsIgnoreCase("videosgrid2")) {
                youtubeGridFragment2.onPageUnselected();
            }
        }catch (Exception ex){
	        ex.printStackTrace();
        }
	}
	
	/**
	 * Default icon for a tab name when no custom icon resolves; unknown names get ic_launcher. For
	 * example "videochannels", "videosgrid" and "videosgrid2" all share tab_icon_videos.
	 */
	private Integer getTabIcon(String sTabName) {
		if (sTabName.equalsIgnoreCase("blogs")) {
			return R.drawable.tab_icon_home;
		} else if (sTabName.equalsIgnoreCase("photos")) {
			return R.drawable.tab_icon_pictures;
		} else if (sTabName.equalsIgnoreCase("videos")) {
			return R.drawable.tab_icon_videos;
		} else if (sTabName.equalsIgnoreCase("music")) {
			return R.drawable.tab_icon_music;
		} else if (sTabName.equalsIgnoreCase("more")) {
			return R.drawable.tab_icon_more;
		} else if (sTabName.equalsIgnoreCase("radio")) {
			return R.drawable.tab_icon_microphone;
		} else if (sTabName.equalsIgnoreCase("twitter")) {
			return R.drawable.tab_icon_twitter;
		} else if (sTabName.equalsIgnoreCase("videochannels")) {
			return R.drawable.tab_icon_videos;
		} else if (sTabName.equalsIgnoreCase("categories")) {
			return R.drawable.tab_icon_home;
		} else if (sTabName.equalsIgnoreCase("blogs2")) {
			return R.drawable.tab_icon_blogs2;
		} else if (sTabName.equalsIgnoreCase("music2")) {
			return R.drawable.tab_icon_music2;
		} else if (sTabName.equalsIgnoreCase("music3")) {
			return R.drawable.tab_icon_music;
		} else if (sTabName.equalsIgnoreCase("spreaker")) {
			return R.drawable.tab_icon_microphone;
		} else if (sTabName.equalsIgnoreCase("videolive")) {
			return R.drawable.tab_icon_tv;
		} else if (sTabName.equalsIgnoreCase("radiolist")) {
			return R.drawable.tab_icon_microphone;
		} else if (sTabName.equalsIgnoreCase("radiogrid")) {
			return R.drawable.tab_icon_microphone;
		} else if (sTabName.equalsIgnoreCase("musicgrid")) {
			return R.drawable.tab_icon_music;
		} else if (sTabName.equalsIgnoreCase("musicgrid2")) {
			return R.drawable.tab_icon_music2;
		} else if (sTabName.equalsIgnoreCase("musicgrid3")) {
			return R.drawable.tab_icon_music3;
        } else if (sTabName.equalsIgnoreCase("musicgrid4")) {
            return R.drawable.tab_icon_music4;
        } else if (sTabName.equalsIgnoreCase("musicgrid5")) {
            return R.drawable.tab_icon_music5;
        } else if (sTabName.equalsIgnoreCase("videosgrid")) {
			return R.drawable.tab_icon_videos;
		} else if (sTabName.equalsIgnoreCase("videosgrid2")) {
			return R.drawable.tab_icon_videos;
		} else if (sTabName.equalsIgnoreCase("about")) {
			return R.drawable.tab_icon_about;
		} else if (sTabName.equalsIgnoreCase("login")) {
			return R.drawable.tab_icon_login;
		} else if (sTabName.equalsIgnoreCase("web")) {
			return R.drawable.tab_icon_web;
		} else if (sTabName.equalsIgnoreCase("videoembed")) {
			return R.drawable.tab_icon_tv;
		} else if (sTabName.equalsIgnoreCase("events")) {
			return R.drawable.tab_icon_events;
        } else if (sTabName.equalsIgnoreCase("multipodcasts")) {
            return R.drawable.tab_icon_podcast;
		} else if (sTabName.equalsIgnoreCase("links")) {
			return R.drawable.tab_icon_links;
		} else if (sTabName.equalsIgnoreCase("moregrid")) {
            return R.drawable.tab_icon_more;
        } else {
			return R.drawable.ic_launcher;
		}
	}

	/**
	 * Tabs with no scroll action return early. Names with no branch, such as "radio", "login",
	 * "web", "links" and "moregrid", reach the end without action, and exceptions are printed.
	 */
	private void scrollToTop(String sTabName) {
        try {
            if (sTabName.equalsIgnoreCase("blogs"))
                blogsFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("photos"))
                photoGalleryFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("videos"))
                youtubeListFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("music"))
                musicFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("more"))
                moreFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("twitter"))
                twitterFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("videochannels"))
                videoChannelsListFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("categories"))
                categoriesFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("blogs2"))
                blogsFragment2.scrollToTop();
            else if (sTabName.equalsIgnoreCase("music2"))
                musicFragment2.scrollToTop();
            else if (sTabName.equalsIgnoreCase("music3"))
                musicFragment3.scrollToTop();
            else if (sTabName.equals("spreaker") || sTabName.equals("videolive"))
                return;
            else if (sTabName.equalsIgnoreCase("radiolist"))
                radioListFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("radiogrid"))
                radioGridFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("musicgrid"))
                musicGridFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("musicgrid2"))
                musicGridFragment2.scrollToTop();
            else if (sTabName.equalsIgnoreCase("musicgrid3"))
                musicGridFragment3.scrollToTop();
            else if (sTabName.equalsIgnoreCase("musicgrid4"))
                musicGridFragment4.scrollToTop();
            else if (sTabName.equalsIgnoreCase("musicgrid5"))
                musicGridFragment5.scrollToTop();
            else if (sTabName.equalsIgnoreCase("videosgrid"))
                youtubeGridFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("videosgrid2"))
                youtubeGridFragment2.scrollToTop();
            else if (sTabName.equalsIgnoreCase("about") || sTabName.equalsIgnoreCase("videoembed"))
                return;
            else if (sTabName.equalsIgnoreCase("events"))
                eventListFragment.scrollToTop();
            else if (sTabName.equalsIgnoreCase("multipodcasts"))
                multiPodcastsFragment.scrollToTop();
        }catch (Exception ex){
            ex.printStackTrace();
        }
	}

	public void launchURL(String URL) {
		if (!URL.startsWith("http://") && !URL.startsWith("https://") && !URL.startsWith("amzn://"))
			URL = "http://" + URL;

		Log.i(getClass().getSimpleName(), "UserID: " + getResources().getString(R.string.userid));
		
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
	}

	/**
	 * Builds the blog feed URL and the latest-blog-id URL by replacing the USERID and USERNAME
	 * placeholders with resource values. Both are stored in default preferences under URL_GETBLOGS
	 * and URL_GETLATESTBLOGID for other screens to read.
	 */
	public void setBlogsURL() {
		// Set the Blogs XML URL and Data Source XML URL for all other parts of the app to use
		String blogURL = new String(getResources().getString(R.string.url_getBlogs));
		blogURL = blogURL.replace("USERID", getResources().getString(R.string.userid));
		blogURL = blogURL.replace("USERNAME", getResources().getString(R.string.username));
		Log.i(getClass().getSimpleName(), "Blogs XML URL: " + blogURL);

		String rssURL = new String(getResources().getString(R.string.url_getLatestBlogID));
		rssURL = rssURL.replace("USERID", getResources().getString(R.string.userid));
		rssURL = rssURL.replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + rssURL);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("URL_GETBLOGS", blogURL);
		editor.putString("URL_GETLATESTBLOGID", rssURL);
		// apply writes in the background, but the in-memory preferences see the values at once, so
		// readers later in onCreate get them.
		editor.apply();
	}

	@SuppressWarnings("unused")
	private String getDeviceId_2() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String telDeviceId;
		
		try {
			telDeviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			telDeviceId = "";
		}
		
		if (telDeviceId == null || telDeviceId.equals("") ) {
			telDeviceId = android.os.Build.SERIAL;
		}
		
		if (telDeviceId == null || telDeviceId.equals("") ) {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			telDeviceId = wm.getConnectionInfo().getMacAddress();
		}
		
		return telDeviceId;
	}

	@SuppressWarnings("unused")
	private String getVersionName() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
			return "";
		}
	}

	@SuppressWarnings("unused")
	private String getCarrier() {
		String carrierName = "";
		
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			carrierName = telephonyManager.getNetworkOperatorName();
			carrierName = URLEncoder.encode(carrierName, "utf-8");
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return carrierName;
	}

	/**
	 * Handles only the storage request made in onCreate. A dialog is shown only when the first
	 * result is a denial and the system still allows a rationale; after a denial with "don't ask
	 * again" nothing is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
		case CommonFunctions.MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= 21)
						builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
					else
						builder = new AlertDialog.Builder(this);

					builder.setTitle("Permissions Request").setMessage(getResources().getString(R.string.app_name) + " saves files locally for faster access and sharing photos.\n\nPlease turn on this permission in Settings.")
							.setNegativeButton("Close", null)
							.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									// A "package:" URI with this app's package name opens its own
									// details screen in system settings.
									intent.setData(Uri.fromParts("package", getPackageName(), null));
									startActivity(intent);
								}
							})
							.show();
				}
			}

		}
		}
	}

	/**
	 * Chooses a store link by platform. On an os.name of "qnx" or the manufacturer branch, an
	 * owner id selects the store page and an empty id falls back to a link built from the
	 * username. Elsewhere the store details URL uses OWNER_PACKAGE, or the prefix plus username
	 * when that is empty. The rate event is logged in every branch.
	 */
	public void rateApp(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String szPackageName;

		Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));

		if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
			String id = prefs.getString("OWNER_BBWORLD", "");
			if (id != null && !id.equalsIgnoreCase(""))
				launchURL("http://appworld.blackberry.com/webstore/content/" + id);
			else
				launchURL("http://vendor.example/" + getResources().getString(R.string.username));
		} else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
			String id = prefs.getString("OWNER_AMAZON", "");
			if (id != null && !id.equalsIgnoreCase(""))
				launchURL("amzn://apps/android?asin=" + id);
			else
				launchURL("http://vendor.example/" + getResources().getString(R.string.username));
		} else {
			String packageName = prefs.getString("OWNER_PACKAGE", "");
			if (packageName == null || packageName.equalsIgnoreCase(""))
				szPackageName = "com.lorrolor." + getResources().getString(R.string.username);
			else
				szPackageName = packageName;

			launchURL("https://play.google.com/store/apps/details?id=" + szPackageName);
		}

		CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), getString(R.string.GA_RATE_APP));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Genre picker results are handled here and the method returns. Every other request code
		// falls through to the survey handling below.
		if (requestCode == RADIO_GENRES) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					String sSelected = data.getExtras().getString("selected");
					if (radioGridFragment != null && sSelected != null) {
						try {
							JSONArray radioGenresJson = radioGridFragment.getRadioGenres();

							// The picker returns a list index as text. That index selects a genre
							// object, whose "genreid" is stored. For example, "2" with five genres
							// stores the id of the third genre, while an index at or past the
							// length stores nothing.
							int iSelectedGenre = Integer.parseInt(sSelected);
							if (radioGenresJson.length() > iSelectedGenre) {
								editor.putInt("RADIO_GENRES_SELECTED", Integer.parseInt(radioGenresJson.getJSONObject(iSelectedGenre).getString("genreid")));
								editor.apply();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Load data for new genre
						radioGridFragment.loadCachedStations();
					}
				}
			}
			
			return;
		}
		
		// Any non-genre result with RESULT_OK counts as a finished survey. SURVEY_COUNT is set to
		// -1, and the thanks dialog then offers a rating.
		if (resultCode == RESULT_OK) {
			// Survey done so reset counter
			editor.putInt("SURVEY_COUNT", -1);
			editor.apply();
			
			String smRespondent = data.getStringExtra("smRespondent");
			Log.d("SM", smRespondent);
			new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Survey Complete").setMessage(getString(R.string.survey_thanks))
					.setPositiveButton("Yes", new RateAppDialogListener(this))
					.setNegativeButton("No", new NoopDialogListener(this))
					.show();
			
		} else {
			// Any other result code offers feedback by email, to the owner email or else the email
			// resource.
			AlertDialog.Builder dialogSurvey = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
			dialogSurvey.setTitle(prefs.getString("SURVEY_TEXT", "")).setMessage("Would you like to send us your feedback by email?")
					.setPositiveButton("Yes", new SurveyFeedbackListener(this, this, prefs.getString("OWNER_EMAIL", getString(R.string.email))))
					.setNegativeButton("No", new DismissDialogListener(this)).show();
		}
	}
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Scans the running services and matches by fully qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	private boolean isMainTab(String sTab) {
		if (getResources().getString(R.string.tab1).equalsIgnoreCase(sTab))
			return true;
		else if (getResources().getString(R.string.tab2).equalsIgnoreCase(sTab))
			return true;
		else if (getResources().getString(R.string.tab3).equalsIgnoreCase(sTab))
			return true;
		else if (getResources().getString(R.string.tab4).equalsIgnoreCase(sTab))
			return true;
		else
			return false;
	}
	
	public void setHeaderColor(String hexPrimary, String hexSecondary) {
		Log.i(getClass().getSimpleName(), "setHeaderColor");
		// Expects the colour without a leading "#", which is added before parsing. An unparsable
		// value is caught and the bars keep their colours.
		if (hexPrimary != null && !hexPrimary.equalsIgnoreCase("")) {
			try {
				Log.i(getClass().getSimpleName(), "Primary Color: " + hexPrimary);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setBackgroundDrawable((new ColorDrawable(Color.parseColor("#" + hexPrimary))));

                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + hexPrimary));
                }

				// The title display is switched off and on again after the background changes.
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.i(getClass().getSimpleName(), "Primary Color is null or blank");
	}

	public void launchImage(View view){
		if (view == null) return;
		// Passes the clicked view's resource entry name, not its numeric id, as "image_name". A
		// null view does nothing.
		startActivity(new Intent(this, ImageActivity.class).putExtra("image_name",getResources().getResourceEntryName(view.getId())));
	}

	public void launchSongRequests(View view) {
		startActivity(new Intent(this, SongRequestActivity.class));
	}

	/**
	 * Opens a list of genre names from the radio grid fragment, preselecting the genre whose id
	 * matches RADIO_GENRES_SELECTED. The choice comes back in onActivityResult under RADIO_GENRES.
	 */
	public void launchRadioGenres(View view) {
		try {
			if (radioGridFragment == null) {
				new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
						.setTitle("Warning").setMessage("Unable to load Genres dialog.  Please close the app and re-open it.")
						.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						})
						.show();
				
				return;
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored value is a genre id, not a list position. The loop below finds its index,
			// and position 0 stays selected when no genre matches.
			int iSelectedGenre = prefs.getInt("RADIO_GENRES_SELECTED", 0);
			
			JSONArray genresArray = radioGridFragment.getRadioGenres();
			String[] genres = new String[genresArray.length()];
			JSONObject jo = null;
			int iSelectedPosition = 0;
			
			for (int x = 0; x < genresArray.length(); x++) {
				jo = genresArray.optJSONObject(x);
				// A genre object without "genre" leaves a null entry in the names array at that
				// index.
				if (jo.has("genre"))
					genres[x] = jo.getString("genre");
				
				if (jo.has("genreid") && Integer.parseInt(jo.getString("genreid")) == iSelectedGenre)
					iSelectedPosition = x;
			}
			
			// Sends the dialog title, the preselected index and the names array. The selected
			// index comes back as the "selected" extra that onActivityResult reads.
			startActivityForResult(new Intent(this, ListviewActivity.class).putExtra("title", getResources().getString(R.string.radioGenres)).
                    putExtra("selected", iSelectedPosition).putExtra("list", genres), RADIO_GENRES);
			CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), getString(R.string.GA_RADIOGENRES));
		} catch (Exception e){
			e.printStackTrace();
		}
	}

}

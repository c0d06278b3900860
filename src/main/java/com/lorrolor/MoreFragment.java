/*
 * Builds the app's "More" tab: a list of optional rows assembled from owner preferences and string
 * resources, where each row opens an activity, a web link, the dialer, an SMS screen or an email
 * chooser. The adapter constructor fills three parallel static lists (titles, icon names,
 * identifiers) once per process. The click listener reads the identifier at the clicked position
 * and branches on it. onPageSelected, called when the tab becomes visible, binds the adapter and
 * listener, sets the action-bar title, starts or re-shows the banner task and logs an analytics
 * event. isMainTab keeps a row out of the list when the same feature already sits in one of the
 * four main tabs, and getHeaderFilename pulls an image name out of a locally stored XML file for
 * the radio row.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MusicGridActivity;
import com.lorrolor.music.MusicListingActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.video.VideoChannelsListActivity;
import com.lorrolor.video.YoutubeListActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The host activity is cast to AppCompatActivity in onPageSelected and to BVActivity in onResume,
 * so it must be a BVActivity whenever the mini-player branch can run.
 */
public class MoreFragment extends Fragment {
	/**
	 * onCreateView uses its own inflater parameter, which shadows this field; only the row adapter
	 * reads the static one.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * moreTitles, moreIcons and moreIdentifiers are parallel: index i in all three describes one
	 * row. Each add in the adapter constructor must touch all three in the same order, or a click
	 * would run the action of a different row. Because they are static, whichever adapter first
	 * builds them fixes the rows for every later fragment instance.
	 */
	private static List<String> moreTitles;
	private static List<String> moreIcons;
    private static List<String> moreIdentifiers;

    /**
     * Identifiers are matched case-insensitively in the click listener. Several are also passed to
     * isMainTab, so those values must equal the tab names stored in the TAB1 to TAB4 preferences.
     */
    private static final String MORE_ABOUT = "about";
    private static final String MORE_BUY_MUSIC = "buymusic";
    private static final String MORE_SITE_2 = "site2";
    private static final String MORE_HOME_MENU = "homemenu";
    private static final String MORE_CONTACT = "contact";
    private static final String MORE_SITE = "site";
    private static final String MORE_VIDEO = "video";
    /**
     * Used only as the row identifier; the photos row checks the main tabs against the literal
     * "photos", not this value.
     */
    private static final String MORE_PHOTOS = "photos2";
    private static final String MORE_TWITTER = "twitter";
    private static final String MORE_PERISCOPE = "periscope";
    private static final String MORE_TWITCH = "twitch";
    private static final String MORE_FACEBOOK = "facebook";
    private static final String MORE_INSTAGRAM = "instagram";
    private static final String MORE_CALL = "call";
    private static final String MORE_TEXT = "text";
    private static final String MORE_TV = "tv";
    private static final String MORE_LINKS = "links";
    private static final String MORE_MUSIC = "music";
    private static final String MORE_MUSIC_2 = "music2";
    private static final String MORE_VIDEOLIST = "videolist";
    private static final String MORE_RADIO = "radio";
    private static final String MORE_SITE_3 = "site3";
    private static final String MORE_SPOTIFY = "spotify";
    private static final String MORE_BLOG = "blog";
    private static final String MORE_NAPSTER = "napster";
    private static final String MORE_PANDORA = "pandora";
    private static final String MORE_TIDAL = "tidal";
    private static final String MORE_APPLE_MUSIC = "applemusic";
    private static final String MORE_BLOG_2 = "blog2";

	/**
	 * Created lazily on the first onPageSelected and forwarded the fragment's pause, resume and
	 * destroy callbacks.
	 */
	private LoadBannerTask bannerAd;

	/**
	 * Both static values are written only while the row lists are being built. The click listener
	 * also requires them to be non-null before it takes the call or text branch.
	 */
	private static String sOwnerPhone = null;
	private static String sOwnerText = null;
	/**
	 * Holds the "@"-prefixed title that the adapter constructor gives the periscope row.
	 */
	private String strPeriscopeText = "";
	/**
	 * Filled from OWNER_LINKS_LABEL when the lists are built; a non-empty value adds the links
	 * row.
	 */
	private String sOwnerLinksLabel = "";

	/**
	 * Set in setPageContent before the adapter is attached, and read by getView to paint each row
	 * white on black. Nothing in this class sets it back to false.
	 */
	private boolean bDarkTheme = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only inflates the layout. The list is bound later, in setPageContent from
        // onPageSelected, so it stays empty until the page has been selected.
        return inflater.inflate(R.layout.more, container, false);
    }

	@Override
	public void onPause()
	{
		// Pauses the banner before the fragment pauses; the null check covers a page that was
		// never selected.
		if(bannerAd != null)
            bannerAd.onPause();

		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		// The reference is cleared after destroying, so a later onPageSelected would build and
		// execute a fresh task instead of reusing a dead one.
		if(bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
		
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
		if(bannerAd != null)
            bannerAd.onResume();

        super.onResume();

		// The mini player turns on when either the bMiniPlayer resource or the OWNER_MINI_PLAYER
		// preference equals "Y" in any case. For example, resource "N" with preference "y" still
		// enables it.
		boolean bMiniMusicPlayer = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sOwnerMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
		if(sOwnerMiniPlayer != null)
			bMiniMusicPlayer = sOwnerMiniPlayer.equalsIgnoreCase("Y");

		// getActivity() is checked before getResources(), because getResources() needs the
		// fragment to be attached.
		if((getActivity() != null) && ((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) || bMiniMusicPlayer)) {
			// The mini player is loaded only while a player service exists and reports an open
			// player; otherwise resuming leaves the layout unchanged.
			if((MediaPlayerController.getInstance().getMediaPlayerService() != null) && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen())
				((BVActivity) getActivity()).loadMiniPlayer(false, true);
		}
    }

	/**
	 * Must run after onCreateView. setPageContent(null) falls back to getView(), and with no view
	 * it binds nothing, although the title, banner and logging below still run.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		setPageContent(null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The OWNER-supplied TAB_MORE title wins; the tabMore resource is used only when the
		// preference is absent.
		String sMoreTitle = prefs.getString("TAB_MORE", getString(R.string.tabMore));
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(sMoreTitle);

		// The first selection creates and executes the banner task; later selections only make
		// sure its ad view is visible. After onDestroy has nulled the field, a selection starts a
		// new task.
		if(bannerAd == null) {
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		} else
			bannerAd.makeSureAdViewIsVisible();

		// Logs the More-screen view as an analytics event on every selection, not only the first.
		CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_MORE));
	}
	
	/**
	 * Accepts an explicit view, or null to use the fragment's own view, and returns silently when
	 * neither exists.
	 */
	private void setPageContent(View view) {
		if (view == null)
			view = getView();

		if (view == null)
			return;
		
		// Get ListView object from xml
        ListView listView = (ListView) view.findViewById(R.id.moreListView);
        
        // Unlike most flags in this class, the dark-theme flag is compared case-sensitively, so
        // only an exact "Y" turns it on.
        String darkModePref = getActivity().getResources().getString(R.string.bDarkTheme);
		if((darkModePref != null) && (darkModePref.equals("Y"))) {
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			listView.setBackgroundColor(Color.BLACK);
        	bDarkTheme = true;
		}
        
        // Assign adapter to ListView
        listView.setAdapter(new MoreRowAdapter(getActivity()));
         
        // ListView Item Click Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	// position indexes moreIdentifiers directly, since the adapter's rows come from the
        	// same lists. The if-chain compares that identifier with each constant, and the first
        	// match wins. An identifier with no branch, or a call or text row whose static number
        	// is null, does nothing.
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Intent myIntent;

    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    			String sOwnerHomeMenuText = prefs.getString("OWNER_HOME_MENU_TEXT", getActivity().getResources().getString(R.string.homeMenuText));

    			if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_ABOUT)) {
    				myIntent = new Intent(getActivity(), AboutActivity.class);
    				startActivity(myIntent);					
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_BUY_MUSIC)) {
					// The buy-music row exists only when this resource is non-empty, so the parsed
					// link is never the empty string here.
					String sBuyMusicLink = getActivity().getResources().getString(R.string.buymusic);
        		    Intent intent = new Intent(Intent.ACTION_VIEW);
        		    intent.setData(Uri.parse(sBuyMusicLink));
        		    startActivity(intent);
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE_2)) {
					String sSiteLink = getActivity().getResources().getString(R.string.more_site_2);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sSiteLink));
					startActivity(intent);

					// Logs the same site-launch event as the default website row, so the two
					// cannot be told apart in analytics.
					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_SITE));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_HOME_MENU)) {
					// The owner URL preference wins over the homeMenuURL resource; the row itself
					// appears only when both URL and text were non-empty at build time.
					String sHomeMenuLink = prefs.getString("OWNER_HOME_MENU_URL", getActivity().getResources().getString(R.string.homeMenuURL));
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
        		    intent.setData(Uri.parse(sHomeMenuLink));
        		    startActivity(intent);

					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_FEATURE_LINK));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_CONTACT)) {        						
					// If the package lookup fails, the version stays "" and the email is still
					// composed, with an empty Version line.
					String version="";
					
					try {
						version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// An empty owner email, whether from the preference or the resource default,
					// is replaced by a fixed support address before sending.
					String sOwnerEmail = prefs.getString("OWNER_EMAIL", getActivity().getResources().getString(R.string.email));

					if (sOwnerEmail.equalsIgnoreCase(""))
						sOwnerEmail = "support@company.example";
					
					// Send Email
					String sEmailBody = "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\nOS: " + Build.VERSION.RELEASE + "\nVersion: " + version + "\n-----\n\n";
					// The subject is ">>> " followed by the app name. The body holds four device
					// lines and a dashed separator, for example "Model: <maker> <model>\nOS:
					// <release>\nVersion: <version>\n-----\n\n", which leaves room for the user to
					// write below.
					sendEmail(sOwnerEmail, ">>> " + getActivity().getResources().getString(R.string.app_name), sEmailBody);

					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_CONTACT_US));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE)) {
					// Resolves the link in three steps. A non-empty more_row_site_link resource
					// overrides everything. Otherwise the OWNER_SITE preference is used, and an
					// empty preference falls back to the site resource. For example, preference ""
					// and link resource "" give R.string.site.
					String sSite = prefs.getString("OWNER_SITE", getActivity().getResources().getString(R.string.site));

					if (sSite.equalsIgnoreCase(""))
						sSite = getActivity().getResources().getString(R.string.site);

					if (!getActivity().getResources().getString(R.string.more_row_site_link).equalsIgnoreCase(""))
						sSite = getActivity().getResources().getString(R.string.more_row_site_link);

					Log.i(getClass().getSimpleName(), "sOwnerSite=" + sSite);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sSite));
	    		    startActivity(intent);	

					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_SITE));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_VIDEO)) {
					startActivity(new Intent(getActivity(), YoutubeListActivity.class));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_PHOTOS)) {
					startActivity(new Intent(getActivity(), PhotoGalleryActivity.class));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TWITTER)) {
					// The stored handle is appended raw to the profile base URL, without the "@"
					// shown in the row title. A missing preference leaves just the base URL.
					String sTwitterText = prefs.getString("OWNER_TWITTER", "");
					String sTwitterLink = "https://www.twitter.com/" + sTwitterText;

					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sTwitterLink));
	    		    startActivity(intent);
					
					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_TWITTER));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_PERISCOPE)) {
					// Built the same way as the twitter link from OWNER_PERISCOPE; unlike that
					// branch, no analytics event is logged.
					String sPeriscopeText = prefs.getString("OWNER_PERISCOPE", "");
					String sPeriscopeLink = "https://www.periscope.tv/" + sPeriscopeText;
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sPeriscopeLink));
					startActivity(intent);	
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TWITCH)) {
					String sTwitchText = prefs.getString("OWNER_TWITCH", "");
					String sTwitchLink = "https://www.twitch.tv/" + sTwitchText;
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sTwitchLink));
	    		    startActivity(intent);	
					
					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_TWITCH));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_FACEBOOK))	{
					// The "/" is added here because the preference holds only the page name. This
					// matches the "/"-prefixed title built in the adapter.
					String sFacebookText = "/" + prefs.getString("OWNER_FACEBOOK", getActivity().getResources().getString(R.string.facebook));
					String sFacebookLink = "https://www.facebook.com" + sFacebookText;
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sFacebookLink));
	    		    startActivity(intent);	
					
					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_FB));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_INSTAGRAM)) {
					String sInstagramText = "/" + prefs.getString("OWNER_INSTAGRAM", getActivity().getResources().getString(R.string.instagram));
					String sInstagramLink = "https://www.instagram.com" + sInstagramText;
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sInstagramLink));
	    		    startActivity(intent);	
					
					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_IG));
				} else if (((sOwnerPhone != null) && (moreIdentifiers.get(position).equalsIgnoreCase(MORE_CALL)))) {						
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sOwnerPhone));
						startActivity(intent);	

						CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_CALL_PHONE));
					} catch (Exception e) {
						new AlertDialog.Builder(getActivity())
						.setTitle("Not supported on this Device")
						.setMessage("Unable to call this number from this device.")
	 					.setPositiveButton("OK", null)
	 					.show();
				   }
				} else if (((sOwnerText != null) && (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TEXT)))) {
					try {
						 // ACTION_SENDTO with an "sms:" URI opens a messaging app addressed to
						 // sOwnerText. Any failure to start it shows an alert.
						 Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + sOwnerText));
						 startActivity(intent);

						CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_TEXT_PHONE));
					} catch (Exception e) {
						new AlertDialog.Builder(getActivity())
						.setTitle("Not supported on this Device")
						.setMessage("Unable to send text messages from this device.")
	 					.setPositiveButton("OK", null)
	 					.show();
				   }
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_TV)) {
					// The stream link defaults to "", so a missing preference yields an intent
					// with an empty URI.
					String sTVChannelUrl = prefs.getString("OWNER_VIDEO_STREAM_LINK", "");

					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sTVChannelUrl));
	    		    startActivity(intent);	
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_LINKS)) {
					startActivity(new Intent(getActivity(), LinksActivity.class));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_MUSIC)) {
					startActivity(new Intent(getActivity(), MusicListingActivity.class));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_MUSIC_2)) {
					// Selects the grid or the list activity from the SecondMusicTabLayout resource
					// ("grid" in any case chooses the grid). Both receive bSecondMusicTab "Y".
					boolean bShowGridView = getActivity().getResources()
							.getString(R.string.SecondMusicTabLayout)
							.equalsIgnoreCase("grid");

					if(bShowGridView)
						startActivity(new Intent(getActivity(), MusicGridActivity.class)
								.putExtra("bSecondMusicTab", "Y"));
					else 
						startActivity(new Intent(getActivity(), MusicListingActivity.class)
								.putExtra("bSecondMusicTab", "Y"));
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_VIDEOLIST)) {
					startActivity(new Intent(getActivity(), VideoChannelsListActivity.class));
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE_3)) {
					String sSiteLink = getActivity().getResources().getString(R.string.more_site_3);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sSiteLink));
					startActivity(intent);

					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_SITE));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_RADIO)) {									
					// Replaces the radio FeedAccount singleton's arrays with one-element arrays
					// that describe only the owner's stream. This discards any radio list
					// previously loaded there.
					com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
					com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
					com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
					com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);
					
					com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = "1";					
					// The title falls back to the more_row_radio resource and the stream to "".
					// The picture is the text of the radiophoto element in blogs.xml, or "" when
					// that file or element is missing.
					com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = prefs.getString("OWNER_AUDIOSTREAMNAME", getActivity().getResources().getString(R.string.more_row_radio));					
					com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = prefs.getString("OWNER_AUDIOSTREAM", "");
					com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = getHeaderFilename("radiophoto");		                                    
	                // Index 0 is the only valid selection after the arrays above were resized to
	                // one entry.
	                com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);
					
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing player activity in the task by
					// clearing the activities above it, rather than stacking a second player.
					startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
							.putExtra("accttype", "listenlive")
							.putExtra("btnBack", "Radio Stations")
							.putExtra("origin", getClass().getSimpleName())
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_SPOTIFY)) {
					// Unlike the other streaming links, the spotify link comes from the
					// OWNER_SPOTIFY preference, with the spotify resource as default.
					String sOwnerSpotify = prefs.getString("OWNER_SPOTIFY", getActivity().getResources().getString(R.string.spotify));
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
	    		    intent.setData(Uri.parse(sOwnerSpotify));
	    		    startActivity(intent);

					CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_SPOTIFY));
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_PANDORA)) {
					// The pandora, napster, tidal and apple music branches read their link
					// straight from resources. Their rows exist only when both the link and the
					// label resources are non-empty.
					String sPandoraLink = getActivity().getResources().getString(R.string.pandora);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sPandoraLink));
					startActivity(intent);
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_NAPSTER)) {
					String sPandoraLink = getActivity().getResources().getString(R.string.napster);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sPandoraLink));
					startActivity(intent);
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_TIDAL)) {
					String sPandoraLink = getActivity().getResources().getString(R.string.tidal);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sPandoraLink));
					startActivity(intent);
				} else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_APPLE_MUSIC)) {
					String sPandoraLink = getActivity().getResources().getString(R.string.applemusic);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sPandoraLink));
					startActivity(intent);
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_BLOG)) {
					// Resets the categories FeedAccount selection to the first entry before
					// opening the blog list for the configured category id and label.
					com.lorrolor.categories.FeedAccount.getInstance().setSelectionIndex(0);

					startActivity(new Intent(getActivity(), BlogsActivity.class)
							.putExtra("categoryid", getActivity().getString(R.string.more_blog_categoryid))
							.putExtra("categorytext", getActivity().getString(R.string.more_blog_text)));
				} else if (moreIdentifiers.get(position).equalsIgnoreCase(MORE_BLOG_2)) {
					// Same as the first blog row, but with the blog2 category id and label
					// resources.
					com.lorrolor.categories.FeedAccount.getInstance().setSelectionIndex(0);

					startActivity(new Intent(getActivity(), BlogsActivity.class)
							.putExtra("categoryid", getActivity().getString(R.string.more_blog2_categoryid))
							.putExtra("categorytext", getActivity().getString(R.string.more_blog2_text)));
				}
        	}
        });    
	}

	/**
	 * Scroll list to top
	 */
	public void scrollToTop() {
		((ListView) getView().findViewById(R.id.moreListView)).smoothScrollToPosition(0);
	}
	
	/**
	 * Populate the more list adapter.
	 */
	public class MoreRowAdapter extends BaseAdapter {

		/**
		 * Used for resources, the system inflater and drawable lookups while rows are built and
		 * drawn.
		 */
		private Activity activity;

	    /**
	     * Populate the more list adapter.
	     */
		public MoreRowAdapter(Activity a) {
			activity = a;

			// Shared through the static field, and taken anew from each new activity.
			if (inflater == null || inflater.getContext() != activity)
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Rows are computed only while moreTitles is null. Later adapters, including those of
			// new fragment instances, skip every preference read below, so preference changes made
			// afterwards do not alter the list in the same process.
			if (moreTitles == null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				String sTwitterText = prefs.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));
				String sFacebookText = prefs.getString("OWNER_FACEBOOK", activity.getResources().getString(R.string.facebook));
				String sInstagramText = prefs.getString("OWNER_INSTAGRAM", activity.getResources().getString(R.string.instagram));
				String sPeriscopeText = prefs.getString("OWNER_PERISCOPE", "");
				String sHomeMenuLink = prefs.getString("OWNER_HOME_MENU_URL", activity.getResources().getString(R.string.homeMenuURL));
				String sHomeMenuText = prefs.getString("OWNER_HOME_MENU_TEXT", activity.getResources().getString(R.string.homeMenuText));
				String sOwnerAudioStreamName = prefs.getString("OWNER_AUDIOSTREAMNAME", activity.getResources().getString(R.string.more_row_radio));
				String sOwnerAudioStream = prefs.getString("OWNER_AUDIOSTREAM", "");
				String sOwnerContactLabel = prefs.getString("OWNER_CONTACT_LABEL", activity.getResources().getString(R.string.contactLabel));
				String sOwnerPlaylistID = prefs.getString("OWNER_PLAYLISTID", activity.getResources().getString(R.string.playlistid));
				String sOwnerSpotify = prefs.getString("OWNER_SPOTIFY", activity.getResources().getString(R.string.spotify));
				String sOwnerSpotifyText = prefs.getString("OWNER_SPOTIFY_TEXT", activity.getResources().getString(R.string.spotifyText));
				String sOwnerTwitch = prefs.getString("OWNER_TWITCH", "");
				// Written to the enclosing fragment's field, which the links row check below
				// reads.
				sOwnerLinksLabel = prefs.getString("OWNER_LINKS_LABEL", "");

				Log.i(getClass().getSimpleName(), "sOwnerTwitter=" + sTwitterText);
				
				// Formats the social titles: a handle "band" becomes "@band" for twitter and
				// instagram and "/band" for facebook. An empty value stays empty, and its row is
				// skipped below.
				if ((sTwitterText != null) && (!sTwitterText.equals("")))
					sTwitterText = "@" + sTwitterText;
				if ((sFacebookText != null) && (!sFacebookText.equalsIgnoreCase("")))
					sFacebookText = "/" + sFacebookText;
				if ((sInstagramText != null) && (!sInstagramText.equalsIgnoreCase("")))
					sInstagramText = "@" + sInstagramText;
				
				// A missing or empty contact label falls back to the more_row_email resource.
				if ((sOwnerContactLabel == null) || sOwnerContactLabel.equalsIgnoreCase(""))
					sOwnerContactLabel = activity.getString(R.string.more_row_email);

				// The order of the add calls from here on is the order of the rows on screen.
				moreTitles = new ArrayList<String>();
				moreIcons = new ArrayList<String>();
                moreIdentifiers = new ArrayList<String>();

                // The radio row is hidden when any main tab is radio, radiolist or radiogrid. It
                // also needs both a stream URL and a stream name.
                if((!isMainTab(MORE_RADIO)) && (!isMainTab("radiolist")) && (!isMainTab("radiogrid"))) {
					if((!sOwnerAudioStream.equalsIgnoreCase("")) && (!sOwnerAudioStreamName.equalsIgnoreCase(""))) {
						moreTitles.add(sOwnerAudioStreamName);
						moreIcons.add("icon_microphone");
                        moreIdentifiers.add(MORE_RADIO);
					}
				}

				// Shown unless the bShowAbout resource is "N" in any case, and hidden when about
				// is already a main tab.
				if(!isMainTab(MORE_ABOUT)) {
					String sShowAbout = activity.getString(R.string.bShowAbout);

					if((sShowAbout != null) && (!sShowAbout.equalsIgnoreCase("N"))) {
						moreTitles.add(activity.getString(R.string.more_row_about));
						moreIcons.add("icon_info");
						moreIdentifiers.add(MORE_ABOUT);
					}
				}
				
				// Only twitter is also suppressed by a matching main tab; the facebook, instagram,
				// periscope and twitch rows depend only on their preference being non-empty.
				if((!isMainTab("twitter")) && (!sTwitterText.equalsIgnoreCase(""))) {				
					moreTitles.add(sTwitterText);
					moreIcons.add("icon_twitter");
					moreIdentifiers.add(MORE_TWITTER);
				}
				
				if ((sFacebookText != null) && (!sFacebookText.equals(""))) {
					moreTitles.add(sFacebookText);
					moreIcons.add("icon_facebook");
                    moreIdentifiers.add(MORE_FACEBOOK);
				}
					
				if ((sInstagramText != null) && (!sInstagramText.equals(""))) {
					moreTitles.add(sInstagramText);
					moreIcons.add("icon_instagram");
                    moreIdentifiers.add(MORE_INSTAGRAM);
				}
				
				if ((sPeriscopeText != null) && (!sPeriscopeText.equals(""))) {
					strPeriscopeText = "@" + sPeriscopeText;
					
					moreTitles.add(strPeriscopeText);
					moreIcons.add("icon_periscope");
                    moreIdentifiers.add(MORE_PERISCOPE);
				}
					
				if ((sOwnerTwitch != null) && (!sOwnerTwitch.equals(""))) {
					moreTitles.add(sOwnerTwitch);
					moreIcons.add("icon_twitch");
                    moreIdentifiers.add(MORE_TWITCH);
				}
				
				// Buy Music
				if (!activity.getString(R.string.buymusic).equalsIgnoreCase("")) {
					moreTitles.add(activity.getString(R.string.more_row_buy));
					moreIcons.add(activity.getString(R.string.more_row_buy_icon));
                    moreIdentifiers.add(MORE_BUY_MUSIC);
				}

				// Spotify
				if((!sOwnerSpotify.equalsIgnoreCase("")) && (!sOwnerSpotifyText.equalsIgnoreCase(""))) {
					moreTitles.add(sOwnerSpotifyText);								
					moreIcons.add("icon_spotify");
                    moreIdentifiers.add(MORE_SPOTIFY);
				}
				
				// Make a call
				sOwnerPhone = prefs.getString("OWNER_PHONE", getActivity().getResources().getString(R.string.phone));									
				if (!sOwnerPhone.equals("")) {
					if (!activity.getString(R.string.more_row_call_custom).equalsIgnoreCase(""))
						moreTitles.add(activity.getString(R.string.more_row_call_custom));
					else
						moreTitles.add(activity.getString(R.string.more_row_call) + " " + sOwnerPhone);
					
					moreIcons.add("icon_phone");
                    moreIdentifiers.add(MORE_CALL);
				}
				
				// Home Menu Link
				if (!sHomeMenuLink.equals("") && (!sHomeMenuText.equals(""))) {			
				    moreTitles.add(sHomeMenuText);
				    moreIcons.add("icon_home_menu");
                    moreIdentifiers.add(MORE_HOME_MENU);
				}
				
				// Contact Us
				boolean bShowContactLink = !activity.getString(R.string.bShowContactLink).equalsIgnoreCase("N");
				if (bShowContactLink) {
					moreTitles.add(sOwnerContactLabel);
					moreIcons.add("icon_email");
                    moreIdentifiers.add(MORE_CONTACT);
				}
				
				// Default Website
				moreTitles.add(activity.getString(R.string.more_row_site));
				moreIcons.add("icon_site");
                moreIdentifiers.add(MORE_SITE);

				// Added only when music is not already a main tab and the bMusicMoreTab resource
				// is "Y" in any case.
				if((!isMainTab("music")) && (activity.getString(R.string.bMusicMoreTab).equalsIgnoreCase("Y"))) {
					// Music Tab
					moreTitles.add(activity.getString(R.string.more_music_text));
					moreIcons.add(activity.getString(R.string.more_music_icon));
					moreIdentifiers.add(MORE_MUSIC);
				}

				// The second music row is checked against the main tab name "music2" and enabled
				// by the bSecondMusicTab resource.
				if((!isMainTab(MORE_MUSIC_2)) && (activity.getString(R.string.bSecondMusicTab).equalsIgnoreCase("Y"))) {
					// Music Tab 2
					moreTitles.add(activity.getString(R.string.SecondMusicTabName));
					moreIcons.add(activity.getString(R.string.more_music2_icon));
					moreIdentifiers.add(MORE_MUSIC_2);
				}

				// Photos
				if((!isMainTab("photos")) && (activity.getString(R.string.bPhotosTab).equalsIgnoreCase("Y"))) {
					moreTitles.add(activity.getString(R.string.more_row_photos));
					moreIcons.add("icon_photos");
					moreIdentifiers.add(MORE_PHOTOS);
				}

				// Each blog row needs both its icon and its text resource to be non-empty.
				if((!activity.getString(R.string.more_blog_icon).equalsIgnoreCase("")) && (!activity.getString(R.string.more_blog_text).equalsIgnoreCase(""))) {
					// Blog Page
					moreTitles.add(activity.getString(R.string.more_blog_text));
					moreIcons.add(activity.getString(R.string.more_blog_icon));
					moreIdentifiers.add(MORE_BLOG);
				}

				if((!activity.getString(R.string.more_blog2_icon).equalsIgnoreCase("")) && (!activity.getString(R.string.more_blog2_text).equalsIgnoreCase(""))) {
					// Blog Page 2
					moreTitles.add(activity.getString(R.string.more_blog2_text));
					moreIcons.add(activity.getString(R.string.more_blog2_icon));
					moreIdentifiers.add(MORE_BLOG_2);
				}

				// Appears only when a second site link is configured; its title and icon come from
				// the paired resources.
				if(!activity.getString(R.string.more_site_2).equalsIgnoreCase("")) {
					// Alternative Website
					moreTitles.add(activity.getString(R.string.more_site_2_text));
					moreIcons.add(activity.getString(R.string.more_site_2_icon));
					moreIdentifiers.add(MORE_SITE_2);
				}

				// Links
				if ((sOwnerLinksLabel != null) && (!sOwnerLinksLabel.equals("")) && (!isMainTab(MORE_LINKS))) {
					moreTitles.add(sOwnerLinksLabel);
					moreIcons.add("icon_links");
                    moreIdentifiers.add(MORE_LINKS);
				}

				// Text
				sOwnerText = prefs.getString("OWNER_TEXT", getActivity().getResources().getString(R.string.text));									
				if (!sOwnerText.equals("")) {
					if (!activity.getString(R.string.more_row_text_custom).equalsIgnoreCase(""))
						moreTitles.add(activity.getString(R.string.more_row_text_custom));
					else 
						moreTitles.add(activity.getString(R.string.more_row_text) + " " + sOwnerText);
					
					moreIcons.add("icon_message");
                    moreIdentifiers.add(MORE_TEXT);
				}
				
				// Videos
				if((!isMainTab("videos")) && (!isMainTab("videosgrid")) && (!isMainTab("videochannels")) && (activity.getString(R.string.bVideosTab).equalsIgnoreCase("Y"))) {
					if ((sOwnerPlaylistID != null) && (!sOwnerPlaylistID.equalsIgnoreCase(""))) {													
						moreTitles.add(activity.getString(R.string.more_row_videos));
						moreIcons.add("icon_video");
						moreIdentifiers.add(MORE_VIDEO);
					}
				}

				// Independent of the row above and using the same title and icon, so both video
				// rows can appear together and be told apart only by their action.
				if(activity.getString(R.string.bVideoListMore).equalsIgnoreCase("Y")) {
					moreTitles.add(activity.getString(R.string.more_row_videos));
					moreIcons.add("icon_video");
					moreIdentifiers.add(MORE_VIDEOLIST);
				}

				if(!activity.getString(R.string.more_site_3).equalsIgnoreCase("")) {
					// Alternative Website
					moreTitles.add(activity.getString(R.string.more_site_3_text));
					moreIcons.add(activity.getString(R.string.more_site_3_icon));
					moreIdentifiers.add(MORE_SITE_3);
				}

				// Each streaming service needs both its link and its label resource to be
				// non-empty before a row is added.
				if(!activity.getString(R.string.applemusic).equalsIgnoreCase("")) {
					if(!activity.getString(R.string.applemusicText).equalsIgnoreCase("")) {
						moreTitles.add(activity.getString(R.string.applemusicText));
						moreIcons.add("icon_applemusic");
						moreIdentifiers.add(MORE_APPLE_MUSIC);
					}
				}

				if(!activity.getString(R.string.napster).equalsIgnoreCase("")) {
					if(!activity.getString(R.string.napsterText).equalsIgnoreCase("")) {
						moreTitles.add(activity.getString(R.string.napsterText));
						moreIcons.add("icon_napster");
						moreIdentifiers.add(MORE_NAPSTER);
					}
				}

				if(!activity.getString(R.string.pandora).equalsIgnoreCase("")) {
					if(!activity.getString(R.string.pandoraText).equalsIgnoreCase("")) {
						moreTitles.add(activity.getString(R.string.pandoraText));
						moreIcons.add("icon_pandora");
						moreIdentifiers.add(MORE_PANDORA);
					}
				}

				if(!activity.getString(R.string.tidal).equalsIgnoreCase("")) {
					if(!activity.getString(R.string.tidalText).equalsIgnoreCase("")) {
						moreTitles.add(activity.getString(R.string.tidalText));
						moreIcons.add("icon_tidal");
						moreIdentifiers.add(MORE_TIDAL);
					}
				}
			}
		}

		@Override
		public int getCount() {
			// Reads the static list, so every adapter instance reports the same count.
			return moreTitles.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than row data; the click listener reads the
			// static lists directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;

			if (parent != null) {
				// Inflates a fresh row for every call, filling its text and icon from the lists at
				// this position.
				vi = inflater.inflate(R.layout.more_row, parent, false);

				TextView tv = (TextView) vi.findViewById(R.id.rowTextView);
				tv.setText(moreTitles.get(position));
				ImageView iv = (ImageView) vi.findViewById(R.id.rowIconView);
				// Icon names are resolved to drawable ids by name at runtime, so each name added
				// in the constructor must match a drawable in the app package. A name with no
				// match gives id 0, which the drawable lookup cannot load.
				int resID = activity.getResources().getIdentifier(moreIcons.get(position), "drawable", getActivity().getPackageName());
				iv.setImageDrawable(ContextCompat.getDrawable(getActivity(), resID));

				// Applies the dark theme per row as well, because the list's black background
				// alone would not color the row text or row backgrounds.
				if(bDarkTheme) {
					tv.setTextColor(Color.WHITE);
					vi.setBackgroundColor(Color.BLACK);
				}
			}

			return vi;
		}
	}
	
	/**
	 * Sends the recipient as a one-element array under EXTRA_EMAIL, or an empty string when the
	 * recipient is empty. The message/rfc822 type, wrapped in a chooser, lets the user pick a mail
	 * app each time.
	 */
	private void sendEmail(String recipient, String subject, String messageBody) {
		Intent testIntent = new Intent(Intent.ACTION_SEND);
		
		if (!recipient.equals(""))
			testIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
		else 
			testIntent.putExtra(Intent.EXTRA_EMAIL, "");
		
		testIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    testIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
	    testIntent.setType("message/rfc822");

	    startActivity(Intent.createChooser(testIntent, "Send email..."));     
	}

	/**
	 * First compares each of TAB1 to TAB4 with sTabName, ignoring case. If none match, each slot
	 * whose preference is empty falls back to its tab1 to tab4 resource. For example, TAB2 unset
	 * with tab2 "music" makes isMainTab("music") true, but a TAB1 of "photos" hides whatever tab1
	 * resource that slot has.
	 */
	private boolean isMainTab(String sTabName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sPref1 = prefs.getString("TAB1", "");
		String sPref2 = prefs.getString("TAB2", "");
		String sPref3 = prefs.getString("TAB3", "");
		String sPref4 = prefs.getString("TAB4", "");

		if((sPref1 != null) && (sPref1.equalsIgnoreCase(sTabName)))
			return true;
		else if((sPref2 != null) && (sPref2.equalsIgnoreCase(sTabName)))
			return true;
		else if((sPref3 != null) && (sPref3.equalsIgnoreCase(sTabName)))
			return true;
		else if((sPref4 != null) && (sPref4.equalsIgnoreCase(sTabName)))
			return true;
		else {	// Fall back to the default tab when no tab preference is set
			if((sPref1 != null) && (sPref1.equalsIgnoreCase("")) &&
				(getActivity().getResources().getString(R.string.tab1).equalsIgnoreCase(sTabName)))
				return true;
			else if((sPref2 != null) && (sPref2.equalsIgnoreCase("")) &&
					(getActivity().getResources().getString(R.string.tab2).equalsIgnoreCase(sTabName)))
				return true;
			else if((sPref3 != null) && (sPref3.equalsIgnoreCase("")) &&
					(getActivity().getResources().getString(R.string.tab3).equalsIgnoreCase(sTabName)))
				return true;
			else if((sPref4 != null) && (sPref4.equalsIgnoreCase("")) &&
					(getActivity().getResources().getString(R.string.tab4).equalsIgnoreCase(sTabName)))
				return true;
		}

		return false;
	}

	/**
	 * Get the header filename from blogs.xml
	 *
	 * @return the text of the matching element, or an empty string if none is found
	 */
	private String getHeaderFilename(String headerName) {
		// Stays "" when blogs.xml is absent or unreadable, which makes the method return "".
		String sBlogsXML = "";

		try {
			// Reads blogs.xml from the app's private files directory only if it exists, so a
			// missing file takes no exception path.
			if (getActivity().getFileStreamPath("blogs.xml").exists()) {
				FileInputStream fin = getActivity().openFileInput("blogs.xml");
				BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
				StringBuffer sbuffer = new StringBuffer();

				try {
				while (true) {
					String sLine = reader.readLine();

					if (sLine == null)
						break;

					// readLine strips line endings, so a newline is added back to keep the XML
					// text intact for the parser.
					sbuffer.append(sLine + "\n");
				}
				} finally {
					// Closing the outer reader also closes the wrapped file stream, even when a
					// read throws.
					reader.close();
				}
				sBlogsXML = sbuffer.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if((sBlogsXML != null) && (!sBlogsXML.equalsIgnoreCase(""))) {
			try	{
				// Parse raw XML
				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser myparser = xmlFactoryObject.newPullParser();
				// With namespace processing off, getName returns the raw tag text, so headerName
				// must match the tag exactly as written, apart from case.
				myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				myparser.setInput(new StringReader(sBlogsXML));

				int event = myparser.getEventType();
				String itemName = "";

				// Text events have no name, so itemName keeps the last start or end tag seen and
				// any text is credited to it. The first non-whitespace text under a tag equal to
				// headerName is returned; for example <radiophoto>pic.png</radiophoto> gives
				// "pic.png".
				while (event != XmlPullParser.END_DOCUMENT) {
					String name = myparser.getName();
					if(name != null)
						itemName = name;

					if((event == XmlPullParser.TEXT) && itemName.equalsIgnoreCase(headerName) && !myparser.isWhitespace()) {
						// Text body equals image name
						Log.v(getClass().getSimpleName(), "Found Header so Return it: " + myparser.getText());
						return myparser.getText();
					}

					event = myparser.next();
				}

				// No matching element was found; control falls through to the empty-string return
				// below.
				Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// The empty string is the result for a missing file, a read or parse error, or no matching
		// element.
		return "";
	}
}

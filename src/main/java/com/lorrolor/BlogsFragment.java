/*
 * Shows a tab's list of blog posts and keeps it current. LoadCachedFilesTask parses the cached
 * blogs.xml off the main thread, and refresh() fetches a new feed through RetrieveBlogsXML, which
 * calls finishedBlogsXML. setFeedItems copies each result into the FeedAccount singleton arrays
 * and binds a new BlogsListingRowAdapter, whose optional live-event row and survey row come before
 * the posts. The event row is driven by a chain: LiveEventTask feeds retrieveIAP, which binds the
 * billing service and runs QueryBillingTask, which ends in queryComplete. The itemIAP map, the
 * flags bLiveEventNow and bPurchasedIAP, and mEventTimer hold the event state that the adapter,
 * the timer task and the click handler share.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.liveevent.LiveEventTask;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.util.ControlValues;
import com.surveymonkey.SurveyActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the swipe-refresh layout, for list clicks and for three background
 * tasks, so each task's result comes back through one of the overridden callbacks below.
 */
public class BlogsFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, LiveEventTask.LiveEventDelegate,
        QueryBillingTask.QueryBillingDelegate, RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

    /**
     * One inflater shared by every adapter this fragment creates; an adapter replaces it when it
     * belongs to a different activity.
     */
    private LayoutInflater inflater=null;
    private String mURL_XML_LatestID = null;

    /**
     * Category passed to RetrieveBlogsXML for both fetching and parsing; when empty,
     * onPageSelected logs the GA_BLOGS screen instead of GA_BLOGS2.
     */
    private String strCategoryID = "";
    /**
     * Takes first priority as the action bar title in onPageSelected.
     */
    private String strCategory = "";
    private String title = "";

    private int latestblogid = 0;

    private boolean bFirstTab = false;  //was this the first created fragment?
    /**
     * When true, every onPageSelected reloads the cache, because another blogs tab may have
     * overwritten the shared FeedAccount arrays.
     */
    private boolean bMultipleBlogs = false;
    /**
     * Reset to true in onCreateView and cleared after the first tab's initial load.
     */
    private boolean bFirstLoad = true;
    /**
     * Survey code and row text; each adapter constructor reloads both from preferences, and the
     * survey row needs both to be non-empty.
     */
    private String sOwnerSurvey = "";
    private String sOwnerSurveyText = "";
    /**
     * Used as the header text of the featured first row in place of the BLOG_TITLE preference; set
     * by the position constructor and by setCategory.
     */
    private String titleOverride = "";
    /**
     * Design chosen when the view was built: "1" for large picture, "2" for spaced, anything else
     * for the default; finishedBlogsXML compares it with the current preference to detect a
     * change.
     */
    private String strOwnerDesignBlogs;
    /**
     * Second choice for the action bar title, used only when strCategory is empty.
     */
    private String strActionBarTitle = null;

    private ProgressBar loadingBar;
    private ListView itemsListView;
    private Button requestButton;
    /**
     * Created once on first selection or first feed result, then only resumed, paused, made
     * visible or destroyed.
     */
    private LoadBannerTask bannerAd;

    /**
     * Activity captured at view creation and used by refresh as a fallback while getActivity()
     * returns null.
     */
    private Activity mainActivity = null;
    /**
     * Lets the anonymous ServiceConnection pass this fragment as QueryBillingTask's delegate,
     * since "this" there refers to the connection.
     */
    private final BlogsFragment activity = this;
    private IInAppBillingService mService;
    /**
     * Event fields from LiveEventTask, later extended with event_name, event_desc, event_price and
     * event_purchased; a non-null map also means handleLiveEvent has already run its query.
     */
    private Map<String, String> itemIAP;
    /**
     * Set when billing reports response code 2 or when the splash activity returns "launchEvent";
     * an event row tap launches the stream only if this is set.
     */
    private boolean bPurchasedIAP = false;
    /**
     * Cached result of LiveEventTask.isEventLive; it changes the event row's second line and gates
     * promptEvent and the notification.
     */
    private boolean bLiveEventNow = false;
    /**
     * At most one pending timer, which fires at the event start or end; replaced on each
     * scheduleEventRefresh and cancelled in onDestroy.
     */
    private Timer mEventTimer = null;
    public static final int NOTIFICATION_ID_LIVE_EVENT = 50;
    private static final int SURVEY_REQUEST = 951;

    private int iSelected;      // Which of the tabs selected

    /**
     * Set from the bDarkTheme string resource; rows then get white titles on black.
     */
    private boolean bDarkTheme = false;

    /**
     * Leaves the defaults: not the first tab, empty category, tab index 0.
     */
    public BlogsFragment() {super();}

    /**
     * Creates the fragment for the default feed; a first tab starts loading as soon as its view is
     * created.
     */
    public BlogsFragment(boolean firstTab){
        iSelected = 0;
        bFirstTab = firstTab;
    }

    /**
     * Takes the category id and title at iPosition from the categories FeedAccount arrays, so
     * iPosition must be a valid index into both.
     */
    public BlogsFragment(boolean firstTab, int iPosition){
        iSelected = iPosition;
        bFirstTab = firstTab;
        strCategoryID = com.lorrolor.categories.FeedAccount.getInstance().getItemIDArray()[iSelected];
        titleOverride = com.lorrolor.categories.FeedAccount.getInstance().getTitleArray()[iSelected];
    }


    /**
     * Chooses the layout from the saved design, wires the optional song-request and donate
     * buttons, the dark theme and pull-to-refresh. Only the first tab loads data here; other tabs
     * wait for onPageSelected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mURL_XML_LatestID = prefs.getString("URL_GETLATESTBLOGID", "");
        Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
        strOwnerDesignBlogs = prefs.getString("OWNER_DESIGN_BLOGS", "");
        Log.v(getClass().getSimpleName(), "Owner Design Blogs:" + strOwnerDesignBlogs);
        View view;
        // For example, a saved value of "2" inflates blogs_list_spaced, while an empty or unknown
        // value falls back to blogs_list.
        switch (strOwnerDesignBlogs) {
            case "1":  //Large Picture
                view = inflater.inflate(R.layout.blogs_list_largepic, container, false);
                break;
            case "2":  //Spaced Blogs
                view = inflater.inflate(R.layout.blogs_list_spaced, container, false);
                break;
            default:  //Default Design
                view = inflater.inflate(R.layout.blogs_list, container, false);
                break;
        }

        super.onCreateView(inflater, container, savedInstanceState);

        bFirstLoad = true;
        // Read once per view creation, so a tab change in preferences takes effect the next time
        // the view is built.
        bMultipleBlogs = isMultipleBlogs();

        // Get reference to the ListView component
        loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
        itemsListView = (ListView) view.findViewById(R.id.listView);
        requestButton = (Button) view.findViewById(R.id.requestButtonLarge);
        // The large request button appears only when song requests are "Y" (case ignored), the
        // design is "1" and ControlValues allows the button on the blogs list.
        if (prefs.getString("OWNER_SONG_REQUESTS", "").equalsIgnoreCase("Y")) {
            String sDesign = prefs.getString("OWNER_SONG_REQUESTS_DESIGN", "0");
            if (sDesign.equals("1") && ControlValues.INSTANCE.getCanBlogsShowRequestButton()) {  //Blogs List Button
                String color = prefs.getString("OWNER_SONG_REQUESTS_COLOR", "");
                String text = prefs.getString("OWNER_SONG_REQUESTS_TEXT", "");
                if (!text.isEmpty()) requestButton.setText(text);
                if (!color.isEmpty()) {
                    // The stored color has no leading '#', so "FF8800" becomes "#FF8800";
                    // Color.parseColor throws IllegalArgumentException on a malformed value.
                    color = "#" + color;
                    requestButton.setBackgroundColor(Color.parseColor(color));
                }
                requestButton.setVisibility(View.VISIBLE);

                requestButton.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), SongRequestActivity.class);
                    startActivity(intent);
                });
            }
        }
        //Donate Button
        Button btnDonate = (Button)view.findViewById(R.id.btnDonate);
        // Only some layouts contain the donate button, so it may be missing.
        if (btnDonate != null){
            btnDonate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), DonationActivity.class));
                }
            });
        }


        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }

        SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)view.findViewById(R.id.ptr_layout);
        ptrLayout.setOnRefreshListener(this);

        // The first tab calls onPageSelected itself, with bFirstLoad still true so the cache is
        // loaded, then clears the flag.
        if (bFirstTab) {
            onPageSelected();        //call to load first page
            bFirstLoad = false;
        }

        return view;
    }

    /**
     * Loads the cached list when needed and sets the action bar title, in the order category, then
     * strActionBarTitle, then the app name. It also starts the live-event query, ensures the
     * banner and logs the screen to analytics.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Runs on the first selection, or on every selection when several blog tabs share the
        // FeedAccount arrays.
        if (bFirstLoad || bMultipleBlogs) new LoadCachedFilesTask(this).execute(); //Execute async to keep the main thread free

        if (strCategory != null && !strCategory.equalsIgnoreCase(""))
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(strCategory);
        else if (strActionBarTitle != null && !strActionBarTitle.equalsIgnoreCase(""))
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(strActionBarTitle);
        else
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        // Does nothing if the feature is off or itemIAP is already set, so repeated selections
        // don't query the event again.
        handleLiveEvent();

        // Load Ad
        if (bannerAd == null) {
            //Pass the Activity and Class over to the LoadBannerTask class
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else
            bannerAd.makeSureAdViewIsVisible();

        //GA
        int GA_screen = R.string.GA_BLOGS;
        // Any non-empty category id switches the analytics screen name to GA_BLOGS2.
        if (!strCategoryID.equalsIgnoreCase(""))
            GA_screen = R.string.GA_BLOGS2;
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(GA_screen));
    }

    @Override
    public void onPause() {
        if (bannerAd != null) bannerAd.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending event timer here keeps it from calling refresh and promptEvent
        // after the fragment is gone.
        if (mEventTimer != null) {
            mEventTimer.cancel();
            mEventTimer = null;
        }
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (bannerAd != null) bannerAd.onResume();
        super.onResume();
    }

    /**
     * Pull-to-refresh handler; the list stays disabled until setFeedItems or finishedBlogsXML
     * enables it again.
     */
    @Override
    public void onRefresh() {
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);
        new RetrieveBlogsXML(getActivity(), this, strCategoryID).execute("");
    }

    /**
     * Same as refresh(), with a View parameter to match a click-handler signature.
     */
    public void refresh(View view)
    {
        refresh();
    }

    /**
     * Can run from a timer, a posted runnable or a billing callback, so each view is null-checked
     * and any failure while showing the spinner is only logged before the fetch starts.
     */
    public void refresh() {
        //Display the progressBar of loading contents. And disable the listItems so the user cant' click it yet.
        try {
            if (getView() != null)
                ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(true);
            if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
            if (itemsListView != null) itemsListView.setEnabled(false);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        Activity act =  getActivity();
        // getActivity() is null while detached, for example when the event timer calls refresh;
        // mainActivity, the activity that last showed this fragment, is used as the fallback.
        if (act == null) act = mainActivity;  //Need a non-null activity
        new RetrieveBlogsXML(act, this, strCategoryID).execute("");
    }

    /**
     * Callback from RetrieveBlogsXML. If the design preference changed since the view was built,
     * the fragment is recreated instead of being filled; otherwise the list is handed to
     * setFeedItems, where null means a network failure.
     */
    @Override
    public void finishedBlogsXML(List<Map<String, String>> blogsFeed) {
        String designBlogs = "";
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            designBlogs = sharedPreferences.getString("OWNER_DESIGN_BLOGS", "");  //Retrieve the current Blogs Design
            Log.v(getClass().getSimpleName(), "Owner Current Design:" + designBlogs);
        }
        //If the designBlogs changed, replace the fragment so that the correct xml layout can be loaded
        if (strOwnerDesignBlogs != null && !strOwnerDesignBlogs.equalsIgnoreCase(designBlogs)) {
            if (getActivity() != null) {
                loadingBar.setVisibility(View.INVISIBLE);
                itemsListView.setEnabled(true);
                if (getView() != null) {
                    try {
                        ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Detaching and reattaching in one transaction rebuilds the view, so onCreateView
                // reads OWNER_DESIGN_BLOGS again and inflates the matching layout.
                if (!isDetached())
                    getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
            }
        } else {
            setFeedItems(blogsFeed);
            // Load Ad
            if (bannerAd == null) {
                //Pass the Activity and Class over to the LoadBannerTask class
                bannerAd = new LoadBannerTask(getActivity(), this);
                bannerAd.execute();
            }
        }
    }

    /**
     * A null list shows a network error and rebinds the list to whatever FeedAccount already
     * holds. Otherwise the arrays are replaced with new ones sized to the list and filled field by
     * field before a new adapter is bound.
     */
    public void setFeedItems(List<Map<String, String>> list) {
        if (list == null) {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity(),
                        android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Network Error")
                        .setMessage("Failed to connect to network. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();


                loadingBar.setVisibility(View.INVISIBLE);
                itemsListView.setEnabled(true);
                if (getView()!=null) {
                    try {
                        ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                if (getView() != null) {
                    // Rebinding keeps earlier posts visible and still lets the event and survey
                    // rows show after a failed fetch.
                    BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
                    ListView listView = (ListView)getView().findViewById(R.id.listView);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(this);
                }
            }
        } else {

            // With an empty list every array has length 0, so the adapter shows only the event and
            // survey rows, if any.
            int size = list.size();

            // The arrays are replaced, not cleared, because each adapter keeps references to the
            // arrays it saw at construction; a new adapter must be created to show the new ones.
            FeedAccount.getInstance().setItemIDArray(new String[size]);
            FeedAccount.getInstance().setTitleArray(new String[size]);
            FeedAccount.getInstance().setLinkArray(new String[size]);
            FeedAccount.getInstance().setDateArray(new String[size]);
            FeedAccount.getInstance().setDescriptionArray(new String[size]);
            FeedAccount.getInstance().setPicArray(new String[size]);

            for (int i = 0; i < size; i++) {
                Map<String, String> map = list.get(i);
                FeedAccount.getInstance().getItemIDArray()[i] = map.get("blogid");
                FeedAccount.getInstance().getTitleArray()[i] = map.get("title");
                FeedAccount.getInstance().getLinkArray()[i] = map.get("link");
                FeedAccount.getInstance().getDateArray()[i] = map.get("pubDate");
                FeedAccount.getInstance().getDescriptionArray()[i] = map.get("description");

                // A missing or empty image becomes "", which makes getView hide the thumbnail
                // frame; otherwise the file name is appended to a fixed image base URL.
                if (map.get("image") != null && !map.get("image").equalsIgnoreCase(""))
                    FeedAccount.getInstance().getPicArray()[i] = "https://www.media-host.example/images/" + map.get("image");
                else
                    FeedAccount.getInstance().getPicArray()[i] = "";
            }

            // Both the list found in the current view and itemsListView get the new adapter and
            // this click listener; only itemsListView is re-enabled here.
            if (getView() != null) {
                BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
                ListView listView = (ListView) getView().findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);

                if (itemsListView != null) {
                    itemsListView.setAdapter(adapter);
                    itemsListView.setOnItemClickListener(this);
                    itemsListView.setEnabled(true);
                }
            }

            if (loadingBar != null)
                loadingBar.setVisibility(View.INVISIBLE);

            // Stops the pull-to-refresh spinner started by a swipe or by refresh().
            if (getView() != null) {
                ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
            }
        }
    }

    /**
     * Maps a tapped row to the event row, the survey row or a post index, then opens BlogActivity
     * with that index stored as both selection and current index. Taps are ignored while no posts
     * are loaded, the event and survey rows included.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (FeedAccount.getInstance().getItemIDArray() == null || FeedAccount.getInstance().getItemIDArray().length == 0) return;

        // Row order must match BlogsListingRowAdapter.getView: event row first, then survey row,
        // then blogs. Each shown extra row shifts position down by one, e.g. with both rows shown,
        // list position 2 maps to blog index 0. The rows are those that the list's adapter shows.
        BlogsListingRowAdapter rows = (BlogsListingRowAdapter) parent.getAdapter();
        if (rows.bShowEvent) {
            position--;
            if (position == -1) {
                // The stream opens directly only when the event is live and bought; in every other
                // case the splash screen shows it or offers the purchase.
                if (LiveEventTask.isEventLive(itemIAP)) {
                    if (bPurchasedIAP) launchEvent();
                    else
                        showSplash();
                } else
                    showSplash();
                return;
            }
        }

        if (rows.bShowSurvey) {
            position--;
            if (position == -1) {
                launchSurvey();
                return;
            }
        }

        Log.v(getClass().getSimpleName(), "Blog ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
        Log.v(getClass().getSimpleName(), "Title: " + FeedAccount.getInstance().getTitleArray()[position]);
        Log.v(getClass().getSimpleName(), "Date/Time: " + FeedAccount.getInstance().getDateArray()[position]);
        FeedAccount.getInstance().setSelectionIndex(position);
        FeedAccount.getInstance().setCurrentIndex(position); //Set currentIndex with the position of the selected blog.
        Intent i = new Intent(getActivity(), BlogActivity.class);
        startActivity(i);
    }

    /**
     * Used to jump back to the first row, for example when the tab is selected again.
     */
    public void scrollToTop() {
        if (itemsListView != null) itemsListView.smoothScrollToPosition(0);
    }

    public void setCategoryId(String cat){
        strCategoryID = cat;
    }

    public void setActionBarTitle(String title) {
        strActionBarTitle = title;
    }

    public String getCategoryId() {
        return strCategoryID;
    }

    /**
     * Also sets titleOverride, so the featured row's header shows the category name.
     */
    public void setCategory(String cat){
        strCategory = cat;
        titleOverride = cat;
    }

    public String getCategory() {
        return strCategory;
    }

    /*
     * Parse Shared Preferences and determine if there is a categories tab or more than one blogs tab
     *
     * @return true if a categories tab exists or more than one blogs tab exists
     */
    private boolean isMultipleBlogs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Each TABn preference overrides the matching tab resource, which counts only when the
        // preference is empty. For example, TAB1 empty with tab1 "blogs" and TAB2 "blogs2" gives a
        // count of 2, so the result is true.
        int iTabCount = 0;

        String sTab1 = prefs.getString("TAB1", "");
        String sTab2 = prefs.getString("TAB2", "");
        String sTab3 = prefs.getString("TAB3", "");
        String sTab4 = prefs.getString("TAB4", "");
        String sTab5 = prefs.getString("TAB5", "");

        // A categories first tab, from preferences or from the resource when the preference is
        // empty, counts as multiple blogs at once.
        if (sTab1.equals("categories")) return true;
        if (getResources().getString(R.string.tab1).equals("categories") && sTab1.equalsIgnoreCase("")) return true;

        if (sTab1.startsWith("blogs") ||
                (getResources().getString(R.string.tab1).startsWith("blogs") && sTab1.equalsIgnoreCase("")))
            iTabCount++;
        if (sTab2.startsWith("blogs") ||
                (getResources().getString(R.string.tab2).startsWith("blogs") && sTab2.equalsIgnoreCase("")))
            iTabCount++;
        if (sTab3.startsWith("blogs") ||
                (getResources().getString(R.string.tab3).startsWith("blogs") && sTab3.equalsIgnoreCase("")))
            iTabCount++;
        if (sTab4.startsWith("blogs") ||
                (getResources().getString(R.string.tab4).startsWith("blogs") && sTab4.equalsIgnoreCase("")))
            iTabCount++;
        if (sTab5.startsWith("blogs") ||
                (getResources().getString(R.string.tab5).startsWith("blogs") && sTab5.equalsIgnoreCase("")))
            iTabCount++;

        return (iTabCount > 1);
    }

    //In App Purchases

    private void handleLiveEvent() {
        // The whole live-event chain is turned off unless the bLiveEvent resource is "Y".
        if (!getResources().getString(R.string.bLiveEvent).equalsIgnoreCase("Y")) return;
        if (itemIAP != null) return; //we already queried the Event information

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String url = prefs.getString("OWNER_LIVE_EVENT", "");
        // Without an owner URL, the resource template is used with its USERID and USERNAME
        // placeholders filled from resources.
        if (url == null || url.equalsIgnoreCase("")) {
            url = new String(getResources().getString(R.string.url_getLiveEvents));
            url = url.replace("USERID", getResources().getString(R.string.userid));
            url = url.replace("USERNAME", getResources().getString(R.string.username));
        }
        Log.v(getClass().getSimpleName(), "Live Event RSS URL: " + url);
        // The task returns the event map through retrieveIAP.
        new LiveEventTask(this).execute(url);
    }

    /**
     * Stores the event map and binds the store's billing service; work continues in
     * mServiceConn.onServiceConnected, then in queryComplete.
     */
    @Override
    public void retrieveIAP(Map<String, String> itemIAP) {
        this.itemIAP = itemIAP;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connect, wraps the binder and starts QueryBillingTask for the item's "id"; on disconnect,
     * drops the service reference.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            String itemID = itemIAP.get("id");
            new QueryBillingTask(activity).execute(
                    new BillingParameters(itemID, getActivity().getPackageName(), mService));
        }
    };

    /**
     * Unbinds the billing service, then needs title, description and price in the JSON, returning
     * early if any is missing. It copies them into itemIAP, refreshes so the adapter builds the
     * event row, and treats response code 2 as already purchased.
     */
    @Override
    public void queryComplete(Integer responseCode, JSONObject json) {
        if (mServiceConn != null) {
            getActivity().unbindService(mServiceConn);
        }
        if (json == null) {
            Log.i(getClass().getSimpleName(), "ERROR: json was null in queryComplete");
            return;
        }

        try {
            if (!json.has("title")) {
                Log.i(getClass().getSimpleName(), "ERROR: json doesn't have TITLE ");
                return;
            }
            if (!json.has("description")) {
                Log.i(getClass().getSimpleName(), "ERROR: json doesn't have DESCRIPTION ");
                return;
            }
            if (!json.has("price")) {
                Log.i(getClass().getSimpleName(), "ERROR: json doesn't have PRICE ");
                return;
            }

            // Keeps the text before the first '(', so "Concert (Unavailable)" becomes "Concert "
            // with its trailing space.
            String[] dash = json.getString("title").split("[\\(]");  //we don't want "(Unavailable...)
            itemIAP.put("event_name", dash[0]);
            itemIAP.put("event_desc", json.getString("description"));
            itemIAP.put("event_price", json.getString("price"));

            // The refresh is asynchronous, so the adapter it builds sees event_name and the flag
            // values set just below.
            refresh();

            boolean bEventNow = LiveEventTask.isEventLive(itemIAP);
            if (bEventNow) bLiveEventNow = true;    //It is live event now

            //Code 2 means already purchased
            if (responseCode == 2) {
                Log.i(getClass().getSimpleName(), "Event has already been purchased");
                bPurchasedIAP = true;
                itemIAP.put("event_purchased", "Y");
                // A live, bought event prompts to listen; a live, unbought event opens the
                // purchase splash instead.
                if (bEventNow) promptEvent();
            } else {
                if (bEventNow) showSplash();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens LiveEventActivity with every event field under request code 1; onActivityResult
     * handles its "launchEvent" reply.
     */
    private void showSplash() {
        if (itemIAP == null) {
            return;
        }
        Intent intent = (new Intent(getActivity(), LiveEventActivity.class))
                .putExtra("id", itemIAP.get("id"))
                .putExtra("event_name", itemIAP.get("event_name"))
                .putExtra("event_desc", itemIAP.get("event_desc"))
                .putExtra("event_pic", itemIAP.get("event_pic"))
                .putExtra("event_background", itemIAP.get("event_background"))
                .putExtra("event_text_color", itemIAP.get("event_text_color"))
                .putExtra("event_price", itemIAP.get("event_price"))
                .putExtra("event_url", itemIAP.get("event_url"))
                .putExtra("event_start", itemIAP.get("event_start"))
                .putExtra("event_end", itemIAP.get("event_end"))
                .putExtra("event_purchased", itemIAP.get("event_purchased"));
        startActivityForResult(intent, 1);
    }

    /**
     * Asks whether to start the stream, only when the event is live; "Yes" calls launchEvent and
     * "No" closes the dialog.
     */
    private void promptEvent() {
        if (itemIAP == null) {
            return;
        }
        if (!bLiveEventNow) return;     //The event is not live
        AlertDialog.Builder builder;
        // The Material alert theme is used only on Lollipop and later; older versions get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(itemIAP.get("event_name"))
                .setMessage("Would you like to listen to the event?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchEvent();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Just dismiss the dialog
                    }
                })
                .show();
    }

    /**
     * Handles only request code 1 with RESULT_OK and returned data, where the "function" extra
     * names the action. "launchEvent" marks the event bought, rechecks whether it is live,
     * refreshes the list and starts the stream if it is live.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Log.i(getClass().getSimpleName(), "Returned from Activity with Intent");
                    String functionToExecute = data.getExtras().getString("function");
                    switch (functionToExecute) {
                        case "launchEvent":
                            bPurchasedIAP = true;
                            itemIAP.put("event_purchased", "Y");
                            bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
                            refresh();
                            if (bLiveEventNow) launchEvent();
                            break;

                        default:
                            Log.i(getClass().getSimpleName(), "NO FUNCTION DEFINED for onActivityResult");
                            break;
                    }
                }
            }
        }

    }

    /**
     * Replaces the radio FeedAccount arrays with a single entry for the event stream, selects it,
     * and opens MusicPlayerActivity in "listenlive" mode, with FLAG_ACTIVITY_CLEAR_TOP clearing
     * activities above an existing player instance.
     */
    public void launchEvent() {
        if (itemIAP == null) {
            return;
        }

        com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
        com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
        com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
        com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);

        com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = itemIAP.get("id");
        com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = itemIAP.get("event_name");
        com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = itemIAP.get("event_url");
        com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = itemIAP.get("event_pic");
        com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);

        Intent intent = (new Intent(getActivity(), MusicPlayerActivity.class))
                .putExtra("accttype", "listenlive")
                .putExtra("btnBack", getResources().getString(R.string.liveEvent))
                .putExtra("origin", getClass().getSimpleName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The event row shows while event_name is non-empty and LiveEventTask reports the event has
     * not ended; any exception from that check hides the row.
     */
    private boolean showLiveEventRow() {
        //Live Event
        boolean bShowEvent = false;
        try {
            if (itemIAP != null) {
                if (itemIAP.get("event_name") != null && !itemIAP.get("event_name").equalsIgnoreCase("")) {
                    bShowEvent = true;
                    if (LiveEventTask.hasEventEnded(itemIAP)) bShowEvent = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bShowEvent;
    }

    /**
     * Fires once at the scheduled time and rechecks the live state on the main thread. It keeps
     * the timer that was in mEventTimer when the task was created, so the task must be built after
     * its Timer is stored there.
     */
    private class EventTimerTask extends TimerTask {
        private final Timer timer = mEventTimer;

        @Override
        public void run() {
            Log.i(getClass().getSimpleName(), "EventTimerTask - Run at " + (new Date()));
            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // Clears the field only if it still holds this task's timer, so a newer timer
                    // scheduled in the meantime is kept.
                    if (mEventTimer == timer) mEventTimer = null;
                    bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
                    refresh();
                    promptEvent();
                    if(bLiveEventNow) notifyLiveEvent();
                }
            });

            // Runs on the timer thread after the posted work is queued; cancelling ends that
            // thread, because each timer carries one task.
            timer.cancel();   //Terminate the timer thread
        }
    }

    /**
     * Replaces any pending timer with one for the given time, parsed strictly as "EEE, d MMM yyyy
     * HH:mm:ss z" in US English. java.util.Timer runs a task with a past date at once, and a parse
     * failure is only logged.
     */
    private void scheduleEventRefresh(String date) {
        try {
            if (mEventTimer != null) {
                mEventTimer.cancel();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            dateFormat.setLenient(false);
            Date eventDate = dateFormat.parse(date);
            mEventTimer = new Timer();
            EventTimerTask timerTask = new EventTimerTask();
            mEventTimer.schedule(timerTask, eventDate);
            Log.i(getClass().getSimpleName(), "Schedule Event Refresh for " + eventDate.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a "Listen Now" notification on the "liveevent" channel that opens MainActivity as a
     * launcher would; the fixed ID makes a later notice replace an earlier one.
     */
    private void notifyLiveEvent() {
        if (itemIAP == null) {
            return;
        }
        String sMessage = itemIAP.get("event_name");
        Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
        Notification not = new Notification.Builder(getActivity(), "liveevent")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(sMessage)
                .setContentText("Listen Now")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(contentIntent)
                .setSubText(getResources().getString(R.string.app_name))
                .build();
        final NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID_LIVE_EVENT, not);
    }

    //Survey
    private void launchSurvey() {
        // Started from the hosting activity, whose onActivityResult takes the survey's result
        getActivity().startActivityForResult(new Intent(getActivity(), SurveyActivity.class).putExtra(SurveyActivity.SURVEY_CODE, sOwnerSurvey), SURVEY_REQUEST);
    }
    
    /**
     * The survey row needs both the survey code and its display text to be non-empty.
     */
    private boolean showSurveyRow() {
        //Blog Survey
        boolean bShowSurvey = false;

        try {
            if (sOwnerSurvey != null && !sOwnerSurvey.equalsIgnoreCase("")) {
                if (sOwnerSurveyText != null && !sOwnerSurveyText.equalsIgnoreCase("")) bShowSurvey = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bShowSurvey;
    }

    /**
     * Builds rows in order: the optional event row, the optional survey row, then one row per
     * post. It takes the FeedAccount arrays as they are at construction; onItemClick must apply
     * the same row offsets.
     */
    public class BlogsListingRowAdapter extends BaseAdapter {
        private Activity activity;
        private boolean bShowEvent = false;  //Show Live Event row
        private boolean bShowSurvey = false;  //Show Survey row

        private String[] titleArray, dateArray, imageURLArray;

        public BlogsListingRowAdapter(Activity a) {
            activity = a;
            titleArray = FeedAccount.getInstance().getTitleArray();
            dateArray = FeedAccount.getInstance().getDateArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();

            bShowEvent = showLiveEventRow();
            // The survey settings are read before the row count is set, so the first adapter shows the row
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
            sOwnerSurvey = prefs.getString("OWNER_SURVEY", "");
            sOwnerSurveyText = prefs.getString("SURVEY_TEXT", "");
            bShowSurvey = showSurveyRow();
            // Reuses the shared inflater unless it belongs to a different context than this
            // adapter's activity.
            if(inflater == null || inflater.getContext() != activity)
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null title array counts as one row so the "no items" row can appear; an empty array
         * adds no rows. For example, three posts with both extra rows give 5.
         */
        public int getCount() {
            int iCount = (titleArray==null?1:titleArray.length);
            if (bShowEvent) iCount++;
            if (bShowSurvey) iCount++;
            return iCount;
        }

        /**
         * The item and its ID are both just the position; clicks map positions to arrays directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view on every call without reusing convertView, and returns the event
         * row, the survey row, a "no items" row, a featured row or a normal post row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
            try {
                String pathToImage;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String sTitle;
                // The header text prefers titleOverride, then the BLOG_TITLE preference; if both
                // are empty, the BlogTitle resource is used further down.
                if (titleOverride != null && !titleOverride.equalsIgnoreCase("")) sTitle = titleOverride;
                else sTitle = prefs.getString("BLOG_TITLE", "");
                Log.v(getClass().getSimpleName(), "BLOG_TITLE:" + sTitle);

                if (bShowEvent) {
                    position--;
                    if (position == -1) {
                        vi = inflater.inflate(R.layout.live_event_row, parent, false);
                        TextView tv = ((TextView) vi.findViewById(R.id.titleTextView));
                        tv.setText(itemIAP.get("event_name"));

                        TextView tv_event_status = ((TextView) vi.findViewById(R.id.liveEventSecondLine));
                        // A live event shows "Listen Now"; otherwise the start time is parsed and
                        // shown as "Starts: " in the "EEE, MMMM d 'at' hh:mm a" format.
                        if (bLiveEventNow) {
                            tv_event_status.setText("Listen Now");
                        } else {
                            String event_date_string = itemIAP.get("event_start");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                            dateFormat.setLenient(false);
                            Date eventDate = dateFormat.parse(event_date_string);

                            dateFormat = new SimpleDateFormat("EEE, MMMM d 'at' hh:mm a", Locale.US);
                            String event_date = dateFormat.format(eventDate);
                            event_date = "Starts: " + event_date;
                            tv_event_status.setTextSize(14);
                            tv_event_status.setText(event_date);
                        }

                        ImageView imageView = (ImageView) vi.findViewById(R.id.thumbImageView);
                        //Show the loading spinnner while we work on getting the image from the name
                        if (imageView != null) {
                            View imageParent = (View) imageView.getParent();
                            if (imageParent != null) {
                                ProgressBar progressBar = (ProgressBar) imageParent.findViewById(R.id.progressBar);
                                if (progressBar != null)
                                    progressBar.setVisibility(View.VISIBLE);   //Show progress bar
                            }

                            pathToImage = itemIAP.get("event_pic");
                            new DownloadImageTask(imageView).execute(pathToImage);
                        }

                        // Each bind schedules the next change: the start before the event begins,
                        // the end while it runs, so the timer can refresh the row.
                        if (!LiveEventTask.isEventLive(itemIAP))
                            scheduleEventRefresh(itemIAP.get("event_start"));
                        else
                            scheduleEventRefresh(itemIAP.get("event_end"));

                        return vi;
                    }
                }

                if (bShowSurvey) {
                    position--;
                    if (position == -1) {
                        vi = inflater.inflate(R.layout.survey_row, parent, false);
                        TextView tv = ((TextView) vi.findViewById(R.id.titleTextViewSurvey));
                        tv.setText(sOwnerSurveyText);
                        return vi;
                    }
                }

                //Load the No List Items Found List View Row if there are no items for the owner
                if (titleArray == null || titleArray.length == 0) {
                    vi = inflater.inflate(R.layout.no_items_listing_row, parent, false);  //Inflate the standard No Items Row

                    return vi;
                }

                // After the extra rows are subtracted, position indexes the post arrays directly.
                pathToImage = imageURLArray[position];
                // Only the first post, and only when it has an image, gets the featured layout
                // with the header title; "photo-s.jpg" becomes "photo.jpg" for that image.
                if (position == 0 && pathToImage != null && !pathToImage.equalsIgnoreCase("") ) { //This is a designated Large Image Featured Blog. Show it in a LIST ROW by itself.
                    switch (strOwnerDesignBlogs) {
                        case "1":  //Large Picture
                            vi = inflater.inflate(R.layout.blogs_list_row_largepic, parent, false);
                            break;
                        case "2":  //Spaced Blogs
                            vi = inflater.inflate(R.layout.blogs_list_row_spaced, parent, false);
                            break;
                        default:  //Default row Design
                            vi = inflater.inflate(R.layout.blogs_list_feature, parent, false);
                            break;
                    }
                    pathToImage = pathToImage.replace("-s.jpg", ".jpg");
                    TextView tv = (TextView) vi.findViewById(R.id.blogTitle);
                    if (tv != null) {
                        if (!sTitle.equalsIgnoreCase("")) {
                            tv.setText(sTitle);
                            FeedAccount.getInstance().setBlogTitle(sTitle);
                        } else {
                            tv.setText(getResources().getString(R.string.BlogTitle));
                            FeedAccount.getInstance().setBlogTitle(getResources().getString(R.string.BlogTitle));
                        }
                        // The header background uses the owner's secondary color with a '#' added;
                        // a color that can't be parsed is logged and leaves the background
                        // unchanged.
                        String sColor = prefs.getString("OWNER_SECCOLOR", activity.getResources().getString(R.string.owner_sec_color));
                        if (!sColor.equalsIgnoreCase("")) {
                            try {
                                tv.setBackground(new ColorDrawable(Color.parseColor("#" + sColor)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    // The large-picture design also switches to the ".jpg" name in place of
                    // "-s.jpg"; the other designs keep the path as stored.
                    switch (strOwnerDesignBlogs) {
                        case "1":  //Large Picture
                            vi = inflater.inflate(R.layout.blogs_list_row_largepic, parent, false);
                            if (pathToImage != null) pathToImage = pathToImage.replace("-s.jpg", ".jpg");
                            break;
                        case "2":  //Spaced Blogs
                            vi = inflater.inflate(R.layout.blogs_list_row_spaced, parent, false);
                            break;
                        default:  //Default row Design
                            vi = inflater.inflate(R.layout.blogs_list_row, parent, false);
                            break;
                    }
                }

                // Dates are parsed as "EEE, d MMM yyyy HH:mm z" and shown as "MMM dd, yyyy". A
                // parse failure jumps to the catch below and skips the title and image setup for
                // that row.
                try {
                    TextView tv = (TextView) vi.findViewById(R.id.dateTextView);
                    if (tv != null) {
                        String inputStringDate = dateArray[position];
                        SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
                        Date passDate = inputFormat.parse(inputStringDate);
                        tv.setText(DateFormat.format("MMM dd, yyyy", passDate).toString());

                        if (!getResources().getString(R.string.dateColor).equals(""))
                            tv.setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
                    }

                    tv = ((TextView) vi.findViewById(R.id.titleTextView));
                    tv.setText(titleArray[position]);

                    // With an image, the frame and its spinner are shown and the download starts;
                    // without one, the frame is removed from the layout.
                    if (pathToImage != null && !pathToImage.equalsIgnoreCase("")) {
                        View imageParent = (View) vi.findViewById(R.id.thumbImageView).getParent();
                        if (imageParent != null) {
                            ProgressBar progressBar = (ProgressBar) imageParent.findViewById(R.id.progressBar);
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);   //Show progress bar
                        }

                        FrameLayout fl = (FrameLayout) vi.findViewById(R.id.thumbImageViewFrame);
                        if (fl != null) fl.setVisibility(View.VISIBLE);

                        ImageView imgView = (ImageView) vi.findViewById(R.id.thumbImageView);
                        new DownloadImageTask(imgView).execute(pathToImage);

                        // Designs 1 and 2 clip the thumbnail to a rectangle with rounded corners
                        // of radius 20. Design 1 extends the outline 20 px below the view, so its
                        // bottom corners fall outside and only the top corners look rounded.
                        if (strOwnerDesignBlogs.equalsIgnoreCase("1") ||
                                strOwnerDesignBlogs.equalsIgnoreCase("2") ) {
                            imgView.setOutlineProvider(new ViewOutlineProvider() {
                                @Override
                                public void getOutline(View view, Outline outline) {
                                    int iOffset = 0;
                                    if (strOwnerDesignBlogs.equalsIgnoreCase("1")) iOffset = 20;
                                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + iOffset, 20);
                                }
                            });
                            imgView.setClipToOutline(true);
                        }
                    } else {
                        FrameLayout fl = (FrameLayout) vi.findViewById(R.id.thumbImageViewFrame);
                        if (fl != null) fl.setVisibility(View.GONE);
                    }

                    // Applied last so the title color and row background override what the layout
                    // set.
                    if (bDarkTheme) {
                        tv.setTextColor(Color.WHITE);
                        vi.setBackgroundColor(Color.BLACK);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return vi;
        }
    }


    /**
     * Reads the cached blogs.xml from the app's private files on a background thread, parses it
     * and posts the items to the main thread. A missing file or any error triggers a network
     * refresh, and a changed app version triggers one too.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
        private BlogsFragment fragment;
        public LoadCachedFilesTask(BlogsFragment fragment) {
            super();
            this.fragment = fragment;
        }

        protected String doInBackground(String... urls) {
            try {
                String sFileName = "blogs.xml";

                // A missing cache file means nothing was saved yet, so a refresh is posted to the
                // main thread and the task ends.
                File file = getActivity().getFileStreamPath(sFileName);
                if (!file.exists()) {
                    Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Refresh!");

                    final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                            refresh();
                        }
                    });

                    return null;
                }

                // Joins the lines with "\n" so the parser gets the file's content with its line
                // breaks.
                BufferedReader bReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(sFileName)));
                StringBuilder sBuilder = new StringBuilder();
                String sLine;
                try {
                while((sLine = bReader.readLine()) != null) {
                    sBuilder.append(sLine).append("\n");
                }
                } finally {
                    bReader.close();
                }

                // Uses RetrieveBlogsXML only as a parser here, with the same category id as a
                // network fetch.
                final List<Map<String, String>> finalItems = new RetrieveBlogsXML(getActivity(), strCategoryID).parseXML(sBuilder.toString());

                final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // A null parse result leaves the list as it is; the version check below
                        // still runs.
                        if (finalItems != null) {
                            setFeedItems(finalItems);
                        }

                        //Verify that Version Code has not changed.  If changed, launch an Async Task to refresh the blog listings
                        PackageInfo pInfo;
                        try {
                            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            int iVersion = pInfo.versionCode;
                            Log.i(getClass().getSimpleName(), "Version of Current App: " + String.valueOf(iVersion));

                            boolean bVersionChange = false;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            String cache_version = prefs.getString("PREF_CURRENT_VERSION", "");

                            Log.i(getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + cache_version);
                            // An empty stored version or one lower than the installed versionCode
                            // forces a refresh; for example, a stored "41" with versionCode 42
                            // refreshes and then stores "42".
                            if (cache_version.equalsIgnoreCase("")) bVersionChange = true;
                            else {
                                if (Integer.parseInt(cache_version) < iVersion)
                                    bVersionChange = true;
                            }

                            //Version Changed. Refresh blog list then update the stored version
                            if (bVersionChange) {
                                Log.i(getClass().getSimpleName(), "Newer Version so refresh app.");
                                //We don't have the latest items so retrieve them.
                                refresh();

                                //Update Local record of version
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("PREF_CURRENT_VERSION", String.valueOf(iVersion));
                                editor.apply();
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch(Exception e) {
                e.printStackTrace();
                new android.os.Handler(Looper.getMainLooper()).post(() -> refresh());
            }
            return null;
        }
    }  //end of class LoadCachedFilesTask

}

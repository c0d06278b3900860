/*
 * Shows a tab listing audio tracks or episodes from one configured source, with pull-to-refresh,
 * an optional large header image, and taps that open a player or a mixtape view. The fragment
 * resolves its source through MusicListingHelper and asks it to load data. Results arrive through
 * the listener methods setTrackItems, for JSON track arrays, and setFeedItems, for lists of feed
 * item maps; each is turned into five parallel string arrays for MusicListingRowAdapter. Loaded
 * data, the selection and the account type live in the shared FeedAccount singleton, so a tap
 * writes this tab's values back into it before a player starts. The header takes its own path: the
 * cached image is shown and the cached blogs.xml is parsed at creation, then RefreshHeaderTask
 * checks a remote XML for a newer image and caches it as feed_header_music.jpg.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The fragment is the swipe listener set in onCreateView and the item click listener set with each
 * new adapter. It is also the callback handed to LoadCachedFileTask and
 * MusicListingHelper.LoadData, so cached-file and feed results come back through the interface
 * methods further down.
 */
public class MusicListingFragment extends Fragment implements LoadCachedFileTask.LoadCachedFilesTaskDelegate,AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, MusicListingHelper.OnFeedLoadListener {

    /**
     * The spinner under the list. It is shown when a load starts and hidden by setTrackItems or
     * setFeedItems on both success and failure.
     */
    private ProgressBar loadingBar;
    private ListView itemsListView;
    private ImageView albumImage;
    /**
     * Title set by the host through setActionBarTitle. When it is null, onPageSelected shows the
     * tabMusic string instead. It is also passed to MusicListingHelper.GetAcctType.
     */
    private String strActionBarTitle = null;
    /**
     * This tab's own source, kept apart from the FeedAccount singleton. onItemClick writes these
     * values back into FeedAccount before a player starts, so the player reads this tab's source
     * whatever another instance stored there last.
     */
    private FeedAccount.AccountType mFeedType;
    private String mFeedURL;
    /**
     * Key and source for dictionary feeds. For AT_AUDIOMACK_DICT, dictSource is the base that
     * getAudioMackTracksURL pages through. The per-key page in FeedAccount is only written when
     * both values are non-null.
     */
    private String dictKey;
    private String dictSource;
    /**
     * Selects the second-tab preference keys (OWNER_DESIGN_MUSIC2) and the GA_MUSICLIST2 event,
     * and keeps RefreshHeaderTask from running for this tab.
     */
    private boolean bSecondMusicTab = false;
    private boolean bRemoveRegHeader = false;
    private boolean bShowLargeHeader = true;
    /**
     * Design code read from preferences in onCreateView: "1" uses the large-picture rows, "2" the
     * spaced rows, and anything else the original rows. refresh compares it with the stored
     * preference to decide whether the view must be rebuilt.
     */
    private String strOwnerDesignMusic;
    private String strMusicTypeOverride = null;
    private String strMusicSourceOverride = null;
    private String mBackButton;
    /**
     * Current page, starting at 1. refresh resets it and loadNextFeedPage raises it before
     * building the next URL. Any value above 1 makes a new adapter restore the list's scroll
     * position.
     */
    private int iPage = 1;
    /**
     * Connect and read timeout for the header XML request; TimeUnit turns 20 seconds into 20000
     * ms.
     */
    private static final int timeoutSeconds = 20;
    private String audioSource = "";
    private boolean bPageEnd = false;
    private ImageView logoImageView = null;
    /**
     * Lets onPageSelected start the first load once per instance. It is cleared only after an
     * account type exists and reloadData has been called.
     */
    private boolean bFirstLoad = true;
    /**
     * Static, so every instance shares it and it survives view rebuilds; -1 means not measured
     * yet. The first avatar download stores the measured height, and later downloads size the
     * square to that stored value.
     */
    private static int feedImageViewHeight = -1;
    /**
     * Set by the MusicListingRowAdapter constructor and used by its getView. It stays null until
     * an adapter has been built while the fragment is attached.
     */
    private LayoutInflater inflater;
    /**
     * Set from the bDarkTheme resource in onCreateView. While it is true, the adapter paints each
     * row black with white text.
     */
    private boolean bDarkTheme = false;
    /**
     * True when the second tab shows the bundled music_header drawable. No RefreshHeaderTask runs
     * on the second tab, so while this is set, refresh and page selection do not show the header
     * spinner.
     */
    private boolean bHeaderLocal = false;
    /**
     * Link from the musicheader element's link attribute. The header click listener reads this
     * field at tap time, so a tap opens whatever link was parsed last.
     */
    private String strHeaderLink;
    /**
     * Avatar URL of the first track's user in a JSON track array. Rows that lack their own image
     * URL use it as their thumbnail.
     */
    private String mArtistImageURL;
    /**
     * Row layouts, one per design. setRowAdapter can replace them, and getView picks one by
     * strOwnerDesignMusic when it inflates a new row.
     */
    private int rowAdapterOriginal = R.layout.music_listing_row;
    private int rowAdapterSpaced = R.layout.music_list_row_spaced;
    private int rowAdapterLargePic = R.layout.music_list_row_largepic;
    /**
     * Checked and set by loadNextFeedPage, so a call made while it is true does nothing.
     */
    private boolean bLoadingData = false;

    /**
     * Asks MusicListingHelper to resolve this tab's source from the tab flag, the overrides, the
     * title and dictSource, then copies the result into fields. Back-button text and dictKey are
     * only replaced when the payload carries them, so a key set through setDictKey survives a
     * payload without one.
     */
    private void setAcctType()
    {
        MusicListingHelper.AcctTypePayload payload = MusicListingHelper.GetAcctType(getActivity(), bSecondMusicTab, 0, strMusicTypeOverride, strMusicSourceOverride, strActionBarTitle, dictSource);
        audioSource = payload.audioSource;
        if(payload.backButtonText != null)mBackButton = payload.backButtonText;
        if(payload.dictKey != null)dictKey = payload.dictKey;
        mFeedType = payload.feedType;
        mFeedURL = payload.feedURL;
    }

    /**
     * Runs when the tab becomes visible. It re-resolves the source every time, starts the first
     * load once FeedAccount has an account type, and on the first tab with the large header
     * enabled asks RefreshHeaderTask to check for a newer header. It also logs a tab-specific
     * Firebase event.
     */
    public void onPageSelected() {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: "+this.getClass().getCanonicalName());
        //Set ActionBar title
        if(strActionBarTitle != null) {
            ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(strActionBarTitle);
        } else {
            ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabMusic));
        }

        setAcctType();

        // Without an account type nothing is loaded and bFirstLoad stays true, so a later
        // selection tries again.
        if (FeedAccount.getInstance().getAcctType() != null)
        {
           if(bFirstLoad) {
               reloadData();
               bFirstLoad = false;

               if(getView() != null && !bHeaderLocal) {
                   // The header spinner is found through the parent layout of logoImageView, the
                   // same container toggleLargeHeader shows or hides. RefreshHeaderTask hides the
                   // spinner when it finishes.
                   View linearLayout = getView().findViewById(R.id.logoImageView).getParent() != null ? (View) getView().findViewById(R.id.logoImageView).getParent() : null;

                   if (linearLayout != null) {
                       ProgressBar progressBar = linearLayout.findViewById(R.id.progressBar);
                       if (progressBar != null)
                           progressBar.setVisibility(View.VISIBLE);

                   }
               }
            }
        }

        if(!bSecondMusicTab && bShowLargeHeader)
            new RefreshHeaderTask(this).execute();

        //Log Firebase Event
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(bSecondMusicTab? R.string.GA_MUSICLIST2 : R.string.GA_MUSICLIST));
    }

    /**
     * Full reload started from outside the list. It returns to page 1, rebuilds the view if the
     * design preference changed, clears the cached data for this feed type, then reloads both data
     * and header. Without an account type it only stops the spinners and asks the user to refresh
     * the main tab.
     */
    public void refresh(){
        //Reset Paging Back to Page 1
        iPage = 1;
        bPageEnd = false;
        // For dictionary feeds the per-key page stored in FeedAccount goes back to 1 as well; both
        // dictKey and dictSource must be set for that.
        if(dictKey != null)
            if(dictSource != null)
                FeedAccount.getInstance().setPageForDict(dictKey,iPage);

        if (FeedAccount.getInstance().getAcctType() != null && mFeedType != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final String strNewDesign = preferences.getString(bSecondMusicTab?"OWNER_DESIGN_MUSIC2":"OWNER_DESIGN_MUSIC", "0");
            // Detaching and attaching makes the fragment run onCreateView again, which reads the
            // new design and picks the matching row layout and list padding. commit throws
            // IllegalStateException once the activity has saved its state; that is caught and
            // reported with a toast.
            if (!isDetached() && !strOwnerDesignMusic.equalsIgnoreCase(strNewDesign)) {
                try {
                    requireActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
                }catch(IllegalStateException e){
                    e.printStackTrace();
                    Toast.makeText(requireContext(), "Could not update view", Toast.LENGTH_LONG).show();
                }
            }

            if(mFeedType == FeedAccount.AccountType.AT_MUSICFEED)
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);

            // Clearing the cached data for the current type leaves FeedAccount empty for this
            // source before reloadData runs. AT_MUSICFEED2 tabs hold either a track array or feed
            // items, depending on the OWNER_SECONDMUSICTABTYPE preference (default from the
            // SecondMusicTabType resource). That preference decides which one is cleared. Types
            // not listed here, such as AT_AUDIOMACK2 to AT_AUDIOMACK5 and AT_AUDIOMACK_DICT, keep
            // their cached arrays.
            switch (mFeedType) {
                case AT_MUSICFEED:
                    FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
                case AT_MUSICFEED2:
                    String tabType = preferences.getString("OWNER_SECONDMUSICTABTYPE", getActivity().getResources().getString(R.string.SecondMusicTabType));
                    if (tabType == null)
                        tabType = "";
                    Log.v(this.getClass().getSimpleName(), "SecondMusicTabType: " + tabType);
                    if (tabType.equalsIgnoreCase("soundcloud"))
                        FeedAccount.getInstance().setScTrackArray(null);
                    else
                        FeedAccount.getInstance().setFeedItems2(null);
                    break;
                case AT_SOUNDCLOUD:
                    FeedAccount.getInstance().setScTrackArray(null);
                    break;
                case AT_MIXCLOUD:
                    FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
                case AT_AUDIOMACK:
                    FeedAccount.getInstance().setAmTrackArray(null);
                    break;
                case AT_BLOGTALK:
                    FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
            }

            // A missing loadingBar throws inside the try and is only logged, so reloadData is
            // still reached when the view is not ready.
            try {
                if (getView() != null)
                    ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(true);
                loadingBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reloadData();
            FeedAccount.setHeaderDate("");//Reset header date so header is refreshed
            // This lookup goes through the activity's view tree rather than the fragment's. The
            // spinner is shown unless the header is the bundled local image.
            View linearLayout = getActivity().findViewById(R.id.logoImageView).getParent() != null ? (View) getActivity().findViewById(R.id.logoImageView).getParent() : null;

            if (linearLayout != null && !bHeaderLocal) {
                ProgressBar progressBar = linearLayout.findViewById(R.id.progressBar);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
            if(!bSecondMusicTab && bShowLargeHeader)
                new RefreshHeaderTask(this).execute();
        }
        else {
            if (loadingBar != null)
                loadingBar.setVisibility(View.INVISIBLE);

            SwipeRefreshLayout layout = getView().findViewById(R.id.ptr_layout);
            if (layout != null)
                layout.setRefreshing(false);

            new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Refresh Needed")
                    .setMessage("Please click Refresh on the Main Tab and try again.")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Runs on every resume. When FeedAccount has no account type yet, it is seeded from stored
     * owner settings: SoundCloud first, then BlogTalkRadio, then a plain music feed. The first
     * value that is non-empty and not "undefined" wins and starts a load. The method then reopens
     * the mini player if it is enabled and the player service still has a player open.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String pref = preferences.getString("OWNER_MINI_PLAYER", "");
        if(pref == null)
            pref = "";

        //Fall back to stored owner settings when no account type is set
        if(FeedAccount.getInstance().getAcctType() == null) {
            final String username = preferences.getString("OWNER_SOUNDCLOUD", "");
            Log.v(this.getClass().getSimpleName(),"Soundcloud: " + username);
            final String username2 = preferences.getString("OWNER_BLOGTALK", "");
            Log.v(this.getClass().getSimpleName(),"BlogTalkRadio: " + username2);
            final String musicfeed = preferences.getString("OWNER_MUSICFEED", "");
            Log.v(this.getClass().getSimpleName(),"Music Feed: " + musicfeed);
            if(username != null && !username.equals("") && !username.equals("undefined")){
                mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                mFeedURL = "http://soundcloud.com/" + username;
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                reloadData();
            }else if(username2 != null && !username2.equals("") && !username2.equals("undefined")){
                mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
                mFeedURL = "http://www.blogtalkradio.com/" + username2 + "/podcast";
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                reloadData();
            }else if(musicfeed != null && !musicfeed.equals("") && !musicfeed.equals("undefined")){
                mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
                mFeedURL = musicfeed;
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                reloadData();
            }
        }

        // The mini player is enabled by either the bMiniPlayer resource or the OWNER_MINI_PLAYER
        // preference. pref was set to "" above when null, so equalsIgnoreCase never runs on null.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || pref.equalsIgnoreCase("Y")) {
            BVActivity main = ((BVActivity)getActivity());
            if(main != null) {
                if ((MediaPlayerController.getInstance().getMediaPlayerService() != null) && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen())
                    main.loadMiniPlayer(false, true);
            }
        }
    }

    /**
     * Chooses between the large header and the regular one using FeedAccount's header URL. A
     * non-empty URL shows the large header. An empty URL hides it and shows the regular header,
     * unless bRemoveRegHeader is set. Needs a view; RefreshHeaderTask.onPostExecute checks
     * getView() before any path that reaches here.
     */
    public void toggleLargeHeader() {
        View linearLayout = (View) getView().findViewById(R.id.logoImageView).getParent();
        View regularHeader = getView().findViewById(R.id.regularHeader);
        if(linearLayout != null && regularHeader != null) {
            if(!FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
                linearLayout.setVisibility(View.VISIBLE);
                regularHeader.setVisibility(View.GONE);
            }else {
                linearLayout.setVisibility(View.GONE);
                if(!bRemoveRegHeader)
                    regularHeader.setVisibility(View.VISIBLE);
                else
                    regularHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the list screen: inflates the layout, reads the design preference, styles the list
     * for designs "1" and "2", wires pull-to-refresh, and picks a header from the tab flags and
     * the cached header image. No feed data is requested here; onPageSelected, onResume, refresh
     * and onRefresh start loads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.music_listing, container, false);

        setFeedTitle(getResources().getString(R.string.loading));

        //Save UserId to reference later
        FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));

        //Save Username to reference later
        FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));

        // Only when no source has been resolved yet. A view rebuilt by refresh keeps the resolved
        // source and back-button text.
        if(mFeedType == null) {
            setAcctType();
            mBackButton = getResources().getString(R.string.tabMusic);
        }

        String strMusicTitle = getResources().getString(R.string.musictitle);
        // An empty musictitle resource falls back to the app name.
        if(strMusicTitle.equals("")) strMusicTitle = getResources().getString(R.string.app_name);
        FeedAccount.getInstance().setFeedTitle(strMusicTitle);

        Log.v(this.getClass().getSimpleName(),"Feed Type: "+FeedAccount.getInstance().getAcctType());

        //Design preference controls the row layout
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        strOwnerDesignMusic = preferences.getString(bSecondMusicTab?"OWNER_DESIGN_MUSIC2":"OWNER_DESIGN_MUSIC", "0");

        setAlbumImage((ImageView) view.findViewById(R.id.feedImageView));
        itemsListView = view.findViewById(R.id.musicListView);
        loadingBar = view.findViewById(R.id.listProgressBar);

        logoImageView = view.findViewById(R.id.logoImageView);
        if(strOwnerDesignMusic.equalsIgnoreCase("1") || strOwnerDesignMusic.equalsIgnoreCase("2")){
            // Converts 10 dp to pixels, rounding half up. At density 2.0 this gives 20.5, cast to
            // 20 px; at density 2.625 it gives 26.75, cast to 26 px. The same value pads the list
            // and spaces the rows with a transparent divider.
            int px = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
            itemsListView.setPadding(px,px,px,px);
            itemsListView.setClipToPadding(false);
            itemsListView.setDivider(ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null));
            itemsListView.setDividerHeight(px);
            itemsListView.setVerticalScrollBarEnabled(false);
            itemsListView.setSelector(ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null));
        }

        if(getResources().getString(R.string.bDarkTheme).equals("Y")){
            Log.v(this.getClass().getSimpleName(),"Set Dark Theme");
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }
        //Enable Pull to Refresh
        SwipeRefreshLayout mSwipeLayout = view.findViewById(R.id.ptr_layout);
        mSwipeLayout.setOnRefreshListener(this);

        final View linearLayout = ((View)view.findViewById(R.id.logoImageView).getParent());
        final View regularHeader = view.findViewById(R.id.regularHeader);

        // The header image cached by RefreshHeaderTask. If it exists on the first tab with the
        // large header enabled, it is shown at once and the cached blogs.xml is parsed again.
        File fileStored = getActivity().getFileStreamPath("feed_header_music.jpg");

        // Reached on the second tab, with the large header disabled, or when no cached image
        // exists. The second tab can still show the bundled header when SecondMusicTabHeader is
        // "Y"; otherwise the regular header is shown.
        if(bSecondMusicTab || !bShowLargeHeader || !fileStored.exists()) {
            if(bSecondMusicTab && getResources().getString(R.string.SecondMusicTabHeader).equalsIgnoreCase("Y")) {
                if(logoImageView != null) {
                    logoImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.music_header));
                    linearLayout.setVisibility(View.VISIBLE);
                    regularHeader.setVisibility(View.GONE);
                    bHeaderLocal = true;
                    ProgressBar progress = logoImageView.findViewById(R.id.progressBar);
                    if(progress != null)
                        progress.setVisibility(View.GONE);
                }
            }else {
                linearLayout.setVisibility(View.GONE);
                regularHeader.setVisibility(View.VISIBLE);
            }
        }else {
            Log.v(this.getClass().getSimpleName(),"Load Stored Header");
            linearLayout.setVisibility(View.VISIBLE);
            regularHeader.setVisibility(View.GONE);
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(fileStored);
                // decodeStream returns null for a file it cannot decode, which leaves the
                // ImageView empty. An OutOfMemoryError from a large image is caught, so the view
                // is still returned.
                Bitmap bitmapImage = BitmapFactory.decodeStream(fin);
                if(logoImageView != null) {
                    logoImageView.setImageBitmap(bitmapImage);
                    // Parsing the cached XML through loadCachedFileComplete restores strHeaderLink
                    // and the header date, so the cached image is clickable before any network
                    // check.
                    new LoadCachedFileTask(this, getActivity(), "blogs.xml").execute();
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (java.io.IOException ex){
                ex.printStackTrace();
            }finally{
                try {
                    if(fin != null)
                        fin.close();
                }catch (java.io.IOException e){
                    e.printStackTrace();
                }
            }
        }

        //Remove default header if requested or when using a custom design
        if (bRemoveRegHeader || !strOwnerDesignMusic.equalsIgnoreCase("0")){

            // This runs after the header choice above, so it overrides a regular header made
            // visible there whenever the design is not "0".
            regularHeader.setVisibility(View.GONE);

        }

        itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                itemsListView.getAdapter();
            }
        });

        return view;

    }

    /**
     * Requests the next page for the Audiomack feed types. Each case raises iPage, shows the
     * spinner, and starts DownloadAudioMackTask with that page's tracks URL, built from the
     * matching stored account. Other feed types are not paged here.
     */
    private void loadNextFeedPage() {

        if(bLoadingData)
            return;

        bLoadingData = true;

        switch (mFeedType) {
            case AT_AUDIOMACK:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage, dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage));
                break;
            case AT_AUDIOMACK2:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage, dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage));
                break;
            case AT_AUDIOMACK3:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage, dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage));
                break;
            case AT_AUDIOMACK4:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage, dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage));
                break;
            case AT_AUDIOMACK5:
                iPage++;
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage, dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage));
                break;
            case AT_AUDIOMACK_DICT:
                // Dictionary feeds also record the new page in FeedAccount under dictKey, which
                // refresh resets to 1. Their URL is built from dictSource rather than from a
                // stored account.
                iPage++;
                if(dictKey != null)
                    if(dictSource != null)
                        FeedAccount.getInstance().setPageForDict(dictKey,iPage);
                loadingBar.setVisibility(View.VISIBLE);
                new MusicListingHelper.DownloadAudioMackTask(getResources(), mFeedType, iPage, dictKey, audioSource, this, getActivity(), loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(dictSource,iPage));
                break;
        }
    }

    /**
     * Does nothing before onCreateView has set itemsListView.
     */
    public void scrollToTop() {
        if(itemsListView !=null)
            itemsListView.smoothScrollToPosition(0);
    }

    public ImageView getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(ImageView albumImage) {
        this.albumImage = albumImage;
    }

    /**
     * Listener callback; ignored while the fragment has no view.
     */
    @Override
    public void setFeedTitle(String strFeedTitle){
        if(getView() == null) return;
        TextView textview = (TextView) getView().findViewById(R.id.feedTitleTextView);
        textview.setText(strFeedTitle);

    }

    /**
     * Listener callback for JSON track arrays. It fills five parallel arrays indexed by position,
     * sets a new adapter, and then caches the array in FeedAccount in the slot for mFeedType. A
     * null array means nothing came back and shows a "No Items" dialog titled with the tab's name.
     */
    @Override
    public void setTrackItems(JSONArray array) {
        if(array != null){
            setFeedTitle(FeedAccount.getInstance().getFeedTitle());
            String[] titleArray = new String[array.length()];
            String[] imageURLArray = new String[array.length()];
            String[] timeTextArray = new String[array.length()];
            String[] artistArray = new String[array.length()];
            String[] urlArray = new String[array.length()];

            try{
                // If the first track carries a user object, its avatar_url becomes both the square
                // header image and mArtistImageURL, the fallback thumbnail for rows without
                // artwork.
                if(array.length() > 0 && array.getJSONObject(0).optJSONObject("user") != null) {
                    ImageView imageView = (ImageView) getView().findViewById(R.id.feedImageView);
                    mArtistImageURL = array.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                    new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                        @Override
                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                            // Example: on the first call feedImageViewHeight is -1; with a
                            // measured height of 120 px it stores 120 and sets a 120 by 120 view.
                            // Later calls reuse 120 whatever the view measures. If the first
                            // measurement is 0, 0 is stored and the next call measures again.
                            int imgViewHeight = 0;
                            if(feedImageViewHeight > 0)
                                imgViewHeight = feedImageViewHeight;
                            else
                                imgViewHeight = feedImageViewHeight = imageView.getMeasuredHeight();
                            imageView.setImageBitmap(bitmap);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                            imageView.setLayoutParams(new RelativeLayout.LayoutParams(imgViewHeight, imgViewHeight));
                        }
                    }).execute(array.getJSONObject(0).getJSONObject("user").getString("avatar_url"));
                }

                for (int i = 0; i < array.length(); i++) {

                    JSONObject jo = array.getJSONObject(i);

                    if (jo.has("title")) {
                        titleArray[i] = jo.getString("title");
                    }
                    if (jo.has("artist")) {
                        artistArray[i] = jo.getString("artist");
                    }
                    // The branch follows the shared FeedAccount type, not mFeedType. The feed
                    // cases have no break, so after guid and the itunes image they also run the
                    // permalink_url and artwork_url checks, which replace those values when
                    // present. Types not listed leave the URL and image null.
                    switch (FeedAccount.getInstance().getAcctType()) {
                        case AT_BLOGTALK:
                        case AT_MUSICFEED:
                        case AT_MUSICFEED2:
                            if(jo.has("guid")){
                                urlArray[i] = jo.getString("guid");
                            }
                            if(jo.has("itunes:image:href")) {
                                imageURLArray[i] = jo.getString("itunes:image:href");
                            }
                        case AT_SOUNDCLOUD:
                        case AT_MIXCLOUD:
                        case AT_AUDIOMACK:
                        case AT_AUDIOMACK2:
                        case AT_AUDIOMACK3:
                        case AT_AUDIOMACK4:
                        case AT_AUDIOMACK5:
                        case AT_AUDIOMACK_DICT:
                        case AT_JSONFEED:
                            if(jo.has("permalink_url"))
                                urlArray[i] = jo.getString("permalink_url");
                            if(jo.has("artwork_url"))
                                imageURLArray[i] = jo.getString("artwork_url");
                            break;
                    }
                    // Duration of Track
                    try{
                        if (jo.has("duration")) {
                            // Duration is taken as milliseconds and cut to whole seconds; 185000
                            // gives 3 minutes 5 seconds, shown as "3:05". Whole minutes and
                            // durations under a minute are shown too, for example 180000 as
                            // "3:00" and 45000 as "0:45".
                            long total = (long) jo.getInt("duration") / 1000;
                            long sec = total % 60;
                            long min = total / 60;
                            if(total > 0)
                                timeTextArray[i] = min+":" + (sec < 10 ? "0" + sec : sec);
                        }else if(jo.has("song_duration")) {
                            // song_duration is shown as given, without reformatting.
                            timeTextArray[i] = jo.getString("song_duration");
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }

                }

            }catch (JSONException e) {
                // One malformed item aborts the whole list: the dialog is shown and the method
                // returns before any adapter is set, so the list keeps its previous rows.
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder =  new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
                else
                    builder =  new AlertDialog.Builder(getActivity());

                builder.setTitle("Error")
                        .setMessage("Failed to retrieve tracks. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();

                loadingBar.setVisibility(View.INVISIBLE);
                ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
                return;
            }

            // The scroll state is saved before the adapter is swapped and restored only for a
            // later page (iPage > 1). A page-1 load is not restored.
            Parcelable state = itemsListView.onSaveInstanceState();
            MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray, artistArray, urlArray);
            itemsListView.setAdapter(adapter);
            itemsListView.setOnItemClickListener(this);
            if(iPage>1)
                itemsListView.onRestoreInstanceState(state);

            if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
            if(getView() != null) ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);

            // Caching happens after the list is shown. onItemClick reads the AT_AUDIOMACK and
            // AT_AUDIOMACK_DICT arrays back, the latter under the same JSON key, to spot albums
            // with a tracks field.
            switch (mFeedType) {
                case AT_SOUNDCLOUD:
                    FeedAccount.getInstance().setScTrackArray(array);
                    break;
                case AT_MIXCLOUD:
                    FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), array);
                    break;
                case AT_AUDIOMACK:
                    FeedAccount.getInstance().setAmTrackArray(array);
                    break;
                case AT_AUDIOMACK_DICT:
                    FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getJsonKey(), array);
                    break;
            }

        }else{
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder =  new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder =  new AlertDialog.Builder(getActivity());

           builder.setTitle(((AppCompatActivity)getActivity()).getSupportActionBar().getTitle())
                    .setMessage("No Items Available.  Pull To Refersh or Try Again Later.")
                   .setPositiveButton("OK", null)
                   .show();
            loadingBar.setVisibility(View.INVISIBLE);
            ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
        }
    }

    /**
     * Pull-to-refresh handler. Like refresh, it clears this feed's cached data and reloads data
     * and header, but it keeps the current page number and does not check for a design change.
     */
    @Override
    public void onRefresh() {
        if (FeedAccount.getInstance().getAcctType() != null && mFeedType != null) {

            switch (mFeedType) {
                case AT_MUSICFEED:
                    FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
                case AT_MUSICFEED2:
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String tabType = preferences.getString("OWNER_SECONDMUSICTABTYPE", getActivity().getResources().getString(R.string.SecondMusicTabType));
                    if (tabType == null)
                        tabType = "";
                    Log.v(this.getClass().getSimpleName(), "SecondMusicTabType: " + tabType);
                    if (tabType.equalsIgnoreCase("soundcloud"))
                        FeedAccount.getInstance().setScTrackArray(null);
                    else
                        FeedAccount.getInstance().setFeedItems2(null);
                    break;
                case AT_SOUNDCLOUD:
                    FeedAccount.getInstance().setScTrackArray(null);
                    break;
                case AT_MIXCLOUD:
                    FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
                case AT_BLOGTALK:
                    FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
            }

            reloadData();
            FeedAccount.setHeaderDate("");//Reset header date so header is refreshed
            View linearLayout = getActivity().findViewById(R.id.logoImageView).getParent() != null ? (View) getActivity().findViewById(R.id.logoImageView).getParent() : null;

            if (linearLayout != null && !bHeaderLocal) {
                ProgressBar progressBar = linearLayout.findViewById(R.id.progressBar);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
            if(!bSecondMusicTab && bShowLargeHeader)
                new RefreshHeaderTask(this).execute();
        }
        else {
            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout layout = (SwipeRefreshLayout)(getView().findViewById(R.id.ptr_layout));
            if (layout != null) layout.setRefreshing(false);

            new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Refresh Needed")
                    .setMessage("Please click Refresh on the Main Tab and try again.")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Single entry point for loading. With no connection it shows a dialog and stops. Otherwise
     * MusicListingHelper.LoadData gets the feed type, current page, dictionary key and source,
     * audio source and spinners, with this fragment as its OnFeedLoadListener.
     */
    public void reloadData() {
        Log.v(this.getClass().getSimpleName(), "reloadData()");

        if (!CommonFunctions.HasInternetConnection(getActivity())) {

            new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("No Connection")
                    .setMessage("There's no connection to the Internet. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        SwipeRefreshLayout layout = null;
        // The swipe layout stays null before the view exists; the helper receives whatever was
        // found.
        if(getView() != null) layout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);

        MusicListingHelper.LoadData(getContext(),mFeedType,true, iPage, dictKey, dictSource, audioSource, this, getActivity(), loadingBar, layout);
    }

    /**
     * Listener callback for feed results given as one map of tag to text per item. It caches the
     * list in FeedAccount, loads the feed image into the header square, then turns each item into
     * title, artist, URL, image and duration for a new adapter. A null list is reported as a
     * network error.
     */
    @Override
    public void setFeedItems(List<Map<String, String>> list, String feedImageURL, FeedAccount.AccountType feedtype) {
        if(list != null) {
            // AT_MUSICFEED2 lists go to their own slot, which refresh and onRefresh clear through
            // setFeedItems2(null). Every other type is stored in the dictionary under the current
            // feed URL.
            if(feedtype == FeedAccount.AccountType.AT_MUSICFEED2) {
                FeedAccount.getInstance().setFeedItems2(list);
                FeedAccount.getInstance().setFeedImageURL(feedImageURL);
            }
            else{
                FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL() , list);
                FeedAccount.getInstance().setFeedImageURL(feedImageURL);
            }
            if(getView() != null){
                ImageView imageView = getView().findViewById(R.id.feedImageView);
                new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                    @Override
                    public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                        if (bitmap == null) return;
                        imageView.setImageBitmap(bitmap);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                        // The square takes the measured height for both sides; unlike
                        // setTrackItems, the value is not kept in feedImageViewHeight.
                        int imgViewWidth = imageView.getMeasuredHeight();
                        imageView.setLayoutParams(new RelativeLayout.LayoutParams(imgViewWidth, imgViewWidth));
                    }
                }).execute(feedImageURL);
            }

            String[] titleArray = new String[list.size()];
            String[] imageURLArray = new String[list.size()];
            String[] timeTextArray = new String[list.size()];
            String[] artistArray = new String[list.size()];
            String[] urlArray = new String[list.size()];

            String imageURL = "";
            String duration = "00:00:00";
            // Parses durations such as "01:02:03" as a time of day. A value with another shape,
            // such as "3:05" with two fields or a bare "185", throws ParseException, and that row
            // gets an empty duration.
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            for (int i = 0; i < list.size(); i++) {
                Map<String,String> item = list.get(i);
                titleArray[i] = item.get("title");
                artistArray[i] = item.get("artist");
                switch (FeedAccount.getInstance().getAcctType()) {
                    case AT_BLOGTALK:
                    case AT_MUSICFEED:
                    case AT_MUSICFEED2:
                        urlArray[i] = item.get("guid");
                    // The music feed cases fall through here, so the guid is replaced by
                    // permalink_url only when the item has that key.
                    case AT_SOUNDCLOUD:
                    case AT_MIXCLOUD:
                    case AT_AUDIOMACK:
                    case AT_AUDIOMACK2:
                    case AT_AUDIOMACK3:
                    case AT_AUDIOMACK4:
                    case AT_AUDIOMACK5:
                    case AT_AUDIOMACK_DICT:
                    case AT_JSONFEED:
                        if(item.get("permalink_url") != null)
                            urlArray[i] = item.get("permalink_url");
                        // imageURL is declared outside the loop and is stored into
                        // imageURLArray below, after the fallback to the feed image.
                        imageURL = item.get("artwork_url");
                        break;
                }

                // A missing artwork_url falls back to the item's itunes image, then to the feed
                // image. Because the variable is kept across rows, a non-null value from an earlier
                // row carries over when a later row lacks artwork.
                if(imageURL == null) imageURL = item.get("itunes:image:href");
                if(imageURL == null) imageURL = feedImageURL;
                imageURLArray[i] = imageURL;
                //Duration
                try {
                    if (item.get("itunes:duration") != null) {
                        // Feeds whose URL contains podomatic or spreaker have their
                        // itunes:duration read as a count of seconds in the else branch.
                        if(!FeedAccount.getInstance().getFeedURL().contains("podomatic")
                            &&  !FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
                            // Durations given as "HH:mm:ss" are parsed as a time of day. Minutes
                            // are rebuilt from HOUR_OF_DAY (0 to 23) times 60 plus MINUTE, so "00:03:05"
                            // becomes "3:05".
                            Date ts = sdf2.parse(item.get("itunes:duration"));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(ts);
                            int sec = cal.get(Calendar.SECOND) % 60;
                            int min = cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR_OF_DAY) * 60;
                            // Hours fold into minutes, so "01:02:03" gives 62 minutes and is shown
                            // as "62:03".
                            duration = min + ":" + (sec < 10 ? "0" + sec : sec);
                            timeTextArray[i] = duration;
                        }else {
                            // Example: "185" gives 185 / 60 = 3 minutes and round(185 - 180) = 5
                            // seconds, shown as "3:05". parseInt rejects a value with a decimal
                            // point; that lands in the catch and leaves the duration empty.
                            int mins = Integer.parseInt(item.get("itunes:duration")) / 60;
                            float secs = (float) (Math.round(Float.parseFloat(item.get("itunes:duration")) - (mins * 60)));
                            duration = mins + ":" + (secs < 10 ? "0" + (int) secs : (int) secs);
                            timeTextArray[i] = duration;
                        }
                    }
                } catch (Exception e) {
                    timeTextArray[i] = "";
                }

            }
            Parcelable state = itemsListView.onSaveInstanceState();
            MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray, artistArray, urlArray);
            itemsListView.setAdapter(adapter);

            itemsListView.setOnItemClickListener(this);
            if(iPage>1)
                itemsListView.onRestoreInstanceState(state);

            if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
            if(getView() != null) ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
        }else {
            // The dialog needs an activity, so it is skipped when the fragment is no longer
            // attached; the spinners are still stopped.
            if(getActivity() != null) {

                new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Network Error")
                        .setMessage("Failed to connect to network. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
            }

            if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
            if(getView() != null) {
                ((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
            }
        }
    }

    public void setActionBarTitle(String strTitle){
        strActionBarTitle = strTitle;
    }

    public String getActionBarTitle(){
        return strActionBarTitle;
    }

    /**
     * Read by onCreateView, setAcctType and refresh, so it takes effect at their next call.
     */
    public void setSecondMusicTab(boolean bSecondMusicTab){
        this.bSecondMusicTab = bSecondMusicTab;
    }
    public void setRemoveRegHeader(boolean bRemoveRegHeader){
        this.bRemoveRegHeader = bRemoveRegHeader;
    }

    public void setShowLargeHeader(boolean bShowLargeHeader){
        this.bShowLargeHeader = bShowLargeHeader;
    }

    public void setDictKey(String archiveKey){
        dictKey = archiveKey;
    }

    public void setDictSource(String source){
        dictSource = source;
    }

    /**
     * Must be called after onCreateView has read strOwnerDesignMusic, since a switch on a null
     * String throws NullPointerException. Design "1" replaces all three layouts, "2" replaces
     * spaced and original, and any other code only original. In every case, the layout getView
     * uses for the current design becomes the one passed in.
     */
    public void setRowAdapter(int layout){
        switch (strOwnerDesignMusic) {
            case "1":
                rowAdapterLargePic = layout;
                rowAdapterSpaced = layout;
                rowAdapterOriginal = layout;
                break;
            case "2":
                rowAdapterSpaced = layout;
                rowAdapterOriginal = layout;
                break;
            default:
                rowAdapterOriginal = layout;
                break;
        }
    }

    /**
     * Passed to MusicListingHelper.GetAcctType by setAcctType, so it takes effect at the next
     * source resolution.
     */
    public void setMusicTypeOverride(String accttype){
        strMusicTypeOverride = accttype;
    }

    public void setMusicSourceOverride(String url){
        strMusicSourceOverride = url;
    }

    /**
     * Opens the tapped item. It stores the position and writes this tab's type and URL back into
     * FeedAccount. For Audiomack and JSON feed types it checks the cached item for a tracks field.
     * An item with tracks opens MixtapeActivity when the mixtape list is enabled. Anything else
     * sets the player fields and opens either the mini player or the full MusicPlayerActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        Log.d(this.getClass().getSimpleName(), "Clicked on position " + i);
        BVActivity mainActivity = (BVActivity)getActivity();
        if(mainActivity == null) return;
        FeedAccount.getInstance().setSelectionIndex(i);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        final String strMixTapeList = preferences.getString("OWNER_MIXTAPE_LIST", "");

        String miniPlayer = preferences.getString("OWNER_MINI_PLAYER", "");
        if(miniPlayer == null)
            miniPlayer = "";

        boolean bTracks = false;
        // SoundCloud sources keep their URL in the track list URL slot, and every other type in
        // the feed URL slot, matching how onResume stores them.
        if(mFeedType == FeedAccount.AccountType.AT_SOUNDCLOUD) {
            Log.i(this.getClass().getSimpleName(), "Feed Account Reset (if): "+ mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        }else {
            Log.i(this.getClass().getSimpleName(), "Feed Account Reset (else): "+ mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setFeedURL(mFeedURL);
        }

        if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK) {
            JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray();
            // Without a cached array the tap is ignored. optJSONObject returns null for an index
            // outside the array, and bTracks then stays false.
            if(amTracks == null)
                return;
            JSONObject json = amTracks.optJSONObject(i);
            if(json != null) {
                if (json.has("tracks"))
                    bTracks = true;
            }
        }else if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
            JSONObject json = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(i);
            if(json != null) {
                if (json.has("tracks"))
                    bTracks = true;
            }
        }else if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
            JSONObject json = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(i);
            if(json != null) {
                if (json.has("tracks"))
                    bTracks = true;
            }
        }else if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
            JSONObject json = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(i);
            if(json != null) {
                if (json.has("tracks"))
                    bTracks = true;
            }
        }else if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
            JSONObject json = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(i);
            if(json != null) {
                if (json.has("tracks"))
                    bTracks = true;
            }
        }else if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
            JSONArray amArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
            if(amArray == null)
                return;
            JSONObject trackjson = amArray.optJSONObject(i);
            if(trackjson != null) {
                if (trackjson.has("tracks"))
                    bTracks = true;
            }

        }else if(mFeedType == FeedAccount.AccountType.AT_JSONFEED) {
            JSONArray amArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
            if(amArray == null)
                return;
            JSONObject trackjson = amArray.optJSONObject(i);
            if(trackjson != null) {
                if (trackjson.has("tracks"))
                    bTracks = true;
            }
        }

        // The resource flag or the OWNER_MIXTAPE_LIST preference enables the mixtape view. An
        // album with tracks but neither flag goes to the player like a single track.
        if(bTracks && (getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") || strMixTapeList.equalsIgnoreCase("Y"))){
            startActivity(new Intent(getActivity(), MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton).putExtra("origin", this.getClass().getSimpleName()));
        }else {

            FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
            FeedAccount.getInstance().setJsonKeyPlayer(dictKey);//Store dictionary key for dictionary feeds
            FeedAccount.getInstance().setSelectionIndexPlayer(i);

            // Mixcloud items always open the full player, even when the mini player is enabled.
            if((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || miniPlayer.equalsIgnoreCase("Y")) && mFeedType != FeedAccount.AccountType.AT_MIXCLOUD) {
                mainActivity.loadMiniPlayer(true,false);

            }else {
                //Close the mini player before opening the full player
                if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen())
                    mainActivity.unloadMiniPlayer();

                //Switch to Full Player View
                startActivity(new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton).putExtra("origin", this.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Scans header XML for a musicheader element. Its link attribute becomes the header's click
     * target, and its lastupdate attribute is stored as the header date and checked with
     * shouldUpdateHeader; when no update is needed, the method returns null. Otherwise the
     * element's text is stored and returned as the header URL. When no non-whitespace musicheader
     * text is found, the header values are cleared and the cached image is deleted.
     */
    private String parseHeaderURL(String strXml) throws Exception {

        Log.v(this.getClass().getSimpleName(),"parseHeaderURL");

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(strXml));

        int eventType = parser.getEventType();
        String name = "";
        boolean bGo = true;
        while (eventType != XmlPullParser.END_DOCUMENT) {

            // Only start and end tags have a name, so name keeps the last tag's name through the
            // text that follows it. The TEXT case relies on this.
            if(parser.getName() != null)
                name = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    //Check Header Date First
                    if(name.equalsIgnoreCase("musicheader")){
                        // bGo is checked once before the loop, so all attributes of the element
                        // are read even after lastupdate clears it. A link listed after lastupdate
                        // is still applied.
                        if(bGo)
                            for(int i = 0; i < parser.getAttributeCount(); i++){
                                String strName = parser.getAttributeName(i) ;
                                if(strName.equalsIgnoreCase("link")) {
                                    strHeaderLink = parser.getAttributeValue(null, strName);
                                    if (!strHeaderLink.equalsIgnoreCase("")) {
                                        // Header click opens the link; set on the UI thread
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                logoImageView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(strHeaderLink));
                                                        startActivity(intent);
                                                        //Log Firebase Event
                                                        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_HEADER_LINK));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }

                                if(strName.equalsIgnoreCase("lastupdate")) {
                                    String strValue = parser.getAttributeValue(null, strName);
                                    FeedAccount.setHeaderDate(strValue);
                                    // A false result from shouldUpdateHeader makes the method
                                    // return null right after this element's attributes are read.
                                    if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), strValue)) {
                                        Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        bGo = false;
                                    }
                                }
                            }
                    }
                    if(!bGo)return null;
                    break;
                case XmlPullParser.TEXT:
                    if(!parser.isWhitespace() && name.equalsIgnoreCase("musicheader")) {
                        Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
                        FeedAccount.setHeaderURL(parser.getText());
                        // The first non-whitespace text under musicheader wins and parsing stops,
                        // so later elements are never read.
                        return parser.getText();
                    }
                    break;
            }
            eventType = parser.next();
        }
        Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
        // On the RefreshHeaderTask path this null reaches onPostExecute. With the header URL now
        // empty, toggleLargeHeader shows the regular header.
        FeedAccount.setHeaderDate("");
        FeedAccount.setHeaderURL("");
        Log.v(this.getClass().getSimpleName(), "Clear Header Values");

        File fileStored = requireActivity().getFileStreamPath("feed_header_music.jpg");
        if(fileStored.exists()){
            Log.v(this.getClass().getSimpleName(), "Delete Cached Header");
            fileStored.delete();
        }


        return null;
    }

    /**
     * Checks for a newer header image in the background and shows it. doInBackground returns the
     * image URL to download, or null; onPostExecute downloads the image, caches it as
     * feed_header_music.jpg, and switches headers with toggleLargeHeader. As an inner class it
     * calls the fragment's methods directly.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        public RefreshHeaderTask(MusicListingFragment musicListingFragment) {
        }

        @Override
        protected String doInBackground(String... urls) {

            Log.v(this.getClass().getSimpleName(), "Music sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(this.getClass().getSimpleName(), "Music sHeaderURL: " + FeedAccount.getHeaderURL());

            //Reuse stored header values when both are known
            if(!FeedAccount.getHeaderDate().equalsIgnoreCase("") && !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
                Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
                try {
                    if(FeedAccount.getInstance().shouldUpdateHeader(requireActivity(), FeedAccount.getHeaderDate())) {
                        Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
                        return FeedAccount.getHeaderURL();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
                return null;
            }

            final String strValue = FeedAccount.getInstance().refreshHeaderURL();
            Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + strValue);
            // A null address ends the task with null, so onPostExecute hides the spinner and
            // toggles the headers.
            if(strValue == null)return null;

            InputStream stream = null;
            String result = null;
            FileOutputStream fos = null;
            try {
                URLConnection connection = new URL(strValue).openConnection();
                connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                stream = connection.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                StringBuilder responseData = new StringBuilder();

                String inputLine;
                // readLine drops line breaks, so the XML is joined into one line before it is
                // saved and parsed.
                while ((inputLine = in.readLine()) != null) {
                    responseData.append(inputLine);
                }

                // Closing stream
                in.close();

                // The body is saved as blogs.xml before parsing, and onCreateView later reads it
                // back through LoadCachedFileTask. getBytes uses the platform default charset.
                fos = requireActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
                fos.write(responseData.toString().getBytes());
                fos.close();

                result = parseHeaderURL(responseData.toString());
                return result;

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment can lose its view while the task runs; nothing is touched then.
            if(getView() == null) return;

            if(result == null) {
                View linearLayout = (View) getView().findViewById(R.id.logoImageView).getParent();
                if(linearLayout != null) {
                    ProgressBar progressBar = linearLayout.findViewById(R.id.progressBar);
                    if(progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                }
                // When no update is needed the stored header URL is still non-empty, so
                // toggleLargeHeader keeps the large header with the cached image. Only a cleared
                // URL switches to the regular header.
                toggleLargeHeader();
                return;
            }

            new DownloadImageTask((ImageView) getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                    View linearLayout = (View) getView().findViewById(R.id.logoImageView).getParent();
                    // A failed download hides the spinner and toggles the header without touching
                    // the cache, so the earlier image stays on disk.
                    if(bitmap == null) {
                        if(linearLayout != null) {
                            ProgressBar progressBar = linearLayout.findViewById(R.id.progressBar);
                            if(progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                        }
                        toggleLargeHeader();
                        return;
                    }

                    //Cache the downloaded header
                    File fileStored = requireActivity().getFileStreamPath("feed_header_music.jpg");
                    // The old file is deleted before writing. The new JPEG, at quality 100, is the
                    // one onCreateView shows at the next creation.
                    if(fileStored.exists())
                        fileStored.delete();

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(fileStored);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(linearLayout != null) {
                        ProgressBar progressBar = linearLayout.findViewById(R.id.progressBar);
                        if(progressBar != null)
                            progressBar.setVisibility(View.INVISIBLE);
                    }

                    try {
                        // The header date is saved under lastheaderupdatemusic in the
                        // MyPreferences file after the image has been downloaded.
                        SharedPreferences.Editor editor = requireActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
                        editor.putString("lastheaderupdatemusic", FeedAccount.getHeaderDate());
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On this path the header URL is non-empty, whether it came from the stored
                    // values or from parseHeaderURL, so the large header is shown.
                    toggleLargeHeader();
                }
            }).execute(result);
        }
    }

    /**
     * Shares one row's track. When the mixtape list is enabled and FeedAccount reports a track
     * length above zero, a dialog offers to share the song or the whole mixtape. Otherwise the
     * text is "artist - title", or just the title when there is no artist.
     */
    private void shareItem(String sArtist, final String sPermalink, final String strImageURL, String sTitle, Bitmap bitmapImage) {
        final String sShareText;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String strMixTapeList = preferences.getString("OWNER_MIXTAPE_LIST", "");
        if((getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") || strMixTapeList.equalsIgnoreCase("Y")) && FeedAccount.getInstance().getTrackLength() > 0){
            final String sDesc = sTitle;
            final String sVia = sArtist;
            final Bitmap bitmap = bitmapImage;
            final Activity activity = requireActivity();
            new AlertDialog.Builder(activity,android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Share Options")
                    .setMessage("Would you like to share this song or the entire mixtape?")
                    .setNegativeButton("Song", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The song option takes its title from the player's title view in the
                            // activity, not from the tapped row.
                            final String sTitle = (String)((TextView) activity.findViewById(R.id.titleTextViewPlayer)).getText();
                            String sShareTextFinal;
                            if(sVia != null && !sVia.equalsIgnoreCase("")){
                                sShareTextFinal = sVia + " - " + sTitle;
                            }else
                                sShareTextFinal = sTitle;

                            if (bitmap == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                                final String sShareTextFinal2 = sShareTextFinal;
                                new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                        final ShareItem item = new ShareItem(activity);
                                        item.setArtist(sVia);
                                        item.setSong(sTitle);
                                        item.setCustomCaption(getResources().getString(R.string.shareMusicCaption),getResources().getString(R.string.shareMusicCaptionMaxLength));
                                        item.Share(sShareTextFinal2, sPermalink, bitmap);
                                    }
                                }).execute(strImageURL);
                            } else {
                                final ShareItem item = new ShareItem(activity);
                                item.setArtist(sVia);
                                item.setSong(sTitle);
                                item.setCustomCaption(getResources().getString(R.string.shareMusicCaption),getResources().getString(R.string.shareMusicCaptionMaxLength));
                                item.Share(sShareTextFinal, sPermalink, bitmap);
                            }
                        }
                    }).setPositiveButton("Mixtape", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String sShareTextFinal = sDesc;
                    if(sVia != null && !sVia.equalsIgnoreCase("")){
                        sShareTextFinal = sVia + " - " + sShareTextFinal;
                    }

                    // The mixtape option shares the title that was passed in, prefixed with the
                    // artist when there is one.
                    if(bitmap == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                        final String sShareTextFinal2 = sShareTextFinal;
                        new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                            @Override
                            public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                final ShareItem item = new ShareItem(activity);
                                item.setArtist(sVia);
                                item.setSong(sTitle);
                                item.Share(sShareTextFinal2, sPermalink, bitmap);
                            }
                        }).execute(strImageURL);
                    }else {
                        final ShareItem item = new ShareItem(activity);
                        item.setArtist(sVia);
                        item.setSong(sDesc);
                        item.Share(sShareTextFinal, sPermalink, bitmap);
                    }
                }
            }).show();
        }else {
            if(sArtist != null && !sArtist.equalsIgnoreCase("")){
                sShareText = sArtist + " - " + sTitle;
            }else
                sShareText = sTitle;

            String sShareTextFinal = null;
            // For AT_LISTENLIVE the player's title is used. If it differs from the row title, the
            // text becomes, for example, "#np Song A on Station" for player text "Song A" and
            // title "Station". If the two match, the player text alone is shared.
            if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
                TextView textView = (TextView) getActivity().findViewById(R.id.titleTextViewPlayer);
                if(textView != null) {
                    sShareTextFinal = (String) textView.getText();
                    if (!sShareTextFinal.equalsIgnoreCase(sTitle))
                        sShareTextFinal = "#np " + (String) textView.getText() + " on " + sTitle;
                }else
                    sShareTextFinal = sShareText;
            }else
                sShareTextFinal = sShareText;

            // A missing bitmap with a known image URL defers sharing to the download callback.
            // With neither a bitmap nor a URL, the item is shared without an image.
            if (bitmapImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                final String sShareTextFinal2 = sShareTextFinal;
                final Activity activity = requireActivity();
                new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                    @Override
                    public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                        final ShareItem item = new ShareItem(activity);
                        item.setArtist(sArtist);
                        item.setSong(sTitle);
                        item.Share(sShareTextFinal2, sPermalink, bitmap);
                    }
                }).execute(strImageURL);
            } else {
                final ShareItem item = new ShareItem(requireActivity());
                item.setArtist(sArtist);
                item.setSong(sTitle);
                item.Share(sShareTextFinal, sPermalink, bitmapImage);
            }
        }
    }

    /**
     * Receives the blogs.xml contents read in onCreateView. Parsing restores the header link and
     * date; the returned URL is not used here. A parse that finds no header text clears the header
     * values and deletes the cached image.
     */
    @Override
    public void loadCachedFileComplete(String result) {
        if(result != null){
            try {
                parseHeaderURL(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over the parallel arrays built by setTrackItems and setFeedItems, which are all the
     * same length and indexed by position. As an inner class it reads the fragment's design code,
     * row layouts, dark theme flag and inflater.
     */
    public class MusicListingRowAdapter extends BaseAdapter {

        private Fragment fragment;
        private String[] imageURLArray;
        private String[] titleArray;
        private String[] urlArray;
        private String[] timeTextArray;
        private String[] artistArray;

        public MusicListingRowAdapter(Fragment fragment, String[] titleArray, String[] imageURLArray, String[] timeTextArray, String[] artistArray, String[] urlArray) {
            this.setFragment(fragment);
            this.titleArray = titleArray;
            this.imageURLArray = imageURLArray;
            this.timeTextArray = timeTextArray;
            this.artistArray = artistArray;
            this.urlArray = urlArray;

            // The inflater belongs to this fragment and is taken again from the current activity
            // each time an adapter is built, as a tab fragment may outlive its activity.
            if(getActivity() != null)
                inflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // At least one row is reported, so an empty result shows the no_music_listing_row
            // placeholder instead of a blank list.
            return Math.max(titleArray.length, 1);
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View rowView;

            // The placeholder is inflated fresh each time and never reuses convertView.
            if (titleArray.length == 0) {
                rowView = inflater.inflate(R.layout.no_music_listing_row, parent, false);
                return rowView;
            }
                // Recycled rows are reused as they are; the layout is chosen only when a row is
                // first inflated.
                if (convertView == null) {

                    if(strOwnerDesignMusic.equalsIgnoreCase("1"))
                        convertView = inflater.inflate(rowAdapterLargePic, parent, false);
                    else if(strOwnerDesignMusic.equalsIgnoreCase("2"))
                        convertView = inflater.inflate(rowAdapterSpaced, parent,false);
                    else
                        convertView = inflater.inflate(rowAdapterOriginal, parent,false);
                }
            
            rowView = convertView;

            TextView titleTextView = rowView.findViewById(R.id.titleTextView);
            if(titleTextView != null) {
                titleTextView.setText(titleArray[position]);
            }

            TextView artistTextView = rowView.findViewById(R.id.artistTextView);
            if(artistTextView != null) {
                if (artistArray != null && artistArray.length > position)
                    if (artistArray[position] != null && !artistArray[position].equalsIgnoreCase(""))
                        artistTextView.setText(artistArray[position]);
            }

            try {
                ImageView thumbnailImageView = rowView.findViewById(R.id.thumbImageView);
                // Resetting to default_album first keeps a recycled row from showing the previous
                // row's picture until the download finishes.
                thumbnailImageView.setImageResource(R.drawable.default_album);
                // Both null and the text "null" count as missing. The avatar fallback is written
                // back into the array, so the share button later sends the same URL.
                if(imageURLArray[position] == null || imageURLArray[position].equals("null"))
                    imageURLArray[position] = mArtistImageURL ;

                new DownloadImageTask(thumbnailImageView).execute(imageURLArray[position]);

                if(strOwnerDesignMusic.equalsIgnoreCase("1") || strOwnerDesignMusic.equalsIgnoreCase("2")) {
                    thumbnailImageView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // Design "1" extends the outline 20 px below the view, so the bottom
                            // rounded corners fall outside it and only the top corners look
                            // rounded. Design "2" rounds all four corners with a radius of 20 px.
                            int offset = 0;
                            if (strOwnerDesignMusic.equalsIgnoreCase("1"))
                                offset = 20;
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + offset, 20);
                        }
                    });
                    thumbnailImageView.setClipToOutline(true);
                }

            } catch(Exception e){
                e.printStackTrace();
            }

            TextView timeTextView = rowView.findViewById(R.id.timeTextView);
            if(timeTextView != null)
                timeTextView.setText(timeTextArray[position]);
            ImageButton shareButton = rowView.findViewById(R.id.shareButtonSpacedRow);
            if(shareButton != null) {
                // Values are read from the arrays at tap time, and the bitmap from the row's
                // thumbnail. If its drawable is not a BitmapDrawable the cast throws, and the
                // catch logs it without sharing.
                shareButton.setOnClickListener(view -> {
                    String artist = artistArray[position];
                    String title = titleArray[position];
                    String url = urlArray[position];
                    String imageUrl = imageURLArray[position];
                    Bitmap bitmapImage = null;
                    try {
                        bitmapImage = ((BitmapDrawable) ((ImageView) rowView.findViewById(R.id.thumbImageView)).getDrawable()).getBitmap();

                        shareItem(artist, url, imageUrl, title, bitmapImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                shareButton.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(),R.color.dark_gray_share_button), PorterDuff.Mode.SRC_ATOP));
            }

            // Colours are only set in dark theme; otherwise a row keeps the colours from its
            // layout.
            if(bDarkTheme){
                if(titleTextView != null) titleTextView.setTextColor(Color.WHITE);
                if(artistTextView != null) artistTextView.setTextColor(Color.WHITE);
                if(timeTextView != null) timeTextView.setTextColor(Color.WHITE);
                rowView.setBackgroundColor(Color.BLACK);
            }

            return rowView;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Runs FeedAccount.preformRequest for the request given at construction; execute's parameters
     * are not read. requestError is called on the background thread inside doInBackground.
     * requestResult runs on the main thread through onPostExecute, and only for a non-null result.
     */
    public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {

        private String request;
        private SoundCloudAPIDelegate delegate;

        public SoundCloudAPITask(String request, SoundCloudAPIDelegate delegate) {
            this.request = request;
            this.delegate = delegate;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return FeedAccount.getInstance().preformRequest(request);
            } catch (IOException e) {
                delegate.requestError(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null)
                delegate.requestResult(result);
        }

        public interface SoundCloudAPIDelegate {
            void requestError(Exception e);

            void requestResult(String result);
        }
    }

    /**
     * Resolves the first execute parameter into a number with FeedAccount.preformResolve. As in
     * SoundCloudAPITask, resolveError runs on the background thread and resolveResult on the main
     * thread. A failure yields null, so exactly one of the two delegate methods is called.
     */
    public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {

        private SoundCloudAPIResolveDelegate delegate;

        public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Long doInBackground(String... params) {
            long resolved;
            try {
                // params[0] must exist. An execute call with no arguments throws
                // ArrayIndexOutOfBoundsException, which the IOException catch does not handle.
                resolved = FeedAccount.getInstance().preformResolve(params[0]);
            } catch (IOException e) {
                delegate.resolveError(e);
                return null;
            }
            return resolved;
        }

        @Override
        protected void onPostExecute(Long result) {
            if(result != null)
                delegate.resolveResult(result);
        }

        public interface SoundCloudAPIResolveDelegate {
            void resolveError(Exception e);

            void resolveResult(long result);
        }
    }

}

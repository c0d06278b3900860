/*
 * Shows a scrollable list of videos from a YouTube playlist or channel, with an optional header
 * image above it. onCreateView picks the layout and row design and resolves owner, playlist or
 * channel settings into the shared FeedAccount singleton. It shows the cached header image and
 * starts LoadCachedFilesTask so cached listing data appears before any network call.
 * onPageSelected, refresh and onRefresh start a RetrieveYouTubeTask, whose callback stores the
 * result in FeedAccount and hands it to setFeedItems; that method fills parallel title, image, id
 * and description arrays and binds them to YoutubeListingRowAdapter. RefreshHeaderTask decides
 * whether the header needs a new download, using either stored values or freshly fetched header
 * XML parsed by parseHeaderURL, and then saves the image to videos_header.jpg for the next launch.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Three callbacks reach this fragment from outside: loadCachedFileComplete receives cached header
 * XML, onItemClick opens the player for a tapped row, and onRefresh runs on the pull-to-refresh
 * gesture of the SwipeRefreshLayout.
 */
public class YoutubeListFragment extends Fragment implements LoadCachedFileTask.LoadCachedFilesTaskDelegate, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Applied to both the connect and the read timeout of the header check request; TimeUnit turns
     * 20 seconds into 20000 ms.
     */
    private static final int timeoutSeconds = 20;

    /**
     * These views are assigned in onCreateView and used later by async callbacks, which check them
     * for null because a result can arrive after the view is gone.
     */
    private ProgressBar loadingBar;
    private ImageView logoImageView;
    private ListView itemsListView;

    /**
     * Set by parseHeaderURL from the "link" attribute and read only when the logo is tapped, so
     * the most recent parse decides where a tap goes.
     */
    private String strHeaderLink;
    /**
     * Assigned only in onCreateView, and only when no channel ID is configured; setFeedItems uses
     * it as the key for setItemArrayDict, so in channel mode that key stays null.
     */
    private String strPlaylist;
    /**
     * Chooses the row layout: "1" gives large-picture rows, "2" gives spaced rows, and any other
     * value gives alternating plain rows. It is captured once per view creation, and refresh
     * compares it with the current preference to decide whether to rebuild the view.
     */
    private String strOwnerDesignVideos;

    /**
     * Kept per fragment; an adapter sets it from its activity whenever it is unset or belongs to a
     * different activity.
     */
    private LayoutInflater inflater = null;

    /**
     * Internal-storage file that LoadCachedFilesTask reads. In channel mode it becomes "listing" +
     * channel ID + ".xml"; for channel ID "ABC" that gives "listingABC.xml", so each channel keeps
     * its own cache.
     */
    private String cacheFilename = "listing.xml";

    /**
     * Passed to youtubeJSONURL as the number of items to request in every fetch.
     */
    private final int MAX_ITEMS = 50;
    private boolean bDarkTheme = false;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // requireActivity throws if the fragment is not attached; that cannot happen here because
        // onCreateView runs while attached.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The default "0" matches neither "1" nor "2", so a missing preference gives the
        // alternating-row design.
        strOwnerDesignVideos = sharedPreferences.getString("OWNER_DESIGN_VIDEOS", "0");

        View rootView;

        // Both layouts must contain listProgressBar, listView and ptr_layout, because later lines
        // use them without a null check. logoImageView is checked for null before use.
        if (FeedAccount.getInstance().showHeader())
        {
            rootView = inflater.inflate(R.layout.youtube_list, container, false);
        }
        else
        {
            rootView = inflater.inflate(R.layout.youtube_list_no_header, container, false);
        }

        loadingBar = rootView.findViewById(R.id.listProgressBar);
        itemsListView = rootView.findViewById(R.id.listView);
        logoImageView = rootView.findViewById(R.id.logoImageView);

        // Card-style designs need padding around the list and a transparent divider of the same
        // size to space the rows apart. The value is 10 dp in pixels: at density 2.0 it is
        // 10*2+0.5 = 20.5, which truncates to 20 px. clipToPadding(false) lets rows scroll through
        // the padding area.
        if (strOwnerDesignVideos.equalsIgnoreCase("1") || strOwnerDesignVideos.equalsIgnoreCase("2"))
        {
            final float scale = getResources().getDisplayMetrics().density;
            int padding = (int) (10 * scale + 0.5f);
            itemsListView.setPadding(padding, padding, padding, padding);
            itemsListView.setClipToPadding(false);
            itemsListView.setDivider(ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null));
            itemsListView.setDividerHeight(padding);
            itemsListView.setVerticalScrollBarEnabled(false);
            itemsListView.setSelector(ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null));
        }

        // Compared with equals, so the resource must be exactly "Y"; the other flag checks in this
        // class ignore case.
        if (getResources().getString(R.string.bDarkTheme).equals("Y"))
        {
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }

		// The user ID and username go into the singleton before any URL is logged or built below.
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		
		Log.v(getClass().getSimpleName(), "YouTube RSS URL:" + FeedAccount.getInstance().youtubeRSSURL());
        Log.v(getClass().getSimpleName(), "YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());

        // With no channel ID, the owner and the playlist each come from preferences, falling back
        // to string resources when the preference is empty or missing. onPageSelected and refresh
        // repeat the same resolution. In channel mode only the cache filename changes.
        if (FeedAccount.getInstance().getChannelID().equalsIgnoreCase(""))
        {
            String strYouTubeOwner = sharedPreferences.getString("OWNER_YOUTUBE", "");
            Log.v(getClass().getSimpleName(), "YouTube: " + strYouTubeOwner);
            if (strYouTubeOwner == null || strYouTubeOwner.equalsIgnoreCase(""))
            {
                strYouTubeOwner = getResources().getString(R.string.youtube);
                Log.v(getClass().getSimpleName(), "Use YouTube Override: " + strYouTubeOwner);
            }

            FeedAccount.getInstance().setYoutube(strYouTubeOwner);

            strPlaylist = sharedPreferences.getString("OWNER_PLAYLISTID", "");
            Log.v(getClass().getSimpleName(), "Playlist Id: " + strPlaylist);
            if (strPlaylist == null || strPlaylist.equalsIgnoreCase(""))
            {
                strPlaylist = getResources().getString(R.string.playlistid);
                Log.v(getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylist);
            }

            FeedAccount.getInstance().setPlaylistId(strPlaylist);
        }
        else
        {
            // Turns "listing.xml" into "listing<channelID>.xml" by replacing the ".xml" suffix.
            cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
        }

        // Pull-to-refresh gestures call onRefresh on this fragment.
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Shows the header last saved by RefreshHeaderTask at once, before any network check, so
        // the header is not blank while a new check runs.
        if (FeedAccount.getInstance().showHeader())
        {
            //Load cached header
            if (getActivity().getFileStreamPath("videos_header.jpg").exists())
            {
                FileInputStream imgInputStream = null;
                try
                {
                    imgInputStream = getActivity().openFileInput("videos_header.jpg");
                    // decodeStream gives null for undecodable data, and setImageBitmap(null) then
                    // leaves the logo empty instead of failing.
                    Bitmap b = BitmapFactory.decodeStream(imgInputStream);

                    if (logoImageView != null)
                    {
                        logoImageView.setImageBitmap(b);
                        //Read the cached header info
                        new LoadCachedFileTask(this, getActivity(), "blogs.xml").execute();
                    }
                }
                catch (OutOfMemoryError oom)
                {
                    oom.printStackTrace();
                }
                catch (IOException err) {
                    Log.e(getClass().getSimpleName(), "IOException");
                    err.printStackTrace();
                }

                finally {
                    // Closed in finally so that the stream is released on the success path as well
                    // as after either caught error.
                    if (imgInputStream != null)
                    {
                        try
                        {
                            imgInputStream.close();
                        }
                        catch (IOException err)
                        {
                            err.printStackTrace();
                        }
                    }
                }
            }
        }

        // Shows any cached listing in the background while the view is returned at once; network
        // data replaces it later through setFeedItems.
        new LoadCachedFilesTask().execute();
        return rootView;
	}

    /**
     * Called when this page becomes visible. It sets the action bar title, starts a header check,
     * fetches the listing on first load only, and logs an analytics event.
     */
    public void onPageSelected() {

        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

        // getActivity is null once the fragment is detached. The title is the channel name if
        // there is one, otherwise the TAB_VIDEOS preference, which defaults to the tabVideos
        // string. The cast requires the host to be a BVActivity.
        if (getActivity() != null)
        {
            if (!FeedAccount.getInstance().getChannelName().equalsIgnoreCase(""))
            {
                ((BVActivity)getActivity()).getSupportActionBar().setTitle(FeedAccount.getInstance().getChannelName());
            }
            else
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String strTabName = prefs.getString("TAB_VIDEOS", getString(R.string.tabVideos));

                ((BVActivity)getActivity()).getSupportActionBar().setTitle(strTabName);
            }
        }

        // The header spinner is found as a sibling of the logo under the same parent. It stays
        // visible until RefreshHeaderTask's onPostExecute or its download callback hides it.
        if (FeedAccount.getInstance().showHeader())
        {
            if (getView() != null)
            {
                View v = getView().findViewById(R.id.logoImageView);
                View parent = (View) v.getParent();
                if (parent != null)
                {
                    ProgressBar progressBar = parent.findViewById(R.id.progressBar);
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            new RefreshHeaderTask().execute();
        }

        // The first-load flag lives in the singleton and is cleared right after the task starts,
        // not when it succeeds. A failed first fetch is therefore not repeated by later page
        // selections, and only refresh or pull-to-refresh fetches again.
        if (FeedAccount.getInstance().getFirstLoad()) {

            if (FeedAccount.getInstance().getChannelID().equalsIgnoreCase(""))
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                String strYouTubeOwner = sharedPreferences.getString("OWNER_YOUTUBE", "");
                Log.v(getClass().getSimpleName(), "YouTube: " + strYouTubeOwner);

                if (strYouTubeOwner == null || strYouTubeOwner.equalsIgnoreCase(""))
                {
                    strYouTubeOwner = getResources().getString(R.string.youtube);
                    Log.v(getClass().getSimpleName(), "Use YouTube Override: " + strYouTubeOwner);
                }

                FeedAccount.getInstance().setYoutube(strYouTubeOwner);

                String playlistID = sharedPreferences.getString("OWNER_PLAYLISTID", "");
                Log.v(getClass().getSimpleName(), "Playlist Id: " + playlistID);
                if (playlistID == null || playlistID.equalsIgnoreCase(""))
                {
                    playlistID = getResources().getString(R.string.playlistid);
                    Log.v(getClass().getSimpleName(), "Use Playlist ID Override: " + playlistID);
                }

                FeedAccount.getInstance().setPlaylistId(playlistID);
            }

            // Hidden again either by setFeedItems or by the null-result branch of the callback
            // below.
            loadingBar.setVisibility(View.VISIBLE);

            // On a null result the callback only resets the spinner, refresh indicator and list
            // state, with no dialog. On success it stores the raw JSON and the items in the
            // singleton and then binds them. The URL asks for MAX_ITEMS entries of the playlist
            // just resolved.
            new RetrieveYouTubeTask((strJSON, objItems, link) -> {
                if (objItems == null)
                {
                    if (getView() != null)
                    {
                        SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    if (loadingBar != null)
                    {
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                    if (itemsListView != null)
                    {
                        itemsListView.setEnabled(true);
                    }
                }
                else
                {
                    FeedAccount.getInstance().setItemArrayDict(strJSON, objItems);
                    setFeedItems(objItems);
                }
            }, getActivity(), FeedAccount.getInstance().getPlaylistId(), FeedAccount.getInstance().getYoutube(), null, "").execute(FeedAccount.getInstance().youtubeJSONURL(FeedAccount.getInstance().getPlaylistId(), "", MAX_ITEMS));

            // Cleared synchronously, before the async result arrives, so a quick second selection
            // cannot start a duplicate first-load fetch.
            FeedAccount.getInstance().setFirstLoad(false);
        }

        // Logged on every selection, whether or not the listing was fetched.
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_VIDEOSLIST));
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

	/**
	 * Public refresh path. It re-resolves owner and playlist like onPageSelected, rebuilds the
	 * view when the row design preference has changed, puts the UI into a refreshing state, and
	 * always fetches the listing.
	 */
	public void refresh()
	{
        if (FeedAccount.getInstance().getChannelID().equalsIgnoreCase(""))
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String strYouTubeOwner = sharedPreferences.getString("OWNER_YOUTUBE", "");
            Log.v(getClass().getSimpleName(), "YouTube: " + strYouTubeOwner);

            // Compared with the value captured in onCreateView. A detach and attach of this same
            // fragment runs onCreateView again, which applies a new row design, its padding and
            // strOwnerDesignVideos.
            String strOwnerDesignVideos_New = sharedPreferences.getString("OWNER_DESIGN_VIDEOS", "");
            if (!isDetached()) {
                if (!Objects.equals(strOwnerDesignVideos, strOwnerDesignVideos_New)) {
                    try {
                        // commit throws IllegalStateException if the host has already saved its
                        // state; the catch logs it, tells the user, and the refresh still
                        // continues.
                        requireActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
                    }
                    catch (IllegalStateException err)
                    {
                        err.printStackTrace();
                        Toast.makeText(requireContext(), "Could not update view", Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (strYouTubeOwner == null || strYouTubeOwner.equalsIgnoreCase(""))
            {
                strYouTubeOwner = getResources().getString(R.string.youtube);
                Log.v(getClass().getSimpleName(), "Use YouTube Override: " + strYouTubeOwner);
            }

            FeedAccount.getInstance().setYoutube(strYouTubeOwner);

            String playlistID = sharedPreferences.getString("OWNER_PLAYLISTID", "");
            Log.v(getClass().getSimpleName(), "Playlist Id: " + playlistID);
            if (playlistID == null || playlistID.equalsIgnoreCase(""))
            {
                playlistID = getResources().getString(R.string.playlistid);
                Log.v(getClass().getSimpleName(), "Use Playlist ID Override: " + playlistID);
            }

            FeedAccount.getInstance().setPlaylistId(playlistID);
        }
        else
        {
            cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
        }

        // The UI changes are wrapped so that an exception from a view lookup is only logged and
        // the fetch below still starts.
        try
        {
            if (getView() != null)
            {
                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                swipeRefreshLayout.setRefreshing(true);
            }
            if (loadingBar != null)
            {
                loadingBar.setVisibility(View.VISIBLE);
            }
            if (itemsListView != null)
            {
                itemsListView.setEnabled(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Same callback as in onPageSelected. The list stays disabled until setFeedItems or the
        // null branch enables it again.
        new RetrieveYouTubeTask((strJSON, objItems, link) -> {
            if (objItems == null)
            {
                if (getView() != null)
                {
                    SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (loadingBar != null)
                {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                if (itemsListView != null)
                {
                    itemsListView.setEnabled(true);
                }
            }
            else
            {
                FeedAccount.getInstance().setItemArrayDict(strJSON, objItems);
                setFeedItems(objItems);
            }
        }, getActivity(), FeedAccount.getInstance().getPlaylistId(), FeedAccount.getInstance().getYoutube(), null, "").execute(FeedAccount.getInstance().youtubeJSONURL(FeedAccount.getInstance().getPlaylistId(), "", MAX_ITEMS));
    }

    /**
     * Walks header XML with a pull parser looking for a videosheader element. Its "link" attribute
     * makes the logo open that link when tapped. Its "lastupdate" attribute is checked with
     * shouldUpdateHeader, and when no update is needed the method returns null straight after that
     * start tag. Otherwise it returns the first non-whitespace text inside the element as the
     * header image URL, or null at the end of the document. RefreshHeaderTask calls it on a
     * background thread, so any view change is posted to the main looper.
     */
    private String parseHeaderURL(String strHeaderXML) throws Exception
    {
        Log.v(getClass().getSimpleName(), "parseHeaderURL");

        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();

        // With namespace processing off, getName returns tag names exactly as written, prefixes
        // included, which keeps the plain name comparison below simple.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        parser.setInput(new StringReader(strHeaderXML));
        int eventType = parser.getEventType();

        boolean bUpdateHeader = true;
        String currentTag = "";

        while ((eventType != XmlPullParser.END_DOCUMENT))
        {
            // TEXT events have no name, so currentTag keeps the last named tag. For <videosheader
            // link="L" lastupdate="D">U</videosheader>, START_TAG sets currentTag to videosheader
            // and the following TEXT event returns "U".
            if (parser.getName() != null)
            {
                currentTag = parser.getName();
            }

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    if (currentTag.equalsIgnoreCase("videosheader"))
                    {
                        // Attributes are visited in document order. getAttributeValue(null, name)
                        // looks the value up by name with no namespace.
                        for (int i = 0; i < parser.getAttributeCount(); i++)
                        {
                            String strAttributeName = parser.getAttributeName(i);
                            if (strAttributeName.equalsIgnoreCase("link"))
                            {
                                strHeaderLink = parser.getAttributeValue(null, strAttributeName);
                                // An empty link installs no listener, so any listener set by an
                                // earlier parse stays in place.
                                if (!strHeaderLink.equalsIgnoreCase(""))
                                {
                                    // The listener is posted to the main thread because this
                                    // method can run inside doInBackground. The click reads
                                    // strHeaderLink only when it happens.
                                    new Handler(Looper.getMainLooper()).post(() -> logoImageView.setOnClickListener(view -> {

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(strHeaderLink));
                                        startActivity(intent);

                                        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_HEADER_LINK));
                                    }));
                                }
                            }
                            // A ParseException from the date comparison leaves this method through
                            // its throws clause, and the caller decides what to do with it.
                            if (strAttributeName.equalsIgnoreCase("lastupdate"))
                            {
                                String strHeaderDate = parser.getAttributeValue(null, strAttributeName);
                                if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), strHeaderDate))
                                {
                                    Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                    bUpdateHeader = false;
                                }
                            }

                        }
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                {
                    if (currentTag.equalsIgnoreCase("videosheader"))
                    {
                        // Skips indentation and line breaks so that only real text counts as the
                        // image URL.
                        if (!parser.isWhitespace())
                        {
                            Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                            return parser.getText();
                        }
                    }
                    break;
                }
            }

            // Checked only after the whole start tag is handled, so a link listener is still
            // installed even when the date says no update is needed.
            if (!bUpdateHeader)
            {
                return null;
            }

            eventType = parser.next();
        }

        Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
        return null;
    }

    /**
     * Turns listing JSON with an items[].snippet structure into maps holding title, videoid,
     * description and imageUrl. When search is allowed, each item is also upserted into a local
     * SQLite Videos table. It returns null when the fragment has no host activity; missing items
     * or required snippet fields throw JSONException to the caller.
     */
    private List<Map<String, String>> parseJSON(String strJSON_input) throws JSONException
    {
        BVActivity hostActivity = (BVActivity)getActivity();
        if (hostActivity == null)
        {
            return null;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        // Search is on if either the allowSearch resource or the OWNER_ALLOW_SEARCH preference
        // equals "Y", ignoring case.
        String strSearchAllow_github = sharedPreferences.getString("OWNER_ALLOW_SEARCH", "");

        JSONObject json = new JSONObject(strJSON_input);

        String strChannelId = FeedAccount.getInstance().getChannelID();

        boolean bSearchAllow = false, bCreateSearchDB = false;
        SQLiteDatabase sqLiteDatabase = null;

        if (hostActivity.getString(R.string.allowSearch).equalsIgnoreCase("Y") || strSearchAllow_github.equalsIgnoreCase("Y"))
        {
            bSearchAllow = true;
        }

        JSONArray items = json.getJSONArray("items");

        List<Map<String, String>> objItems = null;

        if (items != null)
        {
            int numItems = items.length();
            objItems = new ArrayList<>();

            if (bSearchAllow)
            {
                bCreateSearchDB = true;
            }

            if (bCreateSearchDB)
            {
                String strDbName = getActivity().getResources().getString(R.string.dbName);

                // The database name comes from resources. VideoId is the primary key, so the
                // INSERT OR REPLACE below overwrites the stored row when a video is seen again.
                sqLiteDatabase = hostActivity.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Videos(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
            }

            // In playlist mode there is no channel ID, so every row is stored with ChannelId "1".
            if (strChannelId == null || strChannelId.equals("")) {
                strChannelId = "1";
            }

            for (int i = 0; i < numItems; i++)
            {
                JSONObject obj = items.getJSONObject(i);

                Map<String, String> itemObject = new HashMap<>();

                itemObject.put("title", obj.getJSONObject("snippet").getString("title"));
                itemObject.put("videoid", obj.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
                itemObject.put("description", obj.getJSONObject("snippet").getString("description"));
                // Thumbnails are optional: the "default" size URL is used when present, otherwise
                // an empty string.
                if (obj.getJSONObject("snippet").has("thumbnails"))
                {
                    itemObject.put("imageUrl", obj.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"));
                }
                else
                {
                    itemObject.put("imageUrl", "");
                }

                objItems.add(itemObject);

                if (bSearchAllow && bCreateSearchDB)
                {
                    try
                    {
                        String strPlaylistStartDate = obj.getJSONObject("snippet").getString("publishedAt");
                        // Strict parsing that requires milliseconds and a literal Z. A timestamp
                        // without the fractional part throws, and the catch below then skips only
                        // the database row; the item stays in the returned list.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        formatter.setLenient(false);
                        Date dateStart = formatter.parse(strPlaylistStartDate);

                        // Falls back to the current time so that every stored row has a VideoDate.
                        if (dateStart == null)
                        {
                            dateStart = new Date();
                        }

                        String newQuery = "INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) " +
                                " VALUES(?,?,?,?,?);";

                        Log.i(getClass().getSimpleName(), "SQL: " + newQuery);
                        // Values are bound as parameters, so quotes in titles or descriptions need
                        // no escaping. VideoDate is stored as epoch milliseconds.
                        sqLiteDatabase.execSQL(newQuery, new Object[]{itemObject.get("videoid"), strChannelId, itemObject.get("title"), itemObject.get("description"), dateStart.getTime()});
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Closed once after all items are processed, since one connection serves the whole loop.
        if (sqLiteDatabase != null)
        {
            sqLiteDatabase.close();
        }

        return objItems;
    }

    /**
     * Pull-to-refresh handler. It updates the owner from the preference only, with no resource
     * fallback, and reuses the playlist already held in the singleton. When the header is shown it
     * clears the stored header date, which sends RefreshHeaderTask down the full download path.
     */
    @Override
    public void onRefresh()
    {
        if (FeedAccount.getInstance().getChannelID().equalsIgnoreCase(""))
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            String strYouTubeOwner = sharedPreferences.getString("OWNER_YOUTUBE", "");
            Log.v(getClass().getSimpleName(), "onRefresh - YouTube: " + strYouTubeOwner);

            FeedAccount.getInstance().setYoutube(strYouTubeOwner);
        }

        // The list stays disabled until the fetch callback or setFeedItems enables it again.
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);

        new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate()
        {
            @Override
            public void youTubeComplete(String strJSON, JSONArray objItems, String link)
            {
                if (objItems == null)
                {
                    if (getView() != null)
                    {
                        SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    if (loadingBar != null)
                    {
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                    if (itemsListView != null)
                    {
                        itemsListView.setEnabled(true);
                    }
                }
                else
                {
                    FeedAccount.getInstance().setItemArrayDict(strJSON, objItems);
                    setFeedItems(objItems);
                }
            }
        }, getActivity(), FeedAccount.getInstance().getPlaylistId(), FeedAccount.getInstance().getYoutube(), null, "").execute(FeedAccount.getInstance().youtubeJSONURL(FeedAccount.getInstance().getPlaylistId(), "", MAX_ITEMS));

        if (FeedAccount.getInstance().showHeader())
        {
            // With an empty header date, RefreshHeaderTask fetches and reparses the header XML
            // instead of using the stored values.
            FeedAccount.setHeaderDate("");

            // The logo is looked up in the activity's view hierarchy rather than in this
            // fragment's view.
            View v = requireActivity().findViewById(R.id.logoImageView);
            View parent = (View) v.getParent();
            if (parent != null)
            {
                ProgressBar progressBar = parent.findViewById(R.id.progressBar);
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            new RefreshHeaderTask().execute();
        }
    }

    /**
     * Binds listing results to the list. With null input it picks a message: "Network Error" when
     * the owner or playlist is empty or "undefined", otherwise "No Videos". It shows that message
     * in a dialog, resets the UI and installs an adapter with null arrays, which renders one
     * placeholder row. With data it builds four parallel arrays indexed by row, publishes them to
     * FeedAccount and binds a new adapter.
     */
    public void setFeedItems(JSONArray objItems)
    {
        if (objItems == null)
        {
            boolean bBadConfig = (FeedAccount.getInstance().getYoutube().length() == 0 ||
                    FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined") ||
                    FeedAccount.getInstance().getPlaylistId().length() == 0 ||
                    FeedAccount.getInstance().getPlaylistId().equalsIgnoreCase("undefined"));

            String strErrorTitle = "No Videos";
            String strErrorMessage = "There are no videos available at this time.  Please click Refresh on the Main tab or try again later.";
            if (bBadConfig) {
                strErrorTitle = "Network Error";
                strErrorMessage = "Failed to connect to network. Please try again later.";
            }

            if (getActivity() != null)
            {
                new AlertDialog.Builder(getActivity(),
                        android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(strErrorTitle)
                        .setMessage(strErrorMessage).setPositiveButton("OK", null).show();

                loadingBar.setVisibility(View.INVISIBLE);
                itemsListView.setEnabled(true);

                if (getView() != null)
                {
                    SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                    swipeRefreshLayout.setRefreshing(false);
                }

                YoutubeListingRowAdapter youtubeListingRowAdapter = new YoutubeListingRowAdapter(requireActivity(), null, null, null);
                ListView listView = getView().findViewById(R.id.listView);
                listView.setAdapter(youtubeListingRowAdapter);
                listView.setOnItemClickListener(this);
            }

            return;
        }

        // Keyed by strPlaylist, which is null in channel mode because only onCreateView sets it
        // and only when there is no channel ID.
        FeedAccount.getInstance().setItemArrayDict(strPlaylist, objItems);

        String[] titleArray = new String[objItems.length()];
        String[] imageURLArray = new String[objItems.length()];
        String[] videoIdArray = new String[objItems.length()];
        String[] descriptionArray = new String[objItems.length()];

        HashMap<String, String> hashItem;

        for (int i = 0; i < objItems.length(); i++)
        {
            JSONObject item;
            try
            {
                item = objItems.getJSONObject(i);
                hashItem = new HashMap<>();

                // Accepts both item shapes: thumbnailUrl takes precedence over imageUrl, so items
                // from either source get a thumbnail.
                if (item.has("title")) hashItem.put("title", item.getString("title"));
                if (item.has("thumbnailUrl"))
                {
                    hashItem.put("imageUrl", item.getString("thumbnailUrl"));
                }
                else if (item.has("imageUrl"))
                {
                    hashItem.put("imageUrl", item.getString("imageUrl"));
                }
                if (item.has("videoid")) hashItem.put("videoid", item.getString("videoid"));
                if (item.has("description")) hashItem.put("description", item.getString("description"));

                // A missing key, or an item whose read throws, leaves null at that index. The
                // arrays keep their full length, so row positions still match the JSON indices.
                titleArray[i] = hashItem.get("title");
                imageURLArray[i] = hashItem.get("imageUrl");
                videoIdArray[i] = hashItem.get("videoid");
                descriptionArray[i] = hashItem.get("description");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Published before the adapter is bound, so a tap handled by onItemClick indexes the same
        // arrays the rows show.
        FeedAccount.getInstance().setDescriptionArray(descriptionArray);
        FeedAccount.getInstance().setVideoIDArray(videoIdArray);
        FeedAccount.getInstance().setTitleArray(titleArray);

        if (getView() != null)
        {
            // The adapter is set both on the list looked up from the current view and on the
            // itemsListView field.
            YoutubeListingRowAdapter youtubeListingRowAdapter = new YoutubeListingRowAdapter(requireActivity(), titleArray, imageURLArray, videoIdArray);
            ListView listView = getView().findViewById(R.id.listView);
            listView.setAdapter(youtubeListingRowAdapter);
            listView.setOnItemClickListener(this);

            if (itemsListView != null)
            {
                itemsListView.setAdapter(youtubeListingRowAdapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }

        // Hides the spinner from onPageSelected, refresh or onRefresh, and the refresh indicator
        // below ends the swipe animation.
        if (loadingBar != null)
        {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if (getView() != null)
        {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns early while no titles are published, so tapping the "no videos" placeholder row
     * opens nothing. Otherwise it records the tapped position in FeedAccount, where it indexes the
     * arrays set by setFeedItems, before starting YoutubeActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (FeedAccount.getInstance().getTitleArray() == null || FeedAccount.getInstance().getTitleArray().length == 0) {
            return;
        }

        FeedAccount.getInstance().setSelectionIndex(i);
        FeedAccount.getInstance().setJsonKey(null);
        startActivity(new Intent(requireActivity(), YoutubeActivity.class));
    }

    /**
     * Row adapter over three parallel arrays that share indices. Null arrays make it show a single
     * placeholder row.
     */
    public class YoutubeListingRowAdapter extends BaseAdapter {

        private final Activity activity;
        private final String[] titleArray;
        private final String[] imageURLArray;
        private final String[] videoIdArray;

        public YoutubeListingRowAdapter(Activity activity, String[] titleArray, String[] imageURLArray, String[] videoIdArray)
        {
            this.activity = activity;
            this.titleArray = titleArray;
            this.imageURLArray = imageURLArray;
            this.videoIdArray = videoIdArray;
            // Set when unset or when it was created for another activity instance.
            if (inflater == null || inflater.getContext() != activity)
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Null arrays give one row so the placeholder can render; an empty array gives zero
            // rows.
            return titleArray == null ? 1 : titleArray.length;
        }

        @Override
        public Object getItem(int i) {
            // Items are identified only by position; the data is read straight from the arrays in
            // getView.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View rowContainer, ViewGroup parent)
        {
            // A new row is inflated on every call and rowContainer is not reused, so each call
            // also starts a new thumbnail download.
            View rowView = null;

            try
            {
                if (strOwnerDesignVideos.equalsIgnoreCase("1"))
                {
                    rowView = inflater.inflate(R.layout.youtube_list_row_largepic, parent, false);
                }
                else if (strOwnerDesignVideos.equalsIgnoreCase("2"))
                {
                    rowView = inflater.inflate(R.layout.youtube_list_row_spaced, parent, false);
                }
                else
                {
                    // The default design alternates layouts by position: rows 0, 2, 4 use
                    // youtube_listing_row and rows 1, 3, 5 use the alt layout.
                    if (i % 2 == 0)
                    {
                        rowView = inflater.inflate(R.layout.youtube_listing_row, parent, false);
                    }
                    else
                    {
                        rowView = inflater.inflate(R.layout.youtube_listing_row_alt, parent, false);
                    }
                }

                TextView txtTitle = rowView.findViewById(R.id.titleTextView);

                // The placeholder check comes after inflating the design row. With null arrays,
                // position 0 returns the no_videos_listing_row layout instead.
                if (titleArray == null || titleArray.length == 0)
                {
                    return inflater.inflate(R.layout.no_videos_listing_row, parent, false);
                }

                txtTitle.setText(titleArray[i]);

                ImageView imageView = rowView.findViewById(R.id.thumbImageView);
                // Each row loads its thumbnail asynchronously into its own ImageView.
                DownloadImageTask downloadImageTask = new DownloadImageTask(imageView);
                downloadImageTask.execute(imageURLArray[i]);

                // Rounded corners with a 20 px radius. Design "1" extends the outline 20 px below
                // the view, so the bottom corners fall outside the view and only the top corners
                // look rounded. For a 300x200 view, the rect is (0,0,300,220).
                if (strOwnerDesignVideos.equalsIgnoreCase("1") || strOwnerDesignVideos.equalsIgnoreCase("2"))
                {
                    imageView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {

                            int offset_height = 0;
                            if (strOwnerDesignVideos.equalsIgnoreCase("1"))
                            {
                                offset_height = 20;
                            }

                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight()+offset_height, 20);
                        }
                    });
                    imageView.setClipToOutline(true);
                }

                if (bDarkTheme)
                {
                    txtTitle.setTextColor(Color.WHITE);
                    rowView.setBackgroundColor(Color.BLACK);
                }

                // Only some row layouts have a share button. Sharing builds a watch link from the
                // row's video ID and passes along the thumbnail bitmap currently shown.
                ImageButton shareButton = rowView.findViewById(R.id.shareButton);
                if (shareButton != null)
                {
                    shareButton.setOnClickListener(view -> {

                        String strTitle = titleArray[i];
                        String videoLink = "https://www.youtube.com/watch?v=" + videoIdArray[i];

                        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                        Bitmap bitmap = bitmapDrawable.getBitmap();

                        new ShareItem(requireActivity()).Share(strTitle, videoLink, bitmap);
                    });

                    // Tints the share icon with SRC_ATOP, so the icon keeps its shape but takes
                    // the share-button gray.
                    shareButton.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.dark_gray_share_button), PorterDuff.Mode.SRC_ATOP));
                }
            }
            catch (Exception e)
            {
                // A failure while building a row is only logged, and the method returns rowView as
                // far as it was built.
                e.printStackTrace();
            }

            return rowView;
        }

    }

    /**
     * Uses a smooth scroll, so the list animates to the first row rather than jumping there.
     */
    public void scrollToTop() {
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Runs in the background, decides whether a newer header image exists and returns its URL, or
     * null when none is needed or the check fails. onPostExecute then downloads the image, saves
     * it and records the header date.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strCheckURL)
        {
            Log.v(getClass().getSimpleName(), "Videos sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Videos sHeaderURL: " + FeedAccount.getHeaderURL());

            String strNewHeaderURL = null;
            FileOutputStream feedWriteFileOutputStream = null;
            InputStream is = null;

            // When either stored value is empty, the header XML is downloaded from
            // refreshHeaderURL, cached as blogs.xml for LoadCachedFileTask, and parsed. Otherwise
            // the stored date alone decides, and the stored URL is returned.
            if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase(""))
            {
                //Download and check XML
                String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
                // A null check URL means there is no header source, so the task ends without
                // touching the spinner state here.
                if (refreshCheckURL == null)
                {
                    return null;
                }

                try
                {
                    URL myFileUrl = new URL(refreshCheckURL);
                    URLConnection urlConnection = myFileUrl.openConnection();
                    urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    is = urlConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks and the lines are joined with nothing between
                    // them, so text that spans lines in the XML is run together.
                    while ((line = in.readLine()) != null)
                    {
                        builder.append(line);
                    }
                    String strContent = builder.toString();
                    in.close();

                    // This local name hides the field: header XML always goes to blogs.xml, never
                    // to the listing cache.
                    String cacheFilename = "blogs.xml";
                    feedWriteFileOutputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                    feedWriteFileOutputStream.write(strContent.getBytes());
                    feedWriteFileOutputStream.close();

                    // Besides returning the URL, parsing installs the logo's click listener when
                    // the XML has a link.
                    strNewHeaderURL = parseHeaderURL(strContent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException err)
                        {
                            err.printStackTrace();
                        }
                    }

                    if (feedWriteFileOutputStream != null)
                    {
                        try
                        {
                            feedWriteFileOutputStream.close();
                        }
                        catch (IOException err)
                        {
                            err.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
                //Use the stored values to see if an update is needed
                try
                {
                    // A ParseException from this comparison falls through to the "no need to
                    // update" log, and the task returns null.
                    boolean bHeaderNeedsUpdate = FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate());
                    if (bHeaderNeedsUpdate)
                    {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        return FeedAccount.getHeaderURL();
                    }
                }
                catch (ParseException ex)
                {
                    ex.printStackTrace();
                }
                Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
            }

            return strNewHeaderURL;
        }

        @Override
        protected void onPostExecute(String strNewHeaderURL)
        {
            // Once the fragment's view is gone, the result is dropped and no spinner or file is
            // touched.
            if (getView() == null)
            {
                return;
            }

            // No update is needed, so only the header spinner is hidden; the cached image and file
            // stay as they are.
            if (strNewHeaderURL == null)
            {
                View v = getView().findViewById(R.id.logoImageView);
                View parent = (View) v.getParent();
                if (parent != null)
                {
                    ProgressBar progressBar = parent.findViewById(R.id.progressBar);
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }

            // The download result is shown in the logo view, and the delegate saves it and the
            // header date afterwards.
            DownloadImageTask downloadImageTask = new DownloadImageTask((ImageView) getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate()
            {
                @Override
                public void imageDownloadFinished(ImageView imageView, Bitmap imageBitmap)
                {
                    View parent = null;
                    FileOutputStream fos = null;

                    if (getView() != null)
                    {
                        View v = getView().findViewById(R.id.logoImageView);
                        parent = (View) v.getParent();
                    }

                    // A failed download only hides the spinner, so the old file and the stored
                    // date remain and a later check can try again.
                    if (imageBitmap == null)
                    {
                        if (parent != null)
                        {
                            ProgressBar progressBar = parent.findViewById(R.id.progressBar);
                            if (progressBar != null)
                            {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                        return;
                    }

                    if (getActivity() != null)
                    {
                        //Delete old header
                        File oldFile = getActivity().getFileStreamPath("videos_header.jpg");
                        if (oldFile != null)
                        {
                            if (oldFile.exists())
                            {
                                //noinspection ResultOfMethodCallIgnored
                                oldFile.delete();
                            }
                        }

                        try
                        {
                            fos = getActivity().openFileOutput("videos_header.jpg", Context.MODE_PRIVATE);
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (fos != null)
                            {
                                try
                                {
                                    fos.close();
                                }
                                catch (IOException err)
                                {
                                    err.printStackTrace();
                                }
                            }
                        }
                    }

                    if (parent != null)
                    {
                        ProgressBar progressBar = parent.findViewById(R.id.progressBar);
                        if (progressBar != null)
                        {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    //Save the header date
                    try
                    {
                        // The date is saved only after a successful download, under the
                        // lastheaderupdatevideos key in the "MyPreferences" file.
                        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("lastheaderupdatevideos", FeedAccount.getHeaderDate());
                        editor.apply();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
            downloadImageTask.execute(strNewHeaderURL);
        }
    }

    /**
     * Loads the cached listing from cacheFilename, parses it with RetrieveYouTubeTask's parser and
     * posts the items to setFeedItems on the main thread. A missing file or failed parse shows
     * nothing, and it always returns null.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings) {

            BufferedReader reader;
            JSONArray objItems;

            try
            {
                // Without a cache file there is nothing to show yet; the network fetch fills the
                // list later.
                if (!requireActivity().getFileStreamPath(cacheFilename).exists())
                {
                    Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(requireActivity().openFileInput(cacheFilename)));
                StringBuilder builder = new StringBuilder();
                String line;
                try {
                while ((line = reader.readLine()) != null)
                {
                    // A newline is added back after each line so that the content reaches the
                    // parser with its line breaks.
                    builder.append(line).append("\n");
                }
                } finally {
                    reader.close();
                }
                String strContent = builder.toString();

                objItems = new RetrieveYouTubeTask().parseJSON(strContent, false);

                if (objItems == null)
                {
                    // Thrown only to reach the shared catch, so a failed parse is logged and
                    // nothing is posted.
                    throw new Exception();
                }

                // Posted because setFeedItems changes views, and this method runs off the main
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> setFeedItems(objItems));

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Receives the cached blogs.xml content after view creation. It is parsed only for the side
     * effects of parseHeaderURL, mainly restoring the logo click link; the returned URL is
     * ignored, and a null string or a parse failure leaves the header as it is.
     */
    @Override
    public void loadCachedFileComplete(String strXML) {
        if (strXML != null)
        {
            try {
                parseHeaderURL(strXML);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

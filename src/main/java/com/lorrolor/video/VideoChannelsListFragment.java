/*
 * Shows a list of video channels that is read as XML from a URL built from resource strings. When
 * the view is created it first displays the copy cached in a private file. The first
 * onPageSelected call, or any swipe refresh, downloads the XML again, overwrites that cache and
 * rebuilds the list. Parsed items become maps, which setFeedItems splits into parallel arrays
 * indexed by row position; both the adapter and onItemClick read those arrays. Alongside the list,
 * RefreshHeaderTask decides from FeedAccount state or a header XML whether a newer banner exists,
 * and its image is downloaded and saved as videos_header.jpg for the next onCreateView. A row
 * click hands the chosen channel to YoutubeListActivity through the FeedAccount singleton.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The fragment is its own list click listener and swipe refresh listener, and it registers itself
 * on the views it builds.
 */
public class VideoChannelsListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ListView itemsListView;
    private ProgressBar loadingBar;
    private ImageView logoImageView;
    /**
     * True until onPageSelected has run once, so only the first selection triggers a network
     * refresh.
     */
    private boolean bFirstLoad = true;

    /**
     * Private file holding the last downloaded channel XML; DownloadRSSTask writes it and
     * LoadCachedFilesTask reads it.
     */
    private static final String cacheFilename = "videochannelslist.xml";
    /**
     * Used for both connect and read timeouts after conversion to milliseconds, so 20 becomes
     * 20000.
     */
    private static final int timeoutSeconds = 20;

    /**
     * Built once in onCreateView and passed to every DownloadRSSTask.
     */
    private String mURL_XML = null;
    /**
     * aID through aPlaylistID are parallel: index i of each holds a field of the i-th parsed item
     * and matches adapter row i. setFeedItems replaces them together, and onItemClick reads them
     * by clicked position.
     */
    private String [] aID = null;
    private String [] aName = null;
    private String [] aYoutube = null;
    private String [] aPic = null;
    /**
     * Each entry starts true for a freshly loaded list and is cleared after that channel's first
     * click.
     */
    private boolean [] aFirstLoad = null;
    private String [] aPlaylistID = null;

    /**
     * Shared with YoutubeListingRowAdapter, whose constructor fills it and whose getView uses it.
     */
    private LayoutInflater inflater = null;
    /**
     * Written on a background thread in parseHeaderURL and read by the banner click listener on
     * the main thread.
     */
    private String strHeaderLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_channels_list, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Stores the resource user id and name in the FeedAccount singleton before any task reads
        // it.
        FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

        // The template's USERID and USERNAME placeholders are replaced by resource values; for
        // example "a/USERID/USERNAME" with id "7" and name "bob" becomes "a/7/bob".
        mURL_XML = new String(getResources().getString(R.string.url_getVideoChannels));
        mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
        mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));
        Log.v(getClass().getSimpleName(), "Video Channels RSS URL:" + mURL_XML );

        loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
        itemsListView = (ListView) view.findViewById(R.id.listView);
        logoImageView = (ImageView) view.findViewById(R.id.logoImageView);
        // The bundled drawable is set first, so the banner still shows something if the stored
        // file is missing or can't be read.
        logoImageView.setImageResource(R.drawable.videos_header);

        // Only a local reference is kept; later methods find the layout again through getView().
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        /**
         * Try to load the header banner.
         */
        if(getActivity().getFileStreamPath("videos_header.jpg").exists()) {
            FileInputStream filestream = null;
            try {
                filestream = getActivity().openFileInput("videos_header.jpg");
                // Replaces the bundled drawable with the banner saved by an earlier header
                // refresh.
                Bitmap logoBitmap = BitmapFactory.decodeStream(filestream);
                if(logoImageView != null)
                    logoImageView.setImageBitmap(logoBitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(filestream != null) {
                    try {
                        filestream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_VIDEOCHANNELS));

        /**
         * Show the cached channel list first
         */
        LoadCachedFilesTask loadCachedFilesTask = new LoadCachedFilesTask(this);
        // Only the cached list is shown here; a fresh download waits for onPageSelected or a
        // swipe.
        loadCachedFilesTask.execute();
        return view;
    }


    /**
     * Reads the cache file on a background thread, parses it and hands the items to setFeedItems
     * on the main thread. The constructor argument is ignored, and the task uses the enclosing
     * fragment directly.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

        public LoadCachedFilesTask(VideoChannelsListFragment activity) {
        }

        protected String doInBackground(String... urls) {

            try {

                // openFileInput throws when the cache doesn't exist yet, for example on first run;
                // the catch below absorbs this, so nothing is shown and no error dialog appears.
                BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
                StringBuffer sb = new StringBuffer();
                String line;
                try {
                // Each line gets a newline back, which the parser sees as whitespace between tags.
                while((line = in.readLine()) != null)
                    sb.append(line + "\n");
                } finally {
                    in.close();
                }

                final List<Map<String, String>> finalItems = parseXML(sb.toString());

                // A null result is turned into an exception so the catch skips the display. This
                // way setFeedItems is never given null from the cache, and its network-error
                // dialog comes only from DownloadRSSTask.
                if(finalItems == null)
                    throw new Exception();

                // doInBackground runs off the UI thread, and setFeedItems touches views, so the
                // call is posted to the main looper.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFeedItems(finalItems);
                    }
                });

            } catch(Exception e) {
                e.printStackTrace();
            }

            // The result is unused because the task has no onPostExecute.
            return null;
        }
    }


    /**
     * Sets the action bar title from the TAB_VIDEOS preference, falling back to the tabVideos
     * string. It then refreshes only on the first call.
     */
    public void onPageSelected(){
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        String strActionBarListName = prefs.getString("TAB_VIDEOS", getString(R.string.tabVideos));
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar mActionBar = appCompatActivity.getSupportActionBar();
        mActionBar.setTitle(strActionBarListName);

        // After the first call, later selections keep the current list until the user swipes.
        if(bFirstLoad)  refresh();
        bFirstLoad = false;
    }


    /**
     * Turns each item element into a map. Text inside an element is stored under the name of the
     * event just before it, so with "<item><name>Foo</name></item>" the map gets name to Foo.
     * Attributes are stored under that previous event's name, a colon and the attribute name; if
     * whitespace text came just before, the previous name is null and the key starts with "null:".
     * An item's own attributes are not stored, because the map is created only after they are
     * read.
     */
    private List<Map<String, String>> parseXML(String xml) throws XmlPullParserException, IOException
    {
        List<Map<String, String>> data = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));

        // The first event is START_DOCUMENT, which creates the list, so a document without items
        // yields an empty list rather than null.
        int eventType = parser.getEventType();
        String text = "", name = "";
        Map<String, String> currentItem = null;

        while (eventType != XmlPullParser.END_DOCUMENT){

            name = parser.getName();

            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    data = new ArrayList<Map<String, String>>();
                    break;
                case XmlPullParser.START_TAG:
                    if (currentItem != null) {
                        for(int i=0; i<parser.getAttributeCount(); i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(null, key);
                            currentItem.put(text + ":" + key, value);
                        }
                    }
                    // An item tag that opens inside a still-open item doesn't start a new map, so
                    // the first closing item tag ends the current one.
                    if (name.equalsIgnoreCase("item") && currentItem == null) {
                        currentItem = new HashMap<String, String>();
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace between tags is skipped, so indentation never becomes a value.
                    if (text != null && currentItem != null && !parser.isWhitespace())
                        currentItem.put(text, parser.getText());
                    break;
                case XmlPullParser.END_TAG:
                    // Only a closed item is added; an item left open when the document ends is
                    // dropped.
                    if (name.equalsIgnoreCase("item") && currentItem != null) {
                        if (data != null)
                            data.add(currentItem);

                        currentItem = null;
                    }
                    break;
            }

            eventType = parser.next();
            // text carries the previous event's name into the next pass; this is how a TEXT event
            // learns which tag it belongs to.
            text = name;
        }

        return data;
    }


    /**
     * Shows the banner spinner and the swipe indicator, disables the list, then starts the list
     * download and the header check.
     */
    public void refresh() {

        try {
            // These view lookups are wrapped in a try, so a failure such as getView() returning
            // null is only logged and the download still starts.
            View parentView = (View) this.getView().findViewById(R.id.logoImageView).getParent();
            if(parentView != null) {
                ProgressBar progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
            if(this.getView() != null) {
                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingBar.setVisibility(View.VISIBLE);
        // The list stays disabled until setFeedItems re-enables it, on both success and error.
        if(itemsListView != null) itemsListView.setEnabled(false);
        DownloadRSSTask downloadRSSTask = new DownloadRSSTask(this);
        downloadRSSTask.execute(mURL_XML);

        // Clearing the stored header date makes RefreshHeaderTask fetch the header XML again
        // instead of trusting stored values.
        FeedAccount.setHeaderDate("");

        RefreshHeaderTask headerTask = new RefreshHeaderTask(VideoChannelsListFragment.this);
        headerTask.execute();
    }


    @Override
    public void onRefresh() {

        loadingBar.setVisibility(View.VISIBLE);
        if(itemsListView != null) itemsListView.setEnabled(false);
        DownloadRSSTask downloadRSSTask = new DownloadRSSTask(this);
        downloadRSSTask.execute(mURL_XML);

        /**
         * Reset the share static header URL date so it can refresh
         */
        FeedAccount.setHeaderDate("");


        /**
         * Show the progress bar spinner for banner refresh
         */
        View parentView = (View) this.getView().findViewById(R.id.logoImageView).getParent();
        // Unlike refresh, these lookups aren't inside a try.
        if(parentView != null) {
            ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
            if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        RefreshHeaderTask headerTask = new RefreshHeaderTask(VideoChannelsListFragment.this);
        headerTask.execute();
    }


    /**
     * doInBackground returns a banner image URL, or null when no newer banner is needed.
     * onPostExecute then downloads that image and saves it for later launches.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        /**
         * Scans for the first videosheader start tag. A link attribute installs a click listener
         * on the banner. A lastupdate attribute that needs no update makes the method return null
         * at that tag. Otherwise the first non-whitespace text inside videosheader is returned as
         * the image URL.
         */
        private String parseHeaderURL(String strHeaderUrlXML) throws Exception {
            Log.v(getClass().getSimpleName(), "parseHeaderURL");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(strHeaderUrlXML));

            int eventType = parser.getEventType();
            String name = "";

            boolean bContinue = true;

            while (eventType != XmlPullParser.END_DOCUMENT && bContinue) {
                // TEXT events have no name, so name keeps the last tag name. For "<videosheader
                // ...>url</videosheader>" the text event still sees "videosheader".
                if(parser.getName() != null) name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if(name.equalsIgnoreCase("videosheader")) {
                            // All attributes are read before the bContinue check, so the link
                            // listener is installed whether or not the header needs updating, in
                            // any attribute order.
                            for(int i=0; i<parser.getAttributeCount(); i++) {
                                String key = parser.getAttributeName(i);

                                if(key.equalsIgnoreCase("link")) {

                                    strHeaderLink = parser.getAttributeValue(null, key);

                                    // An empty link installs no listener.
                                    if(!strHeaderLink.equalsIgnoreCase("")) {
                                        // Views may only be changed on the UI thread, so the
                                        // listener is attached from a post to the main looper.
                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                logoImageView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(strHeaderLink));
                                                        startActivity(intent);
                                                        CommonFunctions.FirebaseLogEvent(requireContext(),
                                                                getClass().getSimpleName(),
                                                                getString(R.string.GA_LAUNCH_HEADER_LINK));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }

                                if(key.equalsIgnoreCase("lastupdate")) {

                                    String value = parser.getAttributeValue(null, key);

                                    // Any exception from this check propagates to doInBackground,
                                    // which logs it and returns null.
                                    if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value)) {
                                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        bContinue = false;
                                    }
                                }
                            }
                        }
                        if(!bContinue)
                            return null;
                        break;
                    case XmlPullParser.TEXT:
                        if(name.equalsIgnoreCase("videosheader") && !parser.isWhitespace() && bContinue) {
                            Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                            // This text is used as the URL that onPostExecute downloads.
                            return parser.getText();
                        }
                        break;
                }

                eventType = parser.next();
            }

            Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
            return null;
        }


        /**
         * With an empty stored date or URL, the header XML is fetched and parsed. Otherwise the
         * stored date and URL decide. Both paths return null when the banner should stay as it is.
         */
        protected String doInBackground(String... urls) {
            String retFilepath = null;
            Log.v(getClass().getSimpleName(), "Videos sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Videos sHeaderURL: " + FeedAccount.getHeaderURL());

            /**
             * If we do not have data on the date or URL we should check the XML
             */
            if(FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {

                // refreshHeaderURL supplies the address of the header XML; null means there is
                // nothing to check.
                String refreshCheckURL = null;
                refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
                if(refreshCheckURL == null) return null;

                InputStream in = null;

                try {

                    URL url = new URL(refreshCheckURL);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    in = urlConnection.getInputStream();

                    BufferedReader in2 = new BufferedReader(new InputStreamReader(in));

                    String line = "";
                    String strBuffer = "";

                    while ((line = in2.readLine()) != null) {
                        // Lines are joined without separators, so a text value split over several
                        // lines loses its line breaks.
                        strBuffer = strBuffer + line;
                    }

                    in2.close();

                    retFilepath = parseHeaderURL(strBuffer);

                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if(in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                /**
                 * Otherwise decide from the stored header date and URL
                 */
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
                // A ParseException leaves this false, so an unreadable stored date means no
                // update.
                boolean shouldUpdate = false;

                try {
                    shouldUpdate = FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (shouldUpdate) {
                    Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                    // Reuses the stored image URL without fetching the header XML.
                    retFilepath = FeedAccount.getHeaderURL();
                } else {
                    Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                }
            }

            return retFilepath;
        }

        /**
         * Runs on the main thread. A null filePath hides the banner spinner; otherwise an image
         * download starts.
         */
        protected void onPostExecute(String filePath) {

            // The fragment's view may be gone by the time the task ends, and every step below
            // needs it.
            if(VideoChannelsListFragment.this.getView() == null) return;

            if(filePath == null) {
                View parentView = (View) VideoChannelsListFragment.this.getView().findViewById(R.id.logoImageView).getParent();
                if(parentView != null) {
                    ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
                    if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                }
                return;
            }

            // When the download ends, a null bitmap only hides the spinner. Otherwise the bitmap
            // replaces videos_header.jpg, which onCreateView decodes on the next launch.
            DownloadImageTask.DownloadImageDelegate delegate = new DownloadImageTask.DownloadImageDelegate() {

                @Override
                public void imageDownloadFinished(ImageView intoThisImageView, Bitmap imgBitmap) {

                    if(VideoChannelsListFragment.this.getView() == null) return;

                    View parentView = (View) VideoChannelsListFragment.this.getView().findViewById(R.id.logoImageView).getParent();

                    if(imgBitmap == null) {

                        if(parentView != null) {
                            ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
                            if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }

                    // The old file is removed first, so a failed write leaves no banner file
                    // rather than the previous one.
                    File headerImage = getActivity().getFileStreamPath("videos_header.jpg");
                    if(headerImage.exists()) {
                        headerImage.delete();
                    }

                    FileOutputStream filestream = null;

                    try {

                        filestream = getActivity().openFileOutput("videos_header.jpg", getActivity().MODE_PRIVATE);
                        // Stored as JPEG at quality 100, the highest setting.
                        imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, filestream);
                        filestream.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(filestream != null) {
                            try {
                                filestream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(parentView != null) {
                        ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
                        if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            };

            DownloadImageTask downloadImageTask = new DownloadImageTask(
                    ((ImageView)VideoChannelsListFragment.this.getView().findViewById(R.id.logoImageView)),
                    delegate);
            downloadImageTask.execute(filePath);
        }

        /**
         * The argument is ignored; the task reaches the fragment through
         * VideoChannelsListFragment.this.
         */
        public RefreshHeaderTask(VideoChannelsListFragment activity) { }
    }



    /**
     * Downloads the channel XML, overwrites the cache file, parses the XML and hands the result to
     * setFeedItems on the main thread.
     */
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

        private VideoChannelsListFragment activity;

        public DownloadRSSTask(VideoChannelsListFragment activity) {
            this.activity = activity;
        }

        protected List<Map<String, String>> doInBackground(String... urls) {

            List<Map<String, String>> items = null;
            InputStream in = null;
            FileOutputStream filestream = null;

            try {

                // Only the first URL argument is used.
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                in = urlConnection.getInputStream();

                BufferedReader in2 = new BufferedReader(new InputStreamReader(in));

                String line = "";
                String strBuffer = "";

                while ((line = in2.readLine()) != null) {
                    // Lines are joined without separators, so the cached copy has no line breaks.
                    strBuffer = strBuffer + line;
                }

                in2.close();

                // The cache is written before parsing, so downloaded XML replaces the previous
                // cache even if it fails to parse.
                filestream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);

                byte[] xmlbytes = strBuffer.getBytes();

                filestream.write(xmlbytes);
                // The finally block closes the stream again; a second close of a closed stream has
                // no effect under the Closeable contract.
                filestream.close();

                // Any exception above leaves items null, and setFeedItems then shows the network
                // error.
                items = parseXML(strBuffer);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(filestream != null) {
                    try {
                        filestream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return items;
        }

        /**
         * Runs on the main thread, so setFeedItems may update views directly.
         */
        protected void onPostExecute(List<Map<String, String>> items) {
            activity.setFeedItems(items);
        }
    }


    /**
     * A null list shows an error dialog and a single placeholder row. A non-null list rebuilds the
     * parallel arrays and a new adapter. Both paths hide the progress bar and stop the swipe
     * indicator.
     */
    public void setFeedItems(List<Map<String, String>> feedItems) {

        /**
         * Show the error
         */
        if(feedItems == null) {
            // If the view is gone, the dialog and the adapter are skipped.
            if(getView() == null) return;

            new AlertDialog.Builder(getActivity())
                    .setTitle("Network Error")
                    .setMessage("Failed to connect to network. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();

            loadingBar.setVisibility(View.INVISIBLE);
            if(itemsListView != null) itemsListView.setEnabled(true);
            if(getView() != null) {
                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // A null aYoutube makes onItemClick ignore taps on the placeholder row.
            aYoutube = null;

            // With null arrays, getCount returns 1 and getView shows the no-videos row.
            YoutubeListingRowAdapter rowAdapter = new YoutubeListingRowAdapter(getActivity(), null, null);
            ListView listView = (ListView)getView().findViewById(R.id.listView);
            listView.setAdapter(rowAdapter);
            listView.setOnItemClickListener(this);
            return;
        }


        // All six arrays are sized from the same list, which keeps them index-aligned with adapter
        // positions.
        aID = new String[feedItems.size()];
        aName = new String[feedItems.size()];
        aYoutube = new String[feedItems.size()];
        aPic = new String[feedItems.size()];
        aFirstLoad = new boolean[feedItems.size()];
        aPlaylistID = new String[feedItems.size()];


        /**
         * Parse out the fields
         */

        for(int i=0; i<feedItems.size(); i++) {

           // Keys missing from an item leave null in that slot.
           Map<String, String> mItem = (Map)feedItems.get(i);

           aID[i] = mItem.get("id");
           aName[i] = mItem.get("name");
           aYoutube[i] = mItem.get("youtube");
           aPic[i] = mItem.get("pic");
           aFirstLoad[i] = true;
           aPlaylistID[i] = mItem.get("playlistid");
        }


        if(getView() != null) {

            // listView is found again through the current view, while itemsListView is the
            // reference kept from onCreateView. Both get the adapter, and itemsListView is
            // re-enabled after refresh disabled it.
            YoutubeListingRowAdapter rowAdapter = new YoutubeListingRowAdapter(getActivity(), aName, aPic);
            ListView listView = (ListView)getView().findViewById(R.id.listView);
            listView.setAdapter(rowAdapter);
            listView.setOnItemClickListener(this);

            if(itemsListView != null) {
                itemsListView.setAdapter(rowAdapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }


        if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
        if(getView() != null) {
            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Copies the clicked row's fields into the FeedAccount singleton, then starts
     * YoutubeListActivity; the values travel through the singleton, not through intent extras.
     */
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int pos, long arg3) {

        if(aYoutube == null) return;
        // An empty list has a count of zero, so this guard only matters if a click arrives anyway.
        if(aYoutube.length == 0) return;

        String youtubechannel = new String("");
        // Removes every "channel/" substring, so "channel/UCabc" becomes "UCabc". A null value
        // gives an empty string.
        if(aYoutube[pos] != null) youtubechannel = aYoutube[pos].replace("channel/", "");

        Log.v(getClass().getSimpleName(), "Channel ID: " + aID[pos]);
        Log.v(getClass().getSimpleName(), "Channel Name: " + aName[pos]);
        Log.v(getClass().getSimpleName(), "Youtube: " + youtubechannel);
        Log.v(getClass().getSimpleName(), "First Load: " + aFirstLoad[pos]);
        Log.v(getClass().getSimpleName(), "Playlist ID: " + aPlaylistID[pos]);

        FeedAccount.getInstance().setChannelID(aID[pos]);
        FeedAccount.getInstance().setChannelName(aName[pos]);
        FeedAccount.getInstance().setYoutube(youtubechannel);
        FeedAccount.getInstance().setShowHeader(false);
        FeedAccount.getInstance().setFirstLoad(aFirstLoad[pos]);
        FeedAccount.getInstance().setPlaylistId(aPlaylistID[pos]);
        // A second click on the same channel passes false until the list is loaded again.
        aFirstLoad[pos] = false;
        startActivity(new Intent(getActivity(), YoutubeListActivity.class));
    }


    /**
     * Renders one row per title with an asynchronously loaded thumbnail. Given null titles, it
     * renders a single placeholder row.
     */
    public class YoutubeListingRowAdapter extends BaseAdapter {

        private String[] titleArray;
        private String[] imageURLArray;
        private Activity activity;

        public YoutubeListingRowAdapter(Activity activity, String[] titleArray, String[] imageURLArray) {
            this.activity = activity;
            this.titleArray = titleArray;
            this.imageURLArray = imageURLArray;

            // The inflater is kept per fragment and obtained again when the adapter is given a
            // different activity.
            if (inflater == null || inflater.getContext() != activity)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Reporting one row for null titles is what lets the placeholder appear.
            if(titleArray == null) return 1;
            return titleArray.length;
        }

        /**
         * Returns the position itself; onItemClick works from the position instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds each row view and starts loading its thumbnail
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is never reused, so every call inflates a new row.
            View vi = null;

            try {

                // Even and odd rows use different layouts
                if (position%2 == 0) {

                    // Positions 0, 2 and 4 use this layout, and 1, 3 and 5 use the alt layout.
                    vi = inflater.inflate(R.layout.video_channels_listing_row, parent,false);

                } else {

                    vi = inflater.inflate(R.layout.video_channels_listing_row_alt, parent,false);
                }

                // The title is looked up before the empty check; in the empty case the row is
                // replaced and this lookup is unused.
                TextView title = (TextView) vi.findViewById(R.id.titleTextView);

                /**
                 * Show the empty row when there are no channels.
                 */
                if (titleArray == null || titleArray.length == 0) {
                    // An empty array gives a count of zero, so this row is reached only when
                    // titleArray is null.
                    vi = inflater.inflate(R.layout.no_videos_listing_row, parent, false);
                } else {
                    /**
                     * Otherwise if we have items, start setting them here
                     */

                    title.setText(titleArray[position]);

                    ImageView thumbView = (ImageView) vi.findViewById(R.id.thumbImageView);
                    // A new thumbnail download starts on every call, including when a row scrolls
                    // back into view.
                    DownloadImageTask downloadImageTask = new DownloadImageTask(thumbView);
                    downloadImageTask.execute(imageURLArray[position]);
                }

            } catch(Exception e) {
                // A failure leaves vi as whatever was inflated before it, or null if inflation
                // itself failed.
                e.printStackTrace();
            }

            return vi;
        }
    }

    /**
     * Smoothly scrolls the list back to position 0, if the list view exists.
     */
    public void scrollToTop() {
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

}

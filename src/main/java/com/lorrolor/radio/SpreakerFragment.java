/*
 * The "spreaker" tab: the episodes of the owner's Spreaker show, read from the show's podcast RSS
 * feed (url_spreaker, with USERID and USERNAME filled in). The last downloaded feed is cached in
 * spreaker.xml and shown first; the first selection and refresh download it again. A tap plays
 * the episode's audio in the player, set up as a one-item station list the way the live event and
 * the More tab's radio row do it.
 */
package com.lorrolor.radio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.R;
import com.lorrolor.music.MusicPlayerActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The parsed episode list lives in the fragment, not the view, so a re-created view reuses it;
 * until a list exists, the cache read and any download race, and loadCachedFileComplete drops a
 * cache result that arrives after a download has already filled the list.
 */
public class SpreakerFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, LoadCachedFileTask.LoadCachedFilesTaskDelegate {

    /**
     * Lives in the app's private files directory; only DownloadFeedTask writes it, and it is the
     * name handed to LoadCachedFileTask for the startup read.
     */
    private static final String cacheFilename = "spreaker.xml";
    /**
     * Used for the connect timeout and the read timeout separately, each converted to 20000 ms.
     */
    private static final int timeoutSeconds = 20;

    private ListView itemsListView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /** Episodes in feed order: title, pubDate, audio (enclosure url), image, showImage. */
    private List<Map<String, String>> episodes;
    /**
     * Stays true when the tab is selected without a connection, so a later selection with a
     * connection still triggers the one automatic download.
     */
    private boolean bFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spreaker_list, container, false);

        itemsListView = view.findViewById(R.id.listView);
        loadingBar = view.findViewById(R.id.listProgressBar);
        swipeRefreshLayout = view.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        itemsListView.setOnItemClickListener(this);

        // A non-null list means the fragment outlived its old view, so the rows are rebuilt from
        // memory with no file or network work.
        if (episodes != null) itemsListView.setAdapter(new EpisodesAdapter(episodes));
        else new LoadCachedFileTask(this, getActivity(), cacheFilename).execute();

        return view;
    }

    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        if (getActivity() == null) return;

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(getString(R.string.tabSpreaker));

        // Clearing the flag before refresh() means a failed download is not retried on later
        // selections; only a swipe refresh retries it.
        if (bFirstLoad && CommonFunctions.HasInternetConnection(getActivity())) {
            bFirstLoad = false;
            refresh();
        }
    }

    public void refresh() {
        if (getActivity() == null) return;
        // The swipe spinner is already running when this comes from onRefresh, so it is stopped
        // here because no task will reach setEpisodes to stop it.
        if (!CommonFunctions.HasInternetConnection(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("No Connection")
                    .setMessage("The Internet is currently unavailable.  Please try again")
                    .setPositiveButton("OK", null)
                    .show();
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);

        // String.replace substitutes every occurrence, so each USERID and USERNAME placeholder in
        // the template gets the configured value.
        String url = getString(R.string.url_spreaker)
                .replace("USERID", getString(R.string.userid))
                .replace("USERNAME", getString(R.string.username));
        Log.i(getClass().getSimpleName(), "Spreaker feed URL: " + url);
        new DownloadFeedTask(getActivity().getApplicationContext()).execute(url);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void loadCachedFileComplete(String sResult) {
        // A download that finished first is newer than the cache.
        if (episodes != null || sResult == null) return;
        // A cache that no longer parses yields null and is skipped silently, with no dialog; only
        // a failed download reaches setEpisodes with null.
        List<Map<String, String>> cached = parseFeed(sResult);
        if (cached != null) setEpisodes(cached);
    }

    /** Shows the episodes; null (a failed download) keeps what is shown and says so. */
    private void setEpisodes(List<Map<String, String>> list) {
        // Both progress indicators are cleared on success and failure alike, since every download
        // ends here.
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

        if (list == null) {
            // The download may finish after the fragment has left its activity; isAdded keeps the
            // dialog from being built then.
            if (getActivity() != null && isAdded())
                new AlertDialog.Builder(getActivity())
                        .setTitle("Network Error")
                        .setMessage("Failed to connect to network. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
            return;
        }

        // Replacing the list also changes which episode a tap resolves to, since onItemClick
        // indexes this field by position.
        episodes = list;
        if (itemsListView != null) itemsListView.setAdapter(new EpisodesAdapter(episodes));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a tap arriving before any list is loaded or against a stale position.
        if (episodes == null || position >= episodes.size()) return;
        Map<String, String> episode = episodes.get(position);
        if (episode.get("audio") == null || episode.get("audio").isEmpty()) return;

        // The item ID is the row position as text, so it identifies the episode only within the
        // feed as currently ordered.
        FeedAccount.getInstance().setItemIDArray(new String[]{String.valueOf(position)});
        FeedAccount.getInstance().setTitleArray(new String[]{episode.get("title")});
        FeedAccount.getInstance().setStreamArray(new String[]{episode.get("audio")});
        FeedAccount.getInstance().setPicArray(new String[]{episodeImage(episode)});
        FeedAccount.getInstance().setSelectionIndex(0);

        // CLEAR_TOP reuses a player already in the task, finishing whatever was stacked above it,
        // rather than stacking a second player.
        startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
                .putExtra("accttype", "listenlive")
                .putExtra("btnBack", getString(R.string.tabSpreaker))
                .putExtra("origin", getClass().getSimpleName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Falls back to the show picture when the item's own is missing or empty; the result can still
     * be empty when the feed has no channel picture, which callers check.
     */
    private static String episodeImage(Map<String, String> episode) {
        String image = episode.get("image");
        return (image != null && !image.isEmpty()) ? image : episode.get("showImage");
    }

    /**
     * The items of a podcast RSS feed, or null when it does not parse. The episode picture is the
     * item's itunes:image, the show's when the item has none.
     */
    static List<Map<String, String>> parseFeed(String xml) {
        try {
            // A leading byte-order mark would be text before the root element, which the pull
            // parser rejects.
            if (xml.startsWith("\uFEFF")) xml = xml.substring(1);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces off, getName returns the prefixed name, which the "itunes:image"
            // comparison below depends on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));

            List<Map<String, String>> list = new ArrayList<>();
            Map<String, String> item = null;
            String showImage = "";
            // Remembers the open element so TEXT events can be matched to title or pubDate; it is
            // cleared at every end tag so text after a closing tag is not taken.
            String element = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    element = parser.getName();
                    if ("item".equals(element)) {
                        item = new HashMap<>();
                    } else if ("enclosure".equals(element) && item != null) {
                        // An enclosure without a url attribute stores an empty string, which
                        // onItemClick treats as not playable.
                        item.put("audio", nonNull(parser.getAttributeValue(null, "url")));
                    } else if ("itunes:image".equals(element)) {
                        String href = nonNull(parser.getAttributeValue(null, "href"));
                        // Outside an item the picture becomes the show picture; since items copy
                        // it only when they close, a channel picture placed after some items
                        // applies only to the items that close after it.
                        if (item != null) item.put("image", href);
                        else showImage = href;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Channel-level title and pubDate are ignored because item is null there; a
                    // repeated tag inside one item keeps the last value.
                    if (item != null && ("title".equals(element) || "pubDate".equals(element)) && !parser.isWhitespace())
                        item.put(element, parser.getText().trim());
                } else if (eventType == XmlPullParser.END_TAG) {
                    element = null;
                    // Only items that both open and close are kept; an item still open when the
                    // document ends is dropped.
                    if ("item".equals(parser.getName()) && item != null) {
                        item.put("showImage", showImage);
                        list.add(item);
                        item = null;
                    }
                }
                eventType = parser.next();
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String nonNull(String s) {
        return (s == null) ? "" : s;
    }

    /** Downloads the feed, caching it when it parses. */
    private class DownloadFeedTask extends AsyncTask<String, Void, List<Map<String, String>>> {

        private final Context context;

        DownloadFeedTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            try {
                URLConnection conn = new URL(urls[0]).openConnection();
                conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                StringBuilder sb = new StringBuilder();
                // Reading line by line turns any line ending into a single newline, and the body
                // is always decoded as UTF-8 whatever the server declares.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                }
                String xml = sb.toString();
                List<Map<String, String>> list = parseFeed(xml);
                // The cache is overwritten only with a feed that parsed, so an error page or
                // truncated reply never replaces the last good copy.
                if (list != null) {
                    try (FileOutputStream fos = context.openFileOutput(cacheFilename, Context.MODE_PRIVATE)) {
                        fos.write(xml.getBytes("UTF-8"));
                    }
                }
                // An exception while writing the cache also lands in the catch below, so the
                // caller then gets null even though the feed parsed.
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> list) {
            // Runs on the main thread, where setEpisodes can touch views and show a dialog.
            setEpisodes(list);
        }
    }

    private class EpisodesAdapter extends BaseAdapter {

        /**
         * Holds the same list object the fragment stores, not a copy.
         */
        private final List<Map<String, String>> items;

        EpisodesAdapter(List<Map<String, String>> items) {
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Row IDs are positions, matching the position-based lookup in onItemClick.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row each time: a recycled row could get the picture of an earlier download.
            View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.spreaker_listing_row, parent, false);
            Map<String, String> episode = items.get(position);

            ((TextView) vi.findViewById(R.id.titleTextView)).setText(episode.get("title"));

            // A missing pubDate becomes an empty string, which fails to parse and is shown as an
            // empty line.
            String date = nonNull(episode.get("pubDate"));
            try {
                // Locale.US lets English day and month names in the feed parse whatever the device
                // language; the result is shown as full month name, day and year.
                Date d = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(date);
                date = new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(d);
            } catch (Exception e) {
                // Shown as sent.
            }
            ((TextView) vi.findViewById(R.id.dateTextView)).setText(date);

            String image = episodeImage(episode);
            // Rows with no picture from either the item or the show start no image download.
            if (image != null && !image.isEmpty())
                new DownloadImageTask((ImageView) vi.findViewById(R.id.thumbImageView)).execute(image);
            return vi;
        }
    }
}

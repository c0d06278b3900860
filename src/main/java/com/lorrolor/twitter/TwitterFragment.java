/*
 * The "twitter" tab (also hosted by TwitterActivity): the owner's latest tweets in a list. The
 * last downloaded timeline is cached in twitter.json and shown first; the first selection, the
 * refresh menu and pull-to-refresh download it again through TwitterAPI. A tap opens the tweet.
 */
package com.lorrolor.twitter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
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

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the listener for list taps, pull-to-refresh and the cache read, and all three
 * meet in the tweets field, which both the adapter and the tap handler index by row position.
 */
public class TwitterFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, LoadCachedFileTask.LoadCachedFilesTaskDelegate {

    /**
     * DownloadTimelineTask writes this file and LoadCachedFileTask reads it back, so both must use
     * the same name.
     */
    private static final String cacheFilename = "twitter.json";
    /**
     * Passed to TwitterAPI.getUserTimeline, which sends it as the count parameter of the request.
     */
    private static final int TWEET_COUNT = 50;

    private ListView itemsListView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until the cache or a download supplies a parsed array; it survives a destroyed view, so
     * onCreateView can reuse it.
     */
    private JSONArray tweets;
    /**
     * Cleared only when a download actually starts, so a selection made without a connection
     * leaves the next selection to try again.
     */
    private boolean bFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.twitter_list, container, false);

        itemsListView = view.findViewById(R.id.listView);
        loadingBar = view.findViewById(R.id.listProgressBar);
        swipeRefreshLayout = view.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        itemsListView.setOnItemClickListener(this);

        // A view rebuilt after tweets are known reuses them at once instead of rereading the cache
        // file.
        if (tweets != null) itemsListView.setAdapter(new TweetsAdapter(tweets));
        else new LoadCachedFileTask(this, getActivity(), cacheFilename).execute();

        return view;
    }

    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        // Selection can arrive while the fragment is not attached; then nothing is done, not even
        // the title.
        if (getActivity() == null) return;

        String user = TwitterAPI.getTwitterUser(getActivity());
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // With the user "abc" the title is "@abc"; an empty user falls back to the twitter string.
        if (ab != null) ab.setTitle(user.isEmpty() ? getString(R.string.twitter) : "@" + user);

        if (bFirstLoad && CommonFunctions.HasInternetConnection(getActivity())) {
            bFirstLoad = false;
            refreshTwitterFeed();
        }
    }

    public void refreshTwitterFeed() {
        if (getActivity() == null) return;
        if (!CommonFunctions.HasInternetConnection(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("No Connection")
                    .setMessage("The Internet is currently unavailable.  Please try again")
                    .setPositiveButton("OK", null)
                    .show();
            // No download runs on this path, so setTweets will not stop the pull-to-refresh
            // spinner; it is stopped here instead.
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        // The application context is handed to the task so the background work holds no activity;
        // the result still reaches this fragment through setTweets.
        new DownloadTimelineTask(getActivity().getApplicationContext()).execute();
    }

    @Override
    public void onRefresh() {
        refreshTwitterFeed();
    }

    public void scrollToTop() {
        if (itemsListView != null) itemsListView.smoothScrollToPosition(0);
    }

    @Override
    public void loadCachedFileComplete(String sResult) {
        // A download that finished first is newer than the cache, so the cache is not shown then.
        if (tweets != null) return;
        // parseTimeline gives null for empty or non-array text, such as when no cache exists yet,
        // and then nothing is shown.
        JSONArray cached = TwitterAPI.parseTimeline(sResult);
        if (cached != null) setTweets(cached);
    }

    /** Shows the tweets; null (a failed download) keeps what is shown and says so. */
    private void setTweets(JSONArray newTweets) {
        // Both indicators are cleared whether the download worked or not.
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

        if (newTweets == null) {
            // A download can finish after the fragment has left its activity, so the dialog is
            // shown only while it is still attached.
            if (getActivity() != null && isAdded())
                new AlertDialog.Builder(getActivity())
                        .setTitle("Network Error")
                        .setMessage("Unable to load tweets. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
            return;
        }

        // A new adapter is built over the new array rather than refreshing the old one, which
        // keeps its own reference.
        tweets = newTweets;
        if (itemsListView != null) itemsListView.setAdapter(new TweetsAdapter(tweets));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions match indexes in tweets because the adapter wraps the same array; an index
        // out of range gives null and the tap is ignored.
        JSONObject tweet = (tweets == null) ? null : tweets.optJSONObject(position);
        if (tweet == null) return;
        JSONObject user = tweet.optJSONObject("user");
        // A tweet without a user object, or without a screen_name, falls back to the account name
        // last read by TwitterAPI.
        String screenName = (user != null) ? user.optString("screen_name", TwitterAPI.twitterUser) : TwitterAPI.twitterUser;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TwitterAPI.tweetURL(screenName, tweet.optString("id_str")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Downloads the timeline, caching the raw response when it is a list of tweets. */
    private class DownloadTimelineTask extends AsyncTask<Void, Void, JSONArray> {

        private final Context context;

        DownloadTimelineTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            String json = TwitterAPI.getUserTimeline(context, TWEET_COUNT);
            // The cache is written only when the answer parses as an array, so a failed request
            // ("") or an error object never replaces a good cache.
            JSONArray result = TwitterAPI.parseTimeline(json);
            if (result != null) {
                try (FileOutputStream fos = context.openFileOutput(cacheFilename, Context.MODE_PRIVATE)) {
                    // The raw text is stored, so loadCachedFileComplete runs it through
                    // parseTimeline again on the next start.
                    fos.write(json.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Runs on the main thread; a null result makes setTweets show the network error and
            // keep the current list.
            setTweets(result);
        }
    }

    private class TweetsAdapter extends BaseAdapter {

        private final JSONArray items;
        /**
         * The US locale lets English day and month names parse whatever the device language is.
         */
        private final SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

        TweetsAdapter(JSONArray items) {
            this.items = items;
        }

        public int getCount() {
            // items is never null, since the adapter is built only from non-null arrays.
            return items.length();
        }

        public Object getItem(int position) {
            return items.optJSONObject(position);
        }

        public long getItemId(int position) {
            // Rows have no stable id, so the position itself serves as one.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row each time: a recycled row could get the picture of an earlier download.
            View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.twitter_listing_row, parent, false);

            JSONObject tweet = items.optJSONObject(position);
            if (tweet == null) return vi;
            JSONObject user = tweet.optJSONObject("user");

            // With name "Ann" and screen_name "ann" the title reads "Ann @ann"; with no screen
            // name it is just "Ann".
            String name = (user != null) ? user.optString("name") : "";
            String screenName = (user != null) ? user.optString("screen_name") : "";
            ((TextView) vi.findViewById(R.id.titleTextView)).setText(
                    screenName.isEmpty() ? name : name + " @" + screenName);
            // Extended mode sends the text as full_text; the older form as text.
            ((TextView) vi.findViewById(R.id.descTextView)).setText(
                    tweet.has("full_text") ? tweet.optString("full_text") : tweet.optString("text"));

            TextView dateView = vi.findViewById(R.id.dateTextView);
            try {
                // A missing or unparsable created_at lands in the catch and leaves the date blank;
                // otherwise the time is shown relative to now, such as "5 minutes ago".
                Date created = twitterDate.parse(tweet.optString("created_at"));
                dateView.setText(DateUtils.getRelativeTimeSpanString(created.getTime()));
            } catch (Exception e) {
                dateView.setText("");
            }

            ImageView imageView = vi.findViewById(R.id.thumbImageView);
            String image = (user != null) ? user.optString("profile_image_url_https") : "";
            // The picture is downloaded again each time a row is built, since nothing here keeps
            // it between rows.
            if (!image.isEmpty()) new DownloadImageTask(imageView).execute(image);

            return vi;
        }
    }
}

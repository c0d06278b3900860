/*
 * Shows the radio station list from a JSON feed, with pull-to-refresh. onCreateView sets up an
 * optional song-request button and builds the feed URL from resources, then fills the list from a
 * cached file when one exists. refresh, triggered on the first page selection or by
 * pull-to-refresh, fetches the feed through RetrieveFeedTask and passes it the cache filename.
 * setFeedItems copies each station's fields into parallel arrays on the FeedAccount singleton, and
 * both the row adapter and the click handler read those arrays by index. Clicking a station
 * records its stream URL and then opens either the mini player or the full-screen player.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.sr.SongRequestActivity;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Fragment showing the list of radio stations with pull-to-refresh.
*/
public class RadioListFragment extends Fragment implements AdapterView.OnItemClickListener, 
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in onCreateView and read by refresh, so refresh depends on onCreateView having run
     * first.
     */
    private String mURL_XML;
    private ListView itemsListView;
    private ProgressBar loadingBar;
    private Button requestButton;
    /**
     * Static, so it is shared by every adapter instance. Each adapter built with a non-null
     * activity reassigns it, and getView inflates rows with it.
     */
    private static LayoutInflater inflater = null;
    /**
     * Used in onCreateView both for the existence check and for openFileInput, and handed to
     * RetrieveFeedTask on every refresh.
     */
    public static final String cacheFilename = "radiolist.json";

    public RadioListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.radio_list, container, false);
        loadingBar=rootView.findViewById(R.id.listProgressBar);
        itemsListView = rootView.findViewById(R.id.listView);
        requestButton = rootView.findViewById(R.id.requestButtonLarge);
        // Make request button visible and assign listener for click event
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both conditions must hold: requests enabled with "Y" in any case, and the design value
        // exactly "1". Otherwise the button keeps its layout visibility and gets no click
        // listener.
        if (settings != null && settings.getString("OWNER_SONG_REQUESTS", "").equalsIgnoreCase("Y") &&
            settings.getString("OWNER_SONG_REQUESTS_DESIGN","0").equals("1")) {

            String strSRReplaceColor = settings.getString("OWNER_SONG_REQUESTS_COLOR","");
            String strSRReplaceText = settings.getString("OWNER_SONG_REQUESTS_TEXT","");

            if (!strSRReplaceText.isEmpty()) {
                requestButton.setText(strSRReplaceText);
            }

            if (!strSRReplaceColor.isEmpty()) {
                // The stored color has no '#', so one is prefixed; for example "FF0000" becomes
                // "#FF0000". parseColor throws IllegalArgumentException on an unparseable value.
                requestButton.setBackgroundColor(Color.parseColor("#"+strSRReplaceColor));
            }

            requestButton.setVisibility(View.VISIBLE);
            requestButton.setOnClickListener(v -> {
                    startActivity(new Intent(getContext(), SongRequestActivity.class));
            });
        }

        // Set color of table view
        if(!getResources().getString(R.string.tableBgColor).equals("")) {
            // Unlike the preference color, this resource string must already carry its own '#'.
            itemsListView.setBackgroundColor(Color.parseColor(getResources().getString(R.string.tableBgColor)));
        }

        SwipeRefreshLayout mPTRLayout = rootView.findViewById(R.id.ptr_layout);
        mPTRLayout.setOnRefreshListener(this);
        
        String urlStr;
        urlStr = getResources().getString(R.string.url_getRadioList);
        // String.replace swaps every occurrence, so a placeholder repeated in the template is
        // filled at each position.
        urlStr = urlStr.replace("USERID", getResources().getString(R.string.userid));
        mURL_XML = urlStr.replace("USERNAME", getResources().getString(R.string.username));
        Log.v(getClass().getSimpleName(), "Radio List RSS URL:" + mURL_XML);

        // Load the cached radio list, if present
        InputStreamReader inputStreamReader = null;
        try {
            File f = new File(FeedAccount.getInstance().getSaveFileDir(), cacheFilename);
            // Reading is skipped when the file is absent or the fragment is detached; the list
            // then stays empty until a refresh.
            if (f.exists() && getActivity() != null) {
                inputStreamReader = new InputStreamReader(getActivity().openFileInput(cacheFilename));
                BufferedReader br = new BufferedReader(inputStreamReader);
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so a newline is re-added after each line
                    // before the text is parsed.
                    builder.append(line).append("\n");
                }
                // Any read or parse failure, including a missing "response" key, is caught below.
                // setFeedItems is never called with null from here, so a bad cache shows no error
                // dialog.
                JSONArray result = parseJSON(Http.formatJSON(builder.toString()));
                setFeedItems(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the file handle is released even when parsing throws.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rootView;
    }

    /**
     * Called from outside when this page becomes visible; it is not a lifecycle callback. The
     * title comes from the TAB_RADIO preference, falling back to the tabRadioList resource. The
     * singleton's first-load flag makes only the first selection fetch the feed. The flag is
     * cleared as soon as the asynchronous task starts, so later selections rely on the cache or
     * pull-to-refresh.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(ab != null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                ab.setTitle(settings.getString("TAB_RADIO", getString(R.string.tabRadioList)));
            }
        }

        if (FeedAccount.getInstance().getFirstLoad()) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            refresh();
            FeedAccount.getInstance().setFirstLoad(false);
        }
        // Track page selection with Firebase Analytics
        CommonFunctions.FirebaseLogEvent(this.requireContext(), this.getClass().getSimpleName(), getString(R.string.GA_RADIOLIST));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Asynchronous: the callback parses the task output. A JSONException, whether from malformed
     * text or a missing "response" or "radiolist" key, leads to setFeedItems(null), which shows
     * the network error dialog.
     */
    public void refresh() {
        new RetrieveFeedTask(output -> {
            try {
                setFeedItems(parseJSON(Http.formatJSON(output)));
            } catch (JSONException e) {
                e.printStackTrace();
                setFeedItems(null);
            }
        }, getActivity(), "", "", cacheFilename).execute(mURL_XML);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Expects the shape {"response": {"radiolist": [...]}}. getJSONObject and getJSONArray throw
     * JSONException when a key is missing or holds the wrong type.
     */
    public static JSONArray parseJSON(String json) throws JSONException {
        JSONArray arr = null;
        JSONObject jsonObject = new JSONObject(json);
        JSONObject jo = jsonObject.getJSONObject("response");
        if (jo != null) {
            arr = jo.getJSONArray("radiolist");
        }
        return arr;
    }

    /**
     * A null list takes the error path: it shows a dialog, hides progress, stops the swipe spinner
     * and installs an adapter over whatever arrays the singleton still holds. Those may be earlier
     * data, or null, which gives one placeholder row.
     */
    public void setFeedItems(JSONArray items) {
        ListView lv = null;
        if (getView() != null) {
            lv = getView().findViewById(R.id.listView);
        }

        if (items == null) {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                    .setTitle("Network Error")
                    .setMessage("Failed to connect to network. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
            }

            loadingBar.setVisibility(View.INVISIBLE);
            itemsListView.setEnabled(true);
            if (getView() != null) {
                SwipeRefreshLayout mPTRLayout = getView().findViewById(R.id.ptr_layout);
                mPTRLayout.setRefreshing(false);
                ListingRowAdapter adapter = new ListingRowAdapter(getActivity());
                if (lv != null) {
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(this);
                }
            }

            return;
        }

        int len = items.length();
        // All four arrays are replaced before filling, so every index starts as null.
        FeedAccount.getInstance().setItemIDArray(new String[len]);
        FeedAccount.getInstance().setTitleArray(new String[len]);
        FeedAccount.getInstance().setStreamArray(new String[len]);
        FeedAccount.getInstance().setPicArray(new String[len]);
        // Copy station fields from the JSON array
        for (int i = 0; i < len; i++) {
            // The per-entry catch lets one bad station leave the rest intact. Example: with 3
            // stations where the second lacks "streamurl", index 1 keeps its rid and name, while
            // its stream and picture stay null.
            try {
                JSONObject obj = items.getJSONObject(i);
                FeedAccount.getInstance().getItemIDArray()[i] = obj.getString("rid");
                FeedAccount.getInstance().getTitleArray()[i] = obj.getString("name");
                FeedAccount.getInstance().getStreamArray()[i] = obj.getString("streamurl");
                FeedAccount.getInstance().getPicArray()[i] = obj.getString("radio_image");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (getView() != null) {
            // The new adapter reads the arrays just filled. It is installed on both the looked-up
            // view and the field, which normally refer to the same ListView.
            ListingRowAdapter adapter = new ListingRowAdapter(getActivity());
            if (lv != null) {
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(this);
            }
            if (itemsListView != null) {
                itemsListView.setAdapter(adapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
        if (getView() != null) {
            SwipeRefreshLayout mPTRLayout = getView().findViewById(R.id.ptr_layout);
            mPTRLayout.setRefreshing(false);
        }
    }

    /*** Listener for when user selects item in table view ***/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // When no stations are loaded, the adapter still reports one placeholder row. Clicking it
        // at index 0 would read past an empty array, so this guard returns first.
        if (FeedAccount.getInstance().getStreamArray() == null || FeedAccount.getInstance().getStreamArray().length == 0) {
            return;
        }

        Log.v(getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[index]);
        Log.v(getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[index]);
        Log.v(getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[index]);
        Log.v(getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[index]);

        // The cast assumes the host activity is a BVActivity.
        BVActivity activity = (BVActivity) getActivity();
        String strMiniPlayer = "";
        if (activity != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            strMiniPlayer = settings.getString("OWNER_MINI_PLAYER", "");
            SharedPreferences.Editor editor = settings.edit();
            // The URL is saved before choosing the player, so both paths record the last played
            // station.
            editor.putString("LAST_PLAYED_RADIO_STATION_URL",
                FeedAccount.getInstance().getStreamArray()[index]);
            editor.apply();
        }

        // The radio singleton always gets the index. The mini-player path also sets the
        // listen-live type and index on the music singleton, while the full-screen path passes
        // "listenlive" as an extra.
        FeedAccount.getInstance().setSelectionIndex(index);
        // Either the build resource or the owner preference set to "Y", in any case, selects the
        // mini player.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strMiniPlayer.equalsIgnoreCase("Y")) {
            // Use mini player instead of full screen
            com.lorrolor.music.FeedAccount.getInstance()
                .setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
            com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(index);
            if (activity != null) {
                activity.loadMiniPlayer(true, false);
            }
        } else {
            //if no mini player then launch full screen player
            startActivity(new Intent(activity, MusicPlayerActivity.class)
                .putExtra("accttype", "listenlive")
                .putExtra("btnBack", "Radio Stations")
                .putExtra("origin", this.getClass().getSimpleName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Captures the singleton arrays at construction, so setFeedItems builds a new adapter after
     * replacing them.
     */
    public class ListingRowAdapter extends BaseAdapter {
        private String[] titleArray;
        private String[] imageURLArray;

        private ListingRowAdapter(Activity activity) {
            titleArray = FeedAccount.getInstance().getTitleArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();
            // The inflater is taken from the current activity so rows use its context and theme.
            if (activity != null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Returns 1 for an empty or null list so that the "no stations" row is shown.
            return (titleArray == null || titleArray.length == 0) ? 1 : titleArray.length;
        }

        @Override
        public Object getItem(int index) {
            // The position itself serves as the item and id because the data lives in parallel
            // arrays.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View vi = null;

            try {
                // convertView is not reused, so each call inflates a fresh row and starts a new
                // image download.
                vi = inflater.inflate(R.layout.radio_listing_row, parent, false);

                TextView tv = vi.findViewById(R.id.titleTextView);

                if (titleArray != null && titleArray.length != 0) {
                    tv.setText(titleArray[index]);
                } else {
                    // The placeholder layout is returned as-is and has no title or image.
                    return inflater.inflate(R.layout.no_radio_listing_row, parent, false);
                }

	            // Swaps the "-s.jpg" suffix for ".jpg"; for example "a-s.jpg" becomes "a.jpg", and
	            // other URLs pass through unchanged. An exception from a null picture entry is
	            // caught, and the row is returned with its title but no download.
	            final String imageURL = imageURLArray[index].replace("-s.jpg", ".jpg");
                ImageView iv = vi.findViewById(R.id.thumbImageView);
	            // The downloaded image is cached on the singleton, keyed by the rewritten URL.
	            DownloadImageTask imageTask = new DownloadImageTask(iv, (imageView, thumb) ->
                        FeedAccount.getInstance().cacheImage(imageURL, thumb));
	            imageTask.execute(imageURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Return the listing view
            return vi;
        }
    }

    // Scroll ListView to top
    public void scrollToTop() {
        // Animates the scroll to the first row, and does nothing before the view exists.
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }
}

/*
 * Shows combined music and video search results in a list and opens the chosen item in the
 * matching player. Text typed into the SearchView either runs two local SearchTasks, one per type,
 * or, when the searchURL string resource is non-empty, fetches a JSON feed from that URL on
 * submit. Results land in the aTracks and aVideos fields, which SearchRowAdapter reads on every
 * call to lay out a Music header, track rows, a Videos header and video rows, with placeholder
 * rows for empty sections. The adapter records the array index and type of each rendered row, and
 * onItemClick hands these to the music or video FeedAccount singletons before opening the next
 * screen or the mini player.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveJsonFeedTask;
import com.lorrolor.video.YoutubeActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

    /**
     * SearchRowAdapter fills it lazily from this fragment's activity.
     */
    private LayoutInflater inflater = null;
    private SearchView searchView;
    private ListView itemsListView;
    /**
     * Track results from the latest search; null means no music result has arrived or the query
     * was cleared. The adapter treats null and empty differently when counting rows.
     */
    private JSONArray aTracks;
    /**
     * Video results, with the same null-versus-empty meaning as aTracks; only the local SearchTask
     * path fills it.
     */
    private JSONArray aVideos;
    private LoadBannerTask bannerAd;
    private ProgressDialog loadingDialog;
    /**
     * True when the searchURL resource is non-empty; it then selects the remote feed over local
     * SearchTasks and turns off search-as-you-type.
     */
    private boolean bUseServer = false;
    /**
     * Kept so that a newer query, or clearing the text, can cancel the running local searches
     * before their results overwrite the arrays.
     */
    private SearchTask searchMusicTask;
    private SearchTask searchVideosTask;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_list_fragment, container, false);

        Log.i(getClass().getSimpleName(), "Start");

        super.onCreateView(inflater, container, savedInstanceState);

        // Any non-empty searchURL, compared case-insensitively against "", switches the fragment
        // to server mode for its lifetime.
        bUseServer = getResources().getString(R.string.searchURL).equalsIgnoreCase("") ? false : true;

        itemsListView = (ListView) v.findViewById(R.id.listView);
        searchView = (SearchView) v.findViewById(R.id.searchView);
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading...");

        final BVActivity activity = (BVActivity) getActivity();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String ownerMiniPlayer = sharedPrefs.getString("OWNER_MINI_PLAYER", "");

        if (ownerMiniPlayer == null)
            ownerMiniPlayer = "";

        final String miniPlayerOwner = ownerMiniPlayer;

        // Touching the list hides the soft keyboard and drops focus from whatever view holds it,
        // so results can be scrolled without the keyboard covering them.
        itemsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (activity.getCurrentFocus() != null)
                    activity.getCurrentFocus().clearFocus();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }

                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // delivers item clicks.
                return false;
            }
        });

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The mini player is enabled either by the bMiniPlayer resource or by the
        // OWNER_MINI_PLAYER preference, each matched against "Y" case-insensitively; it is shown
        // only when the shared player service exists and reports an open player.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                miniPlayerOwner.equalsIgnoreCase("Y")) {
            if (activity != null &&
                    MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                    MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                activity.loadMiniPlayer(false, true);
            }
        }

        // The banner task is stored so the lifecycle and page callbacks below can forward pause,
        // resume and destroy to it.
        bannerAd = new LoadBannerTask(getActivity(), this);
        bannerAd.execute();

        searchView.setOnQueryTextListener(this);

        com.lorrolor.CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_SEARCH));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAd != null)
            bannerAd.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null)
            bannerAd.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null)
            bannerAd.onResume();
        // Dropping focus on resume keeps the keyboard from popping up over the list when the
        // fragment returns.
        removeSearchFocus();
    }

    /**
     * Makes the banner visible again and drops search focus; onPageUnselected pauses the banner
     * instead of hiding it.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        if (bannerAd != null)
            bannerAd.makeSureAdViewIsVisible();

        removeSearchFocus();
    }

    public void onPageUnselected() {
        Log.i(getClass().getSimpleName(), "onPageUnselected: " + this.getClass().getCanonicalName());

        if (bannerAd != null)
            bannerAd.onPause();

        removeSearchFocus();
    }

    /**
     * Hides the keyboard for whichever view holds focus, then clears the SearchView focus
     * separately, since the focused view may be some other view.
     */
    private void removeSearchFocus() {
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    focusedView.getWindowToken(), 0);
        }

        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Guarded because the list view exists only after onCreateView has run.
     */
    public void scrollToTop() {
        if (itemsListView != null)
            itemsListView.smoothScrollToPosition(0);
    }

    // The following are per SearchView.OnQueryTextListener

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.v(getClass().getSimpleName(), "Search: " + newText);

        // Local search starts at two characters; in server mode every text change falls to the
        // else branch, so typing clears and hides results and searching happens only on submit.
        if (newText.length() >= 2 && bUseServer == false) {
            searchDB(newText);
            itemsListView.setVisibility(View.VISIBLE);
        }
        else {
            // Cancelling first stops results for the older, longer query from reappearing after
            // the list has been emptied.
            cancelSearchTasks();
            loadingDialog.dismiss();
            itemsListView.setVisibility(View.INVISIBLE);
            aTracks = null;
            aVideos = null;
        }

        // Returning false lets the SearchView carry out its default handling of the change.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.v(getClass().getSimpleName(), "Search Clicked: " + query);
        // The dialog is dismissed by whichever completion callback runs first, or by clearing the
        // query text.
        loadingDialog.show();
        searchDB(query);

        return false;
    }

    // End per SearchView.OnQueryTextListener

    private void searchDB(String query) {
        // Trimming means "  ab " searches for "ab"; the two-character check above counts the
        // untrimmed text.
        query = query.trim();

        BVActivity activity = (BVActivity) getActivity();

        // Server mode fills only aTracks, so any video rows come from an earlier local search.
        if (bUseServer) {
            String url = getResources().getString(R.string.searchURL);

            try {
                // If encoding throws, the stack trace is printed and the request goes out with the
                // bare searchURL.
                url += URLEncoder.encode(query, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            final SearchFragment searchFragment = this;

            RetrieveJsonFeedTask rssTask = new RetrieveJsonFeedTask(
                    new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
                        @Override
                        public void jsonFeedComplete(String strFeed, JSONArray json, String title) {
                            // A null feed returns at once, leaving the previous list and the
                            // loading dialog as they were.
                            if (json == null)
                                return;

                            aTracks = json;

                            SearchRowAdapter adapter = new SearchRowAdapter();
                            itemsListView.setAdapter(adapter);

                            itemsListView.setOnItemClickListener(searchFragment);
                            itemsListView.setVisibility(View.VISIBLE);
                            itemsListView.requestFocusFromTouch();

                            loadingDialog.dismiss();
                        }
                    }, activity, query, null,1);

            // The fully built URL is the only argument passed to the task's execute call.
            rssTask.execute(new String[]{url});
        }
        else {
            // The music and video tasks run independently and each reports through its own
            // callback below, in either order.
            cancelSearchTasks();
            searchMusicTask = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, query, 50);
            searchMusicTask.execute("");
            searchVideosTask = new SearchTask(this, activity, SearchTask.SearchType.ST_VIDEOS, query, 50);
            searchVideosTask.execute("");
        }
    }

    private void cancelSearchTasks() {
        if (searchMusicTask != null)
            searchMusicTask.cancel(false);
        if (searchVideosTask != null)
            searchVideosTask.cancel(false);
    }

    // From SearchTask

    @Override
    public void searchMusicComplete(JSONArray result, String filters) {
        // Each completion rebuilds the adapter over both arrays, so the list redraws twice per
        // query: first with one section filled, then with both.
        aTracks = result;
        loadingDialog.dismiss();

        SearchRowAdapter adapter = new SearchRowAdapter();
        itemsListView.setAdapter(adapter);

        itemsListView.setOnItemClickListener(this);
        itemsListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void searchVideosComplete(JSONArray result, String filters) {
        aVideos = result;
        loadingDialog.dismiss();

        SearchRowAdapter adapter = new SearchRowAdapter();
        itemsListView.setAdapter(adapter);

        itemsListView.setOnItemClickListener(this);
        itemsListView.setVisibility(View.VISIBLE);
    }

    // This is per AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int num, long id) {

        // getItemAtPosition reads the adapter map, so it is null for headers and placeholder rows,
        // and clicking those does nothing.
        Object obj = parent.getItemAtPosition(num);
        BVActivity activity = (BVActivity) getActivity();

        if (obj != null) {
            try {
                Map<String, Object> aResponses;

                aResponses = (Map<String, Object>) obj;

                // A null searchType makes the switch throw, which lands in the catch below and
                // shows the error dialog.
                SearchTask.SearchType searchType = (SearchTask.SearchType) aResponses.get("searchType");

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String ownerMixtapeList = sharedPrefs.getString("OWNER_MIXTAPE_LIST", "");
                String ownerMiniPlayer = sharedPrefs.getString("OWNER_MINI_PLAYER", "");

                if (ownerMiniPlayer == null)
                    ownerMiniPlayer = "";

                switch (searchType) {
                    case ST_MUSIC:
                    case ST_DOWNLOADS:
                        // Mixtape handling is on when the bMixtapeList resource or the
                        // OWNER_MIXTAPE_LIST preference is "Y", and then applies only to rows
                        // whose track_type was stored as "1".
                        if ((getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") ||
                                ownerMixtapeList.equalsIgnoreCase("Y")) &&
                                aResponses.get("trackType") != null &&
                                aResponses.get("trackType").toString().equalsIgnoreCase("1")) { // mixtape

                            // A mixtape opens on its own: a one-element array holding that track,
                            // stored under "searchmixtapes" with selection 0.
                            JSONArray aResultsDict = new JSONArray();

                            Object item = aTracks.get((Integer)aResponses.get("index"));
                            aResultsDict.put(item);

                            com.lorrolor.music.FeedAccount.getInstance().setAcctType(com.lorrolor.music.FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                            com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict("searchmixtapes", aResultsDict);
                            com.lorrolor.music.FeedAccount.getInstance().setSelectionIndex(0);
                            com.lorrolor.music.FeedAccount.getInstance().setJsonKey("searchmixtapes");

                            Intent nextIntent = new Intent(activity, MixtapeActivity.class);
                            nextIntent.putExtra("accttype", "");
                            nextIntent.putExtra("btnBack", "Search");
                            nextIntent.putExtra("origin", this.getClass().getSimpleName());

                            startActivity(nextIntent);

                        }
                        else {

                            // -------------------------------------------------------
                            // Also update the account info for the player
                            com.lorrolor.music.FeedAccount.getInstance().setAcctType(com.lorrolor.music.FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                            // Ordinary tracks hand over the whole result array with the clicked
                            // index, so the player can step through the other results.
                            com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict("search", aTracks);
                            com.lorrolor.music.FeedAccount.getInstance().setSelectionIndex((Integer) aResponses.get("index"));
                            com.lorrolor.music.FeedAccount.getInstance().setJsonKey("search");

                            // The player-side account fields are set to the same key and index as
                            // well, so the mini player or MusicPlayerActivity starts on the
                            // clicked track.
                            com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                            com.lorrolor.music.FeedAccount.getInstance().setJsonKeyPlayer("search");
                            com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer((Integer) aResponses.get("index"));

                            // -------------------------------------------------------
                            // Let's switch to the mini player
                            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                                    ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                activity.loadMiniPlayer(true, false);
                            }
                            else {
                                // Go to player
                                Intent nextIntent = new Intent(activity, MusicPlayerActivity.class);
                                nextIntent.putExtra("accttype", "");
                                nextIntent.putExtra("btnBack", "Search");
                                nextIntent.putExtra("origin", this.getClass().getSimpleName());

                                startActivity(nextIntent);
                            }

                        }
                        break;
                    case ST_VIDEOS:
                        // Videos are passed through the separate video FeedAccount, keyed
                        // "search", before YoutubeActivity starts.
                        com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("search", aVideos);
                        com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer) aResponses.get("index"));
                        com.lorrolor.video.FeedAccount.getInstance().setJsonKey("search");

                        Intent nextIntent = new Intent(activity, YoutubeActivity.class);
                        startActivity(nextIntent);

                        break;
                    default:
                        ;
                }
            } catch (Exception e) {
                // Any failure here, such as a bad cast or a missing array entry, is reported with
                // a generic dialog asking the user to search again.
                e.printStackTrace();

                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage("Unable to load this item.  Please try searching again.")
                        .setPositiveButton("OK", null).show();
            }
        }
    }

	/*
	 * Custom Adapter
	 */

    public class SearchRowAdapter extends BaseAdapter {
        /**
         * Maps a list position to the row data that onItemClick needs: "index" into the source
         * array, "searchType" and, for some tracks, "trackType". Entries appear only once getView
         * has drawn that row.
         */
        private SparseArray<Map<String, Object>> aObjects;

        /**
         * The inflater is fetched from the activity only once and then reused by every later
         * adapter.
         */
        public SearchRowAdapter() {
            aObjects = new SparseArray<Map<String, Object>>();

            if (inflater == null)
                inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Example: 3 tracks and 2 videos give 3 + 2 + 2 = 7 rows, namely the Music header, 3
         * tracks, the Videos header and 2 videos. With 0 tracks and 2 videos the empty music array
         * adds a placeholder, so 0 + 2 + 1 + 2 = 5. When both arrays are null or empty the count
         * is 1.
         */
        public int getCount() {
            int nCnt = 0;

            if (aTracks != null) {
                nCnt += aTracks.length();
            }

            if (aVideos != null) {
                nCnt += aVideos.length();
            }

            if (nCnt == 0) {
                nCnt = 1;  // There are no results right away...so show it.
            }
            else {
                // A null array counts nothing here, so a section whose task has not finished gets
                // its header but no placeholder row.
                if (aTracks != null && aTracks.length() == 0) // No music results
                    nCnt++;

                if (aVideos != null && aVideos.length() == 0) // No video results
                    nCnt++;

                nCnt += 2;  // Adjust for section headers
            }

            return nCnt;
        }

        public boolean areAllItemsSelectable() {
            return false;
        }

        /**
         * Returns null for positions without a recorded row, including headers, placeholders and
         * rows not yet drawn.
         */
        public Object getItem(int position) {

            Object obj = null;

            if (aObjects != null)
                obj = aObjects.get(position);

            return obj;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Rows are inflated fresh on every call and convertView is not reused. The
         * position-to-section arithmetic below must match getCount.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            JSONObject aObj = null;
            String imgURL = "";
            ImageView imgView = null;

            Bitmap bitmap = null;

            Map<String, Object> aResponses = null;

            // When neither array holds a result, the single row from getCount becomes the
            // no-results layout.
            if ((aTracks != null && aTracks.length() != 0) ||
                    (aVideos != null && aVideos.length() != 0)) {
                // We have values
            }
            else { // We have no values

                rowView = inflater.inflate(R.layout.no_search_listing_row_content, parent, false);

                return rowView;
            }

            // Position 0 is always the Music header once any result exists.
            if (position == 0) { // Music Header

                rowView = inflater.inflate(R.layout.search_header, parent, false);

                TextView txtTitle = (TextView) rowView.findViewById(R.id.listHeader);
                txtTitle.setText("Music");
            }
            else {
                try {
                    position--;  // Remove header from count

                    aResponses = new HashMap<String, Object>();

                    // After removing the header, positions 0 through length-1 map straight onto
                    // aTracks.
                    if (position < aTracks.length()) { // Music

                        rowView = inflater.inflate(R.layout.search_row_music, parent, false);

                        aObj = aTracks.getJSONObject(position);

                        TextView txtTitle = (TextView) rowView.findViewById(R.id.artistTextView);
                        txtTitle.setText(aObj.getString("artist"));

                        TextView txtTitle2 = (TextView) rowView.findViewById(R.id.titleTextView);
                        txtTitle2.setText(aObj.getString("title"));

                        imgURL = aObj.getString("artwork_url");
                        final String strImage = imgURL;

                        bitmap = com.lorrolor.music.FeedAccount.getInstance().getImage(strImage);

                        // The stored index is the position within aTracks; the map key adds the
                        // header back so it matches the ListView position.
                        aResponses.put("index", position);
                        aResponses.put("searchType", SearchTask.SearchType.ST_MUSIC);

                        if (aObj.has("track_type"))
                            aResponses.put("trackType", aObj.getString("track_type"));

                        aObjects.put(position + 1, aResponses);
                    } else if (position == 0 && aTracks.length() == 0) {
                        // With no tracks, the slot after the Music header holds the no-music
                        // placeholder.
                        rowView = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
                    } else if (position == aTracks.length() ||
                            (aTracks.length() == 0 && position == 1)) { // Video Header

                        // The Videos header sits right after the last track, or at adjusted
                        // position 1 when the music section is only its placeholder.
                        rowView = inflater.inflate(R.layout.search_header, parent, false);

                        TextView txtTitle = (TextView) rowView.findViewById(R.id.listHeader);
                        txtTitle.setText("Videos");
                    } else if (position > aTracks.length()) {
                        if (aVideos.length()>0) {
                            rowView = inflater.inflate(R.layout.search_row_videos, parent, false);

                            // The original list position is kept as the map key before position is
                            // rewritten into an aVideos index.
                            int rowPosition = position + 1;

                            // Example with 3 tracks: list position 5 is 4 after the header, 1
                            // after subtracting the tracks, and 0 after removing the Videos
                            // header, which is aVideos[0].
                            position = position - aTracks.length();

                            if (aTracks.length() == 0)
                                position--;  // skip the no music results row

                            position--;  // get rid of video section header value

                            // A null aVideos at this point throws, and the catch leaves rowView as
                            // the convertView passed in.
                            aObj = aVideos.getJSONObject(position);

                            TextView txtTitle2 = (TextView) rowView.findViewById(R.id.titleTextView);
                            txtTitle2.setText(aObj.getString("title"));

                            // Video thumbnails are not in the result; the URL is built from the
                            // videoid field.
                            imgURL = "http://i.ytimg.com/vi/" + aObj.getString("videoid") + "/default.jpg";

                            bitmap = com.lorrolor.video.FeedAccount.getInstance().getImage(imgURL);

                            aResponses.put("index", position);
                            aResponses.put("searchType", SearchTask.SearchType.ST_VIDEOS);

                            aObjects.put(rowPosition, aResponses);
                        }
                        else {
                            rowView = inflater.inflate(R.layout.no_search_listing_row_videos, parent, false);
                        }
                    }
                    else {
                        // This branch is reached only when the arithmetic above leaves position
                        // below the track count while it is not the header slot.
                        rowView = inflater.inflate(R.layout.no_search_listing_row_videos, parent, false);
                    }

                    // imgURL stays empty for headers and placeholders, so only music and video
                    // rows look for an image.
                    if (imgURL != null && !imgURL.equalsIgnoreCase("")) {
                        final SearchTask.SearchType searchType = (SearchTask.SearchType) aResponses.get("searchType");

                        imgView = (ImageView) rowView.findViewById(R.id.imageView);

                        // A cache miss starts a download; the delegate stores the bitmap in the
                        // music or video cache chosen by this row's searchType, so a later redraw
                        // of the row takes the cached path.
                        if (bitmap == null) {
                            final String strImage = imgURL;

                            DownloadImageTask dlImage = new DownloadImageTask(imgView, new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {

                                    switch (searchType) {
                                        case ST_MUSIC:
                                        case ST_DOWNLOADS:
                                        case ST_MIXTAPES:
                                            com.lorrolor.music.FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                            break;
                                        case ST_VIDEOS:
                                            com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                            break;
                                    }

                                }
                            });
                            dlImage.execute(imgURL);
                        } else {
                            // A cached bitmap is set right away on this freshly inflated row.
                            imgView.setImageBitmap(bitmap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return rowView;
        }
    }
}

/*
 * Shows a grid of podcast feeds read from a JSON response, first from a local cache file and then
 * from the network, and opens MusicGridActivity for the tapped feed. onCreateView starts a
 * LoadCachedFileTask on the cache file. refresh runs on the first onPageSelected or on
 * pull-to-refresh, and starts a RetrieveFeedTask on the podcasts URL with the same cache filename.
 * Both callbacks pass their text through parseJSON into setFeedItems, which stores the array on
 * the FeedAccount singleton and binds a MultiPodcastsRowAdapter. onItemClick reads the stored
 * array rather than the adapter's, and refresh sets it to null while a load runs.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.photo.ExtendedViewPager;
import com.soundcloud.api.Http;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPodcastsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by every adapter instance of this fragment. Each adapter built while an activity is
     * attached sets it from that activity, and getView relies on it being set.
     */
    private LayoutInflater inflater = null;
    private LoadBannerTask bannerAd;
    private ProgressBar loadingBar;
    private GridView itemsListView;

    /**
     * Set by refresh and read only by the end-of-list check in onScroll.
     */
    private boolean bRefreshing = false;
    private ExtendedViewPager pagerView = null;
    /**
     * Ensures the banner task is started at most once per fragment instance.
     */
    private boolean bAdLoaded = false;
    /**
     * Mirrors setUserVisibleHint; onResume skips its banner, mini player and autoscroll work while
     * this is false.
     */
    private boolean bVisible = false;
    /**
     * Both the cached load and the network task get this name, so a fresh download and the next
     * cached read use the same file.
     */
    private final static String cacheFilename = "multipodcasts.xml";
    /**
     * Makes onPageSelected fetch from the network only on the first selection; later selections
     * keep what is already shown.
     */
    private boolean bFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Stores the user ID and name from resources on the FeedAccount singleton each time the
        // view is created, before any load starts.
        FeedAccount.getInstance().setBVUserID(this.getResources().getString(R.string.userid));
        FeedAccount.getInstance().setBVUsername(this.getResources().getString(R.string.username));

        final View v = inflater.inflate(R.layout.podcasts_grid, container, false);
        loadingBar = v.findViewById(R.id.listProgressBar);
        itemsListView = (GridView) v.findViewById(R.id.gridView);

        SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
        ptrLayout.setOnRefreshListener(this);

        // Captured because `this` inside the anonymous listener is the listener, while
        // LoadBannerTask needs the fragment.
        final Fragment fragment = this;
        itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll events can arrive before setFeedItems has bound an adapter.
                if (itemsListView.getAdapter() == null) {
                    return;
                }

                View lastChild = itemsListView.getChildAt((itemsListView.getChildCount() - 1));
                // Detects the end of the list: the last position is visible and the last child's
                // bottom lies within the grid's height. It only logs; nothing more is fetched.
                if (itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1 &&
                        lastChild != null && lastChild.getBottom() <= itemsListView.getHeight() && !bRefreshing) {
                    Log.i(this.getClass().getSimpleName(), "Load Next Set of Data");
                }

                // The banner loads once the last visible position passes 3, i.e. when the fifth
                // cell or later is on screen.
                if (!bAdLoaded && itemsListView.getLastVisiblePosition() > 3) {
                    bannerAd = new LoadBannerTask(getActivity(), fragment);
                    bannerAd.execute();
                    bAdLoaded = true;
                }
            }
        });

        // Shows the cached copy right away. A missing or unparsable cache is printed and ignored,
        // so the grid stays empty until a refresh fills it.
        LoadCachedFileTask loadFileTask = new LoadCachedFileTask(s -> {
            try {
                JSONArray array = parseJSON(s);
                setFeedItems(array);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }, getActivity(), cacheFilename);

        loadFileTask.execute();

        return v;
    }

    /**
     * Called when this tab becomes current. The title comes from the TAB_MULTI_PODCASTS
     * preference, falling back to the string resource, and a non-empty headerFont wraps it in a
     * TypefaceSpan over the whole text.
     */
    public void onPageSelected() {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        if (getActivity() != null) {
            String title = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TAB_MULTI_PODCASTS", this.getString(R.string.tabMultiPodcasts));
            if (!this.getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                SpannableString s = new SpannableString(title);
                s.setSpan(new TypefaceSpan(getActivity(), this.getResources().getString(R.string.headerFont)), 0, s.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (getActivity() != null && ((BVActivity) getActivity()).getSupportActionBar() != null) {
                    ActionBar bar = ((BVActivity) getActivity()).getSupportActionBar();
                    Objects.requireNonNull(bar).setTitle(s);
                }
            } else {
                if (getActivity() != null && ((BVActivity) getActivity()).getSupportActionBar() != null) {
                    ActionBar bar = ((BVActivity) getActivity()).getSupportActionBar();
                    Objects.requireNonNull(bar).setTitle(title);
                }
            }
        }

        if (bFirstLoad) {
            refresh();
            bFirstLoad = false;
        }

        // requireContext throws IllegalStateException if the fragment is not attached at this
        // point.
        CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), this.getString(R.string.GA_MULTIPODCAST));
        if (this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
    }

    /**
     * Counterpart of onPageSelected: it only stops autoscroll when autoScroll is "Y" and a pager
     * exists.
     */
    public void onPageUnselected() {
        Log.i(this.getClass().getSimpleName(), "onPageUnselected: " + this.getClass().getCanonicalName());
        if (this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(this.getClass().getSimpleName(), "onResume");

        if (!bVisible) {
            return;
        }

        if (bannerAd != null) {
            bannerAd.onResume();
        }

        // The mini player is shown when either the resource flag or the OWNER_MINI_PLAYER
        // preference is "Y" in any case, and the player service exists and reports an open player.
        String ownerMiniPlayer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {
            ownerMiniPlayer = "";
        }

        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            BVActivity parentActivity = (BVActivity) getActivity();
            if (parentActivity != null) {
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                    if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                        parentActivity.loadMiniPlayer(false, true);
                    }
                }
            }
        }

        if (this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean bVisible) {
        super.setUserVisibleHint(bVisible);

        this.bVisible = bVisible;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Clears the stored array first, so taps during the load find null in onItemClick and do
     * nothing. The spinner and disable steps are in a try so a UI failure still lets the request
     * go out.
     */
    public void refresh() {
        FeedAccount.getInstance().setPodcastsArray(null);

        try {
            if (this.getView() != null) {
                SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                ptrLayout.setRefreshing(true);
            }

            if (loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            if (itemsListView != null) {
                itemsListView.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkSlider();

        bRefreshing = true;
        RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask(s -> {
            try {
                // Any failure restores the controls and the data already shown.
                String result = Http.formatJSON(s);
                JSONArray array = parseJSON(result);
                setFeedItems(array);
            } catch (Exception e) {
                e.printStackTrace();
                if (getView() != null) {
                    JSONArray shown = itemsListView.getAdapter() != null ? ((MultiPodcastsRowAdapter) itemsListView.getAdapter()).jsonArray : null;
                    setFeedItems(shown);
                }
            }
        }, getActivity(), "", "", cacheFilename);

        String url = FeedAccount.getInstance().podcastsJSONURL();
        retrieveFeedTask.execute(url);
    }

    private void checkSlider() {
    }

    /**
     * Expects the shape {"response":{"podcasts":[...]}}. getJSONObject and getJSONArray throw
     * JSONException when a key is missing or has the wrong type, so callers handle a bad response
     * through that exception.
     */
    private JSONArray parseJSON(final String input) throws JSONException {
        JSONObject jsonObject = new JSONObject(input);
        jsonObject = jsonObject.getJSONObject("response");

        JSONArray jsonArray = null;
        if (jsonObject != null) {
            jsonArray = jsonObject.getJSONArray("podcasts");
        }

        return jsonArray;
    }

    /**
     * Produces one grid cell per element of the given array, or a single placeholder cell when the
     * array is empty.
     */
    public class MultiPodcastsRowAdapter extends BaseAdapter {

        private JSONArray jsonArray;

        MultiPodcastsRowAdapter(JSONArray jsonArray) {

            this.jsonArray = jsonArray;

            if (getActivity() != null)
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // For a null array this returns 0 cells, for an empty one 1 cell so getView can return
            // the "no podcasts" row, and for 5 elements 5 cells.
            int iCount = 0;
            if (jsonArray != null) {
                iCount = Math.max(jsonArray.length(), 1);
            }
            return iCount;
        }

        /**
         * Item and id are just the position; onItemClick looks the data up in FeedAccount by that
         * position.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View vi = null;

            try {
                // A new view is inflated on every call and convertView is ignored, so no thumbnail
                // or spinner state carries over between cells.
                vi = inflater.inflate(R.layout.podcasts_item, parent, false);

                if (jsonArray == null || jsonArray.length() == 0) {
                    return inflater.inflate(R.layout.no_podcasts_listing_row, parent, false);
                }

                // Cells without an "image" key keep the layout's default thumbnail and height.
                if (jsonArray.getJSONObject(position).has("image")) {
                    final ImageView thumb = (ImageView) vi.findViewById(R.id.thumbImageView);
                    if (itemsListView != null) {
                        // Thumbnail height is half the grid's width; a 1080 px wide grid gives 540
                        // px.
                        thumb.getLayoutParams().height = itemsListView.getWidth() / 2;
                    }
                    final String imgURL = jsonArray.getJSONObject(position).getString("image");

                    // Checks the in-memory cache by URL first. On a miss it shows the cell's
                    // spinner and downloads, and the callback caches the bitmap so later getView
                    // calls for that URL skip the download.
                    Bitmap cachedBitmap = FeedAccount.getInstance().getImage(imgURL);
                    if (cachedBitmap != null) {
                        thumb.setImageBitmap(cachedBitmap);
                    } else if (imgURL != null && !imgURL.equalsIgnoreCase("")) {

                        View progressBarParent = (View) vi.findViewById(R.id.thumbImageView).getParent();
                        if (progressBarParent != null) {
                            ProgressBar progressBar = (ProgressBar) progressBarParent.findViewById(R.id.progressBar);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        new DownloadImageTask(thumb, (view, bitmap) -> FeedAccount.getInstance().cacheImage(imgURL, bitmap))
                                .execute(imgURL);
                    }
                }
            } catch (Exception e) {
                // On any failure the view built so far is returned, which is null if the first
                // inflate itself threw.
                e.printStackTrace();
            }

            return vi;
        }
    }

    @Override
    public void onRefresh() {
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);
        refresh();
    }

    public void onPause() {
        super.onPause();
        Log.i(this.getClass().getSimpleName(), "onPause");

        if (bannerAd != null) {
            bannerAd.onPause();
        }

        if (this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
    }

    /**
     * Releases the banner and drops the reference, so onPause and onResume after this do not touch
     * it.
     */
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }

        if (this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
    }

    /**
     * A null array shows a dialog, restores the controls and binds an adapter over null, which has
     * 0 cells. Otherwise the array is stored on FeedAccount before binding, so click positions
     * index the same data the grid shows.
     */
    public void setFeedItems(final JSONArray jsonArray) {
        if (jsonArray == null) {
            String title = "No Podcasts";
            String msg = "There are no Podcasts available at this time.";
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();

            loadingBar.setVisibility(View.INVISIBLE);
            itemsListView.setEnabled(true);
            if (this.getView() != null) {
                SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                ptrLayout.setRefreshing(false);
            }

            MultiPodcastsRowAdapter adapter = new MultiPodcastsRowAdapter(null);
            GridView gridView = (GridView) this.getView().findViewById(R.id.gridView);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            return;
        }

        FeedAccount.getInstance().setPodcastsArray(jsonArray);

        if (this.getView() != null) {
            MultiPodcastsRowAdapter adapter = new MultiPodcastsRowAdapter(jsonArray);
            if (itemsListView != null) {
                itemsListView.setAdapter(adapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if (this.getView() != null) {
            SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
            ptrLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        String title = "";
        String musicSourceURL = "";
        String musicSourceType = "";

        JSONArray jsonArray = FeedAccount.getInstance().getPodcastsArray();
        // Tapping the placeholder cell of an empty list does nothing, because the length check
        // fails first.
        if (jsonArray != null && jsonArray.length() != 0 && jsonArray.length() >= position) {
            FeedAccount.getInstance().setPodcastsIndex(position);

            try {
                if (jsonArray.getJSONObject(position).has("name")) {
                    title = jsonArray.getJSONObject(position).getString("name");
                }

                if (jsonArray.getJSONObject(position).has("url")) {
                    musicSourceURL = jsonArray.getJSONObject(position).getString("url");
                }

                if (jsonArray.getJSONObject(position).has("audiosource")) {
                    musicSourceType = jsonArray.getJSONObject(position).getString("audiosource");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String musicSource = "musicfeed";
            switch (musicSourceType) {
                case "1":
                    musicSource = "soundcloud";
                    break;
                case "6":
                    musicSource = "audiomack";
                    break;
                case "4":
                    musicSource = "mixcloud";
                    break;
                case "2":
                    musicSource = "blogtalkradio";
                    break;
            }

            startActivity(new Intent(getActivity(), MusicGridActivity.class)
                    .putExtra("title", title)
                    .putExtra("bRemoveRegHeader", "Y")
                    .putExtra("musicTypeOverride", musicSource)
                    .putExtra("musicSourceOverride", musicSourceURL)
                    .putExtra("dictSource", musicSourceURL)
                    .putExtra("dictKey", musicSourceURL)
                    .putExtra("rowAdapter", R.layout.music_listing_row_title_only)
                    .putExtra("bHideHeader", "Y"));
        }
    }

    /**
     * Called from outside to return the grid to its first cell.
     */
    public void scrollToTop() {
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

}

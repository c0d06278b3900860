/*
 * Shows radio stations in a grid, filters them by genre and starts playback of the tapped station.
 * onCreateView applies layout settings from shared preferences, builds the feed URL and first
 * fills the grid from the cached "radiolist.json". The first onPageSelected then calls refresh,
 * which downloads the feed and passes it through parseJSON to setFeedItems. setFeedItems fills
 * four parallel arrays in the FeedAccount singleton (id, title, stream, picture), indexed by grid
 * position, and onItemClick reads the tapped station from those arrays. The adapter's inflater is
 * static, and several preference keys are shared with the host activity.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.sr.SongRequestActivity;
import com.soundcloud.api.Http;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own grid tap listener and its own pull-to-refresh listener, so both kinds of
 * user input land in methods of this class.
 */
public class RadioGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Static, so one inflater is shared by every adapter instance. The adapter sets it on each
	 * construction while an activity is attached.
	 */
	private static LayoutInflater inflater;

	/**
	 * Set true when refresh starts a download; the scroll listener logs the end-of-list message
	 * only while this is false.
	 */
	private boolean bRefreshing = false;
	/**
	 * Grid design value read when the view is created; "1" selects the padded layout with rounded
	 * images. refresh compares it with the current preference to decide whether the view must be
	 * rebuilt.
	 */
	private String strOwnerDesignRadio;
	/**
	 * Used only to start and stop autoscroll, and every use is guarded by a null check.
	 */
	private ExtendedViewPager pagerView = null;
	private Button requestButton;
	/**
	 * Makes sure the banner task starts at most once per fragment instance.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Copy of the last setUserVisibleHint value; onResume returns early while it is false.
	 */
	private boolean bVisible = false;
	/**
	 * Makes sure only the first page selection triggers a network refresh.
	 */
	private boolean bFirstLoad = true;

	private GridView itemsListView;
	private ProgressBar loadingBar;
	private LoadBannerTask bannerAd;
	/**
	 * Genre list built by parseJSON with a synthetic "All" entry first; getRadioGenres returns it.
	 */
	private JSONArray jGenres = null;

	/**
	 * Feed URL after the USERID and USERNAME tokens in the resource template are replaced.
	 */
	private String mURL_XML;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View v = inflater.inflate(R.layout.radio_grid, container, false);

		loadingBar = v.findViewById(R.id.listProgressBar);
		itemsListView = v.findViewById(R.id.gridView);
		requestButton = v.findViewById(R.id.requestButtonLarge);
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		strOwnerDesignRadio = sharedPrefs.getString("OWNER_DESIGN_RADIO_GRID", "0");
		if(strOwnerDesignRadio.equals("1")) {
			// Converts 10 dp to pixels, rounding to the nearest pixel. For example, density 2.0
			// gives 20 + 0.5 = 20.5, which truncates to 20 px.
			int twelvePixels = (int) (getResources().getDisplayMetrics().density * 10 + 0.5f);
			itemsListView.setPadding(twelvePixels, twelvePixels, twelvePixels, twelvePixels);
			itemsListView.setVerticalSpacing(twelvePixels);
			itemsListView.setHorizontalSpacing(twelvePixels);
			// Disabling clip-to-padding lets items scroll through the padded border instead of
			// being cut off at it.
			itemsListView.setClipToPadding(false);
			itemsListView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.defaultRecyclerViewColor));
			// A fully transparent selector hides the press highlight in this design.
			itemsListView.setSelector(new ColorDrawable(Color.parseColor("#00FFFFFF")));
		}
		String ownerSongRequests = sharedPrefs.getString("OWNER_SONG_REQUESTS", "");
		String ownerDesignRequest = sharedPrefs.getString("OWNER_SONG_REQUESTS_DESIGN", "0");
		// The request button appears only when song requests are enabled ("Y", any case) and the
		// request design is exactly "1"; otherwise it keeps its layout visibility.
		if (ownerSongRequests.equalsIgnoreCase("Y") && ownerDesignRequest.equals("1")) {
			String pref_requestButtonColor = sharedPrefs.getString("OWNER_SONG_REQUESTS_COLOR", "");
			String pref_requestButtonText = sharedPrefs.getString("OWNER_SONG_REQUESTS_TEXT", "");
			if (!pref_requestButtonText.isEmpty())
				requestButton.setText(pref_requestButtonText);
			if (!pref_requestButtonColor.isEmpty())
				requestButton.setBackgroundColor(Color.parseColor("#" + pref_requestButtonColor));
			requestButton.setVisibility(View.VISIBLE);
			requestButton.setOnClickListener(v1 -> {
				startActivity(new Intent(getContext(), SongRequestActivity.class));
			});
		}

		// Captured so the anonymous scroll listener below can pass the fragment to the banner
		// task, because inside the listener `this` is the listener.
		final RadioGridFragment radioListingFragment = this;

		// This runs after the design-"1" block, so a non-empty tableBgColor resource overrides the
		// background colour set there.
		if(!getResources().getString( R.string.tableBgColor ).equals(""))
			itemsListView.setBackgroundColor(Color.parseColor(getResources().getString( R.string.tableBgColor )));

		SwipeRefreshLayout ptrLayout = v.findViewById(R.id.ptr_layout);
		ptrLayout.setOnRefreshListener(this);

		mURL_XML = getResources().getString(R.string.url_getRadioList);
		mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
		mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));

		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The adapter stays null until setFeedItems installs one, so scroll events before
				// that are ignored.
				if(itemsListView.getAdapter() == null){}
				else {

					// The list counts as fully scrolled when the last visible position is the
					// adapter's last index and the last child's bottom fits inside the grid
					// height; at present this only logs.
					final View lastItem = itemsListView.getChildAt(itemsListView.getChildCount() - 1);
					if (itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1 &&
							lastItem != null && lastItem.getBottom() <= itemsListView.getHeight() && bRefreshing == false) {
						// Reached the end of the list
						Log.i(getClass().getSimpleName(), "Load Next Set of Data");
					}
					// The banner loads once the last visible position goes past 3, so it starts
					// when the fifth item (index 4) comes into view.
					if (bAdLoaded == false && itemsListView.getLastVisiblePosition() > 3) {
						bannerAd = new LoadBannerTask(getActivity(), radioListingFragment);
						bannerAd.execute();
						bAdLoaded = true;
					}
				}
			}
		});

		// The cached copy fills the grid right away; the network fetch waits for the first
		// onPageSelected.
		loadCachedStations();

		return v;

	}

	/**
	 * Sets the action bar title from the TAB_RADIO preference, falling back to the default string
	 * and wrapping it in the header font when one is configured. It then triggers the one-time
	 * refresh, logs an analytics event and resumes autoscroll.
	 */
	public void onPageSelected() {

		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		if( getActivity() != null ) {
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String tabTitle = sharedPrefs.getString("TAB_RADIO", getString(R.string.tabRadioList));

			if(!getResources().getString( R.string.headerFont ).equalsIgnoreCase("")) {
				SpannableString spannableString = new SpannableString(tabTitle);
				spannableString.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont) ), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Assumes the host activity is a BVActivity; the title is skipped when it has no
				// support action bar.
				if (getActivity() != null && ((BVActivity) getActivity()).getSupportActionBar() != null) {
					ActionBar actionBar = ((BVActivity) getActivity()).getSupportActionBar();
					Objects.requireNonNull(actionBar).setTitle(spannableString);
				}
			} else {
				if( getActivity() != null && ((BVActivity) getActivity()).getSupportActionBar() != null ) {
					ActionBar actionBar = ((BVActivity) getActivity()).getSupportActionBar();
					Objects.requireNonNull(actionBar).setTitle(tabTitle);
				}
			}
		}

		// Later refreshes come only from pull-to-refresh or direct calls to refresh.
		if(bFirstLoad)
		{
			refresh();
			bFirstLoad = false;
		}
		CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_RADIOGRID));

		if( getResources().getString( R.string.autoScroll ).equalsIgnoreCase("Y") )
		{
			if( pagerView != null )
				pagerView.startAutoscroll();
		}

	}

	public void onPageUnselected() {

		Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName() );

		if( getResources().getString( R.string.autoScroll ).equalsIgnoreCase("Y") )
		{
			if( pagerView != null )
				pagerView.stopAutoscroll();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(getClass().getSimpleName(), "onResume");
		// A fragment that is not user-visible skips the ad resume, the mini player reload and
		// autoscroll.
		if( !bVisible )
			return;

		if( bannerAd != null )
			bannerAd.onResume();

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String ownerMiniPlayer = sharedPrefs.getString("OWNER_MINI_PLAYER", "");
		if (ownerMiniPlayer == null)
			ownerMiniPlayer = "";

		// The mini player is enabled by either the resource flag or the owner preference. It is
		// reloaded only when the player service exists and reports an open player.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
			BVActivity cActivity = (BVActivity) getActivity();

			if (cActivity != null && MediaPlayerController.getInstance().getMediaPlayerService() != null) {
				if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen() )
					cActivity.loadMiniPlayer(false, true);
			}
		}

		if( getResources().getString( R.string.autoScroll ).equalsIgnoreCase("Y") )
		{
			if( pagerView != null )
				pagerView.startAutoscroll();
		}

	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		bVisible = visible;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Clears the shared station arrays before fetching. A tap during loading then finds a null
	 * radio array and onItemClick returns without indexing.
	 */
	public void refresh() {

		FeedAccount.getInstance().setRadioArray(null);
		FeedAccount.getInstance().setItemIDArray(new String[0]);
		FeedAccount.getInstance().setTitleArray(new String[0]);
		FeedAccount.getInstance().setStreamArray(new String[0]);
		FeedAccount.getInstance().setPicArray(new String[0]);

		try {
			if(getView() != null) {
				SwipeRefreshLayout ptrLayout = getView().findViewById(R.id.ptr_layout);
				ptrLayout.setRefreshing(true);
			}
			if( loadingBar != null )
				loadingBar.setVisibility(View.VISIBLE);
			if( itemsListView != null )
				itemsListView.setEnabled(false);
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String designRadioList = sharedPrefs.getString("OWNER_DESIGN_RADIO_GRID", "");
		// When the design preference changed since the view was created, detaching and
		// re-attaching rebuilds the view, so onCreateView reads the new value and reloads the
		// cache. Committing after the activity has saved its state throws IllegalStateException,
		// which is reported with a toast.
		if( !isDetached() && !Objects.equals(strOwnerDesignRadio, designRadioList)) {
			try {
				requireActivity().getSupportFragmentManager()
						.beginTransaction()
						.detach(RadioGridFragment.this)
						.attach(RadioGridFragment.this)
						.commit();
			} catch( IllegalStateException ex ) {
				ex.printStackTrace();
				Toast.makeText(requireContext(), "Could not update view", Toast.LENGTH_LONG).show();
			}
		}
		checkSlider();

		bRefreshing = true;
		// The last argument is the same file name that loadCachedStations reads. The callback gets
		// the raw response text.
		new RetrieveFeedTask(output -> {

            try {
                // Http.formatJSON runs on the raw text before parsing. Parse failures are logged
                // and the loading state is cleared.
                output = Http.formatJSON(output);
                setFeedItems(parseJSON(output));
            } catch (JSONException e) {
                e.printStackTrace();
                if( loadingBar != null )
                    loadingBar.setVisibility(View.INVISIBLE);
                if( itemsListView != null )
                    itemsListView.setEnabled(true);
                if( getView() != null )
                    ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
            }

        }, getActivity(), "", "", "radiolist.json" ).execute(mURL_XML);

	}

	private void checkSlider() {
	}

	/**
	 * Expects a top-level object with a "response" object holding "radiolist" and an optional
	 * "genres" array. It returns either the whole station list or only the stations in the
	 * selected genre.
	 */
	private JSONArray parseJSON( String jsonString ) throws org.json.JSONException
	{

		JSONObject response = new JSONObject(jsonString);
		JSONArray posts;

		response = response.getJSONObject("response");

		Activity currentActivity = getActivity();
		// Without an activity there are no preferences, so genre handling and filtering are
		// skipped and the full list is returned.
		if (currentActivity != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentActivity);
			int genreSelected = prefs.getInt("RADIO_GENRES_SELECTED", 0);
			boolean hasGenres = prefs.getBoolean("RADIO_GENRES", false);

			//If genres exists in Feed
			boolean bHasGenres = false;
			// jGenres is rebuilt with "All" (genreid "0") at index 0, so a selection of 0 means no
			// filter. When the feed has no genres, jGenres keeps whatever it held before.
			if(response.has("genres") && response.getJSONArray("genres").length() > 0)
			{
				bHasGenres = true;
				jGenres = new JSONArray();

				//Create default select All
				JSONObject object = new JSONObject();
				object.put("genreid", "0");
				object.put("genre", "All");
				object.put("orderid", "0");
				jGenres.put( object );

				for( int i = 0; i < response.getJSONArray("genres").length(); i++ )
				{
					object = response.getJSONArray("genres").getJSONObject( i );
					jGenres.put( object );
				}
			}

			//If genres has changed, tell the activity to update the filter menu
			if( hasGenres != bHasGenres )
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("RADIO_GENRES", bHasGenres);
				editor.apply();

				// runOnUiThread ensures the menu is invalidated on the main thread, whatever
				// thread this callback runs on.
				currentActivity.runOnUiThread(() -> {
					try {
						((MainActivity) currentActivity).supportInvalidateOptionsMenu();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
			}

			//Filtered select
			if (genreSelected > 0) {
				JSONArray originalPosts = response.getJSONArray("radiolist");
				JSONArray filteredPosts = new JSONArray();

				for (int i = 0; i < originalPosts.length(); i++) {
					JSONObject post = originalPosts.getJSONObject(i);
					String genreID = post.getString("genreid");
					if (genreID.equalsIgnoreCase("")) // Skip stations without a genre
						continue;

					if (Integer.parseInt(genreID) == genreSelected) {
						filteredPosts.put(post);
					}

				}

				return filteredPosts;
			}
		}

		posts = response.getJSONArray("radiolist");
		return posts;

	}

	@Override
	public void onRefresh() {
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		refresh();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(getClass().getSimpleName(), "onPause");
		if( bannerAd != null )
			bannerAd.onPause();
		if( getResources().getString( R.string.autoScroll ).equalsIgnoreCase("Y") )
		{
			if( pagerView != null )
				pagerView.stopAutoscroll();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releasing the banner and clearing the reference stops later lifecycle calls from
		// reaching a destroyed banner.
		if( bannerAd != null ) {
			bannerAd.onDestroy();
			bannerAd = null;
		}

		if( getResources().getString( R.string.autoScroll ).equalsIgnoreCase("Y") )
		{
			if( pagerView != null )
				pagerView.stopAutoscroll();
		}
	}

	/**
	 * A null list shows an alert and installs an adapter over null, whose count is 0. Otherwise it
	 * fills the shared arrays, attaches a new adapter and clears every loading indicator.
	 */
	public void setFeedItems(JSONArray posts) {

		RadioGridRowAdapter itemsAdapter;

		if (posts == null) {
			new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("No Radio Stations")
					.setMessage( "There are no Stations available at this time." )
					.setPositiveButton("OK", null)
					.show();

			loadingBar.setVisibility(View.INVISIBLE);
			itemsListView.setEnabled(true);
			if(getView() != null) {
				SwipeRefreshLayout ptrLayout = getView().findViewById(R.id.ptr_layout);
				ptrLayout.setRefreshing(false);
			}

			// An adapter built on null reports a count of 0, so the grid is emptied and the alert
			// is the only message shown.
			itemsAdapter = new RadioGridRowAdapter(null);
			GridView lv1 = getView().findViewById(R.id.gridView);
			lv1.setAdapter(itemsAdapter);
			lv1.setOnItemClickListener(this);

			return;
		}

		// All four arrays get the exact list length, so array index and grid position refer to the
		// same station.
		final int TOTAL_LIST_ITEMS = posts.length();
		FeedAccount.getInstance().setItemIDArray(new String[TOTAL_LIST_ITEMS]);
		FeedAccount.getInstance().setTitleArray(new String[TOTAL_LIST_ITEMS]);
		FeedAccount.getInstance().setStreamArray(new String[TOTAL_LIST_ITEMS]);
		FeedAccount.getInstance().setPicArray(new String[TOTAL_LIST_ITEMS]);

		FeedAccount.getInstance().setRadioArray(posts);

		for( int c = 0; c < TOTAL_LIST_ITEMS; c++ )
		{
			try {
				JSONObject post = posts.getJSONObject(c);
				FeedAccount.getInstance().getItemIDArray()[c] = post.getString("rid");
				FeedAccount.getInstance().getTitleArray()[c] = post.getString("name");
				FeedAccount.getInstance().getStreamArray()[c] = post.getString("streamurl");
				// If a station lacks any of these keys, the exception leaves the rest of that
				// index null and the loop moves on to the next station.
				FeedAccount.getInstance().getPicArray()[c] = post.getString("radio_image");

			} catch( Exception ex ) {
				ex.printStackTrace();
			}

		}

		// The callback can arrive after the view is gone, so the adapter is attached only while a
		// view exists.
		if( getView() != null ) {
			itemsAdapter = new RadioGridRowAdapter(posts);

			if( itemsListView != null )
			{
				itemsListView.setAdapter(itemsAdapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
			}
		}

		if( loadingBar != null)
			loadingBar.setVisibility(View.INVISIBLE);
		if (getView() != null)
		{
			final SwipeRefreshLayout ptrLayout = getView().findViewById(R.id.ptr_layout);
			ptrLayout.setRefreshing(false);
		}

	}

	/**
	 * Builds grid cells straight from the station JSON. An empty array yields one empty-state
	 * cell; a null array yields no cells.
	 */
	public class RadioGridRowAdapter extends BaseAdapter {

		private JSONArray jsonArray;

		RadioGridRowAdapter(JSONArray array) {
			jsonArray = array;

			// Sets the shared static inflater that getView relies on; it is left unchanged when no
			// activity is attached.
			if( getActivity() != null )
				inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		}

		@Override
		public int getCount() {
			if( jsonArray != null )
			{
				//Show a single empty-state row when no items are available
				return Math.max(jsonArray.length(), 1);
			}

			return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call, without reusing convertView, and the design
			// preference is read each time.
			View rowView = null;

			try {

				final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final String OWNER_DESIGN_RADIO_GRID = sharedPrefs.getString("OWNER_DESIGN_RADIO_GRID", "0");

				if (OWNER_DESIGN_RADIO_GRID.equals("1")) {
					rowView = inflater.inflate(R.layout.radio_item_new, parent, false);
				}
				else {
					rowView = inflater.inflate(R.layout.radio_item, parent, false);
				}

				// Shows the genre-specific empty message when a filter is active and the generic
				// one otherwise, sized to the full grid width.
				if( jsonArray == null || jsonArray.length() == 0)
				{
					//Pick the empty-state row depending on whether a genre filter is active
					int iGenreSelected = 0;
					if(getActivity() != null)
					{
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						iGenreSelected = prefs.getInt("RADIO_GENRES_SELECTED", 0);
					}
					if( iGenreSelected > 0 )
						rowView = inflater.inflate(R.layout.no_radio_genre_listing_row, parent, false);
					else
						rowView = inflater.inflate(R.layout.no_radio_listing_row, parent, false);
					rowView.getLayoutParams().width = itemsListView.getWidth();
					return rowView;
				}

				final ImageView imageView = rowView.findViewById(R.id.thumbImageView);

                if( jsonArray.getJSONObject(position).has("radio_image")) {
					if (itemsListView != null) {
						// The image height is half the grid width; a 1080 px wide grid gives 540
						// px.
						imageView.getLayoutParams().height = itemsListView.getWidth() / 2;
					}

                    final String imageURL = jsonArray.getJSONObject(position).getString("radio_image");
                    // Bitmaps are cached by URL. On a miss the spinner next to the image is shown
                    // and a download starts; its callback stores the bitmap, so later calls for
                    // the same URL hit the cache.
                    Bitmap image = FeedAccount.getInstance().getImage(imageURL);
                    if( image != null )
                    {
                        imageView.setImageBitmap(image);
                    } else {
						// An empty URL starts no download, so the layout's default image stays.
						if(!imageURL.equalsIgnoreCase("")) {
							View mViewParent = (View) rowView.findViewById(R.id.thumbImageView).getParent();
							if( mViewParent != null ) {
								final ProgressBar progressBar = mViewParent.findViewById(R.id.progressBar);
								if (progressBar != null)
									progressBar.setVisibility(View.VISIBLE);
							}

							new DownloadImageTask(imageView, (title, image1) -> FeedAccount.getInstance().cacheImage(imageURL, image1)).execute(imageURL);
						}
					}
				}

				if (OWNER_DESIGN_RADIO_GRID.equals("1")) {
					imageView.setOutlineProvider(new ViewOutlineProvider() {
						@Override
						public void getOutline(View view, Outline outline) {
							// The rounded rectangle extends 40 px below the view, so its bottom
							// corners fall outside the visible area and only the top corners look
							// rounded.
							outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + 40, 40);
						}
					});
					imageView.setClipToOutline(true);
					JSONObject object = jsonArray.getJSONObject(position);
                    // Titles are filled in only for design "1"; the other layout gets no name set
                    // here.
                    if (object.has("name")) {
						final TextView title = rowView.findViewById(R.id.titleTextView);
						title.setText(object.getString("name"));
					}
				}

			} catch( Exception ex ) {
				// Any failure is only logged, so the returned cell may be partly filled, or null
				// if inflation itself failed.
				ex.printStackTrace();
			}

			return rowView;
		}
	}

	public void scrollToTop() {

		if( itemsListView != null )
			itemsListView.smoothScrollToPosition(0);
	}

	@Override
	public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
		// Reads the tapped station from the shared arrays filled by setFeedItems rather than from
		// the adapter. Tapping the empty-state cell finds a zero-length array and returns.
		JSONArray jsonArray = FeedAccount.getInstance().getRadioArray();
		if (jsonArray == null || jsonArray.length() == 0)
			return;

		if( jsonArray.length() < position || FeedAccount.getInstance().getStreamArray() == null || FeedAccount.getInstance().getStreamArray().length == 0 )
			return;

		Log.v(getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
		Log.v(getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[position]);
		Log.v(getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[position]);
		Log.v(getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[position]);

		String ownerMiniPlayer = "";
		BVActivity cActivity = (BVActivity)getActivity();
		if( cActivity != null )
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cActivity);
			ownerMiniPlayer = sharedPrefs.getString("OWNER_MINI_PLAYER", "");
			if( ownerMiniPlayer == null )
				ownerMiniPlayer = "";

			//Save last played station URL
			SharedPreferences.Editor editorLastPlayedStationURL = sharedPrefs.edit();
			editorLastPlayedStationURL.putString("LAST_PLAYED_RADIO_STATION_URL", FeedAccount.getInstance().getStreamArray()[position] );
			editorLastPlayedStationURL.apply();
		}

		// The same position is saved as both the radio index and the selection index.
		FeedAccount.getInstance().setRadioIndex(position);
		FeedAccount.getInstance().setSelectionIndex(position);

		// In mini-player mode the music account is switched to live listening at this position and
		// the mini player opens. Otherwise the full player activity starts, and CLEAR_TOP makes an
		// existing player instance come to the front with the activities above it closed.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {

			com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer( com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE );
			com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);

			if (cActivity != null)
				cActivity.loadMiniPlayer(true, false);

		} else {
            startActivity(new Intent(cActivity, MusicPlayerActivity.class)
					.putExtra("accttype", "listenlive")
					.putExtra("btnBack", "Radio Stations")
					.putExtra("origin", getClass().getSimpleName())
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

	}

	/**
	 * Returns an empty array rather than null until the first feed containing genres has been
	 * parsed.
	 */
	public JSONArray getRadioGenres()
    {
        return jGenres == null ? new JSONArray() : jGenres;
    }

	/**
	 * Reads the cached "radiolist.json" without the formatJSON step that refresh applies. Empty or
	 * missing output is ignored, and any parse error leaves the grid as it is.
	 */
	public void loadCachedStations() {

		new LoadCachedFileTask(output->{
			try {
				if(output != null && !output.equalsIgnoreCase("")) {
					setFeedItems(parseJSON(output));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}, getActivity(), "radiolist.json").execute();

	}

}

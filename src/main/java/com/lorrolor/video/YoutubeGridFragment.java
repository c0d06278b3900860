/*
 * Shows a YouTube playlist as a grid of videos, with an optional image slider in the first rows.
 * Feed JSON comes from RetrieveYouTubeTask and is shared with YoutubeActivity through the
 * FeedAccount singleton, keyed by playlist id or slider key. The grid adapter and slider adapter
 * read the arrays that setFeedItems and loadSliderContent build. onCreateView shows any cached
 * listing first; the network fetch waits for the first onPageSelected, which calls refresh. Later
 * pages load from the scroll listener using nextPageToken, guarded by bRefreshing so only one
 * request runs at a time.
 */
package com.lorrolor.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.photo.ExtendedViewPager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeGridFragment extends Fragment implements
		AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		ViewPager.OnPageChangeListener {

	private GridView itemsListView;
	private ProgressBar loadingBar;
	private String strPlaylist;
	private String strYoutube;
	/**
	 * Stays "listing.xml" unless a channel id is set; then the channel id is spliced in, so
	 * channel "42" gives "listing42.xml". LoadCachedFilesTask reads this name.
	 */
	private String cacheFilename = "listing.xml";
	/**
	 * True while a feed request is in flight; the scroll listener checks it so reaching the bottom
	 * again does not start a second page load.
	 */
	private boolean bRefreshing = false;
	/**
	 * True only after loadNextFeedPage. setFeedItems then restores the grid's scroll position
	 * instead of jumping back to the top.
	 */
	private boolean bLoadedMore = false;
	private boolean bSlider = false;
	private String strSliderSource; // Source for slider
	private String strSliderKey; // Dictionary Key for Slider
	private boolean bSliderSameAcct = false; // Slider uses same YouTube account
	/**
	 * Bound by the grid adapter when it builds the slider cell. It stays null until that cell has
	 * been created, so every use checks for null first.
	 */
	private ExtendedViewPager pagerView = null;
	/**
	 * Created once by the scroll listener; the lifecycle methods forward pause, resume and destroy
	 * to it.
	 */
	private LoadBannerTask bannerAd;
    private final int MAX_ITEMS = 50; // Maximum number of items to return
    private final int MAX_ITEMS_SLIDER = 5; // Maximum number of slider items to return
    private final String SLIDER_CHANNEL_ID = "2"; // Channel ID of slider
    private static final int AUTOSCROLL_SECS = 4;// Number of seconds for auto scrolling slider
	/**
	 * Keeps the banner from being requested more than once per fragment instance.
	 */
	private boolean bAdLoaded = false;
    /**
     * Static, so it is shared by every instance of this fragment. Each adapter creates it if it is
     * null, and the grid adapter also replaces it when it belongs to another activity.
     */
    private static LayoutInflater inflater = null;
	/**
	 * Updated by setUserVisibleHint; onResume does nothing more than log while this is false.
	 */
	private boolean bVisible = false;
	/**
	 * "" means start from the first page, and null or "" stops paging. Each completed request
	 * replaces it with the token the task returns.
	 */
	private String nextPageToken = null;
	private boolean bFirstLoad = true; // Refresh only on the first page selection

    /**
     * Resolves which account and playlist to show, wires pull to refresh and infinite scroll, then
     * starts loading the cached listing. It does not contact the network; that happens on the
     * first onPageSelected.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.videos_grid, container, false);
		loadingBar = view.findViewById(R.id.listProgressBar);
		itemsListView = view.findViewById(R.id.gridView);
		strSliderSource = getResources().getString(R.string.tabVideosSliderSource);
		// An empty slider-source resource turns the slider off. The adapters then skip the two
		// extra cells, and onItemClick skips the offset.
		bSlider = !strSliderSource.equalsIgnoreCase("");
		strSliderKey = "slider1";
		
		// Check if we should display subscribed content or owner content
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		Log.i(this.getClass().getSimpleName(), "YouTube JSON URL:" + FeedAccount.getInstance().youtubeJSONURL());
		Log.v(this.getClass().getSimpleName(), "YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());
		
		// Without a channel id, the owner account is used. Its values come from preferences,
		// falling back to resources. Overrides set through the setters are kept only when both are
		// non-empty. If either is empty, both are read again.
		if(FeedAccount.getInstance().getChannelID().equalsIgnoreCase("")) {
			if(strYoutube == null || strYoutube.equalsIgnoreCase("") || strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
				// Check to see if there are values saved locally
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				strYoutube = preferences.getString("OWNER_YOUTUBE", "");
				Log.v(this.getClass().getSimpleName(), "YouTube: " + strYoutube);
				if(strYoutube == null || strYoutube.equalsIgnoreCase("")) {
					strYoutube = getResources().getString(R.string.youtube);
					Log.v(this.getClass().getSimpleName(), "Use YouTube Override: " + strYoutube);
				}
				FeedAccount.getInstance().setYoutube(strYoutube);
	
				strPlaylist = preferences.getString("OWNER_PLAYLISTID", "");
				Log.v(this.getClass().getSimpleName(), "Playlist Id: " + strPlaylist);
				if(strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
					strPlaylist = getResources().getString(R.string.playlistid);
					Log.v(this.getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylist);
				}
				FeedAccount.getInstance().setPlaylistId(strPlaylist);
			}
		} else {

			// With a channel id, this screen is a child view, so the action bar shows an up arrow.
			if(getActivity() != null) {
				((BVActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
				((BVActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			// Create a custom cached file name
			cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID()+".xml");

		}

		// Pull to refresh
		final SwipeRefreshLayout pullToRefreshLayout = view.findViewById(R.id.ptr_layout);
		pullToRefreshLayout.setOnRefreshListener(this);

		// Scroll Event
		final Fragment fragment = this;
		// Drives paging and the banner ad from the grid's scroll position.
		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (itemsListView.getAdapter() == null) {
                    return;
                }

                // A page loads only when the adapter's last position is on screen and the last
                // child's bottom fits inside the grid. This means the user really reached the end,
                // not just brought the last row partly into view.
                View lastItemView = itemsListView.getChildAt(itemsListView.getChildCount() - 1);
                if (itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1 &&
                        lastItemView != null && lastItemView.getBottom() <= itemsListView.getHeight()) {
                    if (nextPageToken != null && !nextPageToken.equalsIgnoreCase("") && !bRefreshing) {
                        Log.i(this.getClass().getSimpleName(), "Load Next Set of Data");
                        loadNextFeedPage();
                    }
                }
                // getLastVisiblePosition() > 3 means at least the fifth cell is visible. The ad is
                // then created once, and bAdLoaded blocks repeats.
                if (!bAdLoaded) {
                    // show the ad when the listview has passed 4 items
					if (itemsListView.getLastVisiblePosition() > 3) {
						bannerAd = new LoadBannerTask(getActivity(), fragment);
						bannerAd.execute();
						bAdLoaded = true;
					}
				}
			}
		});

		// Load cached sections first
		LoadCachedFilesTask cachedFilestask = new LoadCachedFilesTask();
		// Shows whatever was saved on disk while the live request has not yet been made.
		cachedFilestask.execute();

		return view;
	}

	/**
	 * Called by the host when this tab becomes current. It sets the action bar title: the channel
	 * name if known, otherwise the saved TAB_VIDEOS label or the resource default. A header font
	 * resource, when set, is applied through a TypefaceSpan.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        if (getActivity() != null) {
            String strTitle = "";
            if(!FeedAccount.getInstance().getChannelName().equalsIgnoreCase("")) {
                strTitle = FeedAccount.getInstance().getChannelName();
            } else {
                strTitle = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TAB_VIDEOS", getString(R.string.tabVideos));
            }
            if(!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                SpannableString s = new SpannableString(strTitle);
                s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((BVActivity) getActivity()).getSupportActionBar().setTitle(s);
            } else  {

                ((BVActivity) getActivity()).getSupportActionBar().setTitle(strTitle);

            }
        }

		// The network refresh runs on the first selection only. Later selections reuse the loaded
		// data until the user pulls to refresh.
		if(bFirstLoad) {
			refresh();
			bFirstLoad = false;
		}

		// Track Screen Change in Google Analytics/Firebase
		CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_VIDEOGRID));

		// Autoscroll starts only if the slider cell already exists; otherwise pagerView is null
		// and nothing happens.
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
	}
	
	public void onPageUnselected() {
		Log.i(this.getClass().getSimpleName(), "onPageUnselected: " + this.getClass().getCanonicalName());
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
	}

    /**
     * Skips all work for tabs that are not on screen, because hidden fragments in a pager are also
     * resumed.
     */
    public void onResume() {
        super.onResume();
        Log.i(this.getClass().getSimpleName(), "onResume");
		// Only continue if tab is visible
		if (bVisible == false) {
			return;
		}
		if(bannerAd != null) {
			bannerAd.onResume();
		}
        // The mini player shows if either the resource flag or the saved OWNER_MINI_PLAYER
        // preference is "Y", and only while the media service reports an open player.
        String strMiniPlayer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_MINI_PLAYER", "");
		if(strMiniPlayer == null) {
			strMiniPlayer = "";
		}
		// media player
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strMiniPlayer.equalsIgnoreCase("Y")) {
			BVActivity activity = (BVActivity) getActivity();
			if(activity != null) {
				if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
					activity.loadMiniPlayer(false, true);
				}
			}
		}

		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.startAutoscroll();
            }
        }
    }

	/**
	 * Records visibility so onResume can tell whether this tab is the one being shown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		bVisible = isVisibleToUser;
	}

	/**
	 * Requests the page after nextPageToken for the current playlist. It passes the items already
	 * held under strPlaylist, so the task can return the combined list.
	 */
	private void loadNextFeedPage() {
		// Load the next page
		loadingBar.setVisibility(View.VISIBLE);
		// Set before the request so that setFeedItems, on completion, restores the scroll position
		// instead of resetting it.
		bLoadedMore = true;
		bRefreshing = true;
		new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
		public void youTubeComplete(String key, JSONArray jsonArray, String pageToken) {
			// A failed page clears the busy flags and keeps the current grid and token, so
			// scrolling to the end again retries the same page.
			if(jsonArray == null) {
				bRefreshing = false;
				loadingBar.setVisibility(View.INVISIBLE);
				return;
			}
			nextPageToken = pageToken;
		    FeedAccount.getInstance().setItemArrayDict(key, jsonArray);
		    setFeedItems(jsonArray);
			bRefreshing = false;
		  }}, getActivity(),
    			strPlaylist,
    			strYoutube,
                FeedAccount.getInstance().getItemArrayDict(strPlaylist),
                nextPageToken).execute(FeedAccount.getInstance().youtubeJSONURL(strPlaylist, nextPageToken, MAX_ITEMS));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Fetches up to MAX_ITEMS_SLIDER (5) slider items from strSliderSource when the slider is on.
	 * It fetches only when nothing is stored under strSliderKey; refresh clears that key first so
	 * a new fetch happens.
	 */
	private void checkSlider() {
		if (bSlider == false) {
			return;
		}
		if(bSliderSameAcct == true) {
			return;
		} else {
            if(FeedAccount.getInstance().getItemArrayDict(strSliderKey) == null ) {
                //Slider Account Source
				new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
					public void youTubeComplete(String key, JSONArray jsonArray, String pageToken) {
						if(jsonArray == null) {
							return;
						}
						FeedAccount.getInstance().setItemArrayDict(strSliderKey, jsonArray);
						if (pagerView != null) {
							loadSliderContent(jsonArray);
						}
					}
				}, getActivity(),
				strSliderKey,
                SLIDER_CHANNEL_ID,
                null,
				"",
                MAX_ITEMS_SLIDER).execute(FeedAccount.getInstance().youtubeJSONURL(strSliderSource, "", MAX_ITEMS_SLIDER));
            }
		}
	}

	/**
	 * Full reload from the first page: resets paging, clears the stored feed and slider data,
	 * re-resolves the account, shows busy state, then requests the slider and the first MAX_ITEMS
	 * (50) items.
	 */
	public void refresh() {
		// "" rather than null, so the scroll listener stays idle until the response supplies a
		// real token.
		nextPageToken = "";
		bLoadedMore = false;
		FeedAccount.getInstance().setFeedItems(null);
		// Clearing the slider entry makes the following checkSlider call fetch it again.
		if(bSlider) {
			FeedAccount.getInstance().setItemArrayDict(strSliderKey, null);
		}

        // Reset the YouTube Account
        if(FeedAccount.getInstance().getChannelID().equalsIgnoreCase("")) {
            if (strYoutube == null || strYoutube.equalsIgnoreCase("") || strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
                // Check to see if there are values saved locally
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                strYoutube = preferences.getString("OWNER_YOUTUBE", "");
                Log.v(this.getClass().getSimpleName(), "YouTube: " + strYoutube);
                if (strYoutube == null || strYoutube.equalsIgnoreCase("")) {
                    strYoutube = getResources().getString(R.string.youtube);
                    Log.v(this.getClass().getSimpleName(), "Use YouTube Override: " + strYoutube);
                }
                FeedAccount.getInstance().setYoutube(strYoutube);

                strPlaylist = preferences.getString("OWNER_PLAYLISTID", "");
                Log.v(this.getClass().getSimpleName(), "Playlist Id: " + strPlaylist);
                if (strPlaylist == null || strPlaylist.equalsIgnoreCase("")) {
                    strPlaylist = getResources().getString(R.string.playlistid);
                    Log.v(this.getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylist);
                }
                FeedAccount.getInstance().setPlaylistId(strPlaylist);
            }
        } else {
			// Create a custom cached file name
			cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID()+".xml");
        }

		// The view may not exist yet when this runs from onPageSelected, so each widget is
		// null-checked before the busy state is shown.
		try {
			// Display the pull to refresh animation
			if(getView() != null) {
				final SwipeRefreshLayout pullToRefreshLayout = getView().findViewById(R.id.ptr_layout);
				pullToRefreshLayout.setRefreshing(true);
			}
			// Check if the listing view has been created
			if(loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			if(itemsListView != null) {
				itemsListView.setEnabled(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The slider request starts before the main feed request, and the two complete
		// independently.
		checkSlider();
		bRefreshing = true;
		// A null result is passed on to setFeedItems, which shows the error or empty-list dialog.
		new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
        public void youTubeComplete(String key, JSONArray jsonArray, String pageToken) {
        	nextPageToken = pageToken;
		    FeedAccount.getInstance().setItemArrayDict(key, jsonArray);
		    setFeedItems(jsonArray);
			bRefreshing = false;
	      }}, getActivity(),
    			strPlaylist,
    			strYoutube,
                null, "").execute(FeedAccount.getInstance().youtubeJSONURL(strPlaylist, "", MAX_ITEMS));	
	}

	/**
	 * Pull-to-refresh handler. Unlike refresh, it does not re-fetch the slider or clear the feed
	 * items. It drops the stored playlist array, so the first-page request starts without earlier
	 * pages.
	 */
	@Override
	public void onRefresh() {
		nextPageToken = "";
		bLoadedMore = false;
		if(!FeedAccount.getInstance().getChannelID().equalsIgnoreCase("")) {
			strYoutube = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_YOUTUBE", "");
			Log.v(this.getClass().getSimpleName(), "onRefresh - YouTube: " + strYoutube);
			FeedAccount.getInstance().setYoutube(strYoutube);
        }
		// Removing the stored array means no earlier pages are merged into the new first page.
		FeedAccount.getInstance().setItemArrayDict(strPlaylist, null);
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		bRefreshing = true;
		new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
        public void youTubeComplete(String key, JSONArray jsonArray, String pageToken) {
        	nextPageToken = pageToken;
		    FeedAccount.getInstance().setItemArrayDict(key, jsonArray);
		    setFeedItems(jsonArray);
			bRefreshing = false;
	      }}, getActivity(),
    			strPlaylist,
    			strYoutube,
                null, "").execute(FeedAccount.getInstance().youtubeJSONURL(strPlaylist, "", MAX_ITEMS));		
	}

    /**
     * Pauses the banner ad and stops slider autoscroll so neither runs while the fragment is not
     * in the foreground.
     */
    public void onPause() {
        super.onPause();
        Log.i(this.getClass().getSimpleName(), "onPause");
		if(bannerAd != null) {
			bannerAd.onPause();
		}

		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }
    }
    
    /**
     * Releases the banner ad. Dropping the reference keeps the lifecycle methods from forwarding
     * to a destroyed ad.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
		if(bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
            if (pagerView != null) {
                pagerView.stopAutoscroll();
            }
        }

    }
	

    /**
     * Turns a feed JSONArray into parallel title, thumbnail, video-id and description arrays. It
     * publishes the title, video-id and description arrays to FeedAccount for YoutubeActivity. It
     * then replaces the grid adapter and clears every loading indicator. Must run on the main
     * thread, as it touches views.
     */
    public void setFeedItems(JSONArray feedItems) {
        String strTitle = null;
        String strImageUrl = null;
        String strVideoID = null;
        String strDescription = null;
        String[] titleArray = null;
        String[] thumbnailURLArray = null;
        String[] videoIDArray = null;
        String[] descriptionArray = null;

        // A null feed means the request failed or returned nothing. After a dialog, the grid gets
        // an adapter with null arrays. Its count is 0, or 2 with the slider, so the old rows
        // disappear.
        if (feedItems == null) {
        	if(getView() == null) {
        		return;
        	}
        	String strMsg = "Failed to connect to network. Please try again later.";
        	String strAlert = "Network Error";
        	// A blank or "undefined" YouTube account means the request could not be made, so it
        	// counts as a network error. Otherwise the feed was simply empty.
        	Boolean bNullYouTube = FeedAccount.getInstance().getYoutube().length() == 0 || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined");
        	if(!bNullYouTube) {
        		strAlert = "No Videos";
        		strMsg = "There are no videos available at this time.  Pull to refresh";
        	}
			new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
			.setTitle(strAlert)
			.setMessage(strMsg)
			.setPositiveButton("OK", null)
			.show();
	        loadingBar.setVisibility(View.INVISIBLE);
	        itemsListView.setEnabled(true);
            if(getView() != null) {
                final SwipeRefreshLayout pullToRefreshLayout = getView().findViewById(R.id.ptr_layout);
                pullToRefreshLayout.setRefreshing(false);
            }
	        YoutubeGridRowAdapter adapter = new YoutubeGridRowAdapter(YoutubeGridFragment.this, titleArray, thumbnailURLArray);
	        GridView myGridView = getView().findViewById(R.id.gridView);
	        myGridView.setAdapter(adapter);
	        myGridView.setOnItemClickListener(this);            
            return;
        } else {
            // Stored under the playlist key so that onItemClick, which sets the same key, and the
            // next-page request see the same list.
            FeedAccount.getInstance().setItemArrayDict(strPlaylist, feedItems);

            // Get the length of the feedItems
            int numFeeds = feedItems.length();
            titleArray = new String[numFeeds];
            thumbnailURLArray = new String[numFeeds];
            videoIDArray = new String[numFeeds];
            descriptionArray = new String[numFeeds];

            // Each array index matches its JSON index. A missing field or a malformed item leaves
            // null at that index instead of shifting later entries.
            for (int i = 0; i < numFeeds; i++) {

                try {
                    JSONObject feedItem = feedItems.getJSONObject(i);

                    if (feedItem.has("title")) {
                        strTitle = feedItem.getString("title");
                        titleArray[i] = strTitle;
                    }
                    // thumbnailUrl is preferred; imageUrl is used only when there is no
                    // thumbnailUrl.
                    if (feedItem.has("thumbnailUrl")) {
                        strImageUrl = feedItem.getString("thumbnailUrl");
                        thumbnailURLArray[i] = strImageUrl;
                    } else if (feedItem.has("imageUrl")) {
                        strImageUrl = feedItem.getString("imageUrl");
                        thumbnailURLArray[i] = strImageUrl;
                    }
                    if (feedItem.has("videoid")) {
                        strVideoID = feedItem.getString("videoid");
                        videoIDArray[i] = strVideoID;
                    }
                    if (feedItem.has("description")) {
                        strDescription = feedItem.getString("description");
                        descriptionArray[i] = strDescription;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // These arrays are what YoutubeActivity reads when a cell is tapped, so they must be
            // set before any click can happen.
            FeedAccount.getInstance().setDescriptionArray(descriptionArray);
            FeedAccount.getInstance().setVideoIDArray(videoIDArray);
            FeedAccount.getInstance().setTitleArray(titleArray);
        }


        // Set the adapter once the view has been created
		if (getView() != null) {
			// The scroll state is captured before setAdapter, because a new adapter sends the grid
			// back to the top.
			Parcelable state = itemsListView.onSaveInstanceState();
	        YoutubeGridRowAdapter adapter = new YoutubeGridRowAdapter(YoutubeGridFragment.this, titleArray, thumbnailURLArray);
	        if(itemsListView != null) {
	            itemsListView.setAdapter(adapter);
	            itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);

				// Only an appended page restores the old position; a refresh deliberately starts
				// at the top.
				if (bLoadedMore) {
					itemsListView.onRestoreInstanceState(state);
				}
	        }
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
        if(getView() != null) {
            final SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            pullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Maps the tapped cell to a feed index and opens YoutubeActivity on it through FeedAccount.
     * With the slider on, cells above 3 shift down by two to skip the slider cells: cell 4 opens
     * item 2 and cell 7 opens item 5.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	if(FeedAccount.getInstance().getTitleArray() == null || FeedAccount.getInstance().getTitleArray().length == 0) {
    		return;
    	}
    	// Cells up to 3 keep their position as the index.
    	int nSelected = position;
        if(bSlider) {
        	if(position > 3) {
        		nSelected = position - 2;
        	}
        }
    	FeedAccount.getInstance().setSelectionIndex(nSelected);
    	FeedAccount.getInstance().setJsonKey(strPlaylist);
    	startActivity(new Intent(getActivity(), YoutubeActivity.class));

    }

    /**
     * Public so the host can jump the grid back to the first cell, with animation.
     */
    public void scrollToTop() {
    	if(itemsListView != null) {
    		itemsListView.smoothScrollToPosition(0);
    	}
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	/**
	 * Reacts to any slider scroll-state change while the grid sits at its very top. It scrolls the
	 * grid over 1000 ms so the third cell's bottom meets the grid's bottom edge.
	 */
	@Override
	public void onPageScrollStateChanged(int i) {

        try {
            // Check that itemsListView is populated with items
            if (itemsListView == null || itemsListView.getAdapter() == null) {
                return;
            }

            // Check that first and third items are visible
            View firstChild = itemsListView.getChildAt(0);
            // Children are on-screen cells, so index 2 is the third visible cell, which is the
            // slider cell when the grid is at the top.
            View thirdChild = itemsListView.getChildAt(2);
            if (firstChild == null || thirdChild == null) {
                return;
            }

            // View pager is on top
            if (firstChild.getTop() == 0) {
                // Scroll distance is third-child bottom minus grid height: a bottom at 1500 px in
                // a 1200 px grid scrolls 300 px down.
                itemsListView.smoothScrollBy(thirdChild.getBottom() - itemsListView.getHeight(), 1000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Builds slider title and image arrays from the slider JSON and installs a new
	 * TouchImageAdapter, starting at page 0.
	 */
	private void loadSliderContent(JSONArray jsonArray) {
        String titleArray[] = null;
        String imageURLArray[] = null;

        if(pagerView == null) {
        	return;
        }

        // Get the length of the jsonArray
        int lenghtOfArray = jsonArray.length();
        titleArray = new String[lenghtOfArray];
        imageURLArray = new String[lenghtOfArray];
        // Each item needs a title: getString throws if one is missing, and the whole load stops
        // with the pager unchanged. imageUrl is optional and stays null when absent.
        for (int i = 0; i < lenghtOfArray; i++) {

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                titleArray[i] = jsonObject.getString("title");
                if (jsonObject.has("imageUrl")) {
                    imageURLArray[i] = jsonObject.getString("imageUrl");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } 


		// A new adapter each time, so pages from an earlier slider feed are not reused.
		TouchImageAdapter adapter = new TouchImageAdapter(titleArray, imageURLArray);
		if(pagerView != null) {
			pagerView.setAdapter(adapter);
			pagerView.setCurrentItem(0);
		}

	}

    /**
     * Reads the cached listing, and the cached slider file when the slider is on, on a background
     * thread. It parses both with RetrieveYouTubeTask.parseJSON and hands the listing to
     * setFeedItems on the main thread. It returns null in every case; results go through
     * FeedAccount and the posted Runnable.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		public LoadCachedFilesTask() {
		
		}
		
		@Override
		protected String doInBackground(String... params) {
			// A missing cache file ends the task early, and the grid stays empty until the network
			// load.
			try {
					// Open the file if it exist
			    	if (!getActivity().getFileStreamPath(cacheFilename).exists()) {
			    		  Log.i(this.getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
			    		  return null;
			    	}

	               // Lines are joined with "\n" so the parser gets the whole file as one string.
	               BufferedReader input = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
					StringBuilder buffer = new StringBuilder();
					String line;
					try {
					while (( line = input.readLine()) != null) {
						buffer.append(line).append("\n");
					}
					} finally {
						input.close();
					}
					
    			// An unparsable listing is thrown into the catch below. Nothing is posted, and the
    			// network refresh fills the grid later.
    			final JSONArray finalItems = new RetrieveYouTubeTask().parseJSON(buffer.toString(),true);
    			if(finalItems == null) {
    				throw new Exception();
    			}
    			
    	        // Load the slider
    	        if(bSlider) {

    	        	// strSliderKey is "slider1", so this reads "videos_slider1.xml". When the file
    	        	// is absent, an empty buffer is parsed instead.
    	        	String strFilename = "videos_"+strSliderKey+".xml"; 
    	        	buffer = new StringBuilder();
    	        	if (getActivity().getFileStreamPath(strFilename).exists()) {
        	    		BufferedReader input2 = new BufferedReader(new InputStreamReader(getActivity().openFileInput(strFilename)));
        	        	buffer = new StringBuilder();
        				String line2;
        				try {
        				while (( line2 = input2.readLine()) != null) {
        					buffer.append(line2).append("\n");
        				}
        				} finally {
        					input2.close();
        				}
    	        	}
            		
            		// The parsed slider array goes into FeedAccount only; the grid adapter shows
            		// it when it builds the slider cell.
            		final JSONArray jsonItems = new RetrieveYouTubeTask().parseJSON(buffer.toString(),true);
            		FeedAccount.getInstance().setItemArrayDict(strSliderKey,jsonItems);     
    	        }

    	        // setFeedItems changes views, so it is posted to the main looper instead of being
    	        // called from this worker thread.
    	        Handler mainHandler = new Handler(Looper.getMainLooper());
    			Runnable myRunnable = new Runnable() {
    			    @Override
    			    public void run() {
    			    	setFeedItems(finalItems);
    			    } 
    			};
    			mainHandler.post(myRunnable);
				
			} catch (Exception e) {
				e.printStackTrace();
			}   
			
			return null;
		}
    	
    }
    
    /**
     * Grid adapter for the video cells. With the slider, positions 2 and 3 are the slider cell and
     * a hidden filler. Later positions map back to title indexes by subtracting 2.
     */
    public class YoutubeGridRowAdapter extends BaseAdapter {
    	private final String[] titleArray;
    	private final String[] imageURLArray;
        private final Fragment fragment;

        /**
         * The arrays are kept by reference and are not copied. The shared inflater is replaced
         * when missing or when it belongs to a different activity than this fragment's.
         */
        public YoutubeGridRowAdapter(Fragment fragment, String[] titleArray, String[] imageURLArray) {
            this.fragment = fragment;
            this.titleArray = titleArray;
            this.imageURLArray = imageURLArray;
            if(inflater == null || inflater.getContext() != getActivity()) {
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }
 
		/**
		 * A null title array gives 0 cells. An empty array still gives 1, so the "no videos" row
		 * can show. The slider adds 2: ten titles with the slider give 12 cells.
		 */
		@Override
		public int getCount() {

			int count = 0;
			if (titleArray != null) {
				count = Math.max(titleArray.length, 1);
			}
			// if slider is enabled, need to add 2 
			if(bSlider) {
				count += 2;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * convertView is ignored, so every call inflates a new view. Exceptions are logged and
		 * whatever rowView holds at that point is returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			try {

                // Position 2 holds the slider and position 3 a hidden square placeholder beside
                // it.
                if(bSlider && (position >= 2 && position <= 3)) {
                	if (position == 2) {
                		rowView = inflater.inflate(R.layout.categories_item_slider, parent, false);
        				ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
                		// The slider cell is made square, with both sides set to the grid's width.
                		layoutParams.height = itemsListView.getWidth();
                		layoutParams.width = itemsListView.getWidth();
                		if(bSlider) {
                			// Each build of the slider cell rebinds pagerView and adds the
                			// fragment as its page listener. Slider data already stored is loaded
                			// immediately.
                			pagerView = rowView.findViewById(R.id.pagerView);
                			pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener) fragment);
                			if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
                				pagerView.enableAutoScroll((BVActivity) getActivity(), AUTOSCROLL_SECS);
                			}
                			if(FeedAccount.getInstance().getItemArrayDict(strSliderKey) != null) {
                				loadSliderContent(FeedAccount.getInstance().getItemArrayDict(strSliderKey));
                			}
                        }
                	} else {
    					// A GONE grid_item, as tall as the grid is wide, fills position 3 without
    					// showing a video.
    					rowView = inflater.inflate(R.layout.grid_item, parent, false);
                		rowView.getLayoutParams().height = itemsListView.getWidth();
                		rowView.setVisibility(View.GONE);
                	}
                } else {
    				// Turns grid positions after the slider back into array indexes: position 4
    				// reads title 2.
    				if(bSlider && position > 3) {
    					position -= 2; //fixes offset after slider value is displayed
    				}
    				rowView = inflater.inflate(R.layout.videos_item, parent, false);
	                TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);

	                // Returns a "no videos" row, not a video cell, when the title array is empty.
	                if( titleArray == null || titleArray.length == 0 ) {
                		return inflater.inflate(R.layout.no_videos_listing_row, parent, false);
	                }
	                titleTextView.setText(titleArray[position]);
	
	                ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbImageView);
	                // Thumbnail height is half the grid width, e.g. 540 px for a 1080 px grid.
	                if (itemsListView != null) {
	                	imageView.getLayoutParams().height = itemsListView.getWidth() / 2;
	                }
	                final String strImage = imageURLArray[position];
	                // An image already in the FeedAccount cache is shown at once. Otherwise, a
	                // non-empty URL shows the cell's progress bar and starts a download. The
	                // download caches the bitmap for later cells.
	                Bitmap bitmap = FeedAccount.getInstance().getImage(strImage);
	                if (bitmap != null) {
	                    imageView.setImageBitmap(bitmap);
	                } else if(strImage != null && !strImage.equalsIgnoreCase("")){
	            		View topView = (View)rowView.findViewById(R.id.thumbImageView).getParent();
	            		if(topView != null) {
	            			ProgressBar pb = topView.findViewById(R.id.progressBar);
	            			if(pb != null) {
	            				pb.setVisibility(View.VISIBLE);
	            			}
	            		}
	                    new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
	                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
	                            FeedAccount.getInstance().cacheImage(strImage, bitmap);
	                        }
	                    }).execute(strImage);
	
	                } 
                }

			} catch (Exception ex) {
				ex.printStackTrace();

			}	
			return rowView; 
		}
    }
    
	/**
	 * Slider pager adapter. Each page is built in code: a full-size image, a tinted caption strip
	 * and a row of page dots. Tapping a page opens YoutubeActivity on the slider feed.
	 */
	public class TouchImageAdapter extends PagerAdapter {

		private String titleArray[];
		private String imageURLArray[];

		public TouchImageAdapter(String[] _titleArray, String[] _imageURLArray) {
			this.titleArray = _titleArray;
			this.imageURLArray = _imageURLArray;
			if(inflater == null || inflater.getContext() != getActivity()) {
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		/**
		 * At least one page and at most five: eight titles give 5 pages, and zero titles give 1
		 * page.
		 */
		@Override
		public int getCount() {
			int count = Math.max(titleArray.length, 1); 
			// always limit items to 5
			if(count > 5) {
				count = 5;
			}
			return count;
		}

		/**
		 * Adds the page's root layout to the container and returns it. destroyItem and
		 * isViewFromObject rely on the returned object being that same view.
		 */
		@Override
		public View instantiateItem(ViewGroup container, final int position) {

			RelativeLayout topLayout =  new RelativeLayout(container.getContext());
			container.addView(topLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			try {
				final ImageView imageView = new ImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setLayoutParams(imageLayoutParams);
				topLayout.addView(imageView);

                // Selects this page's index under strSliderKey, so YoutubeActivity reads the
                // slider list and not the grid's playlist.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launch video page
                    	FeedAccount.getInstance().setSelectionIndex(position);
                    	FeedAccount.getInstance().setJsonKey(strSliderKey);
                    	startActivity(new Intent(getActivity(), YoutubeActivity.class));
                    }
                });
  
                // The length check covers the single page shown for an empty array. A null or
                // empty URL leaves the image blank.
                if(imageURLArray.length > position) {
                    final String strImage = imageURLArray[position];
                    Bitmap bitmap = FeedAccount.getInstance().getImage(strImage);
                    if (bitmap != null) {
                    	imageView.setImageBitmap(bitmap);
                    } else if(strImage == null || strImage.equalsIgnoreCase("")){
                    	// Do nothing
                    } else {
						// A centered progress bar is shown while the image downloads; the bitmap
						// is added to the shared image cache.
						ProgressBar pb = new ProgressBar(container.getContext());
						pb.setId(R.id.progressBar);
						RelativeLayout.LayoutParams pbLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						pbLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						pbLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						pb.setLayoutParams(pbLayoutParams);
						topLayout.addView(pb);
	                    new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
	                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
	                            FeedAccount.getInstance().cacheImage(strImage, bitmap);
	                        }
	                    }).execute(strImage);                    	
                    }
                }
                
                // A strip on the bottom edge, with a semi-opaque tint, holds the caption.
                LinearLayout semiTransparent =  new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams semiTransparentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				semiTransparentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				semiTransparent.setClipChildren(false);
				semiTransparent.setOrientation(LinearLayout.VERTICAL);
				semiTransparent.setLayoutParams(semiTransparentLayoutParams);
				semiTransparent.setBackgroundColor(Color.parseColor("#dd942192"));
                topLayout.addView(semiTransparent);    
                
                // Title for the image 
				if(titleArray.length > position) {
				 // Caption limited to two lines with an ellipsis at the end, in white on the tint.
				 TextView msgTextView = new TextView(container.getContext());
	             // The id is offset by position, so captions on different pages get different ids.
	             msgTextView.setId((1234 + position));
	             msgTextView.setText(titleArray[position]);
	             msgTextView.setTextColor(Color.WHITE);
	             msgTextView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
	             msgTextView.setPadding(getDPSize(5), getDPSize(5), getDPSize(5), getDPSize(5));
	             msgTextView.setTextSize(16);
	             msgTextView.setLines(2);
	             msgTextView.setEllipsize(TextUtils.TruncateAt.END);
	             RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	             msgTextView.setLayoutParams(params);
				 semiTransparent.addView(msgTextView);
				}
				
				// Selected circle indicator
				LinearLayout circleLayout =  new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams circleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				circleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				circleLayout.setLayoutParams(circleLayoutParams);
				circleLayout.setGravity(Gravity.CENTER);
				circleLayout.setPadding(0, 0, 0, getDPSize(57));

				// One dot for each entry in titleArray. The dot at this page's position is tinted
				// in the accent color and the rest gray. The 57 dp bottom padding lifts the row
				// from the bottom edge.
				List<ImageView> ivArrayDotsPager = new ArrayList<ImageView>();
                for (int i = 0; i < titleArray.length; i++) {
                	ImageView imageCircleView = new ImageView(YoutubeGridFragment.this.getActivity());
                	imageCircleView.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
                    if(i == position) {
                    	imageCircleView.setColorFilter(Color.parseColor("#942192"));
                    } else {
                    	imageCircleView.setColorFilter(Color.GRAY);
                    }
                    imageCircleView.setPadding(getDPSize(5), 0, getDPSize(5), 0);
                    circleLayout.addView(imageCircleView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ivArrayDotsPager.add(imageCircleView);
                }
                topLayout.addView(circleLayout);
                
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return topLayout;
		}

	    /**
	     * Converts dp to pixels, rounding to nearest: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
	     */
	    private int getDPSize(int nSize) {
	    	float scale = YoutubeGridFragment.this.getResources().getDisplayMetrics().density;
	    	return (int) ((nSize*scale) + 0.5f);
	    }
		
		/**
		 * Removes the page root that instantiateItem added and returned.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);
		}

		/**
		 * Pages are their own keys, so identity comparison is enough.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Stores a YouTube account for this fragment to use. onCreateView and refresh keep it only
	 * when a playlist override is also set and no channel id is active.
	 */
	public void setYoutubeOverride(String strYoutube) {
		this.strYoutube = strYoutube;
	}

	/**
	 * Stores a playlist id. Like the YouTube override, it is read from preferences again if either
	 * value is empty.
	 */
	public void setPlaylistOverride(String strPlaylistId) {
		this.strPlaylist = strPlaylistId;
	}

}

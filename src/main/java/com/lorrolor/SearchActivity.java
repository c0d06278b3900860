/*
 * Searches music and videos and shows both result sets in one list. When the searchURL resource is
 * empty, every change to a query of at least two characters starts two SearchTasks, one for music
 * and one for videos, and their callbacks fill aTracks and aVideos. When searchURL is set, only a
 * submit searches, and the server response becomes aTracks. The inner SearchRowAdapter reads those
 * shared arrays to lay out headers, rows and "no results" notices, and stores a selection map for
 * each bound row. onItemClick uses that map to load the FeedAccount singletons before it opens the
 * player, mixtape or video screen.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveJsonFeedTask;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.video.YoutubeActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BVActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

	/**
	 * Track results from either search source, read directly by the adapter; null means no music
	 * results yet or a cleared search.
	 */
	private JSONArray aTracks;
	/**
	 * Only the local video SearchTask fills this; server searches leave it null.
	 */
	private JSONArray aVideos;
	/**
	 * Shared by every SearchRowAdapter and created lazily by the first one.
	 */
	private LayoutInflater inflater; 
	private ListView itemsListView;
	private ProgressDialog loadingDialog;
	/**
	 * Set once in onCreate: true when the searchURL resource is non-empty, which switches searches
	 * from the local tasks to the server.
	 */
	private boolean bUseServer = false;
	private LoadBannerTask bannerAd;
	/**
	 * The most recent local tasks, kept so a newer query or a cleared field can cancel them.
	 */
	private SearchTask searchMusicTask;
	private SearchTask searchVideosTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "Start");

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sOwnerMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
		if(sOwnerMiniPlayer == null){
			sOwnerMiniPlayer = "";
		}
		// The mini player is enabled by either the resource flag or the stored preference; its
		// sliding layout then hosts the search list, inserted as the first child.
		if(this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")){
			setContentView(R.layout.view_with_mini_player);

			SlidingUpPanelLayout sul = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_layout);

			View sv = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_list, sul, false);
			sv.setId(BVActivity.MAIN_LAYOUT_ID);
			sul.addView(sv, 0);

			initMiniPlayer();

		}else{
			setContentView(R.layout.search_list);
		}

		// An empty searchURL keeps searches local; any other value is used as a URL prefix in
		// searchDB.
		bUseServer = this.getResources().getString(R.string.searchURL).equalsIgnoreCase("") ? false : true;		

		itemsListView = (ListView)findViewById(R.id.listView);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");

		final SearchActivity activity = this;
		// Any touch on the list hides the keyboard and drops focus from the search field;
		// returning false lets the list still scroll and dispatch item clicks.
		itemsListView.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//Hide keyboard
				final InputMethodManager inputMgr = (InputMethodManager)SearchActivity.this
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(activity.getCurrentFocus() != null){
					activity.getCurrentFocus().clearFocus();
				}
				// Calls performClick on ACTION_UP so accessibility services see a click for this
				// custom touch handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return false;
			}
		});

		//Set Toolbar color		
		String sOwnerPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");            
		Toolbar toolbarMain = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbarMain);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(""); //Remove Toolbar title (from manifest)
		// Falls back to the colour resource. The '#' is stripped and then re-added, so "3F51B5"
		// and "#3F51B5" both parse as "#3F51B5".
		if(sOwnerPrimaryColor == null || sOwnerPrimaryColor.equalsIgnoreCase("")){
			sOwnerPrimaryColor = this.getResources().getString(R.color.action_bar_bg_color);
		}
		if(sOwnerPrimaryColor != null && !sOwnerPrimaryColor.equalsIgnoreCase("")){
			try{
				String sColor = sOwnerPrimaryColor.replace("#", "");
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sColor));		
				actionBar.setBackgroundDrawable(colorDrawable);
				// The status bar colour can only be set on API 21 and later; an unparsable colour
				// is caught below and leaves the default bar colour.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					getWindow().setStatusBarColor(Color.parseColor("#" + sColor));
				}  
			}catch(Exception x){
				x.printStackTrace();
			}
		}

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")){

			initMiniPlayer();
			//If the view is being recreated and the player is already open, load it
			if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()){

				loadMiniPlayer(false, true);

			}
		}

		// The banner task is then paused, resumed and destroyed together with this activity in the
		// lifecycle methods below.
		bannerAd = new LoadBannerTask(this);
		bannerAd.execute();

	}

	@Override
	protected void onPause(){
		super.onPause();
		if(bannerAd != null){
			bannerAd.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	  	    
		if(bannerAd != null){
			bannerAd.onDestroy();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(bannerAd != null){
			bannerAd.onResume();
		}
		// Hides a keyboard left up by the focused view when the screen comes back.
		View v = this.getCurrentFocus();
		if(v != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu_active, menu);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sOwnerMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
		if(sOwnerMiniPlayer == null){
			sOwnerMiniPlayer = "";
		}

		// True only when the mini player is enabled and the shared player service reports an open
		// player.
		boolean bPlayerOpen = false;
		if((this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")) && (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen())){
			bPlayerOpen = true;
		}

		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchViewFinal = (SearchView) searchItem.getActionView();
		searchViewFinal.setQueryHint(this.getResources().getString(R.string.search_placeholder));
		// With no open player the search field starts expanded. With one, it starts iconified and
		// is expanded one second later by a main-thread Handler.
		searchViewFinal.setIconified(bPlayerOpen); 
		searchViewFinal.setIconifiedByDefault(bPlayerOpen);
		searchViewFinal.setOnQueryTextListener(this);
		if(bPlayerOpen){
			//Give it a moment to expand
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					searchViewFinal.setIconified(false); 
					searchViewFinal.setIconifiedByDefault(false);
				}
			}, 1000L);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Home hides the keyboard and closes the screen; every item returns true, so none falls
		// through to the superclass.
		case android.R.id.home:
			View v = this.getCurrentFocus();
			if(v != null){
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				this.getCurrentFocus().clearFocus();
			}

			finish();
			break;			

		}
		return true;
	}	


	@Override
	public boolean onQueryTextChange(String query) {
		Log.v(this.getClass().getSimpleName(), "Search: " + query);
		// Local mode searches on each change once the query has two or more characters. Shorter
		// input, and every change in server mode, cancels pending tasks, hides the dialog and list
		// and clears both arrays, so server results appear only after a submit.
		if(query.length() >= 2 && !this.bUseServer){
			//DB only
			searchDB(query);
			itemsListView.setVisibility(View.VISIBLE);

		}else{
			cancelSearchTasks();
			loadingDialog.dismiss();
			itemsListView.setVisibility(View.INVISIBLE);
			aTracks = null;
			aVideos = null;
		}    	
		// Returning false keeps the SearchView's default handling.
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.v(this.getClass().getSimpleName(), "Search Clicked: " + query);
		if(this.bUseServer){
			loadingDialog.show();
		}

		searchDB(query);

		return false;
	}

	private void searchDB(String query){

		// Trimmed before encoding or handing to the tasks, so surrounding spaces never reach
		// either source.
		query = query.trim();

		if(this.bUseServer){	    		
			String url = this.getResources().getString(R.string.searchURL);
			try {
				// URLEncoder uses form encoding, so "lo fi" is appended to searchURL as "lo+fi".
				url += URLEncoder.encode(query, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			final SearchActivity searchActivity = this;

			// A null feed array returns without replacing the list or dismissing the dialog, so
			// the previous results stay on screen.
			RetrieveJsonFeedTask retrieveJsonFeedTask = new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {	            	

				@Override
				public void jsonFeedComplete(String result, JSONArray aFeedArray,String error) {

					if(aFeedArray == null){
						return;				
					}
					aTracks = aFeedArray;

					SearchRowAdapter adapter = new SearchRowAdapter(searchActivity);
					itemsListView.setAdapter(adapter);
					itemsListView.setOnItemClickListener(searchActivity);
					itemsListView.setVisibility(View.VISIBLE);
					itemsListView.requestFocusFromTouch();
					loadingDialog.dismiss(); //Now dismiss

				}
			}, this, query, null, 1);
			retrieveJsonFeedTask.execute(url); 


		}else{
			// The previous pair of tasks is cancelled first. Both new tasks run independently, and
			// each callback rebuilds the adapter from whatever arrays are filled at that moment.
			cancelSearchTasks();
			SearchTask searchMusic = new SearchTask(this, this, SearchTask.SearchType.ST_MUSIC, query, 50);
			searchMusic.execute("");
			searchMusicTask = searchMusic;

			SearchTask searchVideos = new SearchTask(this, this, SearchTask.SearchType.ST_VIDEOS, query, 50);
			searchVideos.execute("");
			searchVideosTask = searchVideos;
		}
	}

	/**
	 * cancel(false) does not interrupt a task that is already running.
	 */
	private void cancelSearchTasks(){
		if(searchMusicTask != null){
			searchMusicTask.cancel(false);
		}
		if(searchVideosTask != null){
			searchVideosTask.cancel(false);
		}
	}

	@Override
	public void searchMusicComplete(JSONArray results, String error) {

		// Replaces only the music results; aVideos keeps whatever the video task has already
		// delivered.
		aTracks = results;

		SearchRowAdapter adapter = new SearchRowAdapter(this);
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);
		itemsListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void searchVideosComplete(JSONArray results, String error) {

		aVideos = results;
		// Once videos exist, the adapter calls aTracks.length() without a null check, so music
		// that has not arrived yet is shown as an empty list.
		if(aTracks == null){
			aTracks = new JSONArray();
		}

		SearchRowAdapter adapter = new SearchRowAdapter(this);
		itemsListView.setAdapter(adapter);        
		itemsListView.setOnItemClickListener(this);
		itemsListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, final int position,	long id) {

		// getItemAtPosition returns the adapter's stored selection map. Headers and notice rows
		// have none, so taps on them return null and are ignored.
		Object obj = list.getItemAtPosition(position);
		if(obj != null){

			try{
				@SuppressWarnings("unchecked")
				Map<String, Object> selObj = (Map<String, Object>)obj;
				SearchTask.SearchType stCurSearchType = (SearchTask.SearchType)selObj.get("searchType");

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String sOwnerMixtapes = prefs.getString("OWNER_MIXTAPE_LIST", "");
				String sOwnerMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
				if(sOwnerMiniPlayer == null){
					sOwnerMiniPlayer = "";
				}

				switch(stCurSearchType){
				case ST_MUSIC:
				case ST_DOWNLOADS:
					// With mixtape lists enabled and a track_type of "1", only the tapped track is
					// stored, in a one-element array under "searchmixtapes", which is why the
					// index is 0.
					if((this.getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") || sOwnerMixtapes.equalsIgnoreCase("Y")) && selObj.get("trackType") != null && selObj.get("trackType").toString().equalsIgnoreCase("1")){
						JSONArray aSelTracks = new JSONArray();
						aSelTracks.put(aTracks.get((Integer)selObj.get("index")));
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setAmTrackArrayDict("searchmixtapes", aSelTracks);
						FeedAccount.getInstance().setSelectionIndex(0); //We've trimmed the list to be just this mixtape so it will always be index 0 
						FeedAccount.getInstance().setJsonKey("searchmixtapes");
						// Launch the Mixtape activity
						Intent detailsActivity = new Intent(this, MixtapeActivity.class)
						.putExtra("accttype", "")
						.putExtra("btnBack", "Search")
						.putExtra("origin", this.getClass().getSimpleName());
						startActivity(detailsActivity);

					}else{

						// The whole result list is stored under "search" with the tapped index,
						// both as the browsing selection and as the player's selection.
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setAmTrackArrayDict("search", aTracks);
						FeedAccount.getInstance().setSelectionIndex((Integer)selObj.get("index"));
						FeedAccount.getInstance().setJsonKey("search");
						FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setJsonKeyPlayer("search");
						FeedAccount.getInstance().setSelectionIndexPlayer((Integer)selObj.get("index"));

						// The mini player is loaded in place when enabled; otherwise the full
						// player screen opens.
						if((this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y"))){
							loadMiniPlayer(true, false);

						}else{
							Intent mediaIntent = new Intent(this, MusicPlayerActivity.class)
							.putExtra("accttype", "")
							.putExtra("btnBack", "Search")
							.putExtra("origin", this.getClass().getSimpleName());
							startActivity(mediaIntent);     
						}
					}
					break;
				case ST_VIDEOS:
					// Videos go to the separate video FeedAccount singleton, with the whole
					// aVideos array and the tapped index.
					com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("search", aVideos);
					com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer)selObj.get("index"));
					com.lorrolor.video.FeedAccount.getInstance().setJsonKey("search");

					Intent videoActivity = new Intent(this, YoutubeActivity.class);
					startActivity(videoActivity);		
					break;
				// Mixtape-typed rows and any other type do nothing on tap.
				case ST_MIXTAPES:
				default:
					break;
				}		        									

			}catch (Exception x){
				x.printStackTrace();
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("Unable to load this item.  Please try searching again.")
				.setPositiveButton("OK", null);
				alert.show();	  	    
			}

		}


	}     


	public class SearchRowAdapter extends BaseAdapter {

		/**
		 * Maps list position to selection map. It is filled only when getView binds a track or
		 * video row, and each new result set gets a new adapter.
		 */
		private SparseArray<Map<String, Object>> aObjects = new SparseArray<Map<String, Object>>();
		BVActivity activity;
		public SearchRowAdapter(BVActivity activity) {
			this.activity = activity;
			// The inflater is created by this activity's first adapter. Later adapters reuse it.
			if(inflater == null){
				inflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			}

		}

		public boolean areAllItemsSelectable() {	        
			return false;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// Example: 3 tracks and an empty video array give 3 + 0, plus 1 for the no-videos
			// notice and 2 headers, so 6 rows. No results at all gives one notice row. With
			// aVideos still null, 3 tracks give 5 rows and no videos notice.
			int iCount = 0;
			if(aTracks != null){
				iCount += aTracks.length();
			}
			if(aVideos != null){
				iCount += aVideos.length(); 
			}
			if(iCount == 0){
				iCount = 1;
			}else{
				if(aTracks != null && aTracks.length() == 0){
					iCount += 1; //For no search tracks row
				}
				if(aVideos != null && aVideos.length() == 0){
					iCount += 1; //For no search videos row
				}
				iCount += 2; //for the section headers MUSIC, VIDEOS
			}
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			// aObjects is never null here, so this returns the stored map, or null for positions
			// never bound or without a selection.
			if(aObjects != null){
				return aObjects.get(position);
			}else{
				return null;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// With no results in either array, every position shows the notice row.
			if((aTracks == null || aTracks.length() == 0) && (aVideos == null || aVideos.length() == 0)){
				//No Tracks to display
				view = inflater.inflate(R.layout.no_search_listing_row_content, parent, false);

			}else if(position == 0){

				// Position 0 is always the music header, which uses the string resource when an
				// activity is present.
				View headerView = inflater.inflate(R.layout.search_header, parent, false);

				// Set the text for the header
				TextView headerTextView = (TextView)headerView.findViewById(R.id.listHeader);
				if(this.activity != null){
					headerTextView.setText(this.activity.getResources().getString(R.string.search_heading1));
				}else{
					headerTextView.setText("Music");
				}
				return headerView;

			}else{

				//Note that search lists will always have some lines empty (depending on the source)
				//The app is going to have to be aware of that as it very much deviates from other
				//screens.
				SearchTask.SearchType stCurSearchType = SearchTask.SearchType.ST_MUSIC;
				Bitmap chosenImage = null;
				try {

					// Subtracts the music header, so correctedPosition 0 is the first track.
					int correctedPosition = position-1;

					//All Other Rows
					String imageUrl = "";
					final Map<String, Object> selObj = new HashMap<String, Object>();
					if(correctedPosition < aTracks.length()){							
						
						//This is a music line
						view = inflater.inflate(R.layout.search_row_music, parent, false);

						JSONObject item = aTracks.getJSONObject(correctedPosition);					

						//Artist
						TextView artistTextView = (TextView) view.findViewById(R.id.artistTextView);  
						artistTextView.setText(item.getString("artist"));

						//Title
						TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
						titleTextView.setText(item.getString("title"));

						imageUrl = item.getString("artwork_url");
						// A cached bitmap is used directly; otherwise the download below fills the
						// image.
						chosenImage = FeedAccount.getInstance().getImage(imageUrl);

						// The index points into aTracks, and onItemClick uses it to select the
						// track.
						selObj.put("index", (Integer)correctedPosition);
						selObj.put("searchType", stCurSearchType);
						if(item.has("track_type")){
							selObj.put("trackType", item.getString("track_type"));
						}
						aObjects.put(position, selObj);

					}else{
						
						// Example with 0 tracks and 2 videos: position 1 is the no-music notice, 2
						// is the videos header and 3 and 4 are videos 0 and 1. With 3 tracks,
						// position 4 is the videos header and 5 is video 0.
						if(correctedPosition == 0 && aTracks.length() == 0){
							return inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
						}else if(correctedPosition == aTracks.length() || (aTracks.length() == 0 && correctedPosition == 1)){
							
							// This is the Videos header
							view = inflater.inflate(R.layout.search_header, parent, false);

							// Set the text for the header
							TextView headerTextView = (TextView)view.findViewById(R.id.listHeader);
							headerTextView.setText("Videos");
							return view;
							
						}else if(correctedPosition > aTracks.length() && aVideos.length() > 0){
							
							//Reset list count to account for any blank list notices
							int iTrackCount = 0;
							if(aTracks != null){
								iTrackCount += aTracks.length(); 
							}
							// An empty track list still takes one row for its notice, so it counts
							// as 1. With 3 tracks, position 5 gives 4 - (3 + 1) = 0.
							iTrackCount = iTrackCount == 0 ? iTrackCount +=1 : iTrackCount;
							correctedPosition -= iTrackCount + 1;
							
							//This is a videos line
							stCurSearchType = SearchTask.SearchType.ST_VIDEOS;
							
							view = inflater.inflate(R.layout.search_row_videos, parent, false);
							
							JSONObject item = aVideos.getJSONObject(correctedPosition);						
							
							//Title
							TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
							titleTextView.setText(item.getString("title"));
								
							
							// The thumbnail URL is built from the item's videoid.
							imageUrl = "http://i.ytimg.com/vi/" + item.getString("videoid") + "/default.jpg";
							chosenImage = com.lorrolor.video.FeedAccount.getInstance().getImage(imageUrl);

							selObj.put("index", (Integer)correctedPosition);
							selObj.put("searchType", stCurSearchType);
							aObjects.put(position, selObj);

						}else{
							// Reached when videos is an empty array: the single no-videos notice
							// after the videos header.
							return inflater.inflate(R.layout.no_search_listing_row_videos, parent, false);
						}
					}

					// convertView is never reused for content rows, so every bound row is freshly
					// inflated and gets its image set or downloaded here.
					if(imageUrl != null && !imageUrl.equalsIgnoreCase("")){

						// Load the catalog image
						ImageView artworkImageView = (ImageView) view.findViewById(R.id.imageView);
						if(chosenImage != null){

							artworkImageView.setImageBitmap(chosenImage);

						}else{
							final String imageUrlFinal = imageUrl;
							// The type stored in the selection map wins, so the download result
							// goes to the cache matching the row.
							SearchTask.SearchType finalSearchType = selObj.get("searchType") != null ? (SearchTask.SearchType)selObj.get("searchType") : stCurSearchType;
							final SearchTask.SearchType stFinal = finalSearchType;
							DownloadImageTask imageDownload = new DownloadImageTask(artworkImageView, new DownloadImageTask.DownloadImageDelegate(){

								@Override
								public void imageDownloadFinished(ImageView result, Bitmap downloadImage){
									// Mixtape and download types share the music FeedAccount image
									// cache; videos use the video one.
									switch(stFinal){
									case ST_MUSIC:
									case ST_DOWNLOADS:
									case ST_MIXTAPES:
										FeedAccount.getInstance().cacheImage(imageUrlFinal, downloadImage);
										break;

									case ST_VIDEOS:
										com.lorrolor.video.FeedAccount.getInstance().cacheImage(imageUrlFinal, downloadImage);
										break;
									}

								}

							});

							// Both kinds start the same download; they differ only in which cache
							// the delegate fills.
							switch(stFinal){
							case ST_MUSIC:
							case ST_DOWNLOADS:
							case ST_MIXTAPES:
								imageDownload.execute(imageUrl);
								break;
							case ST_VIDEOS:
								imageDownload.execute(imageUrl);
								break;
							}						 	         

						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}

			}
			return view;
		}		
	}					
}

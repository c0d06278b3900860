/*
 * Shows a scrolling list of events from a JSON feed, with pull-to-refresh, a local cache file, and
 * taps that open a details screen. When the view is created, a background task reads the cached
 * copy and, if it parses, posts it to the main thread. A download task fetches the feed URL from
 * the FeedAccount singleton, writes the raw text to the cache file and parses it; it runs the
 * first time the page is selected with a connection, and on each refresh or swipe. Both paths end
 * in setArrayItems, which stores the array in FeedAccount keyed by the feed URL, installs a row
 * adapter and clears the loading indicators. A tap records the position and key in FeedAccount
 * before starting EventDetailsActivity.
 */
package com.lorrolor.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and swipe listener, so the swipe layout and every adapter it
 * installs call back into this instance.
 */
public class EventListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private ProgressBar loadingBar;
	private ListView itemsListView;

	/**
	 * Used for both the connect and read timeouts of the feed request; TimeUnit turns 20 seconds
	 * into 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	
	/**
	 * Shared by every row adapter; the adapter constructor replaces it whenever its context
	 * differs from the adapter's activity.
	 */
	private static LayoutInflater inflater = null;

	// Cached file name:
	private String cacheFilename = "events.xml";
	
	/**
	 * Set only in onCreateView and read by the row adapter to draw white text on black rows.
	 */
	private boolean bDarkTheme = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.events_list_no_header, container,
				false);

		loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);

		itemsListView = (ListView) view.findViewById(R.id.listView);
		// The comparison is exact and case-sensitive, so only "Y" turns on the dark theme.
		String bThemeSetting = getResources().getString(R.string.bDarkTheme);
		if(bThemeSetting.equals("Y")){
			Log.v(getClass().getSimpleName(), "Set Dark Theme");

			itemsListView.setBackgroundColor(0xff000000);

			ColorDrawable divcolor = new ColorDrawable(Color.parseColor("#000000"));
			itemsListView.setDivider(divcolor);
			bDarkTheme = true;
		}

		// The account gets its user id and name here, before this fragment or its tasks first ask
		// it for eventsJSONURL.
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

		Log.v(getClass().getSimpleName(), "Events JSON URL:" + FeedAccount.getInstance().eventsJSONURL());
		
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		swipeRefreshLayout.setOnRefreshListener(this);

		// Runs on every view creation; with no cache file the list stays empty until a download
		// finishes.
		new LoadCachedFilesTask(this).execute();
				
		return view;
		
	}
	
	/**
	 * Sets the action bar title from the TAB_EVENTS preference, falling back to the tabEvents
	 * string. The cast means the host activity must be a BVActivity.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		
		if(getActivity() != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String tabTitle = sharedPref.getString("TAB_EVENTS", getString(R.string.tabEvents));
			((BVActivity)getActivity()).getSupportActionBar().setTitle(tabTitle);
		}
		
		// The flag is cleared as soon as the download starts, so later selections never fetch
		// again, even if that download fails; only refresh or a swipe fetches after that.
		if ((FeedAccount.getInstance().getFirstLoad() == true) && (CommonFunctions.HasInternetConnection(getActivity()))) {
			
			loadingBar.setVisibility(View.VISIBLE);
	    	new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());  
			FeedAccount.getInstance().setFirstLoad(false);
			
		}
		
		// log analytics event
		CommonFunctions.FirebaseLogEvent(this.requireContext(),this.getClass().getSimpleName(),
				getString(R.string.GA_EVENTS));
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * With no connection it only shows a dialog and starts nothing. Otherwise it shows both
	 * spinners and disables the list, and setArrayItems later undoes all three.
	 */
	public void refresh() {

		try{
			if (CommonFunctions.HasInternetConnection(getActivity()) == false) {
				Log.i(getClass().getSimpleName(), "No Connection");

				if(getActivity() != null) {
					new AlertDialog.Builder(getActivity())
					.setTitle("No Connection")
					.setMessage("The Internet is currently unavailable.  Please try again")
					.setPositiveButton("OK", null)
					.show();
				}
			}
			else {

				if (getView() != null) {
					SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
					swipeRefreshLayout.setRefreshing(true);
				}

				if(loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}

				if(itemsListView != null) {
					itemsListView.setEnabled(false);
				}

				new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a top-level object whose "response" object holds an "events" array, for example
	 * {"response":{"events":[...]}}. getJSONObject and getJSONArray throw JSONException when a key
	 * is missing or has the wrong type.
	 */
	private JSONArray parseJSON(String json) throws JSONException {
		// parse the JSON
		JSONObject parent = new JSONObject(json);

		JSONObject jsonObject = parent.getJSONObject("response");
		if (jsonObject != null) {
			return jsonObject.getJSONArray("events");
		}

		return null;
	}

	/**
	 * The swipe layout shows its own spinner before calling this, and setArrayItems clears it
	 * afterwards.
	 */
	@Override
	public void onRefresh() {

		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);

		new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());  
	}
	
	/**
	 * Ends both load paths, and a null array means the fetch or parse failed. When attached, null
	 * shows a "No Events" alert and installs an adapter with no data, which draws one placeholder
	 * row. When detached, null returns without touching any state.
	 */
	public void setArrayItems(JSONArray itemArray) {

		if (itemArray == null) {
			if(getActivity() != null) {
				// if null show alert and return --
				AlertDialog.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				else {
					builder = new AlertDialog.Builder(getActivity());
				}
				builder.setTitle("No Events").setMessage("There are no events available at this time.")
						.setPositiveButton("OK", null)
						.show();

				loadingBar.setVisibility(View.INVISIBLE);
				itemsListView.setEnabled(true);

				if(getView() != null) {
					SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
					swipeRefreshLayout.setRefreshing(false);

					EventsListingRowAdapter adapter = new EventsListingRowAdapter(getActivity(), null);
					ListView lv = (ListView) getView().findViewById(R.id.listView);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(this);
				}

				return;
			}
			else {
				return;
			}

		}

		// The array is stored under the feed URL so onItemClick can look it up. Only non-null
		// arrays reach this line, so a failed fetch keeps the earlier array.
		FeedAccount.getInstance().setItemArrayDict(FeedAccount.getInstance().eventsJSONURL(), itemArray);
	    
		// Sets the adapter on the list found in the current view and again on the field, which
		// onCreateView took from the same id.
		if (getView() != null) {
			EventsListingRowAdapter adapter = new EventsListingRowAdapter(getActivity(), itemArray);
			ListView lv = (ListView) getView().findViewById(R.id.listView);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);

			if(itemsListView != null) {
				itemsListView.setAdapter(adapter);
				itemsListView.setOnItemClickListener(this);
				// The list is re-enabled here only when a view exists.
				itemsListView.setEnabled(true);
			}

		}

		// Hidden even when the view is gone, so the bar is never left spinning on this instance.
		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}


		if (getView() != null) {
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			swipeRefreshLayout.setRefreshing(false);
		}
	
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		
		// If no array was ever stored, or the list shows only the placeholder row, the tap opens
		// nothing.
		JSONArray itemArray = FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().eventsJSONURL());
		if(itemArray == null || ((adapter.getAdapter() instanceof EventsListingRowAdapter)
				&& (((EventsListingRowAdapter) adapter.getAdapter()).jsonArray == null
				|| ((EventsListingRowAdapter) adapter.getAdapter()).jsonArray.length() == 0)))
			return;
		
		// The list position is also the array index, because the adapter maps each row to one
		// array element.
		FeedAccount.getInstance().setSelectionIndex(position);
		FeedAccount.getInstance().setJsonKey(FeedAccount.getInstance().eventsJSONURL());
		Intent detailsIntent = new Intent(getActivity(), EventDetailsActivity.class);
		startActivity(detailsIntent);

	}

	/**
	 * Gives one row per array element, or a single placeholder row when there is no data. getItem
	 * and getItemId just return the position, and getView reads the data from jsonArray by index.
	 */
	public class EventsListingRowAdapter extends BaseAdapter {
		private Activity activity;
		private JSONArray jsonArray;
		/**
		 * Read once from the OWNER_SECCOLOR preference; its empty default means no tint.
		 */
		private String sOwnerSecColor;

		public EventsListingRowAdapter(Activity activity, JSONArray jsonArray) {
			this.activity = activity;
			this.jsonArray = jsonArray;

			// The inflater is static and is created again whenever an adapter is built for a
			// different activity than the one it came from.
			if (EventListFragment.inflater == null || EventListFragment.inflater.getContext() != activity)
				EventListFragment.inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.activity);
			sOwnerSecColor = sharedPref.getString("OWNER_SECCOLOR", "");
		}

		/**
		 * Returns 1 for a null or empty array so the list still draws one row, which getView fills
		 * with the "no events" layout.
		 */
		public int getCount() {
			if (jsonArray == null || jsonArray.length() == 0)
				return 1;
			else { return jsonArray.length(); }
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ignores convertView and inflates a new row on every call. A field missing from the JSON
		 * object leaves the layout's default in its view. Any exception is printed and the partly
		 * filled row is still returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;

			// Format of the JSON date strings
			final String format = "EEE, d MMM yyyy HH:mm z";

			try {
				Date dateObject = null;

				vi = inflater.inflate(R.layout.events_listing_row, parent, false);

				if ((jsonArray == null) || jsonArray.length()==0) {
					vi = inflater.inflate(R.layout.no_events_listing_row, parent, false);
				} else {
					// Tint the date background with the owner's secondary color:
					if((sOwnerSecColor != null) && (!sOwnerSecColor.equalsIgnoreCase(""))) {
						// The "#" is stripped and "ee" added as the alpha, so "#1A2B3C" becomes
						// "#ee1A2B3C". If parseColor rejects the result, the exception goes to the
						// catch below and the rest of the row stays unfilled.
						sOwnerSecColor = sOwnerSecColor.replace("#","");
						ColorDrawable divcolor = new ColorDrawable(Color.parseColor("#ee" + sOwnerSecColor));
						LinearLayout dateView = (LinearLayout) vi.findViewById(R.id.dateBackground);
						Drawable dateBackground = divcolor;
						dateView.setBackground(dateBackground);
					}
					
					// Starts a new image download each time the row is built. The finished bitmap
					// is handed to FeedAccount under its URL string.
					if (jsonArray.getJSONObject(position).has("event_image")) {
						final String strImage = jsonArray.getJSONObject(position).getString("event_image");
						
						ImageView backImageView = (ImageView) vi.findViewById(R.id.thumbImageView);
						new DownloadImageTask(backImageView, new DownloadImageTask.DownloadImageDelegate() {
							public void imageDownloadFinished(ImageView source, Bitmap image) {
								FeedAccount.getInstance().cacheImage(strImage, image);
							}
						}).execute(strImage);
					}

					if (jsonArray.getJSONObject(position).has("event_start")) {
						String dateString = jsonArray.getJSONObject(position).getString("event_start");
						// The start time must match "EEE, d MMM yyyy HH:mm z" in US English day
						// and month names. A mismatch throws ParseException, which the catch below
						// logs, and this row keeps its default date fields.
						dateObject = new SimpleDateFormat(format, Locale.US).parse(dateString);
						
						if (dateObject != null){
							// The month prints as a US three-letter name and the day without a
							// leading zero. Both use the device's default time zone, so near
							// midnight the shown day can differ from the day in the string's own
							// zone.
							SimpleDateFormat dateFormat = new SimpleDateFormat("MMM", Locale.US);
							TextView dateLabel = (TextView) vi.findViewById(R.id.monthTextView);
							dateLabel.setText(dateFormat.format(dateObject));
							
							dateFormat = new SimpleDateFormat("d", Locale.US);
							dateLabel = (TextView) vi.findViewById(R.id.dayTextView);
							dateLabel.setText(dateFormat.format(dateObject));
						}
					}

					// Title and location are filled only when "event_title" exists. The second
					// label falls back to "event_phone" when the location is missing or empty, and
					// keeps its layout text when both are empty.
					if (jsonArray.getJSONObject(position).has("event_title")) {
						
						TextView label = (TextView) vi.findViewById(R.id.titleTextView);
						label.setText(jsonArray.getJSONObject(position).getString("event_title"));

						label = (TextView) vi.findViewById(R.id.locationTextView);
						
						if (jsonArray.getJSONObject(position).has("event_location") &&
								!jsonArray.getJSONObject(position).getString("event_location").equalsIgnoreCase(""))
							label.setText(jsonArray.getJSONObject(position).getString("event_location"));
						else if (jsonArray.getJSONObject(position).has("event_phone") &&
								!jsonArray.getJSONObject(position).getString("event_phone").equalsIgnoreCase(""))
							label.setText(jsonArray.getJSONObject(position).getString("event_phone"));
						
						// The second label turns white even when it was not filled above.
						if (bDarkTheme) {
							TextView titleLabel = (TextView) vi.findViewById(R.id.titleTextView);
							titleLabel.setTextColor(Color.WHITE);

							label.setTextColor(Color.WHITE);

							vi.setBackgroundColor(0xff000000);
						}

					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return vi;
		}
	}
	
	/**
	 * Hands its result to the fragment given to the constructor; onPostExecute runs on the main
	 * thread.
	 */
	public class DownloadJSONTask extends AsyncTask<String, Void, JSONArray> {

		private EventListFragment fragment;

		public DownloadJSONTask(EventListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected JSONArray doInBackground(String... urls) {
			// Only the first URL is fetched.
			String myUrl = urls[0];
			String json = "";
			InputStream is = null;
			FileOutputStream fos = null;
			JSONArray itemArray = null;
			
			Log.i(getClass().getSimpleName(), "Retrieve URL: " + myUrl);
			
			try {

				URL url = new URL(myUrl);
				URLConnection urlConnection = url.openConnection();

				// The cast throws ClassCastException for a non-HTTPS URL. The generic catch
				// handles it, so the task returns null.
				HttpsURLConnection urlConnection1 = (HttpsURLConnection) urlConnection;
				urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds)); 
	    		urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				is = urlConnection.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;

	            // readLine drops line breaks, so the lines are joined with no separator.
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }

	            reader.close();
                json = sb.toString();            
            
	            // Skipped when the fragment is detached. The text is saved before formatJSON, so
	            // LoadCachedFilesTask parses the saved text without that step.
	            if (getActivity() != null) {
	            	// Write the JSON to the cache file:
		        	fos = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
		        	fos.write(json.getBytes());
		        	fos.close();
	            }

	            json = Http.formatJSON(json);
		        Log.i(getClass().getSimpleName(), "json=" + json);

		        itemArray = parseJSON(json);
        
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

	        }
			
			return itemArray;
		}

		@Override
		protected void onPostExecute(JSONArray itemArray) {
			// Runs on the main thread, so setArrayItems can touch views directly.
			fragment.setArrayItems(itemArray);
		}
	}

	// Load Cached Files in background thread:
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		/**
		 * The argument is ignored; the task works through the enclosing fragment instance.
		 */
		public LoadCachedFilesTask(EventListFragment fragment) {
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				// If the fragment is detached, getActivity returns null and the
				// NullPointerException ends in the catch below.
				if (getActivity().getFileStreamPath(cacheFilename).exists() == false)
				{
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
					return null;
				}

				BufferedReader inputReader = new BufferedReader(
						new InputStreamReader(
								getActivity().openFileInput(cacheFilename)));

				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
				// Lines are joined again with "\n", which JSON parsing treats as whitespace.
				while ((line = inputReader.readLine()) != null) {
					sb.append(line).append(
							"\n");
				}
				} finally {
					inputReader.close();
				}

				// doInBackground runs off the main thread, so the result is posted to the main
				// looper instead of being returned; the task's own result is always null.
				final JSONArray finalArray = parseJSON(sb.toString());
				if(finalArray != null) {

					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable()
					{
						@Override
						public void run() {
							setArrayItems(finalArray);
						}
					});
				}
				else {
					// A null array is sent into the catch, leaving the list as it was.
					throw new Exception();
				}

			} catch (Exception e) {

				e.printStackTrace();

			}

			return null;
		}
	}

	/**
	 * Scrolls smoothly to the first row; it does nothing before the view exists.
	 */
	public void scrollToTop() {
		if(itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}
}

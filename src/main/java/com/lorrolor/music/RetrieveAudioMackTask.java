package com.lorrolor.music;

import android.app.Activity;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to query service and store results in SQLite database
 */
public class RetrieveAudioMackTask extends AsyncTask<String, Void, JSONArray> {
	
	/** Interface **/
	public interface RetrieveAudioMackDelegate {
		/**
		 * Handle async task complete
		 * @param key Result key
		 * @param jArray Results
		 */
		public void audioMackComplete(String key, JSONArray jArray, String sTitle);
	}

	private final RetrieveAudioMackDelegate delegate;
	private final Activity activity;
	private final int iPage;
	private final JSONArray aCurrent;
	private final String strKey;
	private final String audioSource;
	private int maxItems = 0;
	private String sTitle;
    	
	/**
	 * Constructor without item limit
	 * @param delegate
	 * @param activity
	 * @param page
	 * @param current
	 */
	public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String key, String audioSource, JSONArray current, int page) {	
		this.delegate = delegate;
		this.activity = activity;
		this.iPage = page;
		this.aCurrent = current;
		this.strKey = key;
		this.audioSource = audioSource;
	}
	
	/** Constructor with item limit
	 * 
	 * @param delegate
	 * @param activity
	 * @param page
	 * @param current
	 * @param maxItems
	 */
	public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String key, String audioSource, JSONArray current, int page, int maxItems) {	
		this.delegate = delegate;
		this.activity = activity;
		this.iPage = page;
		this.aCurrent = current;
		this.strKey = key;
		this.audioSource = audioSource;
		this.maxItems = maxItems;
	}
	
	@Override
	protected JSONArray doInBackground(String... uri) {
		SQLiteDatabase db = null;
		JSONArray jArray = null;

		// check if network is online
		boolean streamOnline = CommonFunctions.HasInternetConnection(activity);
		if (!streamOnline)
			return null;
		
		String url = uri[0];
		Log.i(this.getClass().getSimpleName(), "Load AudioMack URL: " + url);

		try
		{		 
			// load audiomack url
			String json = "";		 
			OAuthRequest oRequest = new OAuthRequest(url, CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM"), CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM"), "");
			oRequest.setRequestMethod("GET");
			json = oRequest.sendRequest();
			
			if (json != null) 
			{
		        // return if response is empty
		        if (json.equalsIgnoreCase(""))		
		        	return null;
		   
		        // capture json response
		        json = Http.formatJSON(json);
		        Log.i(this.getClass().getSimpleName(), "json="+json);

		        // insert results into SQLiteDatabase
		        jArray = new JSONObject(json).getJSONArray("results");

		        if(jArray.length() > 0) {
		        	
		        	// set image source and title
					String sImage = jArray.getJSONObject(0).getJSONObject("uploader").getString("image").replace("\\/", "/");
					JSONObject oImage = new JSONObject().put("avatar_url", sImage);
					jArray.getJSONObject(0).put("user", oImage);
			        sTitle = jArray.getJSONObject(0).getJSONObject("uploader").getString("name");
			        
			        // create temporary array if necessary
		        	JSONArray aTemp = new JSONArray();
		        	// Only pages after the first append to the caller's array. Page 1, or a null
		        	// current array, starts a fresh array, so old results are dropped.
		        	if (aCurrent != null && iPage > 1)
		        		aTemp = aCurrent;
		        	
		        	// get a reference to the application's resources
		    		Resources resources = activity.getResources();

		    		// get the database
		    		db = activity.openOrCreateDatabase(
		    				resources.getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);
			   
		        	// create SQLite tables if necessary
		             String sSQL = "CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT," +
		             				" permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);";
		             db.execSQL(sSQL);
		             
		             // songs of playlists/albums (trackType = 1)
		             sSQL = "CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);";
			         db.execSQL(sSQL);
			    	 
			    	 // loop through json results and populate database, skipping SoundCloud streams without download
				     for(int i=0;i<jArray.length();i++){
				    	 // Item i is kept only while i is below maxItems, or when maxItems is 0
				    	 // (no limit). Items whose streaming_url holds "soundcloud" and whose
				    	 // download_url is empty are skipped. The limit counts positions in the
				    	 // response, not kept items, so skipped items still use up slots.
				    	 if ((maxItems > i || maxItems == 0) && !(jArray.getJSONObject(i).has("streaming_url") && (jArray.getJSONObject(i).getString("streaming_url").contains("soundcloud") && jArray.getJSONObject(i).getString("download_url").equalsIgnoreCase(""))))
				    	 {
					    	// oTemp is the same object held in jArray. The puts below change the
					    	// response item in place, so later reads of "id" or "title" return the
					    	// copied values.
					    	JSONObject oTemp = jArray.getJSONObject(i);
					    	double duration = 0;
					    	
					    	// get url, artwork, and duration
					    	String itemUrl = "https://www.audiomack.com/song/" + jArray.getJSONObject(i).getJSONObject("uploader").getString("url_slug") + "/" + jArray.getJSONObject(i).getString("url_slug");
						    String sArtwork = jArray.getJSONObject(i).getString("image").replace("\\/", "/");
					        if (jArray.getJSONObject(i).has("duration")) {
					            String sDuration = jArray.getJSONObject(i).getString("duration");
					            if (!sDuration.equalsIgnoreCase(""))
					            	duration = Double.parseDouble(sDuration) * 1000;
					        }
					        // Artwork falls back in order: the song image, then the original, then
					        // the playlist image, then the top-level image field.
					        if (jArray.getJSONObject(i).optJSONObject("images") != null)
					        {
								if (jArray.getJSONObject(i).getJSONObject("images").optJSONObject("song") != null) {
									sArtwork = jArray.getJSONObject(i).getJSONObject("images").getJSONObject("song").getString("filename").replace("\\/", "/");
								} else if (jArray.getJSONObject(i).getJSONObject("images").optJSONObject("original") != null) {
									sArtwork = jArray.getJSONObject(i).getJSONObject("images").getJSONObject("original").getString("filename").replace("\\/", "/");
								} else if (jArray.getJSONObject(i).getJSONObject("images").optJSONObject("playlist") != null) {
									sArtwork = jArray.getJSONObject(i).getJSONObject("images").getJSONObject("playlist").getString("filename").replace("\\/", "/");
								}
					        }
				        	
				        	// copy unique id to JSON result
					        oTemp.put("id", jArray.getJSONObject(i).getString("id"));
					        
							// copy title to JSON result
					        oTemp.put("title", jArray.getJSONObject(i).getString("title"));
					        
							// copy duration to JSON result
					        oTemp.put("duration", duration);
					        
							// copy URL to JSON result
					        oTemp.put("permalink_url", itemUrl);
				        	
							// copy artist to JSON result
					        oTemp.put("artist_name", jArray.getJSONObject(i).getString("artist"));
					        
							// copy artwork to JSON result
					        oTemp.put("artwork_url", sArtwork);

					        // copy large artwork to JSON result
					        oTemp.put("artwork_url_large", sArtwork);
					        
							// add item to array
					        aTemp.put(oTemp);
					        
							// The date is taken from released, then updated, then uploaded, then
							// the current time, whichever is first nonzero. A non-numeric string
							// throws and ends the whole load.
							long trackDate = Long.parseLong(jArray.getJSONObject(i).getString("released")); // released
							if (trackDate == 0)
								trackDate = Long.parseLong(jArray.getJSONObject(i).getString("updated")); // last update
							if (trackDate == 0)
								trackDate = Long.parseLong(jArray.getJSONObject(i).getString("uploaded")); // upload date
							if (trackDate == 0)
								trackDate = System.currentTimeMillis();
							int trackType = 0;
							// Any item with a tracks field is treated as a playlist or album
							// (trackType 1), and its songs are also written to Songs.
							if (jArray.getJSONObject(i).has("tracks")) // check for playlist
								trackType = 1;
							sSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, " +
				        			"trackDate, purchaseUrl, trackType, streamUrl) " +
				        			" VALUES(?,?,?,?,?,?,?,?,?,'');";
				        	Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
							// artwork_url and permalink_url were put on this same object above, so
							// the stored values are the rebuilt URL and the chosen artwork.
							db.execSQL(sSQL, new Object[] {jArray.getJSONObject(i).getString("id"), audioSource, jArray.getJSONObject(i).getString("artist"), jArray.getJSONObject(i).getString("title"),
									jArray.getJSONObject(i).getString("artwork_url"), jArray.getJSONObject(i).getString("permalink_url"), trackDate, jArray.getJSONObject(i).getString("buy_link"), trackType});
							
							// add songs of playlist to database
							if (trackType == 1) {
								JSONArray jTracks = jArray.getJSONObject(i).getJSONArray("tracks");
								for (int j = 0; j < jTracks.length(); j++) {
									// optJSONObject returns null for a non-object entry, and the
									// getString on the next line then throws.
									JSONObject jSong = jTracks.optJSONObject(j);
									String songId = jSong.getString("song_id");
									String songTitle = jSong.getString("title");
									// Song numbers start at 1 and follow array order. INSERT OR
									// REPLACE on songId means a song in several playlists keeps
									// only its last trackId and number.
									int songNum = j+1;

									sSQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) " +
											" VALUES(?,?,?,?);";
									Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
									db.execSQL(sSQL, new Object[] {songId, songTitle, songNum, jArray.getJSONObject(i).getString("id")});
								}
							}				    	 
				    	 }
			         }
				     
				     // return new tracks array
				     jArray = aTemp;
		        } else {
		        	// return if no results
		        	return null;
		        }
	        }
        }
		catch (JSONException jsonException){
			// A malformed response is logged and reported to the delegate as null.
			jsonException.printStackTrace();
			jArray = null;
	    }
		catch (SQLException sqlException){
			sqlException.printStackTrace();
		}
		catch (OutOfMemoryError memoryException){
			memoryException.printStackTrace();
		}
		catch (Exception exception){
			exception.printStackTrace();
			jArray = null;
		}
		finally {
			// The database is closed on every path, including the early returns inside try.
			if ( db != null )
				db.close();
		}
		return jArray;
	}
	
	@Override
	protected void onPostExecute(JSONArray jArray) {
		if (delegate != null) {
			// sTitle is null when no results arrived or the load failed before the title was read.
			delegate.audioMackComplete(this.strKey, jArray, this.sTitle);
		}
	} 
	
}

/*
 * Runs in the background to download a JSON feed from the first URL passed to execute, reduce it
 * to an array of track objects and, when saving or search is switched on, store each track and its
 * songs in a local SQLite database. The feed may be a bare array or an object holding "results" or
 * "items". Items can be reshaped per configured account name and capped by maxItems. For pages
 * above 1, items are appended to the caller's existing array. onPostExecute then hands the array,
 * the caller's key and any feed title captured in the background to the delegate.
 */
package com.lorrolor.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RetrieveJsonFeedTask extends AsyncTask <String, Void, JSONArray> {

    // Who will receive the response
    public interface RetrieveJsonFeedDelegate {
        /**
         * Called on the UI thread; jaFeed is null when there was no connection, no URL, an empty
         * body or an unrecognised object, and title is null unless an "items" feed carried one.
         */
        void jsonFeedComplete(String strKey, JSONArray jaFeed, String title);
    }
    private RetrieveJsonFeedDelegate delegate;

    /**
     * Only values above 1 make the task append to aCurrent; 0 or 1 start a fresh array.
     */
    private int iPage = 0; // if this is page 1, then don't attach to array
    /**
     * Written in doInBackground and read in onPostExecute, which carries the feed title across
     * threads.
     */
    private String sTitle;
    private Context activity;
    private JSONArray aCurrent;
    private String strKey;
    /**
     * Zero means no cap; a value of 5 keeps only items at indexes 0 to 4.
     */
    private int maxItems = 0;

    /**
     * Applied to both connect and read, giving 30000 ms each.
     */
    private static final int timeoutSeconds = 30;

    /**
     * Leaves maxItems at 0, so every item in the feed is kept.
     */
    public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Context activityContext, String configKey, JSONArray aCurrent, int iPage){
        this.delegate = delegate;
        this.activity = activityContext;
        this.iPage = iPage;
        this.aCurrent = aCurrent;
        this.strKey = configKey;
    }

    public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Context activityContext, String configKey, JSONArray aCurrent, int iPage, int maxItems){
        this.delegate = delegate;
        this.activity = activityContext;
        this.iPage = iPage;
        this.aCurrent = aCurrent;
        this.strKey = configKey;
        this.maxItems = maxItems;
    }
    /**
     * Stored unchanged in the audioSource column of each saved Tracks row.
     */
    private String audioSource = "6";

    @Override
    protected JSONArray doInBackground(String... strURLs) {
        // A false result from the connectivity check ends the task with null before any
        // preferences or network are touched.
        if(!CommonFunctions.HasInternetConnection(activity)){
            Log.i(this.getClass().getSimpleName(), "No Connection");
            return null;
        }
        // Return Array of Track Objects
        SQLiteDatabase myDB = null;
        String strURL = strURLs[0];
        final SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Owner settings stored in preferences can switch saving or search on even when the
        // bundled resource flags are not "Y".
        String ownerAllowSaved = appSettings.getString("OWNER_ALLOW_SAVED", "");
        String ownerAllowSearch = appSettings.getString("OWNER_ALLOW_SEARCH", "");
        if(strURL != null && !strURL.equalsIgnoreCase("")){
            Log.i(this.getClass().getSimpleName(), "Load JSON Feed URL: " + strURL);
        }
        else
        {
            Log.i(this.getClass().getSimpleName(), "No JSON Feed URL");
            return null;
        }
        InputStream jsonStream = null;
        // Stays null until the feed has been parsed; returned as-is if processing fails later
        JSONArray jsonArray = null;

        try {
            // Open the feed connection with connect and read timeouts
            URLConnection urlConnection = new URL(strURL).openConnection();
            urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            jsonStream = urlConnection.getInputStream();

            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(jsonStream));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            // readLine drops line breaks, so the body is joined into one line; JSON ignores the
            // missing whitespace between tokens.
            while ((inputStr = responseStreamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            responseStreamReader.close();
            jsonStream.close();

            String jsonStr = responseStrBuilder.toString(); // json string

            // An empty body yields null rather than a parse error.
            if(jsonStr.equalsIgnoreCase(""))
                return null;

            jsonStr = Http.formatJSON(jsonStr);

            Object responseVal = new JSONTokener(jsonStr).nextValue(); // parse the string as a json object or array
            // A top-level value that is neither object nor array, such as a bare string, becomes
            // an empty object, which has neither key and so reaches the return null below.
            JSONObject responseObj = responseVal instanceof JSONObject ? (JSONObject) responseVal : new JSONObject();

            String strTitle = "";

            if (responseVal instanceof JSONArray) {
                // The response is a valid JSON array
                jsonArray = (JSONArray) responseVal;

            } else if (responseObj instanceof JSONObject) {
                // The response is a valid JSON object
                if(responseObj.has("results")){
                    jsonArray = responseObj.getJSONArray("results");
                }
                else if(responseObj.has("items")){
                    if(responseObj.has("title"))
                        sTitle = strTitle = responseObj.getString("title");
                    jsonArray = responseObj.getJSONArray("items");
                } else {
                    return null;
                }
            }

            JSONArray aItems = new JSONArray();
            // The caller's array is reused as-is, so for pages above 1 new items are put onto that
            // same instance and it is what gets returned.
            if(aCurrent != null && iPage > 1)
                aItems = aCurrent;

            JSONObject jsonObject = null;

            // Check if saving feeds to DB
            if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
                    activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
                    ownerAllowSaved.equalsIgnoreCase("Y") ||
                    ownerAllowSearch.equalsIgnoreCase("Y")) {
                // The tables are only created and opened when one of the four flags is "Y";
                // otherwise myDB stays null and the loop just collects items.
                myDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                myDB.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
                myDB.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
            }
            String tablename = "Tracks";
            String sqlExec = "";

            for(int i = 0; i < jsonArray.length(); i++){
                // The cap counts raw feed positions, not kept items, so items dropped by the
                // reformatter still use up the limit.
                if(maxItems != 0 && i >= maxItems)
                    break;

                jsonObject = jsonArray.getJSONObject(i);

                // For "items" feeds, an item without an artist takes the feed title, or "" when
                // the feed had none.
                if(responseObj.has("items") && !jsonObject.has("artist"))
                    jsonObject.put("artist", strTitle);

                // Reformat items for accounts whose feeds use a different track schema
                if(activity.getResources().getString(R.string.username).equalsIgnoreCase("contraband")){
                    // getJSONObject returns the stored object, so the artist just put above is
                    // still present when the item is reformatted.
                    jsonObject = formatJson_contraband(jsonArray.getJSONObject(i));
                }
                else if(activity.getResources().getString(R.string.username).equalsIgnoreCase("exampleradiohost")){
                    // This builder may return null, in which case the item is left out of aItems
                    // but the loop goes on.
                    jsonObject = formatJson_dougstewartshow(jsonArray.getJSONObject(i));
                }
                if (jsonObject != null)
                    aItems.put(jsonObject);

                // Errors are caught per item, so a bad record skips only its database rows; the
                // item has already been added to aItems.
                try {
                if (myDB != null && jsonObject != null) {
                    if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || ownerAllowSaved.equalsIgnoreCase("Y")) {
                        // A missing or non-numeric "released" value throws here and is caught
                        // below, so the track is not saved.
                        long strDate = Long.parseLong(jsonObject.getString("released"));
                        boolean hasSongs = false;
                        if (jsonObject.has("tracks"))
                            hasSongs = true;

                        // Nine placeholders match the nine arguments; streamUrl is always written
                        // as an empty string. INSERT OR REPLACE on the trackId key overwrites an
                        // earlier copy of the same track.
                        sqlExec = "INSERT OR REPLACE INTO " + tablename + "(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?,?,?,?,?,?,?,?,?, '');";
                        Object[] trackArgs = new Object[]{
                                jsonObject.getString("id"), audioSource, jsonObject.getString("artist"), jsonObject.getString("title"),
                                jsonObject.getString("artwork_url"), jsonObject.getString("permalink_url"), strDate, jsonObject.getString("buy_link"), (hasSongs ? 1 : 0)};

                        Log.i(this.getClass().getSimpleName(), "SQL: " + sqlExec);

                        myDB.execSQL(sqlExec, trackArgs);

                        if (hasSongs) {
                            tablename = "Songs";
                            JSONArray tracks = jsonObject.getJSONArray("tracks");
                            for (int cnt = 0; cnt < tracks.length(); cnt++) {
                                JSONObject t = tracks.optJSONObject(cnt);
                                String songId = t.getString("song_id");
                                String songTitle = t.getString("title");
                                // Songs are numbered from 1 in feed order, so the third entry gets
                                // songNum 3.
                                int songNum = cnt + 1;

                                sqlExec = "INSERT OR REPLACE INTO " + tablename + "(songId, songTitle, songNum, trackId)  VALUES(?,?,?,?);";

                                Log.i(this.getClass().getSimpleName(), "SQL: " + sqlExec);

                                // Each song row links back to its track through the parent item's
                                // id.
                                myDB.execSQL(sqlExec, new Object[]{songId, songTitle, songNum, jsonObject.getString("id")});
                            }
                            tablename = "Tracks";
                        }
                    }
                }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Success returns the collected (and for later pages, combined) array, not the raw
            // feed.
            return aItems;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(myDB != null)
                myDB.close();
            if(jsonStream != null) {
                try {
                    jsonStream.close();
                } catch (IOException e) {}
            }
        }
        // Reached only after an exception in the outer try: null if parsing never finished,
        // otherwise the raw parsed array without paging, capping or reformatting applied.
        return jsonArray;
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        if(delegate != null){
            // The delegate is optional; without one the result is dropped.
            delegate.jsonFeedComplete(strKey, result, sTitle);
        }
    }

    // Copy alternate field names onto the keys the track feed expects
    private JSONObject formatJson_contraband(JSONObject jsonObject) {

        try {
            // Values are copied to the expected keys while the original keys stay in place, and
            // the same object is returned mutated.
            if (jsonObject.has("track_id"))
                jsonObject.put("id", jsonObject.getString("track_id"));

            if (jsonObject.has("artist"))
                jsonObject.put("artist_name", jsonObject.getString("artist"));

            // An item without image_url gets no artwork_url, so the database step throws on it and
            // the track is left unsaved.
            if (jsonObject.has("image_url"))
                jsonObject.put("artwork_url", jsonObject.getString("image_url"));

            if (jsonObject.has("buy_link"))
                jsonObject.put("purchase_url", jsonObject.getString("buy_link"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    // Build a track object from a post-style feed item; returns null when it has no id or audio file
    private JSONObject formatJson_dougstewartshow(JSONObject jsonObject2) {

        // A new object is built, so only the fields copied below reach the result.
        JSONObject jsonObject = new JSONObject();
        try {
            if (jsonObject2.has("id")) {
                jsonObject.put("id", jsonObject2.getString("id"));

                // Titles are taken only from the nested "rendered" value; a plain string title is
                // ignored.
                if (jsonObject2.optJSONObject("title") != null && jsonObject2.getJSONObject("title").has("rendered"))
                    jsonObject.put("title", jsonObject2.getJSONObject("title").getString("rendered"));

                if (jsonObject2.has("link"))
                    jsonObject.put("permalink_url", jsonObject2.getString("link"));

                if (jsonObject2.optJSONObject("meta") != null && jsonObject2.getJSONObject("meta").has("duration"))
                    jsonObject.put("song_duration", jsonObject2.getJSONObject("meta").getString("duration"));

                // Without a meta.audio_file value there is nothing to stream, so the item is
                // rejected with null.
                if (jsonObject2.optJSONObject("meta") != null && jsonObject2.getJSONObject("meta").has("audio_file")) {
                    jsonObject.put("streaming_url", jsonObject2.getJSONObject("meta").getString("audio_file"));

                    String artwork = "https://media.example/images/default-artwork.jpg";
                    // The featured image is used only when its media type is "image" and its
                    // source URL is non-empty; otherwise the fixed default artwork remains.
                    if(jsonObject2.optJSONObject("better_featured_image") != null &&
                            jsonObject2.optJSONObject("better_featured_image").has("media_type") &&
                            jsonObject2.optJSONObject("better_featured_image").getString("media_type").equalsIgnoreCase("image") &&
                            jsonObject2.optJSONObject("better_featured_image").optJSONObject("media_details") != null &&
                            jsonObject2.optJSONObject("better_featured_image").optJSONObject("media_details").has("source_url") &&
                            !jsonObject2.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url").equalsIgnoreCase(""))
                            artwork = jsonObject2.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url");

                    // This artist may be the feed title copied in by doInBackground for "items"
                    // feeds.
                    if (jsonObject2.has("artist"))
                        jsonObject.put("artist", jsonObject2.getString("artist"));

                    jsonObject.put("artwork_url", artwork);
                }
                else
                    return null;
            }
            else
                return null;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        // If an exception stops the build partway, whatever fields were already set are still
        // returned.
        return jsonObject;
    }

}

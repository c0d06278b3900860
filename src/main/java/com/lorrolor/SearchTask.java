/*
 * Searches the app's local SQLite database on a background thread for tracks, mixtape songs,
 * videos or downloaded items whose text fields contain a search term, and hands the matches to a
 * delegate as a JSON array. The caller picks the query through the search type given to a
 * constructor, along with the term, a row limit, an optional id to leave out and, for downloads,
 * an optional sort clause. doInBackground builds parameterized SQL for that type, turns each
 * cursor row into a JSONObject and closes the database in a finally block. onPostExecute then
 * passes the array and the original term to the delegate method that matches the type.
 */
package com.lorrolor;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<String, Void, JSONArray> {

    /**
     * Receives results on the main thread from onPostExecute; downloads searches are also reported
     * through searchMusicComplete, so an implementer must handle both row shapes there.
     */
    public interface SearchTaskDelegate {
        public void searchMusicComplete(JSONArray searchResults, String searchTerm);
        public void searchVideosComplete(JSONArray searchResults, String searchTerm);
    }

    /**
     * Selects which query doInBackground runs and which delegate callback onPostExecute calls.
     */
    public enum SearchType {

        ST_MUSIC,
        ST_VIDEOS,
        ST_DOWNLOADS,
        ST_MIXTAPES
}


    private SearchTaskDelegate delegate;
    private Activity activity;
    private SearchType searchType;
    private String searchTerm;
    /**
     * Upper bound on rows per query, written into each LIMIT 0, n clause; the music search runs
     * two queries, so it can return up to twice this many rows.
     */
    private int maxResults;
    /**
     * When non-null, the id of one row kept out of the results through an (id <> ?) condition;
     * null leaves every match in.
     */
    private String filterId = null;
    /**
     * Extra ORDER BY text read only by the downloads query, after TrackType; null or empty is
     * replaced by trackDate descending in doInBackground.
     */
    private String strOrder;

    //Use this constructor
    public SearchTask(SearchTaskDelegate delegate, Activity activity, SearchType searchType, String searchTerm, int maxResults) {
        // Leaves filterId and strOrder null, so nothing is excluded and downloads use the default
        // order.
        this.delegate = delegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
    }

    //Use this constructor
    public SearchTask(SearchTaskDelegate delegate, Activity activity, SearchType searchType, String searchTerm, int maxResults, String filterId) {
        this.delegate = delegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
        this.filterId = filterId; //this is how we can filter out the currently selected track or video
    }

    //Use this constructor to pass sort order
    public SearchTask(SearchTaskDelegate delegate, Activity activity, SearchType searchType, String searchTerm,
                      int maxResults, String filterId, String strOrder) {
        this.delegate = delegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
        this.filterId = filterId; //this is how we can filter out the currently selected track or video
        this.strOrder = strOrder; //order by param
    }


    @Override
    protected JSONArray doInBackground(String... path) {
        JSONArray jsonResults = new JSONArray();

        String sql;

        // Wraps the term in % wildcards so LIKE matches it anywhere in a field; for example "love"
        // becomes "%love%" and matches "Endless Love". The same string is bound to every LIKE
        // placeholder.
        String term = "%" + searchTerm + "%";
        List<String> args;

        // Writes the field itself, so the default stays on this instance.
        if(strOrder == null || strOrder.equalsIgnoreCase(""))
            strOrder = " Tracks.trackDate DESC ";

        SQLiteDatabase mydatabase = null;

        try {

            // Opens the database named by the dbName string resource in private mode, creating it
            // if it is missing.
            mydatabase = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 0, null);

            Cursor resultSet;

            switch (searchType) {
                case ST_MUSIC: {
                    sql ="Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE ";
                    // Arguments are bound by position, so each value must be added in the same
                    // order as its ? appears in the final SQL: the filter id first when present,
                    // then the search terms.
                    args = new ArrayList<>();

                    if (filterId != null) {
                        // With a filter, the whole prefix is replaced rather than appended, so the
                        // id condition comes before the type and text conditions.
                        sql ="Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE  (trackid <> ?) and ";
                        args.add(filterId);
                    }

                    // trackType 0 limits this first query to single tracks; LIMIT 0, n means
                    // offset 0 and at most n rows, so maxResults 25 returns no more than 25
                    // tracks.
                    sql = sql+ " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))  ORDER BY trackDate DESC LIMIT 0, " + maxResults + ";";
                    args.add(term);
                    args.add(term);

                    Log.i(this.getClass().getSimpleName(), "SQL: " + sql);
                    resultSet = mydatabase.rawQuery(sql, args.toArray(new String[0]));

                    // the while block starts here
                    while (resultSet.moveToNext())
                    {
                        // Columns are read by index, so these indexes must follow the SELECT list
                        // order if it changes.
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("id", resultSet.getString(0));
                        jsonResult.put("audioSource", resultSet.getString(1));
                        jsonResult.put("artist", resultSet.getString(2));
                        jsonResult.put("title", resultSet.getString(3));
                        jsonResult.put("artwork_url", resultSet.getString(4));
                        jsonResult.put("permalink_url", resultSet.getString(5));
                        jsonResult.put("purchase_url", resultSet.getString(6));
                        jsonResult.put("streaming_url", resultSet.getString(7));
                        jsonResults.put(jsonResult);
                        Log.i(this.getClass().getSimpleName(), "Track: (" + jsonResult.getString("id") + ") " + jsonResult.getString("title"));
                    } // ends the cursor loop
                    // Closed before resultSet is reassigned to the mixtape query's cursor.
                    if (!resultSet.isClosed())  {
                        resultSet.close();
                    }

                    // music results also include matching mixtape songs
                    sql = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId ";
                    // Joins each song to its parent track so that a match on the song title, the
                    // mixtape's artist or its title all count; these rows are appended after the
                    // track rows in the same array.
                    sql +="FROM Tracks INNER JOIN Songs ";
                    sql +="on Tracks.trackId = Songs.trackId WHERE ";
                    args = new ArrayList<>();

                    if(this.filterId != null) {
                        sql = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId ";
                        sql += "FROM Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE  (Tracks.trackid <> ?) and ";
                        args.add(this.filterId);
                    }

                    // trackType 1 selects mixtapes here; three term arguments follow for the three
                    // LIKE placeholders, after the optional filter id.
                    sql += " (trackType = 1) AND ((Songs.SongTitle LIKE ?) or (Tracks.artist LIKE ?) or (Tracks.title LIKE ?))";
                    args.add(term);
                    args.add(term);
                    args.add(term);
                    sql += " ORDER BY Tracks.trackDate DESC LIMIT 0, " + this.maxResults + ";";
                    Log.i(this.getClass().getSimpleName(), "SQL: " + sql);
                    resultSet = mydatabase.rawQuery(sql, args.toArray(new String[0]));

                    // the while block starts here
                    while (resultSet.moveToNext()) {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("id", resultSet.getString(0)); //songId
                        // Joins the mixtape's artist and title with " - ", so artist "DJ A" and
                        // title "Summer Mix" give "DJ A - Summer Mix"; the song itself supplies
                        // title.
                        jsonResult.put("artist", String.format("%s - %s", resultSet.getString(1), resultSet.getString(2)));
                        jsonResult.put("title", resultSet.getString(3)); //songTitle (Song Specific) if this is null then load artist/title from the mixtape above.
                        jsonResult.put("artwork_url", resultSet.getString(4));
                        jsonResult.put("permalink_url", resultSet.getString(5));  //permalinkUrl
                        jsonResult.put("purchase_url", resultSet.getString(6));  //purchaseUrl
                        // Only these song rows have a trackid key, holding the parent mixtape's
                        // id; track rows from the first query do not.
                        jsonResult.put("trackid", resultSet.getString(7)); //trackid
                        jsonResults.put(jsonResult);
                        Log.i(this.getClass().getSimpleName(), "Track: (" + jsonResult.getString("id") + ") " + jsonResult.getString("title"));
                    }// end of the while loop block of next
                    if(!resultSet.isClosed()) {
                        resultSet.close();
                    }
                    break;
                }
                case ST_VIDEOS: {
                    sql ="Select videoid, videoname, VideoDesc from Videos WHERE ";
                    args = new ArrayList<>();

                    if(filterId != null) {
                        sql = "Select videoid, videoname, VideoDesc from Videos WHERE  (videoid <> ?) and ";
                        args.add(filterId);
                    }
                    // Videos match on name only, newest videoDate first.
                    sql += "(videoname LIKE ?) ORDER BY videoDate DESC LIMIT 0, " + maxResults + ";";
                    args.add(term);
                    Log.i(this.getClass().getSimpleName(), "SQL: " + sql);
                    resultSet = mydatabase.rawQuery(sql, args.toArray(new String[0]));
                    // the while block starts here
                    while (resultSet.moveToNext())
                    {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("videoid", resultSet.getString(0));
                        jsonResult.put("title", resultSet.getString(1));
                        jsonResult.put("description", resultSet.getString(2));
                        jsonResults.put(jsonResult);
                        Log.i(this.getClass().getSimpleName(), "Video: (" + jsonResult.getString("videoid") + ") " + jsonResult.getString("title"));
                    } // ends the cursor loop
                    if (!resultSet.isClosed())  {
                        resultSet.close();
                    }
                    break;
                }
                case ST_DOWNLOADS: {
                    sql ="SELECT trackId, artist, title, trackType, artworkURL, purchaseUrl, trackDate FROM Tracks ";
                    // This first half keeps only tracks that have a Downloads row whose downloadId
                    // equals the trackId.
                    sql +="inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE ";
                    args = new ArrayList<>();

                    if(this.filterId != null) {
                        // Appended rather than replacing the prefix, because the prefix already
                        // ends in WHERE.
                        sql += " (trackid <> ?) and ";
                        args.add(this.filterId);
                    }

                    sql +=" (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))";
                    args.add(term);
                    args.add(term);

                    // UNION merges downloaded single tracks with the parent tracks of downloaded
                    // songs and drops duplicate rows, so a mixtape with several matching
                    // downloaded songs appears once.
                    sql += " UNION ";
                    sql += "SELECT Tracks.trackId as trackId, Tracks.artist as artist, Tracks.title as title, Tracks.TrackType, "
                            + "Tracks.artworkURL, Tracks.purchaseUrl, Tracks.trackDate "
                            + "FROM Songs join Downloads on Songs.songId = Downloads.downloadId "
                            + "join Tracks on Tracks.trackId = Songs.trackId WHERE ";

                    if(filterId != null) {
                        // The filter id is bound a second time, here compared with the song id
                        // instead of the track id; the argument order becomes filter, term, term,
                        // filter, term, term, term.
                        sql += " (Songs.songId <> ?) and ";
                        args.add(filterId);
                    }

                    sql +=" ((Tracks.Artist LIKE ?) OR (Tracks.title LIKE ?) OR (Songs.songTitle LIKE ?))  ";
                    args.add(term);
                    args.add(term);
                    args.add(term);

                    // Sorting by TrackType first puts type 0 rows before type 1, then strOrder
                    // orders rows within each type; the ORDER BY and LIMIT apply to the whole
                    // UNION.
                    sql += " ORDER BY Tracks.TrackType, " + strOrder + " LIMIT 0, " + this.maxResults + ";";

                    Log.i(this.getClass().getSimpleName(), "SQL: " + sql);
                    resultSet = mydatabase.rawQuery(sql, args.toArray(new String[0]));
                    // the while block starts here
                    while (resultSet.moveToNext())
                    {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("id", resultSet.getString(0));
                        jsonResult.put("artist", resultSet.getString(1));
                        jsonResult.put("title", resultSet.getString(2));
                        jsonResult.put("track_type", resultSet.getString(3));
                        jsonResult.put("artwork_url", resultSet.getString(4));
                        jsonResult.put("permalink_url", resultSet.getString(5));
                        jsonResult.put("purchase_url", resultSet.getString(6));
                        // Rows whose track_type is anything but "1" get downloadId copied from id;
                        // type 1 rows carry only id.
                        if(!jsonResult.getString("track_type").equalsIgnoreCase("1")) {
                            jsonResult.put("downloadId", jsonResult.getString("id"));
                        }
                        jsonResults.put(jsonResult);
                        Log.i(this.getClass().getSimpleName(), "Track: (" + jsonResult.getString("id") + ") " + jsonResult.getString("title"));
                    } // ends the cursor loop
                    if (!resultSet.isClosed())  {
                        resultSet.close();
                    }
                    break;
                }
            } //ends the switch
        } catch (SQLException e) {
            // Failures are only printed; rows added before the error stay in jsonResults, so the
            // caller can get a partial or empty array.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            // Null when opening failed, in which case there is nothing to close.
            if (mydatabase != null)  {
                mydatabase.close();
            }
        }
        // Returned even after an error; AsyncTask passes it to onPostExecute.
        return jsonResults;
    }

    @Override
    protected void onPostExecute(JSONArray jsonData) {

        // Runs on the main thread; with no delegate the results are dropped.
        if (delegate != null) {
            switch(searchType) {
                case ST_MUSIC: {
                    delegate.searchMusicComplete(jsonData, searchTerm);
                    break;
                }
                case ST_VIDEOS: {
                    delegate.searchVideosComplete(jsonData, searchTerm);
                    break;
                }
                // Downloads results go through the music callback, so that array may hold rows
                // with track_type and downloadId keys.
                case ST_DOWNLOADS:{
                    delegate.searchMusicComplete(jsonData, searchTerm);
                    break;
                }
            }
        }
    }
}

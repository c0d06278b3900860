/*
 * Picks which music source a tab should show and loads its tracks, either from arrays cached on
 * the FeedAccount singleton or by starting one of the AsyncTasks defined here. GetAcctType reads
 * account names from the default SharedPreferences and string resources, stores the chosen account
 * type and URLs on FeedAccount, and returns them in an AcctTypePayload; LoadData and
 * DownloadRSSTask later read those FeedAccount values, so GetAcctType is expected to run first.
 * RSS feeds and rows from the local database arrive as lists of string maps through setFeedItems.
 * Mixcloud, Audiomack, JSON-feed and SoundCloud results arrive as JSONArrays through
 * setTrackItems. When saving or search is enabled, the RSS and Audiomack tasks also write tracks
 * into a local SQLite Tracks table, which LoadTracksFromDB reads back.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MusicListingHelper {

    /**
     * Branches on feedType. Each branch checks the matching FeedAccount cache first: a non-null
     * entry goes straight to the listener on the calling thread, and a null entry starts a
     * background task and shows the loading indicator. iPage and audioMackDictName only shape
     * Audiomack request URLs, dictKey is the cache key for AT_AUDIOMACK_DICT, and audioSource is
     * handed to the Audiomack task as the value saved in each database row.
     */
    public static void LoadData(Context context, FeedAccount.AccountType feedType, boolean showSCLoginDialogs, int iPage, String dictKey, String audioMackDictName, String audioSource, OnFeedLoadListener feedLoadListener,
                               Activity activity, ProgressBar loadingIndicator, SwipeRefreshLayout swipeRefreshLayout){

        Log.d("MusicListingHelper", "on load data! feedType: " + feedType);
        Resources resources = context.getResources();

        // A null feedType means GetAcctType found no usable source. The listener is never called
        // in this case, and the refresh dialog and hidden indicator appear only when dialogs are
        // allowed and an Activity is present.
        if(feedType == null){
            if(showSCLoginDialogs && activity != null) {
                if (loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Refresh Needed")
                        .setMessage("Please click Refresh on the Main Tab and try again.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            return;
        }

        switch (feedType){
            case AT_BLOGTALK:
                // The BlogTalkRadio list is cached per feed URL, and null means it has not been
                // loaded yet. DownloadRSSTask only hands its result to the listener, so filling
                // this cache is left to the caller.
                if(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    Log.v("MusicListingHelper", "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()));
                    new DownloadRSSTask(context, resources, feedType, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()), FeedAccount.getInstance().getFeedImageURL(), feedType);
                }
                break;
            case AT_JSONFEED:
                Log.v("MusicListingHelper", "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
                if(FeedAccount.getInstance().getAmTrackArrayDict (FeedAccount.getInstance().getFeedURL()) == null) {
                    // Runs when the JSON feed request finishes. A null array sends null to the
                    // listener and hides the indicator. Otherwise the array is cached under the
                    // URL the task reports back and then delivered, so the next LoadData call for
                    // that URL takes the cached branch.
                    RetrieveJsonFeedTask accessTask = new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
                        @Override
                        public void jsonFeedComplete(String feedURL, JSONArray feedResult, String error) {
                            if(feedResult == null) {
                                feedLoadListener.setTrackItems(null);
                                if(loadingIndicator != null)
                                    loadingIndicator.setVisibility(View.INVISIBLE);

                                return;
                            }

                            FeedAccount.getInstance().setAmTrackArrayDict(feedURL, feedResult);
                            feedLoadListener.setTrackItems(feedResult);
                        }
                    }, context, FeedAccount.getInstance().getFeedURL(), null, 1);
                    accessTask.execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }
                break;
            case AT_MUSICFEED:
                if(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    Log.v("MusicListingHelper", "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());

                    // Rows saved for this feed URL by an earlier download are loaded from the
                    // database and shown at once. A fresh network fetch follows, so the listener
                    // receives two lists: the stored one (possibly empty) and then the downloaded
                    // one.
                    LoadTracksFromDB(context, FeedAccount.getInstance().getFeedURL());
                    // Reads back the list that LoadTracksFromDB has just stored under the same
                    // feed URL.
                    feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()), FeedAccount.getInstance().getFeedImageURL(), feedType);

                    new DownloadRSSTask(context, resources, feedType, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingIndicator != null)
                        loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()), FeedAccount.getInstance().getFeedImageURL(), feedType);
                }
                break;
            case AT_MUSICFEED2:
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                // The preference overrides the resource default, and null becomes "" so the
                // equalsIgnoreCase checks below cannot throw.
                String secondMusicTabType = SP.getString("OWNER_SECONDMUSICTABTYPE", context.getResources().getString(R.string.SecondMusicTabType));
                if(secondMusicTabType == null) secondMusicTabType = "";
                Log.v("MusicListingHelper", "SecondMusicTabType: " + secondMusicTabType);

                if(secondMusicTabType.equalsIgnoreCase("soundcloud")){
                    if(FeedAccount.getInstance().getScTrackArray() == null) {
                        // With a token already held, the login task is skipped and the token
                        // request runs directly. Otherwise LoginSoundCloudTask logs in on a
                        // background thread and calls onSoundCloudLogin when it finishes. A null
                        // nextHref asks for the first page.
                        if (FeedAccount.getInstance().getScToken() != null){
                            MusicListingHelper.onSoundCloudLogin(FeedAccount.getInstance().getScToken(), resources, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, null);
                            if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                        }
                        else {
                            new LoginSoundCloudTask(resources, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, null).execute();
                            if (loadingIndicator != null)
                                loadingIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        feedLoadListener.setTrackItems(FeedAccount.getInstance().getScTrackArray());
                    }
                }
                else{
                    if (FeedAccount.getInstance().getFeedItems2() == null) {
                        Log.v("MusicListingHelper", "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());
                        // Non-SoundCloud second tabs use the separate FeedURL2 and FeedItems2
                        // slots, so they do not overwrite the main tab's feed URL or cached list.
                        new DownloadRSSTask(context, resources, feedType, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL2());
                        if (loadingIndicator != null)
                            loadingIndicator.setVisibility(View.VISIBLE);
                    }
                    else{
                        feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedItems2(), FeedAccount.getInstance().getFeedImageURL(), feedType);
                    }
                }

                break;
            case AT_MIXCLOUD:
                if(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    // Mixcloud results are looked up by feed URL in the same dictionary cache that
                    // the JSON feed branch fills.
                    new DownloadMixcloudTask(resources, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }
                break;
            case AT_SOUNDCLOUD:
                if(FeedAccount.getInstance().getScTrackArray() == null) {
                    if (FeedAccount.getInstance().getScToken() != null){
                        MusicListingHelper.onSoundCloudLogin(FeedAccount.getInstance().getScToken(), resources, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, null);
                        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        new LoginSoundCloudTask(resources, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, null).execute();
                        if (loadingIndicator != null)
                            loadingIndicator.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getScTrackArray());
                }

                break;
            case AT_AUDIOMACK:
                if(FeedAccount.getInstance().getAmTrackArray() == null) {
                    // The request URL comes from the stored Audiomack account name plus the page
                    // number. The task needs the page to decide whether to append to the tracks
                    // already loaded.
                    new DownloadAudioMackTask(resources, feedType, iPage, dictKey, audioSource, feedLoadListener, context, loadingIndicator).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage));
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray());
                }
                break;
            case AT_AUDIOMACK_DICT:
                if(FeedAccount.getInstance().getAmTrackArrayDict(dictKey) == null) {
                    // The cache is keyed by dictKey, while the URL is built from
                    // audioMackDictName. The two can differ, because one names the stored list and
                    // the other names the Audiomack account.
                    new DownloadAudioMackTask(resources, feedType, iPage, dictKey, audioSource, feedLoadListener, context, loadingIndicator).execute(FeedAccount.getInstance().getAudioMackTracksURL(audioMackDictName, iPage));
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(dictKey));
                }
                break;
            case AT_AUDIOMACK2:
                if(FeedAccount.getInstance().getAmTrackArray2() == null) {
                    new DownloadAudioMackTask(resources, feedType, iPage, dictKey, audioSource, feedLoadListener, context, loadingIndicator).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage));
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
                }
                break;
            case AT_AUDIOMACK3:
                if(FeedAccount.getInstance().getAmTrackArray3() == null) {
                    String feedURL3 = FeedAccount.getInstance().getAudiomack3();
                    // For tabs 3 to 5 the account name, not the caller's audioSource, is passed as
                    // the task's audioSource, so saved rows from these tabs are tagged with the
                    // account name.
                    new DownloadAudioMackTask(resources, feedType, iPage, dictKey, feedURL3, feedLoadListener, context, loadingIndicator).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage));
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
                }
                break;
            case AT_AUDIOMACK4:
                if(FeedAccount.getInstance().getAmTrackArray4() == null) {
                    String feedURL4 = FeedAccount.getInstance().getAudiomack4();
                    new DownloadAudioMackTask(resources, feedType, iPage, dictKey, feedURL4, feedLoadListener, context, loadingIndicator).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage));
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
                }
                break;
            case AT_AUDIOMACK5:
                if(FeedAccount.getInstance().getAmTrackArray5() == null) {
                    String feedURL5 = FeedAccount.getInstance().getAudiomack5();
                    new DownloadAudioMackTask(resources, feedType, iPage, dictKey, feedURL5, feedLoadListener, context, loadingIndicator).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage));
                    if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
                }
                else{
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
                }
                break;
        }
    }

    /**
     * Asks the SoundCloud OAuth endpoint for a client-credentials token, resolves the user id, and
     * then calls getSoundCloudTracks. The id comes from OWNER_SOUNDCLOUD_ID if set, otherwise from
     * the cached id/username pair, otherwise from a lookup request. A null Activity stops
     * everything, because preferences, API keys and dialogs all need it.
     */
    private static void onSoundCloudLogin(Token response, Resources resources, boolean showSCLoginDialogs, OnFeedLoadListener feedLoadListener, Activity activity, ProgressBar loadingIndicator, SwipeRefreshLayout swipeRefreshLayout, String nextHref){
        if(activity == null) {
            if(loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
            if(swipeRefreshLayout != null)swipeRefreshLayout.setRefreshing(false);

            return;
        }
        if(loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);

        Log.i("Value", FeedAccount.getInstance().getScTrackListURL());
        Map<String, String> params = new HashMap<String, String>();
        // The client-credentials grant uses only the app's id and secret, which are read from the
        // Activity through CommonFunctions.getAPIKey.
        params.put("grant_type", "client_credentials");
        params.put("client_id", CommonFunctions.getAPIKey(activity, "CLIENT_ID_SC"));
        params.put("client_secret", CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_SC"));
        final String URL = "https://api.soundcloud.com/oauth2/token";

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(activity);
        final String soundcloudUserName = SP.getString("OWNER_SOUNDCLOUD", "");
        // Without a configured SoundCloud user name nothing can be listed. No dialog is shown, and
        // the spinners are cleared only when dialogs are allowed.
        if(soundcloudUserName == null || soundcloudUserName.equalsIgnoreCase("")) {
            Log.w("MusicListingHelper", "AudioType = 1 but SoundCloud value isn't set");
            if (showSCLoginDialogs) {
                if(loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
                if(swipeRefreshLayout != null)swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        // The params map goes to RetrieveFeedTask with the token URL, and the callback receives
        // the raw response text. Every follow-up request in this chain runs from inside this
        // callback.
        RetrieveFeedTask accessTask = new RetrieveFeedTask(new RetrieveFeedTask.RetrieveFeedTaskDelegate() {
            @Override
            public void retrieveFeedComplete(String result) {
                try {
                    final JSONObject jsonObj = new JSONObject(result);
                    // A response without access_token is reported as error code 3. The listener is
                    // not called on this path.
                    if(jsonObj.has("access_token")) {
                        final String accessToken = jsonObj.getString("access_token");

                        // An explicitly configured numeric id takes priority and skips both the
                        // cache check and the lookup request.
                        String soundcloudid = SP.getString("OWNER_SOUNDCLOUD_ID", "");
                        if (soundcloudid == null || soundcloudid.equalsIgnoreCase("")) {
                            // reuse the cached user id if it belongs to the configured user name
                            String userid = SP.getString("OWNER_SOUNDCLOUD_USERID", "");
                            if (userid == null) userid = "";
                            String username = SP.getString("OWNER_SOUNDCLOUD_USERNAME", "");
                            if (username == null) username = "";

                            // Names are compared case-insensitively. A cached pair with username
                            // "Band" still matches a configured "band", but it is ignored once the
                            // configured name changes to another account.
                            if (!userid.equalsIgnoreCase("") && username.equalsIgnoreCase(soundcloudUserName)) {
                                getSoundCloudTracks(userid, accessToken, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, nextHref);
                                return;
                            }

                            //get userid
                            RetrieveFeedTask accessTask = new RetrieveFeedTask(new RetrieveFeedTask.RetrieveFeedTaskDelegate() {
                                @Override
                                public void retrieveFeedComplete(String result) {
                                    try {
                                        Log.i("MusicListingHelper", result);

                                        // org.json's getString converts a numeric id to text, so
                                        // an id such as 12345 becomes the string "12345".
                                        JSONObject jsonObj = new JSONObject(result);
                                        String userId = jsonObj.getString("id");

                                        //store the userid
                                        SharedPreferences.Editor editor = SP.edit();
                                        // The id is saved together with the name it was looked up
                                        // for, so the check above can reuse it on later logins.
                                        // apply writes the values to disk asynchronously.
                                        editor.putString("OWNER_SOUNDCLOUD_USERID", userId);
                                        editor.putString("OWNER_SOUNDCLOUD_USERNAME", soundcloudUserName);
                                        editor.apply();

                                        getSoundCloudTracks(userId, accessToken, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, nextHref);

                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        if (showSCLoginDialogs) {
                                            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                                    .setTitle("Error")
                                                    .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [2]:" + e.getMessage())
                                                    .setPositiveButton("OK", null)
                                                    .show();
                                            if (loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
                                            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                }
                            }, null, "", "", "", "", accessToken);
                            // The lookup request URL is built by FeedAccount from the resource
                            // page limit, and the access token is passed as RetrieveFeedTask's
                            // last argument.
                            String URL = FeedAccount.getInstance().getSoundCloudURL(activity.getResources().getString(R.string.soundcloud_limit));
                            accessTask.execute(URL);
                        } else {
                            getSoundCloudTracks(soundcloudid, accessToken, showSCLoginDialogs, feedLoadListener, activity, loadingIndicator, swipeRefreshLayout, nextHref);
                        }
                    }
                    else{
                        if (showSCLoginDialogs) {
                            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("Error")
                                    .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [3]: Unable to retrieve access token")
                                    .setPositiveButton("OK", null)
                                    .show();

                            if (loadingIndicator != null)
                                loadingIndicator.setVisibility(View.INVISIBLE);
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                } catch (JSONException e) {
                    // If the token response is not JSON, the listener receives null before any
                    // error dialog is shown.
                    e.printStackTrace();
                    feedLoadListener.setTrackItems(null);

                    if (showSCLoginDialogs) {
                        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [1]:" + e.getMessage())
                                .setPositiveButton("OK", null)
                                .show();
                        if (loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }, null, "", "", "", params);

        accessTask.execute(URL);
    }

    /**
     * Fetches one page of the user's tracks. It stores FeedAccount's next-page link for the
     * following call and sends the collection array to the listener.
     */
    private static void getSoundCloudTracks(String userid, String accessToken, boolean showSCLoginDialogs, OnFeedLoadListener feedLoadListener, Activity activity, ProgressBar loadingIndicator, SwipeRefreshLayout swipeRefreshLayout, String nextHref){
        String soundCloudURL = FeedAccount.getInstance().getSoundCloudTracksURL(activity.getResources().getString(R.string.soundcloud_limit), userid);
        String url = soundCloudURL;
        // A non-empty nextHref, such as a value saved earlier through setNextHrefSoundCloud,
        // replaces the first-page URL. null or "" means page one.
        if(nextHref != null && !nextHref.equals("")) url = nextHref;
        RetrieveFeedTask accessTask = new RetrieveFeedTask(new RetrieveFeedTask.RetrieveFeedTaskDelegate() {
            @Override
            public void retrieveFeedComplete(String result) {
                try {
                    Log.i("MusicListingHelper", result);

                    JSONObject jsonObj = new JSONObject(result);
                    // org.json's getString returns the text "null" for a JSON null, so this
                    // comparison treats both a missing key and a null value as the last page.
                    if (jsonObj.has("next_href") && !jsonObj.getString("next_href").equals("null"))
                        FeedAccount.getInstance().setNextHrefSoundCloud(jsonObj.getString("next_href"));
                    else
                        FeedAccount.getInstance().setNextHrefSoundCloud(null);

                    // A reply without a collection is passed on as null, the same signal used for
                    // failed loads.
                    if(jsonObj.has("collection")) {
                        feedLoadListener.setTrackItems(jsonObj.getJSONArray("collection"));
                    }
                    else{
                        feedLoadListener.setTrackItems(null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (showSCLoginDialogs) {
                        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [0]:" + e.getMessage())
                                .setPositiveButton("OK", null)
                                .show();
                        if (loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }, null, "", "", "", "", accessToken);
        accessTask.execute(url);
    }

    /**
     * Rebuilds feed items from Tracks rows whose audioSource column equals feedURL, which is the
     * value DownloadRSSTask writes there. The list is always stored, possibly empty, under
     * FeedAccount's current feed URL; LoadData passes that same URL as feedURL.
     */
    private static void LoadTracksFromDB(Context context, String feedURL){
        SQLiteDatabase myDB =  null;
        Cursor cur = null;
        List<Map<String, String>> tracks = new ArrayList<Map<String, String>>();

        try {
            String SQL = "Select trackId, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, streamUrl from Tracks WHERE audioSource = ?;";
            Log.i("MusicListingHelper", "SQL: " + SQL);

            myDB = context.openOrCreateDatabase(context.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
            // String.valueOf turns a null feedURL into the text "null", so the query then matches
            // only rows whose audioSource is literally "null".
            cur = myDB.rawQuery(SQL, new String[]{String.valueOf(feedURL)});

            while (cur.moveToNext()){
                Map<String, String> map = new HashMap<String, String>();
                // Columns are mapped back to the keys DownloadRSSTask's parser produces, so these
                // rows look like parsed items. pubDate here holds the stored epoch milliseconds as
                // text, for example "1401789600000", not the feed's date string.
                map.put("guid", cur.getString(0));
                map.put("itunes:author", cur.getString(1));
                map.put("title", cur.getString(2));
                map.put("itunes:image:href", cur.getString(3));
                map.put("link", cur.getString(4));
                map.put("pubDate", cur.getString(5));
                map.put("purchase:href", cur.getString(6));
                map.put("media:url", cur.getString(7));

                tracks.add(map);
                Log.i("MusicListingHelper", "Track Added from DB: (" + map.get("id") + ") " + map.get("title"));
            }

        }catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs on every path, so the cursor and database are closed even after a failed query.
            if (cur != null && !cur.isClosed())
                cur.close();

            if (myDB != null)
                myDB.close();
        }

        FeedAccount.getInstance().setFeedArrayDict(FeedAccount.getInstance().getFeedURL(), tracks);
    }

    /**
     * Turns an audio source code into a service name. null, "5", "7" and any other unmatched code
     * all give "".
     */
    public static String TranslateAudioSourceToString(String outputType){
        if(outputType == null) return "";
        String response = "";

        switch(outputType) {
            case "1":
                response = "soundcloud";
                break;
            case "2":
                response = "blogtalkradio";
                break;
            case "3":
                response = "musicfeed";
                break;
            case "4":
                response = "mixcloud";
                break;
            case "6":
                response = "audiomack";
                break;
        }
        return response;
    }

    /**
     * Result of GetAcctType. The fields start as null and page starts as 0, and any field no
     * branch sets keeps that default.
     */
    public static class AcctTypePayload{
        public FeedAccount.AccountType feedType;
        public String feedURL, dictKey, backButtonText;
        public int page;
        public String audioSource;

        public AcctTypePayload(){
            feedURL = null;
            feedType = null;
            dictKey = null;
            backButtonText = null;
            page = 0;
            audioSource = null;
        }
    }

    /**
     * Reads the configured account names, applies an optional override from audioSource and
     * dictkey, and then chooses one of three paths: an Audiomack dictionary list, the second music
     * tab, or the default source picked by the OWNER_AUDIOSOURCE code. Along the way it stores the
     * account type and URLs on FeedAccount as side effects.
     */
    public static AcctTypePayload GetAcctType(Context context, boolean useSecondMusicTab, int musicTabNumber, String audioSource, String dictkey, String backButtonText, String audiomack){
        AcctTypePayload atCheck = new AcctTypePayload();

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);

        String soundcloud = SP.getString("OWNER_SOUNDCLOUD", "");
        Log.v("MusicListingHelper", "Soundcloud: " + soundcloud);

        String blogtalk = SP.getString("OWNER_BLOGTALK", "");
        Log.v("MusicListingHelper", "BlogTalkRadio: " + blogtalk);

        String musicfeed = SP.getString("OWNER_MUSICFEED", "");
        Log.v("MusicListingHelper", "Music Feed: " + musicfeed);

        String mixcloud = SP.getString("OWNER_MIXCLOUD", "");
        Log.v("MusicListingHelper", "Mixcloud: " + mixcloud);

        String audioMack = SP.getString("OWNER_AUDIOMACK", "");
        Log.v("MusicListingHelper", "Audio Mack: " + audioMack);

        // The stored source code (for example "1" or "6") can be rewritten by the override below
        // before the default path reads it.
        atCheck.audioSource = SP.getString("OWNER_AUDIOSOURCE", "");
        Log.v("MusicListingHelper", "Audio Source: " + atCheck.audioSource);

        // An override needs both audioSource and dictkey to be non-empty. musicTabNumber 3 to 5 select
        // the numbered AudioMack tabs. The source switch then rewrites the source code and the
        // account name that later branches use.
        if (audioSource != null && dictkey != null && !audioSource.equalsIgnoreCase("") && !dictkey.equalsIgnoreCase("")){
            Log.v("MusicListingHelper", "Override Source: " + dictkey);
            // Only tab numbers 3, 4 and 5 set a type here, and any other number leaves feedType
            // unchanged for the later branches.
            switch (musicTabNumber){
                case 3:
                    atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK3;
                    atCheck.feedURL = "http://audiomack.com/" + dictkey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK3);
                    FeedAccount.getInstance().setAmTrackListURL(atCheck.feedURL);
                    FeedAccount.getInstance().setAudioMack3(dictkey);
                    atCheck.backButtonText = context.getResources().getString(R.string.tabMusic3);
                    break;
                case 4:
                    atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK4;
                    atCheck.feedURL = "http://audiomack.com/" + dictkey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK4);
                    FeedAccount.getInstance().setAmTrackListURL(atCheck.feedURL);
                    FeedAccount.getInstance().setAudioMack4(dictkey);
                    atCheck.backButtonText = context.getResources().getString(R.string.tabMusic4);
                    break;
                case 5:
                    atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK5;
                    atCheck.feedURL = "http://audiomack.com/" + dictkey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK5);
                    FeedAccount.getInstance().setAmTrackListURL(atCheck.feedURL);
                    FeedAccount.getInstance().setAudioMack5(dictkey);
                    atCheck.backButtonText = context.getResources().getString(R.string.tabMusic5);
                    break;
            }

            // Matching here is case-sensitive, while the guard above ignores case, so "Mixcloud"
            // passes the guard but changes nothing here. Each case replaces the account name that
            // the default path reads later.
            switch (audioSource) {
                case "mixcloud":
                    atCheck.audioSource = "4";
                    atCheck.backButtonText = backButtonText;

                    mixcloud = dictkey;
                    break;
                // Setting dictKey sends the code below into the AT_AUDIOMACK_DICT branch whenever
                // the audiomack argument is non-null. "jsonfeed" sets it as well.
                case "audiomack":
                    atCheck.audioSource = "6";
                    atCheck.backButtonText = backButtonText;

                    atCheck.dictKey = dictkey;
                    audioMack = dictkey;
                    break;
                case "musicfeed":
                    atCheck.audioSource = "3";
                    atCheck.backButtonText = backButtonText;

                    musicfeed = dictkey;
                    break;
                case "jsonfeed":
                    atCheck.audioSource = "7";
                    atCheck.dictKey = dictkey;

                    musicfeed = dictkey;
                    break;
            }
        }


        String mSecondMusicTabType = SP.getString("OWNER_SECONDMUSICTABTYPE", context.getResources().getString(R.string.SecondMusicTabType));
        if(mSecondMusicTabType == null) mSecondMusicTabType = "";
        Log.v("MusicListingHelper", "SecondMusicTabType: " + mSecondMusicTabType);

        if (atCheck.dictKey != null && audiomack != null) {
            atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK_DICT;
            atCheck.feedURL = "http://audiomack.com/" + audiomack;
            FeedAccount.getInstance().setAcctType(atCheck.feedType);
            FeedAccount.getInstance().setJsonKey(atCheck.dictKey);
            FeedAccount.getInstance().setScTrackListURL(atCheck.feedURL);
            FeedAccount.getInstance().setAudioMack(audiomack);
            atCheck.page = FeedAccount.getInstance().getPageForDict(atCheck.dictKey);
        }
        else if (useSecondMusicTab) {
            Log.i("MusicListingHelper", "Second Music Tab: " + mSecondMusicTabType);
            String mSecondMusicSource = context.getResources().getString(R.string.SecondMusicTabSource);
            Log.i("MusicListingHelper", "Second Music Tab Source: " + mSecondMusicSource);

            // The payload type is AT_SOUNDCLOUD, but FeedAccount records AT_MUSICFEED2. That is
            // the type DownloadRSSTask and other readers of getAcctType see for this tab.
            if (mSecondMusicTabType.equals("soundcloud") && !soundcloud.equalsIgnoreCase("")) {
                atCheck.feedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                atCheck.feedURL = "http://soundcloud.com/" + soundcloud;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setScTrackListURL(atCheck.feedURL);
                atCheck.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            }
            else if (mSecondMusicTabType.equals("audiomack") && !mSecondMusicSource.equalsIgnoreCase("")) {
                atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK2;
                atCheck.feedURL = "http://audiomack.com/" + mSecondMusicSource;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK2);
                FeedAccount.getInstance().setAmTrackListURL(atCheck.feedURL);
                FeedAccount.getInstance().setAudioMack2(mSecondMusicSource);
                atCheck.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);

            }
            else if (mSecondMusicTabType.equals("audiomack") && !audioMack.equalsIgnoreCase("")) {
                atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK;
                atCheck.feedURL = "http://audiomack.com/" + audioMack;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
                FeedAccount.getInstance().setScTrackListURL(atCheck.feedURL);
                FeedAccount.getInstance().setAudioMack(audioMack);
                atCheck.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            }
            else if (mSecondMusicTabType.equals("blogtalkradio") && !blogtalk.equalsIgnoreCase("")) {
                atCheck.feedType = FeedAccount.AccountType.AT_MUSICFEED2;
                atCheck.feedURL = "http://www.blogtalkradio.com/" + blogtalk + "/podcast";
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(atCheck.feedURL);
                atCheck.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                Log.v("MusicListingHelper", "Override Feed: " + atCheck.feedURL);
            }
            else if (mSecondMusicTabType.equals("musicfeed")) {
                atCheck.feedType = FeedAccount.AccountType.AT_MUSICFEED2;

                String feed = context.getResources().getString(R.string.SecondMusicTabSource);
                if (!feed.equalsIgnoreCase("")) {
                    atCheck.feedURL = context.getResources().getString(R.string.SecondMusicTabSource);
                } else {
                    atCheck.feedURL = musicfeed;
                }

                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(atCheck.feedURL);
                atCheck.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                Log.v("MusicListingHelper", "Override Feed: " + atCheck.feedURL);
            }
            else if (mSecondMusicTabType.equals("mixcloud")) {
                // Either a resource source or a preference account is enough, and the resource
                // wins when both are set. With neither, feedType stays null.
                if(!mixcloud.equalsIgnoreCase("") || !context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase("")) {
                    atCheck.feedType = FeedAccount.AccountType.AT_MIXCLOUD;

                    String userkey = "";
                    if(!context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase(""))
                        userkey = context.getResources().getString(R.string.SecondMusicTabSource);
                    else
                        userkey = mixcloud;

                    atCheck.feedURL = "https://api.mixcloud.com/" + userkey + "/cloudcasts/";
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MIXCLOUD);
                    FeedAccount.getInstance().setFeedURL(atCheck.feedURL);
                    atCheck.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                    Log.v("MusicListingHelper", "Override Feed: " + atCheck.feedURL);
                }
            }
        } else {
            // Maps the stored code to a case index: "2"→0 BlogTalkRadio, "3"→1 music feed, "4"→2
            // Mixcloud, "5"→3, "6"→4 Audiomack, "7"→5 JSON feed, and "1"→6 SoundCloud. Any other
            // code stays -1 and falls to the SoundCloud default.
            int audioSourceInt = -1;
            switch (atCheck.audioSource) {
                case "1":
                    audioSourceInt = 6;
                    break;
                case "2":
                    audioSourceInt = 0;
                    break;
                case "3":
                    audioSourceInt = 1;
                    break;
                case "4":
                    audioSourceInt = 2;
                    break;
                case "5":
                    audioSourceInt = 3;
                    break;
                case "6":
                    audioSourceInt = 4;
                    break;
                case "7":
                    audioSourceInt = 5;
                    break;
            }

            String userkey = "";
            switch (audioSourceInt) {
                case 0:
                    atCheck.feedType = FeedAccount.AccountType.AT_BLOGTALK;
                    atCheck.feedURL = "http://www.blogtalkradio.com/" + blogtalk + "/podcast";
                    break;
                case 1:
                    atCheck.feedType = FeedAccount.AccountType.AT_MUSICFEED;
                    atCheck.feedURL = musicfeed;
                    break;
                case 2:
                    atCheck.feedType = FeedAccount.AccountType.AT_MIXCLOUD;
                    userkey = mixcloud;
                    atCheck.feedURL = "https://api.mixcloud.com/" + userkey + "/cloudcasts/";
                    break;
                // Code "5" sets nothing, so any feedType and feedURL left by the tab override
                // above are kept and written to FeedAccount below.
                case 3:
                    break;
                case 4:
                    atCheck.feedType = FeedAccount.AccountType.AT_AUDIOMACK;
                    userkey = audioMack;
                    atCheck.feedURL = "http://audiomack.com/" + userkey;
                    FeedAccount.getInstance().setAmTrackListURL(atCheck.feedURL);
                    FeedAccount.getInstance().setAudioMack(userkey);
                    break;
                case 5:
                    atCheck.feedType = FeedAccount.AccountType.AT_JSONFEED;
                    userkey = musicfeed;
                    atCheck.feedURL = userkey;
                    break;
                case 6:
                default:
                    atCheck.feedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                    userkey = soundcloud;
                    // Without a SoundCloud name the URL is not set, but the type is still
                    // AT_SOUNDCLOUD. LoadData then attempts a login, and onSoundCloudLogin stops
                    // at its empty-name check.
                    if (userkey != null && !userkey.equalsIgnoreCase("")) {
                        atCheck.feedURL = "https://soundcloud.com/" + userkey;
                        FeedAccount.getInstance().setScTrackListURL(atCheck.feedURL);
                    }
                    break;
            }
            // Both values are passed to FeedAccount even when they are null. Only this default
            // path writes them here, because the other paths set their own URL slots.
            FeedAccount.getInstance().setAcctType(atCheck.feedType);
            FeedAccount.getInstance().setFeedURL(atCheck.feedURL);
        }

        return atCheck;
    }

    /**
     * Used for both the connect and read timeouts of the Mixcloud request: 20 seconds, or 20000
     * ms.
     */
    private static final int timeoutSeconds = 20;
    /**
     * Downloads a Mixcloud cloudcasts page and rewrites each entry under the same keys the
     * Audiomack task produces (id, title, duration in ms, permalink_url, artist_name, artwork_url
     * and artwork_url_large), so the listener can treat both sources alike.
     */
    public static class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray> {
        private OnFeedLoadListener feedLoadListener;
        private Resources resources;
        private String title;

        public DownloadMixcloudTask(Resources resources, OnFeedLoadListener feedLoadListener){
            this.resources = resources;
            this.feedLoadListener = feedLoadListener;
            this.title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {
            // The title from resources wins, and only an empty one falls back to the first
            // uploader's name below.
            title = resources.getString(R.string.musictitle);
            if(title == null) title = "";
            InputStream inputStream = null;
            JSONArray responseArray = null;

            String url = urls[0];
            try {
                URL urlObj = new URL(url);
                URLConnection connection = urlObj.openConnection();
                // The connection is cast to HTTPS. An http URL would throw ClassCastException,
                // which the generic catch turns into a null result.
                HttpsURLConnection conn = (HttpsURLConnection) connection;
                connection.setConnectTimeout((int) (TimeUnit.SECONDS.toMillis(timeoutSeconds)));
                connection.setReadTimeout((int) (TimeUnit.SECONDS.toMillis(timeoutSeconds)));
                inputStream = connection.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder jsonResult = new StringBuilder();
                String line = null;
                while ((line = in.readLine()) != null) {
                    jsonResult.append(line);
                }
                in.close();
                String json = Http.formatJSON(jsonResult.toString());
                Log.i(getClass().getSimpleName(), "json=" + json);
                JSONObject jsonObject = new JSONObject(json);

                // responseArray points at the array being edited, so a failure later in the loop
                // returns partly converted entries. An empty "data" array makes getJSONObject(0)
                // throw and returns [] rather than null.
                responseArray = jsonObject.getJSONArray("data");
                JSONArray tracks = responseArray;

                // The avatar is copied into the avatar_url key on the first entry's user object
                // only.
                String userURL = tracks.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("320wx320h");
                tracks.getJSONObject(0).getJSONObject("user").put("avatar_url", userURL);

                if(title == null || title.equals("")) title = tracks.getJSONObject(0).getJSONObject("user").getString("name");

                double trackDuration = 0;
                for(int i=0;i < tracks.length(); i++){
                    String permalink_url = "https://www.mixcloud.com" + tracks.getJSONObject(i).getString("key");
                    // audio_length is in seconds, so "1800" becomes 1800000.0 ms. trackDuration
                    // lives outside the loop, so an entry without audio_length keeps the previous
                    // entry's value (0 for the first entry).
                    if(tracks.getJSONObject(i).has("audio_length")) trackDuration = (Double.parseDouble(tracks.getJSONObject(i).getString("audio_length"))) * 1000;

                    tracks.getJSONObject(i).put("id", tracks.getJSONObject(i).getString("slug"));
                    tracks.getJSONObject(i).put("title", tracks.getJSONObject(i).getString("name"));
                    tracks.getJSONObject(i).put("duration", trackDuration);
                    tracks.getJSONObject(i).put("permalink_url", permalink_url);
                    tracks.getJSONObject(i).put("artist_name", tracks.getJSONObject(i).getJSONObject("user").getString("name"));
                    tracks.getJSONObject(i).put("artwork_url", tracks.getJSONObject(i).getJSONObject("pictures").getString("thumbnail"));
                    tracks.getJSONObject(i).put("artwork_url_large", tracks.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
                }
                responseArray = tracks;
                return responseArray;

            }catch (JSONException e){
                e.printStackTrace();
                return responseArray;
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                return responseArray;
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return responseArray;
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * A null result is passed to the listener as a failed load.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            // The title is delivered only after a successful load, and after the tracks.
            if(result != null) {
                feedLoadListener.setTrackItems(result);
                feedLoadListener.setFeedTitle(title);
            }
            else {
                feedLoadListener.setTrackItems(null);
            }
        }


    }

    /**
     * Sends an OAuth-signed GET to Audiomack and normalises the "results" array to the shared
     * track keys. From page 2 on, the kept tracks are appended to the array already loaded for the
     * same feed type. When saving or search is enabled, each kept track and its songs are written
     * to the database.
     */
    public static class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray> {
        private FeedAccount.AccountType feedType;
        private Resources resources;
        /**
         * Page number: 1 starts a new array, and greater values append to the cached array for
         * feedType.
         */
        private int iPage;
        private String title;
        /**
         * audioSource becomes the audioSource column of each saved Tracks row.
         */
        private String dictKey, audioSource;
        private OnFeedLoadListener feedLoadListener;
        private Context context;
        private ProgressBar loadingIndicator;

        public DownloadAudioMackTask(Resources resources, FeedAccount.AccountType feedType, int iPage, String dictKey, String audioSource, OnFeedLoadListener feedLoadListener, Context context, ProgressBar loadingIndicator){
            this.resources = resources;
            this.feedType = feedType;
            this.iPage = iPage;
            this.dictKey = dictKey;
            this.audioSource = audioSource;
            this.feedLoadListener = feedLoadListener;
            this.context = context;
            this.title = null;
            this.loadingIndicator = loadingIndicator;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {
            Log.d("MusicListingHelper", "AudioMack DownloadTask Started! url = " + urls[0]);
            // params comes from the execute() call: params[0] is the url.

            title = resources.getString(R.string.musictitle);

            String url = urls[0];
            JSONArray tracks = null;
            SQLiteDatabase myDB = null;

            String allowSaved = "";
            String allowSearch = "";

            if(context != null) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                allowSaved = SP.getString("OWNER_ALLOW_SAVED", "");
                allowSearch = SP.getString("OWNER_ALLOW_SEARCH", "");
            }

            try {
                String CLIENT_ID = CommonFunctions.getAPIKey(context, "CLIENT_ID_AM");
                String CLIENT_SECRET = CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM");

                // The request carries the app key and secret with an empty token argument.
                OAuthRequest audioMackReq = new OAuthRequest(url, CLIENT_ID, CLIENT_SECRET, "");
                audioMackReq.setRequestMethod("GET");

                String json = audioMackReq.sendRequest();
                json = Http.formatJSON(json);
                Log.i(getClass().getSimpleName(), "json=" + json);
                JSONObject jsonObject = new JSONObject(json);

                tracks = jsonObject.getJSONArray("results");

                int numRecords = tracks.length();
                // An empty result falls through to the final return null, so the listener receives
                // null and the indicator is hidden.
                if(numRecords > 0) {
                    String url_slug = tracks.getJSONObject(0).getJSONObject("uploader").getString("image");
                    url_slug = url_slug.replace("\\/", "/");
                    tracks.getJSONObject(0).put("user", new JSONObject().put("avatar_url", url_slug));

                    if(title == null || title.equals("")) title = tracks.getJSONObject(0).getJSONObject("uploader").getString("name");

                    JSONArray arrTracks = new JSONArray();
                    // For pages after the first, new tracks go onto the cached array for this feed
                    // type. If that cache is null, the put below throws and the generic catch
                    // returns the raw results array instead.
                    if(iPage > 1){
                        if(feedType == FeedAccount.AccountType.AT_AUDIOMACK){
                            arrTracks = FeedAccount.getInstance().getAmTrackArray();
                        }
                        else if(feedType == FeedAccount.AccountType.AT_AUDIOMACK2){
                            arrTracks = FeedAccount.getInstance().getAmTrackArray2();
                        }
                        else if(feedType == FeedAccount.AccountType.AT_AUDIOMACK3){
                            arrTracks = FeedAccount.getInstance().getAmTrackArray3();
                        }
                        else if(feedType == FeedAccount.AccountType.AT_AUDIOMACK4){
                            arrTracks = FeedAccount.getInstance().getAmTrackArray4();
                        }
                        else if(feedType == FeedAccount.AccountType.AT_AUDIOMACK5){
                            arrTracks = FeedAccount.getInstance().getAmTrackArray5();
                        }
                        else if(feedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT){
                            arrTracks = FeedAccount.getInstance().getAmTrackArrayDict(dictKey);
                        }
                    }

                    // The database is opened only when any resource or preference flag equals "Y",
                    // ignoring case. The tables are created up front so the inserts below have a
                    // target.
                    if(context != null && (
                                    resources.getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
                                    resources.getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
                                    allowSaved.equalsIgnoreCase("Y") ||
                                    allowSearch.equalsIgnoreCase("Y")
                            )
                    ){
                        myDB = context.openOrCreateDatabase(context.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

                        // Create Tables
                        String SQL = "CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);";
                        myDB.execSQL(SQL);

                        SQL = "CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);";
                        myDB.execSQL(SQL);
                    }

                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        // skip SoundCloud-hosted songs that have no download link
                        if (!track.has("streaming_url") || !(track.getString("streaming_url").contains("soundcloud") && track.getString("download_url").equalsIgnoreCase(""))) {
                            String permalink_url = "https://www.audiomack.com/song/" + track.getJSONObject("uploader").getString("url_slug") + "/" + track.getString("url_slug");
                            String artworkURL = tracks.getJSONObject(i).getString("image");
                            artworkURL = artworkURL.replace("\\/", "/");
                            double trackDuration = 0;
                            if (track.has("duration")) {
                                String duration = track.getString("duration");
                                if (duration != null && !duration.equalsIgnoreCase("")) {
                                    // duration is in seconds, so "215" becomes 215000.0 ms. A
                                    // missing or empty value leaves 0, because this variable is
                                    // reset for each track.
                                    trackDuration = Double.parseDouble(duration);
                                    trackDuration *= 1000;
                                }
                            }

                            // These puts change the track object itself. Keys such as artwork_url
                            // and permalink_url are read back from it in the insert below.
                            JSONObject tmpTrack = tracks.getJSONObject(i);
                            tmpTrack.put("id", track.getString("id"));
                            tracks.getJSONObject(i).put("title", track.getString("title"));
                            tracks.getJSONObject(i).put("duration", trackDuration);
                            tracks.getJSONObject(i).put("permalink_url", permalink_url);
                            tracks.getJSONObject(i).put("artist_name", track.getString("artist"));
                            tracks.getJSONObject(i).put("artwork_url", artworkURL);
                            tracks.getJSONObject(i).put("artwork_url_large", artworkURL);

                            // Only tracks that pass the filter reach arrTracks. Skipped ones
                            // remain in the raw results array but are never returned on the normal
                            // path.
                            arrTracks.put(track);

                            if(context != null && (context.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
                                    context.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
                                    allowSaved.equalsIgnoreCase("Y") ||
                                    allowSearch.equalsIgnoreCase("Y"))) {

                                // INSERT OR REPLACE keyed by trackId updates a row that was saved
                                // before. trackDate is stored as 0, streamUrl as "", and trackType
                                // as 1 only when the entry has a "tracks" array.
                                String SQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  " +
                                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                                // buy_link must be present, otherwise getString throws
                                // JSONException and the task returns null.
                                Object[] trackArgs = new Object[]{track.getString("id"), audioSource, track.getString("artist"),
                                        track.getString("title"), track.getString("artwork_url"), track.getString("permalink_url"),
                                        0, track.getString("buy_link"), (track.has("tracks") ? 1 : 0), ""};
                                Log.i(getClass().getSimpleName(), "SQL: " + SQL);
                                if (myDB != null) myDB.execSQL(SQL, trackArgs);

                                if (track.has("tracks")) {
                                    JSONArray songs = track.getJSONArray("tracks");
                                    for (int j = 0; j < songs.length(); j++) {
                                        JSONObject song = songs.optJSONObject(j);

                                        SQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId)  " +
                                                "VALUES(?, ?, ?, ?);";
                                        // songNum is 1-based, so the third entry in the tracks
                                        // array is stored as 3, and each song is linked to its
                                        // parent by trackId.
                                        Object[] songArgs = new Object[]{song.getString("song_id"), song.getString("title"),
                                                (j + 1), track.getString("id")};

                                        Log.i(getClass().getSimpleName(), "SQL: " + SQL);
                                        if (myDB != null) myDB.execSQL(SQL, songArgs);
                                    }
                                }
                            }
                        }
                    }

                    return arrTracks;
                }

                // A JSON failure returns null. Other failures return what was parsed so far, which
                // may be the raw, unconverted results array.
                return null;
            }catch (JSONException e){
                e.printStackTrace();
                return null;
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                return tracks;
            }
            catch(Exception ex){
                ex.printStackTrace();
                return tracks;
            }
            finally {
                // Runs on every return path, including the early null return, so the database
                // opened above is always closed.
                if(myDB != null) myDB.close();
            }
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Only the failure branch hides the loading indicator itself.
            Log.d("MusicListingFragment", "audio mack task onPostExecute; tracks?  " + (result != null));

            if(result != null) {
                feedLoadListener.setTrackItems(result);
                feedLoadListener.setFeedTitle(title);
            }
            else {
                if (loadingIndicator != null)
                    loadingIndicator.setVisibility(View.INVISIBLE);
                feedLoadListener.setTrackItems(null);
            }
        }
    }

    /**
     * Downloads an RSS feed and walks it with a pull parser. Each item becomes a map keyed by tag
     * name, with attributes stored as "tag:attribute". Only items with a media URL are returned,
     * and with saving enabled each one is also written to Tracks with the feed URL as its
     * audioSource. The channel title and image found outside items are passed to the listener with
     * the list.
     */
    public static class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        private Context context;
        private FeedAccount.AccountType feedType;
        private Resources resources;
        private String title, feedImageURL;
        private String appName;
        private OnFeedLoadListener feedLoadListener;

        public DownloadRSSTask(Context context, Resources resources, FeedAccount.AccountType feedType, OnFeedLoadListener feedLoadListener){
            this.context = context;
            this.resources = resources;
            this.feedType = feedType;
            this.feedLoadListener = feedLoadListener;
            this.title = null;
            this.feedImageURL = null;
            // The app name is read up front and used as the title when neither the resources nor
            // the feed supply one.
            this.appName = resources.getString(R.string.app_name);
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            String url = urls[0];

            String allowSaved = "", allowSearch = "";
            if(context != null) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                allowSaved = SP.getString("OWNER_ALLOW_SAVED", "");
                allowSearch = SP.getString("OWNER_ALLOW_SEARCH", "");
            }

            // Only an empty title from resources lets the feed's own channel title replace it
            // below.
            title = resources.getString(R.string.musictitle);

            List<Map<String, String>> tracks = null;
            Map<String, String> track = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                String tmp_name = "";

                if(context != null && (resources.getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
                        resources.getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
                        allowSaved.equalsIgnoreCase("Y") ||
                        allowSearch.equalsIgnoreCase("Y"))) {
                    SQLiteDatabase myDB = context.openOrCreateDatabase(resources.getString(R.string.dbName), Context.MODE_PRIVATE, null);
                    String SQL = "CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);";
                    myDB.execSQL(SQL);

                    SQL = "CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);";
                    myDB.execSQL(SQL);
                    myDB.close();
                }

                Log.d(getClass().getSimpleName(), "RSS URL: " + url);
                // readLine strips line breaks, so the whole feed is joined into one line. Text
                // that spans lines in the source is joined with no separator.
                BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
                StringBuilder xmlResult = new StringBuilder();
                try {
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        xmlResult.append(line);
                    }
                } finally {
                    in.close();
                }

                String xml = xmlResult.toString();

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                String secondMusicTabType = SP.getString("OWNER_SECONDMUSICTABTYPE", context.getResources().getString(R.string.SecondMusicTabType));
                if(secondMusicTabType == null) secondMusicTabType = "";
                Log.v(getClass().getSimpleName(), "SecondMusicTabType: " + secondMusicTabType);

                // The first character of the response is removed for BlogTalkRadio feeds on either
                // tab. Other feeds are parsed as received.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_BLOGTALK || (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 && secondMusicTabType.equalsIgnoreCase("blogtalkradio")))
                    xml = xml.substring(1);

                XmlPullParser parser = factory.newPullParser();
                // With namespace processing off, prefixed names such as "itunes:image" come back
                // as the literal tag text that the comparisons below use.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(xml));
                int eventType = parser.getEventType();

                String name = "";
                // nextToken reports TEXT and CDSECT as separate events, and tmp_name holds the
                // previous event's name. For <title>Song</title>, the START_TAG sets tmp_name to
                // "title" and the TEXT event then stores title=Song. TEXT events have a null name,
                // which is why tmp_name is checked for null.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = parser.getName();
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        // The list exists only once the document has started, so a failure before
                        // that point returns null.
                        tracks = new ArrayList<Map<String, String>>();
                    } else {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:

                                // Attributes inside an item are stored as tag:attribute, so
                                // <itunes:image href="x"> gives the key "itunes:image:href". This
                                // is the key LoadTracksFromDB rebuilds.
                                if(track != null) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        String attName = parser.getAttributeName(i);
                                        String attValue = parser.getAttributeValue(null, attName);
                                        if (track != null)
                                            track.put(name + ":" + attName, attValue);
                                    }
                                }

                                // Takes the first <title> outside any item as the feed title.
                                // nextText reads its text and stops on the matching end tag.
                                if (title.equals("") && name.equalsIgnoreCase("title") && track == null)
                                    title = parser.nextText();

                                if (name.equalsIgnoreCase("itunes:image") && track == null) {
                                    String imageText = parser.getAttributeValue(null, "href");
                                    // The image size in the URL is swapped, so ".../1400x1400.jpg"
                                    // becomes ".../320x240.jpg", and URLs without that text stay
                                    // unchanged.
                                    if(imageText != null)
                                        feedImageURL = imageText.replace("1400x1400", "320x240");
                                }

                                // A new map starts only when no item is open, so a nested item tag
                                // does not restart the current one.
                                if (name.equalsIgnoreCase("item") && track == null)
                                    track = new HashMap<String, String>();

                                // The first media URL found wins, whether it comes from
                                // media:content or from enclosure.
                                if(track != null && name.equalsIgnoreCase("media:content") && !track.containsKey("media:url")){
                                    track.put("media:url", parser.getAttributeValue(null, "url"));
                                    Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                                }
                                if(track != null && name.equalsIgnoreCase("enclosure") && !track.containsKey("media:url")){
                                    track.put("media:url", parser.getAttributeValue(null, "url"));
                                    Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                                }

                                break;

                            case XmlPullParser.END_TAG:
                                if(track != null) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        String attName = parser.getAttributeName(i);
                                        String attValue = parser.getAttributeValue(null, attName);
                                        track.put(tmp_name + ":" + attName, attValue);
                                    }
                                }

                                if (name.equalsIgnoreCase("item") && track != null) {
                                    // only items with a media URL are kept
                                    if(track.containsKey("media:url") && tracks != null) {
                                        // Items without their own image get the channel image.
                                        // That image is still null if the channel's itunes:image
                                        // appears after the items.
                                        if (track.get("itunes:image:href") == null || track.get("itunes:image:href").equalsIgnoreCase(""))
                                            track.put("itunes:image:href", feedImageURL);

                                        tracks.add(track);

                                        if (context != null && (context.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ||
                                                context.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") ||
                                                allowSaved.equalsIgnoreCase("Y") || allowSearch.equalsIgnoreCase("Y"))) {
                                            SQLiteDatabase myDBTmp = context.openOrCreateDatabase(resources.getString(R.string.dbName), Context.MODE_PRIVATE, null);
                                            if (myDBTmp != null) {
                                                // The date is parsed as an RFC-822 style pubDate,
                                                // for example "Tue, 3 Jun 2014 10:00:00 GMT", in
                                                // Locale.US so day and month names match. If pubDate
                                                // is missing or does not match, trackDate is stored
                                                // as 0.
                                                SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                                                String dateString = track.get("pubDate");
                                                Date date = null;
                                                try {
                                                    date = format.parse(dateString);
                                                } catch (Exception e) {
                                                    Log.w(getClass().getSimpleName(), "Unparsed pubDate: " + dateString);
                                                }
                                                long trackDate = 0;
                                                if (date != null) trackDate = date.getTime();
                                                SQLiteDatabase myDB = context.openOrCreateDatabase(resources.getString(R.string.dbName), Context.MODE_PRIVATE, null);
                                                String SQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  " +
                                                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                                                // The feed URL is stored as audioSource and guid as
                                                // trackId, so a repeated download replaces rows with
                                                // the same guid. purchaseUrl is stored as "" and
                                                // trackType as 0.
                                                Object[] trackArgs = new Object[]{track.get("guid"), url, track.get("itunes:author"), track.get("title"), track.get("itunes:image:href"), track.get("link"),
                                                        trackDate, "", 0, track.get("media:url")};

                                                Log.i(getClass().getSimpleName(), "SQL: " + SQL);

                                                if (myDB != null) myDB.execSQL(SQL, trackArgs);
                                                myDB.close();
                                                myDBTmp.close();
                                            }
                                        }
                                    }

                                    // Clearing the map closes the item, so tags after it are
                                    // treated as channel-level again.
                                    track = null;
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Whitespace-only text is skipped, but CDATA is stored as it is. A
                                // later text event for the same tag replaces the earlier value.
                                if (tmp_name != null && track != null && !parser.isWhitespace())
                                    track.put(tmp_name, parser.getText());

                                break;
                            case XmlPullParser.CDSECT:
                                if (tmp_name != null && track != null)
                                    track.put(tmp_name, parser.getText());

                                break;
                        }
                    }

                    tmp_name = name;
                    eventType = parser.nextToken();
                }
            } catch(OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return tracks;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> result) {
            // The listener receives the list (possibly null) first and the title after it.
            feedLoadListener.setFeedItems(result, feedImageURL, feedType);

            if(title == null || title.equals("")) title = appName;

            // Removes known host suffixes, so "Show | Spreaker" becomes "Show " with the space
            // before the bar kept.
            title = title.replace("| Blog Talk Radio Feed", "");
            title = title.replace("| Spreaker", "");

            feedLoadListener.setFeedTitle(title);
        }
    }

    /**
     * Logs in to SoundCloud through FeedAccount on a background thread and returns the token
     * FeedAccount then holds, which may be null. onPostExecute always continues into
     * onSoundCloudLogin on the UI thread, even after a failed login.
     */
    public static class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {
        private Resources resources;
        private boolean canShowDialogs;
        private OnFeedLoadListener feedLoadListener;
        private Activity activity;
        private ProgressBar loadingIndicator;
        private SwipeRefreshLayout swipeRefreshLayout;
        private String nextHref;

        public LoginSoundCloudTask(Resources resources, boolean canShowDialogs, OnFeedLoadListener feedLoadListener, Activity activity, ProgressBar loadingIndicator, SwipeRefreshLayout swipeRefreshLayout, String nextHref){
            this.resources = resources;
            this.canShowDialogs = canShowDialogs;
            this.feedLoadListener = feedLoadListener;
            this.activity = activity;
            this.loadingIndicator = loadingIndicator;
            this.swipeRefreshLayout = swipeRefreshLayout;
            this.nextHref = nextHref;
        }

        @Override
        protected Token doInBackground(String... urls) {
            try {
                Log.d("MusicListingHelper", "logging into soundcloud...");
                // Login is attempted only when a track list URL has been set, and the held token
                // is returned either way.
                if (FeedAccount.getInstance().getScTrackListURL() != null && !FeedAccount.getInstance().getScTrackListURL().equalsIgnoreCase("")) {
                    FeedAccount.getInstance().loginSoundCloud(activity);
                }
            }catch (IOException io){
                if(activity != null) {
                    // Views cannot be changed from doInBackground, so hiding the spinner is posted
                    // to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (loadingIndicator != null)
                                loadingIndicator.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                return null;
            }

            return FeedAccount.getInstance().getScToken();
        }

        @Override
        protected void onPostExecute(Token result) {
            MusicListingHelper.onSoundCloudLogin(result, this.resources, this.canShowDialogs, this.feedLoadListener, this.activity, this.loadingIndicator, this.swipeRefreshLayout, nextHref);
        }

    }

    /**
     * setFeedItems takes map lists from RSS feeds and the database, together with the channel
     * image and feed type. setTrackItems takes JSON track arrays, where null marks a failed or
     * empty load. setFeedTitle follows a successful load.
     */
    public interface OnFeedLoadListener{
        public void setFeedItems(List<Map<String, String>> result, String imageURL, FeedAccount.AccountType feedType);
        public void setTrackItems(JSONArray result);
        public void setFeedTitle(String title);
    }

}

/*
 * The app's access to the owner's Twitter account. The account name comes from the OWNER_TWITTER
 * preference (the twitter resource when none is stored) and is kept in twitterUser. The timeline
 * is read from the v1.1 REST API with a request signed by OAuthRequest with the app's consumer
 * key and secret (CLIENT_ID_TW and CLIENT_SECRET_TW in keys.properties).
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

import java.net.URLEncoder;

import org.json.JSONArray;

public class TwitterAPI {

    /** Account name without '@', as last read by getTwitterUser. */
    public static String twitterUser = "";

    private static final String TIMELINE_URL = "https://api.twitter.com/1.1/statuses/user_timeline.json";

    private TwitterAPI() {
    }

    /** Reads the account name from the preferences (or the resource) into twitterUser. */
    public static String getTwitterUser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("OWNER_TWITTER", context.getResources().getString(R.string.twitter));
        if (user == null || user.trim().isEmpty())
            user = context.getResources().getString(R.string.twitter);
        user = user.trim();
        if (user.startsWith("@")) user = user.substring(1);
        twitterUser = user;
        return user;
    }

    /** Opens the account in the Twitter app, or in the browser when the app is not installed. */
    public static void openTwitterProfilePage(Activity activity) {
        String user = getTwitterUser(activity);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + user)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + user)));
        }
        CommonFunctions.FirebaseLogEvent(activity, TwitterAPI.class.getSimpleName(), activity.getString(R.string.GA_LAUNCH_TWITTER));
    }

    /** Web address of one tweet. */
    public static String tweetURL(String user, String tweetId) {
        return "https://twitter.com/" + user + "/status/" + tweetId;
    }

    /**
     * The raw JSON of the account's latest tweets (at most count), or "" when the request fails.
     * Runs network I/O, so it must be called off the main thread.
     */
    public static String getUserTimeline(Context context, int count) {
        String user = getTwitterUser(context);
        if (user.isEmpty()) return "";
        try {
            String url = TIMELINE_URL + "?screen_name=" + URLEncoder.encode(user, "UTF-8")
                    + "&count=" + count + "&tweet_mode=extended";
            OAuthRequest request = new OAuthRequest(url,
                    CommonFunctions.getAPIKey(context, "CLIENT_ID_TW"),
                    CommonFunctions.getAPIKey(context, "CLIENT_SECRET_TW"), "");
            request.setRequestMethod("GET");
            return request.sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The tweets of a timeline response, or null when it is not a JSON array. */
    public static JSONArray parseTimeline(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new JSONArray(json.trim());
        } catch (Exception e) {
            Log.i(TwitterAPI.class.getSimpleName(), "Timeline is not a list of tweets");
            return null;
        }
    }
}

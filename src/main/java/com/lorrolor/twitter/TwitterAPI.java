/*
 * The app's access to the owner's Twitter account. The account name comes from the OWNER_TWITTER
 * preference (the twitter resource when none is stored) and is kept in twitterUser. The timeline
 * is read from the v1.1 REST API with application-only authentication: the app's consumer key and
 * secret (TWITTER_KEY and TWITTER_SECRET in keys.properties) are exchanged for a bearer token at
 * oauth2/token, and the token is sent with the timeline request (and fetched anew once refused).
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterAPI {

    /** Account name without '@', as last read by getTwitterUser. */
    public static String twitterUser = "";

    private static final String TOKEN_URL = "https://api.twitter.com/oauth2/token";
    private static final String TIMELINE_URL = "https://api.twitter.com/1.1/statuses/user_timeline.json";
    private static final int timeoutSeconds = 20;

    /** Bearer token of the app, kept for later requests; null until fetched. */
    private static String bearerToken = null;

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
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + user)));
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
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
            for (int attempt = 0; attempt < 2; attempt++) {
                String token = getBearerToken(context, attempt > 0);
                if (token == null) return "";
                HttpURLConnection conn = open(url);
                try {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    int code = conn.getResponseCode();
                    // 401: the kept token is no longer valid, so one new token is tried.
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) continue;
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.i(TwitterAPI.class.getSimpleName(), "Timeline request failed: " + code);
                        return "";
                    }
                    return read(conn.getInputStream());
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The app's bearer token, fetched when there is none yet or when renew is set; null on failure. */
    private static synchronized String getBearerToken(Context context, boolean renew) throws Exception {
        if (bearerToken != null && !renew) return bearerToken;
        bearerToken = null;

        String key = CommonFunctions.getAPIKey(context, "TWITTER_KEY");
        String secret = CommonFunctions.getAPIKey(context, "TWITTER_SECRET");
        if (key.isEmpty() || secret.isEmpty()) {
            Log.i(TwitterAPI.class.getSimpleName(), "No Twitter keys");
            return null;
        }
        String credentials = URLEncoder.encode(key, "UTF-8") + ":" + URLEncoder.encode(secret, "UTF-8");

        HttpURLConnection conn = open(TOKEN_URL);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        try (OutputStream os = conn.getOutputStream()) {
            os.write("grant_type=client_credentials".getBytes("UTF-8"));
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TwitterAPI.class.getSimpleName(), "Token request failed: " + conn.getResponseCode());
            conn.disconnect();
            return null;
        }
        JSONObject response = new JSONObject(read(conn.getInputStream()));
        if (!"bearer".equalsIgnoreCase(response.optString("token_type"))) return null;
        bearerToken = response.optString("access_token", null);
        return bearerToken;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
        conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
        return conn;
    }

    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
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

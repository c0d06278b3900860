/*
 * Fetches one page of a YouTube Data API video list (playlistItems or search JSON) off the main
 * thread and hands the videos to the delegate as a JSON array of flat items with the keys title,
 * videoid, description, imageUrl (largest picture) and thumbnailUrl, together with the token of
 * the next page ("" on the last page). When the caller passes the array it already shows, the new
 * page is appended to it. The raw text of a first page is saved in app-private storage under the
 * name the list screens read back at start: "listing<channel id>.xml" for the owner's or the
 * picked channel's videos, "videos_<key>.xml" for the slider (the constructor that takes a page
 * size). On any failure the delegate receives a null array.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.CommonFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class RetrieveYouTubeTask extends AsyncTask<String, Void, JSONArray> {

    private static final int timeoutSeconds = 20;

    // Who will receive the response
    public interface RetrieveYouTubeDelegate {
        void youTubeComplete(String key, JSONArray items, String nextPageToken);
    }

    private RetrieveYouTubeDelegate delegate;
    private Activity activity;
    private String key;
    private String youtube;
    private JSONArray existingItems;
    private String pageToken;
    private String cacheFilename;
    private String nextPageToken = "";

    /**
     * Only for parseJSON on cached text; this instance is not meant to be executed.
     */
    public RetrieveYouTubeTask() {
    }

    /**
     * @param key returned to the delegate, normally the playlist id the result is stored under
     * @param youtube the account the list belongs to, for the log
     * @param existingItems items already shown, to which this page is appended; null for none
     * @param pageToken token of the page asked for; "" for the first page
     */
    public RetrieveYouTubeTask(RetrieveYouTubeDelegate delegate, Activity activity, String key, String youtube,
                               JSONArray existingItems, String pageToken) {
        this.delegate = delegate;
        this.activity = activity;
        this.key = key;
        this.youtube = youtube;
        this.existingItems = existingItems;
        this.pageToken = pageToken;
        this.cacheFilename = "listing" + FeedAccount.getInstance().getChannelID() + ".xml";
    }

    /**
     * Slider form: maxItems is the page size already written into the address; the first page is
     * cached as "videos_<key>.xml".
     */
    public RetrieveYouTubeTask(RetrieveYouTubeDelegate delegate, Activity activity, String key, String youtube,
                               JSONArray existingItems, String pageToken, int maxItems) {
        this(delegate, activity, key, youtube, existingItems, pageToken);
        this.cacheFilename = "videos_" + key + ".xml";
        Log.v(getClass().getSimpleName(), "Slider list of " + maxItems + " items for " + key);
    }

    @Override
    protected JSONArray doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null)
            return null;

        String strURL = urls[0];
        String apiKey = CommonFunctions.getAPIKey(activity, "YOUTUBE_KEY");
        if (apiKey != null && !apiKey.equalsIgnoreCase("") && !strURL.contains("key="))
            strURL += (strURL.contains("?") ? "&" : "?") + "key=" + apiKey;
        Log.v(getClass().getSimpleName(), "YouTube list for " + youtube + ": " + urls[0]);

        InputStream in = null;
        try {
            URLConnection conn = new URL(strURL).openConnection();
            int timeoutMS = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
            conn.setConnectTimeout(timeoutMS);
            conn.setReadTimeout(timeoutMS);
            in = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            String strContent = builder.toString();

            JSONArray items = parseJSON(strContent, false);
            if (items == null)
                return null;

            // Only a first page is cached, since it is what a fresh start shows.
            if ((pageToken == null || pageToken.equalsIgnoreCase("")) && activity != null) {
                FileOutputStream out = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                try {
                    out.write(strContent.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            if (existingItems == null)
                return items;

            JSONArray allItems = new JSONArray();
            for (int i = 0; i < existingItems.length(); i++)
                allItems.put(existingItems.get(i));
            for (int i = 0; i < items.length(); i++)
                allItems.put(items.get(i));
            return allItems;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray items) {
        if (delegate != null)
            delegate.youTubeComplete(key, items, (items != null) ? nextPageToken : "");
    }

    /**
     * Turns a YouTube Data API list response into flat items, skipping entries without a video id
     * (deleted or private videos). thumbnailUrl is the "medium" picture (320x180), or the "high"
     * one (480x360) with bLargeThumbnails; imageUrl is the largest picture given. The response's
     * nextPageToken is kept for the delegate. Returns null when the text is not such a response.
     */
    public JSONArray parseJSON(String strJSON, boolean bLargeThumbnails) {
        if (strJSON == null)
            return null;
        try {
            JSONObject root = new JSONObject(strJSON);
            JSONArray apiItems = root.optJSONArray("items");
            if (apiItems == null)
                return null;
            nextPageToken = root.optString("nextPageToken", "");

            JSONArray items = new JSONArray();
            for (int i = 0; i < apiItems.length(); i++) {
                JSONObject apiItem = apiItems.optJSONObject(i);
                if (apiItem == null)
                    continue;
                JSONObject snippet = apiItem.optJSONObject("snippet");
                if (snippet == null)
                    continue;

                // playlistItems carry the id in snippet.resourceId, search results in id.
                String videoId = "";
                JSONObject resourceId = snippet.optJSONObject("resourceId");
                if (resourceId != null)
                    videoId = resourceId.optString("videoId", "");
                if (videoId.equalsIgnoreCase("") && apiItem.optJSONObject("id") != null)
                    videoId = apiItem.optJSONObject("id").optString("videoId", "");
                if (videoId.equalsIgnoreCase(""))
                    continue;

                JSONObject item = new JSONObject();
                item.put("title", snippet.optString("title", ""));
                item.put("videoid", videoId);
                item.put("description", snippet.optString("description", ""));

                JSONObject thumbnails = snippet.optJSONObject("thumbnails");
                if (thumbnails != null) {
                    String thumb = thumbnailURL(thumbnails, bLargeThumbnails
                            ? new String[]{"high", "medium", "default"} : new String[]{"medium", "default", "high"});
                    String image = thumbnailURL(thumbnails, new String[]{"maxres", "standard", "high", "medium", "default"});
                    if (thumb != null)
                        item.put("thumbnailUrl", thumb);
                    if (image != null)
                        item.put("imageUrl", image);
                }
                items.put(item);
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Address of the first of the named sizes present, or null.
     */
    private static String thumbnailURL(JSONObject thumbnails, String[] sizes) {
        for (String size : sizes) {
            JSONObject thumb = thumbnails.optJSONObject(size);
            if (thumb != null && !thumb.optString("url", "").equalsIgnoreCase(""))
                return thumb.optString("url");
        }
        return null;
    }
}

/*
 * Process-wide holder for the video screens. The owner's YouTube account and playlist (or the
 * channel picked in VideoChannelsListFragment) are kept here, and fetched lists are stored as
 * JSON arrays under a key (the playlist id, "slider1", "search", "saved"); YoutubeActivity plays
 * item selectionIndex of the array under jsonKey, or, with no key, of the parallel title/video
 * id/description arrays the list screens publish. The header date and address from the settings
 * XML are static, like the other FeedAccount classes. Fields are plain and unsynchronized.
 */
package com.lorrolor.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FeedAccount {

    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    /**
     * Static header state set by RetrieveBlogsXML; null is stored as "", so getters never return
     * null.
     */
    private static String sHeaderDate = "";
    public static String getHeaderDate() { return sHeaderDate; }
    public static void setHeaderDate(String strDate) { sHeaderDate = (strDate != null) ? strDate : ""; }

    private static String sHeaderURL = "";
    public static String getHeaderURL() { return sHeaderURL; }
    public static void setHeaderURL(String strURL) { sHeaderURL = (strURL != null) ? strURL : ""; }

    private String userid = "";
    private String username = "";

    /**
     * Owner account as configured ("channel/UC..." or a user name) or, for a picked channel, its
     * bare channel id.
     */
    private String youtube = "";
    private String playlistId = "";
    /**
     * Id and name of the channel picked in the channel list; empty for the owner's own videos.
     */
    private String channelID = "";
    private String channelName = "";
    private boolean showHeader = true;
    private boolean firstLoad = true;

    private String[] titleArray;
    private String[] videoIDArray;
    private String[] descriptionArray;
    private JSONArray feedItems;
    private final Map<String, JSONArray> dItemArray = new HashMap<>();
    private String strJsonKey;
    private int selectionIndex = 0;

    /**
     * Insertion-ordered; past 150 images the oldest one is dropped.
     */
    private final LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 150;
        }
    };

    private FeedAccount() {
    }

    public String refreshHeaderURL() {
        return "https://www.feedhost.example/xml/blogs/" + userid + "-" + username + ".xml";
    }

    /**
     * YouTube Data API list of a playlist's videos, maxItems per page; an empty pageToken asks
     * for the first page. RetrieveYouTubeTask adds the API key.
     */
    public String youtubeJSONURL(String strPlaylistId, String pageToken, int maxItems) {
        String url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=" + maxItems
                + "&playlistId=" + encode(strPlaylistId);
        if (pageToken != null && !pageToken.equalsIgnoreCase(""))
            url += "&pageToken=" + encode(pageToken);
        return url;
    }

    /**
     * First page of the current playlist.
     */
    public String youtubeJSONURL() {
        return youtubeJSONURL(playlistId, "", 50);
    }

    public String youtubeRSSURL() {
        return "https://www.youtube.com/feeds/videos.xml?playlist_id=" + encode(playlistId);
    }

    public String youtubeLargeThumbnailURL(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true when no header date is stored yet (storing this one) or when the given date is
     * after the stored one. Dates are "M/d/yyyy h:mm:ss aa" or "M/d/yyyy"; an unparsable date
     * gives false. YoutubeListFragment stores the date of each header it saves under the same key.
     */
    public boolean shouldUpdateHeader(Context context, String headerDateNew) throws ParseException {
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String headerDateStored = prefs.getString("lastheaderupdatevideos", "none");

        if (headerDateStored.equalsIgnoreCase("none")) {
            prefs.edit().putString("lastheaderupdatevideos", headerDateNew).apply();
            return true;
        }
        if (headerDateNew == null)
            return false;

        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
        formatter.setLenient(false);
        SimpleDateFormat formatter2 = new SimpleDateFormat("M/d/yyyy", Locale.US);
        formatter2.setLenient(false);
        Log.v(getClass().getSimpleName(), "Compare Dates.  Stored = " + headerDateStored + ". New = " + headerDateNew);
        try {
            Date oldDate = headerDateStored.length() > 10 ? formatter.parse(headerDateStored) : formatter2.parse(headerDateStored);
            Date newDate = headerDateNew.length() > 10 ? formatter.parse(headerDateNew) : formatter2.parse(headerDateNew);
            if (newDate.after(oldDate))
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void cacheImage(String strKey, Bitmap bImage) {
        if (strKey != null && bImage != null)
            imageCacheMap.put(strKey, bImage);
    }

    public Bitmap getImage(String strKey) {
        return (strKey != null) ? imageCacheMap.get(strKey) : null;
    }

    public void setUserID(String userid) { this.userid = userid; }
    public void setUsername(String username) { this.username = username; }

    public String getYoutube() { return youtube; }
    public void setYoutube(String youtube) { this.youtube = (youtube != null) ? youtube : ""; }

    public String getPlaylistId() { return playlistId; }
    public void setPlaylistId(String playlistId) { this.playlistId = (playlistId != null) ? playlistId : ""; }

    public String getChannelID() { return channelID; }
    public void setChannelID(String channelID) { this.channelID = (channelID != null) ? channelID : ""; }

    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = (channelName != null) ? channelName : ""; }

    public boolean showHeader() { return showHeader; }
    public void setShowHeader(boolean showHeader) { this.showHeader = showHeader; }

    public boolean getFirstLoad() { return firstLoad; }
    public void setFirstLoad(boolean firstLoad) { this.firstLoad = firstLoad; }

    public String[] getTitleArray() { return titleArray; }
    public void setTitleArray(String[] titleArray) { this.titleArray = titleArray; }

    public String[] getVideoIDArray() { return videoIDArray; }
    public void setVideoIDArray(String[] videoIDArray) { this.videoIDArray = videoIDArray; }

    public String[] getDescriptionArray() { return descriptionArray; }
    public void setDescriptionArray(String[] descriptionArray) { this.descriptionArray = descriptionArray; }

    public void setFeedItems(JSONArray feedItems) { this.feedItems = feedItems; }

    public JSONArray getItemArrayDict(String key) { return dItemArray.get(key); }
    public void setItemArrayDict(String key, JSONArray value) { dItemArray.put(key, value); }

    public String getJsonKey() { return strJsonKey; }
    public void setJsonKey(String strKey) { this.strJsonKey = strKey; }

    public int getSelectionIndex() { return selectionIndex; }
    public void setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }
}

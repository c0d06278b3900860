/*
 * Process-wide holder for the events tab. The events list JSON is stored under its own address
 * (eventsJSONURL), and EventDetailsActivity shows item selectionIndex of the array stored under
 * jsonKey. firstLoad lets only the first selection of the tab start a download. Fields are plain
 * and unsynchronized.
 */
package com.lorrolor.events;

import android.graphics.Bitmap;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FeedAccount {

    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private String userid = "";
    private String username = "";
    private boolean firstLoad = true;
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

    public String eventsJSONURL() {
        return "https://www.feedhost.example/json/events/" + userid + "-" + username + ".json";
    }

    public void setUserID(String userid) { this.userid = userid; }
    public void setUsername(String username) { this.username = username; }

    public boolean getFirstLoad() { return firstLoad; }
    public void setFirstLoad(boolean firstLoad) { this.firstLoad = firstLoad; }

    public JSONArray getItemArrayDict(String key) { return dItemArray.get(key); }
    public void setItemArrayDict(String key, JSONArray value) { dItemArray.put(key, value); }

    public String getJsonKey() { return strJsonKey; }
    public void setJsonKey(String strKey) { this.strJsonKey = strKey; }

    public int getSelectionIndex() { return selectionIndex; }
    public void setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }

    public void cacheImage(String strKey, Bitmap bImage) {
        if (strKey != null && bImage != null)
            imageCacheMap.put(strKey, bImage);
    }

    public Bitmap getImage(String strKey) {
        return (strKey != null) ? imageCacheMap.get(strKey) : null;
    }
}

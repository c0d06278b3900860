/*
 * Process-wide holder for the radio screens. RadioListFragment and RadioGridFragment (and the
 * one-station setups in BlogsFragment and MoreFragment) fill the four parallel station arrays, so
 * one index gives the id, name, stream address and picture of the same station; selectionIndex is
 * the station the player starts. The player records the song on air as currentTitle/currentImage
 * for the mini player, the notification and RecentlyPlayedActivity. The header date and address
 * from the settings XML are static, like the other FeedAccount classes, and the radio screen's
 * play button is kept (weakly) so the full player can reset it. Fields are plain and
 * unsynchronized.
 */
package com.lorrolor.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageButton;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

    /**
     * Held weakly so the static field does not keep a destroyed fragment's views alive; null once
     * the button is gone.
     */
    private static WeakReference<ImageButton> sRadioPlayBtn = null;
    public static ImageButton getRadioPlayBtn() { return (sRadioPlayBtn != null) ? sRadioPlayBtn.get() : null; }
    public static void setRadioPlayBtn(ImageButton btn) { sRadioPlayBtn = (btn != null) ? new WeakReference<>(btn) : null; }

    private String userid = "";
    private String username = "";

    private String[] itemIDArray;
    private String[] titleArray;
    private String[] streamArray;
    private String[] picArray;
    private JSONArray radioArray;
    private int selectionIndex = 0;
    private int radioIndex = 0;
    private boolean firstLoad = true;
    private String saveFileDir;

    private String currentTitle = "";
    private String currentImage = "";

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
     * Returns true when no header date is stored yet (storing this one) or when the given date is
     * after the stored one. Dates are "M/d/yyyy h:mm:ss aa" or "M/d/yyyy"; an unparsable date
     * gives false.
     */
    public boolean shouldUpdateHeader(Context context, String headerDateNew) throws ParseException {
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String headerDateStored = prefs.getString("lastheaderupdateradio", "none");

        if (headerDateStored.equalsIgnoreCase("none")) {
            prefs.edit().putString("lastheaderupdateradio", headerDateNew).apply();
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

    public String[] getItemIDArray() { return itemIDArray; }
    public void setItemIDArray(String[] itemIDArray) { this.itemIDArray = itemIDArray; }

    public String[] getTitleArray() { return titleArray; }
    public void setTitleArray(String[] titleArray) { this.titleArray = titleArray; }

    public String[] getStreamArray() { return streamArray; }
    public void setStreamArray(String[] streamArray) { this.streamArray = streamArray; }

    public String[] getPicArray() { return picArray; }
    public void setPicArray(String[] picArray) { this.picArray = picArray; }

    /**
     * The station list JSON the grid was filled from.
     */
    public JSONArray getRadioArray() { return radioArray; }
    public void setRadioArray(JSONArray radioArray) { this.radioArray = radioArray; }

    public int getSelectionIndex() { return selectionIndex; }
    public void setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }

    public void setRadioIndex(int radioIndex) { this.radioIndex = radioIndex; }

    public boolean getFirstLoad() { return firstLoad; }
    public void setFirstLoad(boolean firstLoad) { this.firstLoad = firstLoad; }

    /**
     * Directory checked for the cached station list; null until something sets it.
     */
    public String getSaveFileDir() { return saveFileDir; }

    public String getCurrentTitle() { return currentTitle; }
    public void setCurrentTitle(String currentTitle) { this.currentTitle = currentTitle; }

    public String getCurrentImage() { return currentImage; }
    public void setCurrentImage(String currentImage) { this.currentImage = currentImage; }
}

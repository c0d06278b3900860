/*
 * Holds app-wide music-feed state in one eagerly created singleton that screens fill through
 * setters and read back through getInstance, so every caller shares the same fields with no
 * locking. It keeps the chosen account type for browsing and for the player, per-source track
 * arrays, selection and track indices, and lazily created keyed maps of arrays, feed lists and
 * page numbers. It also builds the request URLs for each source from stored user values and keeps
 * a bitmap cache capped at 150 entries. shouldUpdateHeader uses a SharedPreferences date to decide
 * on a header refresh, and loginSoundCloud must create the ApiWrapper before preformRequest or
 * preformStreamResolve are called.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Stream;
import com.soundcloud.api.Token;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class FeedAccount {


    /**
     * Source kinds a screen or the player can be set to; they are held in two separate fields,
     * acctType and acctTypePlayer, so one can change without the other.
     */
    public enum AccountType {
        AT_SOUNDCLOUD,
        AT_BLOGTALK,
        AT_MUSICFEED,
        AT_LISTENLIVE,
        AT_MUSICFEED2,
        AT_MIXCLOUD,
        AT_AUDIOMACK,
        AT_AUDIOMACK2,
        AT_AUDIOMACK3,
        AT_AUDIOMACK4,
        AT_AUDIOMACK5,
        AT_AUDIOMACK_DICT,
        AT_JSONFEED
    }

    /**
     * Static and shared by every caller; the setter maps null to an empty string, so getHeaderDate
     * never returns null.
     */
    private static String sHeaderDate = "";
    public static String getHeaderDate() { return sHeaderDate; }
    public static void setHeaderDate(String strDate)
    {
        if (strDate != null)
            sHeaderDate = strDate;
        else
            sHeaderDate = "";
    }

    private static String sHeaderURL = "";
    public static String getHeaderURL() { return sHeaderURL; }
    /**
     * Same null-to-empty rule as setHeaderDate, so getHeaderURL never returns null.
     */
    public static void setHeaderURL(String strURL)
    {
        if (strURL != null)
            sHeaderURL = strURL;
        else
            sHeaderURL = "";
    }


    /**
     * bv_userid and bv_username are joined with a hyphen in podcastsJSONURL and refreshHeaderURL;
     * with userid "12" and username "jo" the podcasts URL ends in "/12-jo.json".
     */
    private String bv_userid = "";
    private String bv_username = "";
    private String audiomack = "";
    private String audiomack2 = "";
    private String audiomack3 = "";
    private String audiomack4 = "";
    private String audiomack5 = "";
    /**
     * Starts empty until setScTrackListURL is called; getSoundCloudURL places it inside the
     * resolve query.
     */
    private String scTrackListURL = "";
    /**
     * Defaults for the list URLs, which setMcTrackListURL and setAmTrackListURL can replace.
     */
    private String mcTrackListURL = "https://api.mixcloud.com";
    private String amTrackListURL = "https://www.audiomack.com/v1/";
    private String strJsonKey;
    private String nextHrefSoundCloud;
    private String strJsonKeyPlayer;
    /**
     * The page number is inserted as given with no range check; uid "abc" and page 2 end in
     * "/artist/abc/uploads/page/2".
     */
    public String getAudioMackTracksURL(String uid, int intPage)
    {
        return "https://api.audiomack.com/v1/artist/" + uid + "/uploads/page/" + intPage;
    }

    public String getAudioMackPlayURL(String uid)
    {
        return "https://api.audiomack.com/v1/music/" + uid + "/play";
    }
    public String podcastsJSONURL()
    {
        return "https://www.feedhost.example/xml/podcasts/" + bv_userid + "-" + bv_username + ".json";
    }
    /**
     * The URL is built from the stored scTrackListURL; a stored value X gives
     * "resolve?url=X/tracks".
     */
    public String getSoundCloudURL(String uid)
    {
        return "https://api.soundcloud.com/resolve?url=" + scTrackListURL + "/tracks";
    }

    /**
     * With limit "50" and uid "7" this gives "/users/7/tracks?linked_partitioning=true&limit=50".
     */
    public String getSoundCloudTracksURL(String limit, String uid)
    {
        return "https://api.soundcloud.com/users/" + uid + "/tracks?linked_partitioning=true&limit=" + limit;
    }

    /**
     * selectionIndex starts at -1, while selectionIndexPlayer starts at Java's default of 0, so
     * the two differ before either setter runs.
     */
    private int selectionIndexPlayer;
    private int selectionIndex = -1;

    /**
     * Created when the class loads; with the private constructor this stays the only instance, so
     * all state below is shared.
     */
    private static FeedAccount ourInstance = new FeedAccount();
    public static FeedAccount getInstance() {
        return ourInstance;
    }

    /**
     * Stays null until loginSoundCloud runs; preformResolve checks for null and returns 0, but
     * preformRequest and preformStreamResolve use it directly, so they need login first.
     */
    private ApiWrapper wrapper = null;
    private Token scToken = null;

    private AccountType acctType = null;
    private AccountType acctTypePlayer = null;

    /**
     * Values loginSoundCloud passes to wrapper.login unless setUsername and setPassword replace
     * them first.
     */
    private String username = "demo_user";
    private String email = "user@mail.example";
    private String password = "YOUR_PASSWORD";

    /**
     * LinkedHashMap iterates in insertion order, so its first key is the earliest inserted;
     * putting an existing key again does not move it.
     */
    private LinkedHashMap<String,Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>();
    public void cacheImage(String strKey, Bitmap bImage)
    {
        imageCacheMap.put(strKey, bImage);
        // Drop the oldest cached image once the cache grows past its limit
        if (imageCacheMap.size() > 150)
        {
            try
            {
                // Takes the earliest-inserted key by copying every key into an array; on the 151st
                // distinct key exactly one entry goes, keeping the map at 150. An image re-cached
                // under the same key keeps its old position and can still be dropped first.
                String strFirstImage = (String)imageCacheMap.keySet().toArray()[0];
                Log.i("FeedAccount", "Remove Image from Hashmap (Memory Management): " + strFirstImage);
                imageCacheMap.remove(strFirstImage);
            }
            catch (Exception e)
            {e.printStackTrace();}
        }
    }
    /**
     * Returns null for keys never cached or already evicted.
     */
    public Bitmap getImage(String strKey)
    {
        return imageCacheMap.get(strKey);
    }

    private String feedTitle;
    private String feedImageURL;
    private String feedURL = null;
    private List<Map<String, String>> feedItems;
    private String feedURL2;
    private List<Map<String, String>> feedItems2;
    /**
     * One array per source, replaced wholesale by its setter; nothing here copies or merges them.
     */
    private JSONArray scTrackArray, mcTrackArray, amTrackArray, amTrackArray2
            , amTrackArray3, amTrackArray4, amTrackArray5, podcastsArray;
    private int podcastsIndex;
    /**
     * dJsonArray, dFeedArray and dPageArray are created on their first put, so their getters check
     * for null and return null, or page 1 for pages.
     */
    private Map<String, JSONArray> dJsonArray;
    private List<Map<String, String>> btItemArray;
    private int trackIndex = 1;
    private int trackLength;
    private String saveFileDir;

    private Map<String, List<Map<String, String>>> dFeedArray;
    private Map<String, Integer> dPageArray;

    private FeedAccount()
    {
    }

    /**
     * With userid "12" and username "jo" this ends in "/xml/blogs/12-jo.xml".
     */
    public String refreshHeaderURL()
    {
        return  "https://www.feedhost.example/xml/blogs/" + bv_userid + "-" + bv_username + ".xml";
    }
    /**
     * Returns true on the first call, storing strCacheString as the baseline; after that it
     * returns true only when strCacheString parses to a strictly later date than the stored one.
     * Only the first call writes the preference.
     */
    public boolean shouldUpdateHeader(Context cActivity, String strCacheString) throws ParseException {
        SharedPreferences prefs = cActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String stringDate = prefs.getString("lastheaderupdatemusic", "none");

        // The "none" default means the key has never been written.
        if (stringDate.equalsIgnoreCase("none")) {
            try {
                SharedPreferences ersPrefs = cActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor ersEditor = ersPrefs.edit();
                ersEditor.putString("lastheaderupdatemusic", strCacheString);
                // apply writes in the background; true is returned even if saving threw.
                ersEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else {
            // A date-only M/d/yyyy string is at most 2+1+2+1+4 = 10 characters, so anything longer
            // is parsed with the time pattern.
            SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
            // Non-lenient parsing throws on out-of-range fields instead of rolling them over into
            // the next month or day.
            formatter.setLenient(false);
            SimpleDateFormat formatter2 = new SimpleDateFormat("M/d/yyyy", Locale.US);
            formatter2.setLenient(false);
            Date oldDate, newDate;
            Log.v(getClass().getSimpleName(), "Compare Dates.  Stored = " + stringDate + ". New = " + strCacheString);
            try {
                oldDate = stringDate.length() > 10 ? formatter.parse(stringDate) : formatter2.parse(stringDate);
                newDate = strCacheString.length() > 10 ? formatter.parse(strCacheString) : formatter2.parse(strCacheString);

                // Equal dates fall through to false, so the same string twice never triggers an
                // update.
                if (newDate.after(oldDate))
                    return true;
            } catch (ParseException e) {
                // A malformed stored or new string is logged and the method returns false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads client ID and secret with CommonFunctions.getAPIKey, then logs in with the stored
     * username and password. If login throws, the new wrapper is kept but scToken keeps its
     * earlier value.
     */
    public void loginSoundCloud(Activity activity) throws java.io.IOException
    {
        String clientID = CommonFunctions.getAPIKey(activity, "CLIENT_ID_SC");
        String secret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_SC");
        wrapper = new ApiWrapper(clientID, secret, null, null);
        scToken = wrapper.login(username, password);
    }

    /**
     * Returns the formatted JSON body on status 200 and null on any other status; a read failure
     * after 200 is logged and returns an empty string, so callers can see both null and "".
     */
    public String preformRequest(String stringURL) throws java.io.IOException {
        HttpResponse tmp = wrapper.get(Request.to(stringURL));
        if (tmp.getStatusLine().getStatusCode() == 200) {
            String s = "";
            try {
                s=Http.getString(tmp);
                s=Http.formatJSON(s);
            } catch (java.io.IOException e) { e.printStackTrace(); }
            return s; } else {
            return null; }
    }

    /**
     * Returns 0 when no wrapper exists, so 0 also stands for not logged in.
     */
    public long preformResolve(String stringURL) throws java.io.IOException
    {
        if (wrapper != null)
            return wrapper.resolve(stringURL);
        else
            return 0;
    }

    public Stream preformStreamResolve(String strStreamURL) throws java.io.IOException
    {
        return wrapper.resolveStreamUrl(strStreamURL,false);
    }

    /**
     * libID "123" gives "/tracks/123/streams"; GetSoundCloudStreamTask requests this URL.
     */
    public String getSoundCloudPlayURL(String libID){ return "https://api.soundcloud.com/tracks/" + libID + "/streams"; }

    public String getSaveFileDir() {
        return saveFileDir;
    }

    public AccountType getAcctType() {
        return acctType;
    }

    public AccountType getAcctTypePlayer() {
        return acctTypePlayer;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getFeedTitle() {
        return feedTitle;
    }

    public String getFeedImageURL() { return feedImageURL; }

    public String getFeedURL() {
        return feedURL;
    }

    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }

    public String getFeedURL2() {
        return feedURL2;
    }

    public List<Map<String, String>> getFeedItems2() {
        return feedItems2;
    }

    public Token getScToken(){ return scToken; }


    public int getSelectionIndex() {
        return selectionIndex;
    }

    public int getSelectionIndexPlayer() { return selectionIndexPlayer; }

    public JSONArray getScTrackArray(){ return scTrackArray; }

    public JSONArray getMcTrackArray(){ return mcTrackArray; }

    public JSONArray getAmTrackArray(){ return amTrackArray; }

    public JSONArray getAmTrackArray2(){ return amTrackArray2; }

    public JSONArray getAmTrackArray3(){ return amTrackArray3; }

    public JSONArray getAmTrackArray4(){ return amTrackArray4; }

    public JSONArray getAmTrackArray5(){ return amTrackArray5; }

    public JSONArray getPodcastsArray(){ return podcastsArray; }


    public int getPodcastsIndex() {
        return podcastsIndex;
    }

    public List<Map<String, String>> getBtItemArray() {
        return btItemArray;
    }

    public String getScTrackListURL(){ return scTrackListURL; }
    public String getMcTrackListURL(){ return mcTrackListURL; }
    public String getAmTrackListURL(){ return amTrackListURL; }

    public String getAudiomack() { return audiomack; }
    public String getAudiomack2() { return audiomack2; }
    public String getAudiomack3() { return audiomack3; }
    public String getAudiomack4() { return audiomack4; }
    public String getAudiomack5() { return audiomack5; }

    public int getTrackIndex(){ return trackIndex; }

    public int getTrackLength() {
        return trackLength;
    }

    public String getJsonKey(){ return strJsonKey; }
    public String getJsonKeyPlayer(){ return strJsonKeyPlayer; }

    public String getNextHrefSoundCloud(){ return nextHrefSoundCloud; }

    /**
     * Returns null for a null or empty key, when no map exists yet, or for an unknown key.
     */
    public JSONArray getAmTrackArrayDict(String key){ return (dJsonArray != null && key != null && !key.equalsIgnoreCase("")) ? dJsonArray.get(key) : null; }

    public List<Map<String, String>> getFeedArrayDict(String key){ return (dFeedArray != null && key != null && !key.equalsIgnoreCase("")) ? dFeedArray.get(key) : null; }
    /**
     * Falls back to 1 for a null or empty key, a missing map or an unknown key; the extra get
     * check avoids unboxing a null Integer.
     */
    public int getPageForDict(String key){ int iPage = 1; try {iPage = (dPageArray != null && key != null && !key.equalsIgnoreCase("") && dPageArray.get(key) != null) ? dPageArray.get(key) : 1;} catch (Exception ex) {ex.printStackTrace();} return iPage;}

    public void setSaveFileDir(String saveFileDir) { this.saveFileDir = saveFileDir; }

    public void setAcctType(AccountType acctType) {
        this.acctType = acctType;
    }

    public void setAcctTypePlayer(AccountType acctTypePlayer) {
        this.acctTypePlayer = acctTypePlayer;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFeedTitle(String feedTitle) {
        this.feedTitle = feedTitle;
    }

    public void setFeedImageURL(String feedImageURL) {
        this.feedImageURL = feedImageURL;
    }

    public void setFeedURL(String feedURL) {
        this.feedURL = feedURL;
    }

    public void setFeedItems(List<Map<String, String>> feedItems) {
        this.feedItems = feedItems;
    }

    public void setFeedURL2(String feedURL2) {
        this.feedURL2 = feedURL2;
    }

    public void setFeedItems2(List<Map<String, String>> feedItems2) {
        this.feedItems2 = feedItems2;
    }

    public void setSelectionIndex(int index) {
        this.selectionIndex = index;
    }

    public void setSelectionIndexPlayer(int selectionIndex) { this.selectionIndexPlayer = selectionIndex; }

    public void setScTrackArray(JSONArray scTrackArray){ this.scTrackArray = scTrackArray; }

    public void setMcTrackArray(JSONArray mcTrackArray){ this.mcTrackArray = mcTrackArray; }

    public void setAmTrackArray(JSONArray amTrackArray){ this.amTrackArray = amTrackArray; }

    public void setAmTrackArray2(JSONArray amTrackArray2){ this.amTrackArray2 = amTrackArray2; }

    public void setAmTrackArray3(JSONArray amTrackArray3){ this.amTrackArray3 = amTrackArray3; }

    public void setAmTrackArray4(JSONArray amTrackArray4){ this.amTrackArray4 = amTrackArray4; }

    public void setAmTrackArray5(JSONArray amTrackArray5){ this.amTrackArray5 = amTrackArray5; }

    public void setPodcastsArray(JSONArray podcastsArray){ this.podcastsArray = podcastsArray; }

    public void setPodcastsIndex(int podcastsIndex) {
        this.podcastsIndex = podcastsIndex;
    }

    public void setScTrackListURL(String scTrackListURL){ this.scTrackListURL = scTrackListURL; }

    public void setMcTrackListURL(String mcTrackListURL){ this.mcTrackListURL = mcTrackListURL; }

    public void setAmTrackListURL(String amTrackListURL){ this.amTrackListURL = amTrackListURL; }

    public void setAudioMack(String audiomack) { this.audiomack = audiomack; }
    public void setAudioMack2(String audiomack2) { this.audiomack2 = audiomack2; }
    public void setAudioMack3(String audiomack3) { this.audiomack3 = audiomack3; }
    public void setAudioMack4(String audiomack4) { this.audiomack4 = audiomack4; }
    public void setAudioMack5(String audiomack5) { this.audiomack5 = audiomack5; }

    public void setBVUserID(String subscribeUserId){ this.bv_userid = subscribeUserId; }
    public void setBVUsername(String subscribeUsername){ this.bv_username = subscribeUsername; }

    public void setTrackIndex(int trackIndex){ this.trackIndex = trackIndex; }

    public void setTrackLength(int trackLength) {
        this.trackLength = trackLength;
    }

    public void setJsonKey(String strKey){ this.strJsonKey = strKey; }
    public void setJsonKeyPlayer(String strKey) { this.strJsonKeyPlayer = strKey; }

    public void setNextHrefSoundCloud(String strNextHrefSC) { this.nextHrefSoundCloud = strNextHrefSC; }

    /**
     * Null or empty keys are ignored without error, matching the getter, which returns null for
     * them; a null value is stored as given.
     */
    public void setAmTrackArrayDict(String key, JSONArray value){
        if (key != null && !key.equalsIgnoreCase("")) {
            if (dJsonArray == null)
                dJsonArray = new HashMap<String, JSONArray>();
            dJsonArray.put(key, value);
        }
    }

    /**
     * Same key rule and lazy map creation as setAmTrackArrayDict.
     */
    public void setFeedArrayDict(String key, List<Map<String, String>> value){
        if (key != null && !key.equalsIgnoreCase("")){
            if (dFeedArray == null)
                dFeedArray = new HashMap<String, List<Map<String, String>>>();
            dFeedArray.put(key, value);
        }
    }

    /**
     * Same key rule; a page stored here is what getPageForDict returns in place of its default of
     * 1.
     */
    public void setPageForDict(String key, int value){
        if (key != null && !key.equalsIgnoreCase("")){
            if (dPageArray == null)
                dPageArray = new HashMap<String, Integer>();
            dPageArray.put(key, value);
        }
    }
}

/*
 * Downloads an XML feed on a worker thread, caches the raw text in the private file blogs.xml, and
 * parses it into one string map per item plus a map of channel-level values. The list goes to the
 * delegate on the main thread. Channel values are written into the default SharedPreferences and
 * into the header setters of the photo, video, radio and music FeedAccount classes. A changed
 * splash URL starts a download service or shows a settings dialog. bRefreshing is the only state
 * shared between calls: doInBackground sets it before calling parseXML, which reads it and then
 * clears it.
 */
package com.lorrolor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorrolor.music.MusicListingHelper;
import com.lorrolor.util.async.DownloadSplashImageService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Silences warnings for the deprecated AsyncTask and android.preference.PreferenceManager APIs
 * used throughout the class.
 */
@SuppressWarnings("deprecation")
public class RetrieveBlogsXML extends AsyncTask<String, Void, List<Map<String,String>>> {

    /**
     * Used for both the connect and the read timeout, converted to milliseconds (20 becomes
     * 20000).
     */
    public static final int timeoutSeconds = 20;
    /**
     * Opened with MODE_PRIVATE, so each successful download replaces the previous contents of this
     * app-private file.
     */
    public static final String cacheFilename = "blogs.xml";

    private Activity activity;
    /**
     * Null or empty keeps every titled item; otherwise an item is kept only when its categoryid
     * text equals this value, ignoring case.
     */
    private String strCategoryID;
    /**
     * Only the three-argument constructor sets this; without it, onPostExecute discards the
     * result.
     */
    private RetrieveBlogsXMLDelegate delegate;
    /**
     * True only between a successful download plus cache write and the end of parseXML, where it
     * gates OWNER_LINKS_LABEL. A direct call to parseXML therefore leaves that label as it was.
     */
    private boolean bRefreshing = false;

    public RetrieveBlogsXML(Activity activity, String strCategoryID) {
        this.activity = activity;
        this.strCategoryID =  strCategoryID;
    }

    /**
     * Leaves strCategoryID and delegate null, so no filtering happens and no callback runs, but
     * parseXML still writes the preferences.
     */
    public RetrieveBlogsXML(Activity activity) {
        this.activity = activity;
    }

    public RetrieveBlogsXML(Activity activity, RetrieveBlogsXMLDelegate delegate, String strCategoryID) {
        this.activity = activity;
        this.strCategoryID =  strCategoryID;
        this.delegate = delegate;
    }

    /**
     * Returns null when the activity is null, the URL is empty, or anything in the try block
     * fails, including OutOfMemoryError. Otherwise it returns whatever parseXML produced.
     */
    @Override
    protected List<Map<String,String>> doInBackground(String... params) {

        // Stop here if Context is null
        if(activity == null) return null;

        String strUrl = null;
        // A non-empty first argument takes priority, and null or "" falls back to the stored URL.
        // Callers must pass at least one argument, because params[0] is read unconditionally.
        if(params[0] != null && !params[0].equalsIgnoreCase("")){
            strUrl = params[0];
        }else{
            // Default URL
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The empty default lets the check below stop before any connection is opened.
            strUrl = sharedPrefs.getString("URL_GETBLOGS", "");
        }

        Log.v(this.getClass().getSimpleName(), "Blogs RSS URL:" + strUrl);

        // Returning null here still reaches onPostExecute, so the delegate receives null.
        if (strUrl.equalsIgnoreCase(""))
            return null;

        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        List<Map<String,String>> returnXMLData = null;
        try {
            URLConnection conn = new URL(strUrl).openConnection();
            conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            inputStream = conn.getInputStream();
            // No charset is given, so the platform default is used (UTF-8 on Android), and the
            // same default applies to getBytes when caching.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // Read response data line by line
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so one newline is added back per line; CRLF
                // input is stored as LF, and the text always ends with a newline.
                builder.append(line + "\n");
            }
            reader.close();

            // The text is cached before parsing, so a response that then fails to parse still
            // replaces blogs.xml.
            String strData = builder.toString();

            if (activity != null) {
                // Cache data
                outputStream = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                outputStream.write(strData.getBytes());
                // The finally block closes this stream a second time, which does nothing on an
                // already closed FileOutputStream.
                outputStream.close();

                // Must be set before parseXML, because that is where the flag is read and cleared.
                bRefreshing = true;

                // XmlPullParserException, IOException and a NumberFormatException from a
                // non-numeric blogid all propagate to the catch below, leaving the result null.
                returnXMLData = parseXML(strData);
            }

        } catch(OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep
            // the task from crashing while the whole response is held in memory.
            Log.e(this.getClass().getSimpleName(), "OutofMemoryError");
            e.printStackTrace();
        } catch(Exception e) {
            // Network errors, timeouts, file errors and parse errors all land here and only print
            // a stack trace.
            e.printStackTrace();
        }finally {
            // always close an input stream
            if (inputStream != null)
            {
                try {
                    // On success reader.close() has already closed this stream; this close covers
                    // the paths that threw before reaching it.
                    inputStream.close();
                } catch (IOException e0) {
                    e0.printStackTrace();
                }
            }

            if (outputStream != null)
            {
                try {
                    outputStream.close();
                } catch (IOException e0) {
                    e0.printStackTrace();
                }
            }
        }

        return returnXMLData;
    }

    @Override
    protected void onPostExecute(List<Map<String,String>> blogListXML) {
        // Runs on the main thread after doInBackground; the delegate must handle a null list.
        if (delegate != null)
            delegate.finishedBlogsXML(blogListXML);
    }

    public interface RetrieveBlogsXMLDelegate {
        void finishedBlogsXML(List<Map<String,String>> blogListXML);
    }

   /**
    * Walks the parser events once, in document order. Inside an item, child text is keyed by tag
    * name and attributes by "tag:attr". Outside items, the first text seen for each tag name goes
    * to the channel map. Returns the titled items that match the category, then applies channel
    * values to preferences and headers. Malformed XML throws before any preference is written.
    */
   public List<Map<String,String>> parseXML(String strXML) throws XmlPullParserException, IOException {
       XmlPullParserFactory pullParserFactory;
       XmlPullParser parser = null;

       pullParserFactory = XmlPullParserFactory.newInstance();
       parser = pullParserFactory.newPullParser();
       // With namespace processing off, getName returns prefixed names literally, for example
       // "media:content", and attributes are looked up by their raw names.
       parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
       parser.setInput(new StringReader(strXML));

       // The first event is START_DOCUMENT, so the first pass through the switch creates the list
       // and the channel map.
       int eventType = parser.getEventType();
       // Holds the name from the previous event; after a TEXT event it becomes null, because
       // getName returns null for text.
       String previousTag = "";
       String tag = "";
       String text = null;

       List<Map<String,String>> listBlogsXML = null;
       Map<String,String> blogXMLData = null;

       Map<String, String> mapChannelXML = null;
       int latestBlogId = 0;

       while (eventType != XmlPullParser.END_DOCUMENT) {
           // For START_TAG and END_TAG this is the element name; for TEXT, including CDATA
           // reported by next(), it is null.
           tag = parser.getName();

           switch (eventType) {
               case XmlPullParser.START_DOCUMENT:
                   // Initialize the list and channel objects
                   listBlogsXML = new ArrayList<Map<String,String>>();
                   mapChannelXML = new HashMap<String, String>();
                   break;
               case XmlPullParser.START_TAG:

                   // Attributes of a tag inside an item are keyed by the current tag as well.
                   // Outside an item, attributes are keyed by the current tag, e.g. <photosheader
                   // lastupdate="x"> becomes "photosheader:lastupdate".
                   if(blogXMLData != null) {
                       // Put the parsed node into HashMap
                       for(int i=0; i<parser.getAttributeCount(); i++) {
                           String attributeName = parser.getAttributeName(i);
                           String attributeValue = parser.getAttributeValue(null, attributeName);

                           // For example, <enclosure url="x"> inside an item stores
                           // "enclosure:url" = "x".
                           blogXMLData.put(tag + ":" + attributeName, attributeValue);
                       }
                   }
                   else
                   {
                       // Put the channel attributes into HashMap
                       for(int i=0; i<parser.getAttributeCount(); i++) {
                           String attributeName = parser.getAttributeName(i);
                           String attributeValue = parser.getAttributeValue(null, attributeName);

                           if (mapChannelXML != null) {
                               // The <item> tag's own attributes also land here as "item:attr",
                               // because the item map is only created after this loop.
                               mapChannelXML.put(tag + ":" + attributeName, attributeValue);
                           }
                       }
                   }

                   // A nested <item> does not start a new map; the first closing </item> ends the
                   // current one.
                   if (tag.equalsIgnoreCase("item") && blogXMLData == null) {
                       blogXMLData = new HashMap<String,String>();
                   }
                   break;
               case XmlPullParser.TEXT:
                   text = parser.getText();

                   // Within one item a later text for the same tag name overwrites the earlier
                   // one, and whitespace-only text is skipped.
                   if(blogXMLData != null && previousTag != null && !parser.isWhitespace()) {
                       // Put the parsed node into HashMap
                       blogXMLData.put(previousTag, text);
                   }

                    if(blogXMLData == null)
                    {
                        try {
                            // First value wins: in a channel <title>A</title> followed by
                            // <image><title>B</title>, "title" stays "A".
                            if(mapChannelXML != null && mapChannelXML.get(previousTag) == null && !parser.isWhitespace())
                                mapChannelXML.put(previousTag, text);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                   break;
               case XmlPullParser.END_TAG:

                   if (tag.equalsIgnoreCase("item") && blogXMLData != null) {

                       // Title matching is by exact key "title"; an item with no or empty title is
                       // dropped entirely.
                       String strTitle =  blogXMLData.get("title");
                       // Only add the item if a title tag was included.
                       if (listBlogsXML != null && strTitle != null && !strTitle.equalsIgnoreCase("")) {

                           // Latest Blog
                           if (latestBlogId == 0) {
                               // Taken from the first titled item that has a blogid, before the
                               // category filter, so it can come from an item that is then
                               // filtered out. A blogid of 0 lets a later item supply the value.
                               String blogid = blogXMLData.get("blogid");
                               if (blogid != null)
                                   latestBlogId = Integer.parseInt(blogid);
                           }

                           // Filter by CategoryID
                           String strCategoryID = blogXMLData.get("categoryid");
                           // When the filter is set, an item without categoryid is excluded, since
                           // equalsIgnoreCase(null) is false.
                           if (this.strCategoryID == null || this.strCategoryID.equalsIgnoreCase("") || this.strCategoryID.equalsIgnoreCase(strCategoryID))
                               listBlogsXML.add(blogXMLData);
                       }
                       // Clearing the map sends following text and attributes back to the channel
                       // map.
                       blogXMLData = null;
                   }

           }
           eventType = parser.next();
           // Updated after next(), so the following iteration sees the name from the event just
           // handled.
           previousTag = tag;
       }

       // Returns null without writing any preferences only if no START_DOCUMENT event created the
       // map.
       if (mapChannelXML == null)
           return null;

       SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
       sharedPrefs.getString("OWNER_GA", "");

       // Get ready to put new settings being sent from server
       SharedPreferences.Editor editor = sharedPrefs.edit();
       // A missing tag yields null, and putString with null removes that key, so settings absent
       // from the feed are cleared. Map keys are case-sensitive, unlike the "item" tag check.
       editor.putString("BLOG_TITLE", mapChannelXML.get("title"));
       editor.putString("OWNER_DESCRIPTION", mapChannelXML.get("description"));
       editor.putString("OWNER_EMAIL", mapChannelXML.get("email"));
       editor.putString("OWNER_SITE", mapChannelXML.get("website"));
       editor.putString("OWNER_TWITTER", mapChannelXML.get("twitter"));
       editor.putString("OWNER_FACEBOOK", mapChannelXML.get("facebook"));
       editor.putString("OWNER_YOUTUBE", mapChannelXML.get("youtube"));
       editor.putString("OWNER_INSTAGRAM", mapChannelXML.get("instagram"));
       editor.putString("OWNER_BLOGTALK", mapChannelXML.get("blogtalkradio"));
       editor.putString("OWNER_SOUNDCLOUD", mapChannelXML.get("soundcloud"));
       editor.putString("OWNER_SOUNDCLOUD_ID", mapChannelXML.get("soundcloudid"));
       editor.putString("OWNER_MUSICFEED", mapChannelXML.get("musicfeed"));
       editor.putString("OWNER_MIXCLOUD", mapChannelXML.get("mixcloud"));
       editor.putString("OWNER_AUDIOSOURCE", mapChannelXML.get("audiosource"));
       editor.putString("OWNER_SECONDMUSICTABTYPE", MusicListingHelper.TranslateAudioSourceToString(mapChannelXML.get("SecondMusicTabType")));
       editor.putString("OWNER_VIMEO", mapChannelXML.get("vimeo"));
       editor.putString("OWNER_FLICKR", mapChannelXML.get("flickr"));
       editor.putString("OWNER_AUDIOSTREAM", mapChannelXML.get("audiostream"));
       editor.putString("OWNER_AUDIOSTREAMNAME", mapChannelXML.get("audiostreamname"));
       editor.putString("OWNER_PLAYLISTID", mapChannelXML.get("playlistid"));
       // Preference keys do not always mirror tag names; this one stores the apublisherid tag.
       editor.putString("AdPublisherID", mapChannelXML.get("apublisherid"));
       editor.putString("OWNER_PRIMARYCOLOR", mapChannelXML.get("primarycolor"));
       editor.putString("OWNER_SECCOLOR", mapChannelXML.get("seccolor"));
       editor.putString("OWNER_PHONE", mapChannelXML.get("phonenum"));
       editor.putString("OWNER_TEXT", mapChannelXML.get("textnum"));
       editor.putString("OWNER_BBWORLD", mapChannelXML.get("bbworld"));
       editor.putString("OWNER_AMAZON", mapChannelXML.get("amazon"));
       editor.putString("OWNER_PACKAGE", mapChannelXML.get("package"));
       editor.putString("OWNER_SHARE_LINK", mapChannelXML.get("sharelink"));
       editor.putString("OWNER_HOME_MENU_URL", mapChannelXML.get("homemenu"));
       editor.putString("OWNER_HOME_MENU_TEXT", mapChannelXML.get("homemenutext"));
       editor.putString("OWNER_GA", mapChannelXML.get("ga"));

       // Social Integration
       editor.putString("OWNER_AUDIOMACK", mapChannelXML.get("audiomack"));
       editor.putString("OWNER_PERISCOPE", mapChannelXML.get("periscope"));

       // OTA Video
       editor.putString("OWNER_VIDEO_STREAM_NAME", mapChannelXML.get("videostreamname"));
       editor.putString("OWNER_VIDEO_STREAM_LINK", mapChannelXML.get("videostreamlink"));
       editor.putString("OWNER_VIDEO_STREAM_EMBED", mapChannelXML.get("videostreamembed"));

       // Links Menu Configuration
       editor.putString("OWNER_CONTACT_LABEL", mapChannelXML.get("contactlabel"));
       editor.putString("OWNER_LIVE_EVENT", mapChannelXML.get("liveevent"));
       // The surveymonkey and surveytext values are also stored under SURVEY_MONKEY and
       // SURVEY_TEXT below.
       editor.putString("OWNER_SURVEY", mapChannelXML.get("surveymonkey"));
       editor.putString("OWNER_SURVEY_TEXT", mapChannelXML.get("surveytext"));
       editor.putString("OWNER_ANDROID_AUTO", mapChannelXML.get("androidauto"));
       editor.putString("OWNER_TV", mapChannelXML.get("tv"));
       editor.putString("SURVEY_MONKEY", mapChannelXML.get("surveymonkey"));
       editor.putString("SURVEY_TEXT", mapChannelXML.get("surveytext"));

       // MusicPlayer Update Song Image
       editor.putString("UPDATE_SONG_IMAGE", mapChannelXML.get("updatesongimage"));

       // Other Services
       editor.putString("OWNER_SPOTIFY", mapChannelXML.get("spotify"));
       editor.putString("OWNER_SPOTIFY_TEXT", mapChannelXML.get("spotifytext"));
       editor.putString("OWNER_SONG_REQUESTS", mapChannelXML.get("songrequests"));
       editor.putString("OWNER_MERCHANT_NAME", mapChannelXML.get("merchantname"));
       editor.putString("OWNER_MERCHANT_KEY", mapChannelXML.get("merchantkey"));

       // App Customization
       editor.putString("OWNER_DESIGN_BLOGS", mapChannelXML.get("designblogs"));
       editor.putString("OWNER_MINI_PLAYER", mapChannelXML.get("miniplayer"));
       editor.putString("OWNER_ALLOW_SAVED", mapChannelXML.get("saveoffline"));
       editor.putString("OWNER_ALLOW_SEARCH", mapChannelXML.get("search"));

       editor.putString("OWNER_MIXTAPE_LIST", mapChannelXML.get("mixtapetracklist"));

       editor.putString("OWNER_TWITCH", mapChannelXML.get("twitch"));

       editor.putString("OWNER_AUDIO_SOURCE_TYPE", mapChannelXML.get("audiosourcetype"));
       editor.putString("OWNER_AUDIO_SOURCE_TYPE2", mapChannelXML.get("audiosourcetype2"));
       editor.putString("OWNER_DESIGN_BLOGS", mapChannelXML.get("designblogs"));
       editor.putString("OWNER_DESIGN_MUSIC", mapChannelXML.get("designmusic"));
       editor.putString("OWNER_DESIGN_MUSIC2", mapChannelXML.get("designmusic2"));
       editor.putString("OWNER_DESIGN_VIDEOS", mapChannelXML.get("designvideos"));
       editor.putString("OWNER_DESIGN_RADIO_GRID", mapChannelXML.get("designradiogrid"));

       editor.putString("OWNER_RADIO_RECORDING", mapChannelXML.get("radiorecording"));
       editor.putString("OWNER_RADIO_RECORDING_KEY", mapChannelXML.get("radiorecordingkey"));

       editor.putString("OWNER_MUSIC_PLAYER_COLOR", mapChannelXML.get("musicplayercolor"));

       editor.putString("OWNER_SONG_REQUESTS_DESIGN", mapChannelXML.get("songrequestsdesign"));
       editor.putString("OWNER_SONG_REQUESTS_COLOR", mapChannelXML.get("songrequestscolor"));
       editor.putString("OWNER_SONG_REQUESTS_TEXT", mapChannelXML.get("songrequeststext"));

       // The int widens to long; it stays 0 when no titled item carried a blogid.
       editor.putLong("LATEST_BLOG_ID", latestBlogId);

       // Tab Customization
       editor.putString("TAB1", mapChannelXML.get("tab1"));
       editor.putString("TAB2", mapChannelXML.get("tab2"));
       editor.putString("TAB3", mapChannelXML.get("tab3"));
       editor.putString("TAB4", mapChannelXML.get("tab4"));
       editor.putString("TAB5", mapChannelXML.get("tab5"));

       editor.putString("TAB1_ICON", mapChannelXML.get("tab1_icon"));
       editor.putString("TAB2_ICON", mapChannelXML.get("tab2_icon"));
       editor.putString("TAB3_ICON", mapChannelXML.get("tab3_icon"));
       editor.putString("TAB4_ICON", mapChannelXML.get("tab4_icon"));
       editor.putString("TAB5_ICON", mapChannelXML.get("tab5_icon"));

       editor.putString("TAB_BLOGS", mapChannelXML.get("tabBlogs"));
       editor.putString("TAB_RADIO", mapChannelXML.get("tabRadio"));
       editor.putString("TAB_MUSIC", mapChannelXML.get("tabMusic"));
       editor.putString("TAB_VIDEOS", mapChannelXML.get("tabVideos"));
       editor.putString("TAB_MORE", mapChannelXML.get("tabMore"));
       editor.putString("TAB_PHOTOS", mapChannelXML.get("tabPhotos"));
       editor.putString("TAB_LIVE", mapChannelXML.get("tabLive"));
       editor.putString("TAB_ABOUT", mapChannelXML.get("tabAbout"));
       editor.putString("TAB_EVENTS", mapChannelXML.get("tabEvents"));
       editor.putString("TAB_RADIO_LIST", mapChannelXML.get("tabRadioList"));
       editor.putString("TAB_BLOGS2", mapChannelXML.get("tabBlogs2"));
       editor.putString("TAB_MUSIC2", mapChannelXML.get("tabMusic2"));
       editor.putString("SECOND_MUSIC_TAB_NAME", mapChannelXML.get("SecondMusicTabName"));

       editor.putString("TAB_MULTI_PODCASTS", mapChannelXML.get("tabMultiPodcasts"));

       // App Open and Interstitial Ad IDs
       editor.putString("AD_ID_APP_OPEN", mapChannelXML.get("apublisherid_appopen"));
       editor.putString("AD_ID_INTERSTITIAL", mapChannelXML.get("apublisherid_interstitial"));

       // Splash Image
       String splashImageUrl = mapChannelXML.get("splash");
       if(splashImageUrl == null)
           splashImageUrl = "";
       String curSplashImageUrl = sharedPrefs.getString("SPLASH_IMAGE_URL", "");
       if(splashImageUrl.equalsIgnoreCase(""))
       {
           // Clear Cached Splash Image URL
           editor.putString("SPLASH_IMAGE_URL", "");
       }
       else if(!curSplashImageUrl.equalsIgnoreCase(splashImageUrl))
       {
           // Update Cached Splash Image URL
           editor.putString("SPLASH_IMAGE_URL", mapChannelXML.get("splash"));

           if (activity != null) {
               Log.d(this.getClass().getSimpleName(), "Retrieving new splash image.");

               // The helper shares this editor and can reset SPLASH_IMAGE_URL to "" before apply,
               // so a denied permission makes the next run see a change and try again.
               downloadSplashImageWithPermissions(activity, splashImageUrl, editor, mapChannelXML);
           }
       }

       // Links label is only updated on a refresh
       if (bRefreshing)
           editor.putString("OWNER_LINKS_LABEL", mapChannelXML.get("linkslabel"));

       // Commits every put from this method and from the splash helper in one asynchronous write.
       editor.apply();

       if (activity != null) {
           // Copied into final locals so the lambda below can capture them.
           final String primaryColor = mapChannelXML.get("primarycolor");
           final String secColor = mapChannelXML.get("seccolor");
           final Activity activity2 = activity;
           // parseXML normally runs on the worker thread, so view updates are posted to the main
           // thread; when already on that thread they run immediately.
           activity.runOnUiThread(() -> {
               try
               {
                   // Update MainActivity HeaderColor
                   if(((activity2.getClass().getSimpleName().equalsIgnoreCase("MainActivity")))){
                       ((MainActivity)activity2).setHeaderColor(primaryColor, secColor);
                       ((MainActivity)activity2).supportInvalidateOptionsMenu();
                   }
                   if(((activity2.getClass().getSimpleName().equalsIgnoreCase("BlogsActivity")))){
                       ((BlogsActivity)activity2).supportInvalidateOptionsMenu();
                   }
               }
               catch(Exception e)
               {
                   e.printStackTrace();
               }
           });
       }

       // Photo Header Date
       String tempValue = mapChannelXML.get("photosheader:lastupdate");
       if(tempValue != null)
           com.lorrolor.photo.FeedAccount.setHeaderDate(tempValue);

       // Photo Header Image URL
       tempValue = mapChannelXML.get("photosheader");
       if(tempValue != null)
           com.lorrolor.photo.FeedAccount.setHeaderURL(tempValue);

       // Video Header Date
       tempValue = mapChannelXML.get("videosheader:lastupdate");
       if(tempValue != null)
           com.lorrolor.video.FeedAccount.setHeaderDate(tempValue);

       // Video Header Image URL
       tempValue = mapChannelXML.get("videosheader");
       if(tempValue != null)
           com.lorrolor.video.FeedAccount.setHeaderURL(tempValue);

       // Radio Header Date
       tempValue = mapChannelXML.get("radiophoto:lastupdate");
       if(tempValue != null)
           com.lorrolor.radio.FeedAccount.setHeaderDate(tempValue);

       // Radio Header Image URL
       tempValue = mapChannelXML.get("radiophoto");
       if(tempValue != null)
           com.lorrolor.radio.FeedAccount.setHeaderURL(tempValue);

       //Music Header Date
       tempValue = mapChannelXML.get("musicheader:lastupdate");
       // Unlike the photo, video and radio headers, the music values are passed even when null.
       com.lorrolor.music.FeedAccount.setHeaderDate(tempValue);

       // Music Header Image URL
       tempValue = mapChannelXML.get("musicheader");
       com.lorrolor.music.FeedAccount.setHeaderURL(tempValue);

       // If this is a refresh then reset it now
       bRefreshing = false;

       // May be an empty list when no item has a title or matches the category.
       return listBlogsXML;
   }

    // Starts the splash image download if write storage permission is granted
    private void downloadSplashImageWithPermissions(Activity activity, final String splashImageUrl, final SharedPreferences.Editor editor, final Map<String, String> mapChannelXML) {

        // The result is PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), compared
        // here as literals.
        int permissionCheckWriteStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheckWriteStorage == -1)
        {
            // Permission is not granted
            // Should we show an explanation?
            editor.putString("SPLASH_IMAGE_URL", "");

            // When no rationale is due, nothing else happens: no dialog is shown and no permission
            // is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed and offer to open the app settings
                final String strAppPackageName = activity.getPackageName();
                // Dialogs must be built on the main thread, and this method is reached from the
                // worker thread through parseXML.
                activity.runOnUiThread(() -> {
                    // A splash screen that has already moved on to the main screen has no window left
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Permissions Request")
                        .setMessage(activity.getResources().getString(R.string.app_name) + " saves custom splash screen image.\n\nPlease turn on this permission in Settings.")
                        .setNegativeButton("Close", null)
                        .setPositiveButton("Settings", (dialog, which) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Builds a "package:" URI for this app, which the details-settings
                            // action needs to open the right page.
                            intent.setData(Uri.fromParts("package", strAppPackageName, null));
                            activity.startActivity(intent);
                        })
                        .show();
                });
            }
        }
        else if (permissionCheckWriteStorage == 0)
        {
            // Permission has already been granted
            Intent intent = new Intent(activity, DownloadSplashImageService.class);
            // The action string and the "imageUrl" extra are what the service receives; the URL
            // passed is the non-empty new value.
            intent.setAction("DownloadSplashService:Start");
            intent.putExtra("imageUrl", splashImageUrl);
            activity.startService(intent);
        }
    }
}

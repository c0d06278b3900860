/*
 * Shows the user's saved downloads as a searchable, sortable list, and opens, plays or deletes
 * them. searchDB starts a SearchTask for downloads with the current query text and sort order. The
 * task calls back searchMusicComplete, which splits the rows into tracks and mixtapes by
 * track_type and installs a fresh SearchRowAdapter that lays them out under headings. Tapping a
 * row hands the matching array and index to a FeedAccount singleton before a player, mixtape or
 * video screen opens; a row's menu removes database rows and .mp3 files, then searches again. A
 * resource flag or the OWNER_MINI_PLAYER preference decides whether the mini player is used, and
 * each lifecycle step checks it again.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.video.YoutubeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the list's click listener, the SearchTask delegate and the search box's
 * text listener, so every callback lands on this one instance and works on its shared arrays.
 */
public class SavedActivity extends BVActivity
        implements AdapterView.OnItemClickListener, SearchTask.SearchTaskDelegate, SearchView.OnQueryTextListener{
    private SearchView searchView;
    /**
     * Saved rows whose track_type is not "1". They are rebuilt on each search result and passed to
     * the player as "savedsingles".
     */
    private JSONArray aTracks;
    /**
     * Saved rows with track_type "1". They are rebuilt together with aTracks and passed on as
     * "savedmixtapes".
     */
    private JSONArray aMixtapes;
    /**
     * Video rows, counted by the adapter and handed to the video feed when a video row is clicked.
     */
    private JSONArray aVideos;
    /**
     * Set by the first SearchRowAdapter and reused by every adapter created later.
     */
    private LayoutInflater inflater = null;
    private ListView itemsListView;
    private LoadBannerTask bannerAd;
    /**
     * ORDER BY text passed to SearchTask. It stays null until a sort option is picked, and later
     * searches keep it, including those started by typing or by onResume.
     */
    private String strOrder;
    /**
     * Menu item ids for the sort submenu, matched in onOptionsItemSelected.
     */
    private static final int SAVED_SORT_RELEASE = 1501;
    private static final int SAVED_SORT_ARTIST = 1502;
    private static final int SAVED_SORT_TITLE = 1503;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(),"Start");
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
        // Guards the equalsIgnoreCase calls below against a null preference value.
        if (ownerMiniPlayer == null) {ownerMiniPlayer = "";}

        // When the mini player is on, saved_list becomes the first child of the sliding panel
        // under the shared MAIN_LAYOUT_ID. Otherwise saved_list is the whole content view.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")){
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View topView =  layoutInflater.inflate(R.layout.saved_list, mLayout, false);
            topView.setId(BVActivity.MAIN_LAYOUT_ID);
            mLayout.addView(topView, 0);
        }else {
            setContentView(R.layout.saved_list);
        }

        // Final copy so the anonymous touch listener can reach the activity.
        final SavedActivity activity = this;

        itemsListView = (ListView)findViewById(R.id.listView);
        itemsListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // This will ensure that the soft keyboard is always removed once the listview is scrolled.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (activity != null && activity.getCurrentFocus() != null) {
                    activity.getCurrentFocus().clearFocus();
                }

                // Returning false leaves scrolling and row clicks to the list itself. performClick
                // on ACTION_UP still reports the touch as a click on the view.
                if (event.getAction() == MotionEvent.ACTION_UP) { v.performClick(); }

                return false;
            }
        });


        // get color and whether we should update it
        String primaryColor = sharedPref.getString("OWNER_PRIMARYCOLOR", "");


        // setSupportActionBar must run before getSupportActionBar, because the title and color
        // steps below depend on the bar it returns.
        Toolbar anyToolbar =  this.findViewById(R.id.toolbarCommon);

        this.setSupportActionBar(anyToolbar);
        ActionBar myActionBar = getSupportActionBar();

        myActionBar.setHomeButtonEnabled(true);
        myActionBar.setDisplayHomeAsUpEnabled(true);

        String strTitle = getResources().getString(R.string.saved_title);
        // if font is specified
        if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")){
            SpannableString s = new SpannableString(strTitle);
            s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            myActionBar.setTitle(s);
        } else {
            myActionBar.setTitle(strTitle);
        }

        // update colors
        if (primaryColor == null || primaryColor.equalsIgnoreCase("")) { primaryColor = getResources().getString(R.color.action_bar_bg_color); }
        // A stored color may come with or without a leading #. It is stripped and added back, so
        // "FF0000" and "#FF0000" both parse as "#FF0000". A value Color.parseColor cannot read
        // throws; the catch logs it, and the bar keeps its default color.
        if(!primaryColor.equalsIgnoreCase("")){
            try {
                if (!primaryColor.equalsIgnoreCase("")) {
                    primaryColor = primaryColor.replace("#", "");
                    myActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + primaryColor)));

                    // Only API 21 and up allow the status bar color to be set.
                    if (Build.VERSION.SDK_INT >= 21) { getWindow().setStatusBarColor(Color.parseColor("#" + primaryColor)); }
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        // lock screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The mini player is filled here only when the media service exists and reports an open
        // player.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                ownerMiniPlayer.equalsIgnoreCase("Y")
        ){
            initMiniPlayer();
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) { loadMiniPlayer(false, true); }
            }
        }

        // The banner task is kept in a field so the pause, resume and destroy callbacks can
        // forward to it.
        bannerAd = new LoadBannerTask(this);
        bannerAd.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) { bannerAd.onPause(); }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // Destroy the AdView.

        super.onDestroy();

        // Clearing the field keeps any later callback from touching a destroyed banner.
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (bannerAd != null) { bannerAd.onResume(); }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {ownerMiniPlayer = "";}

        // Hides a keyboard that may still be open from the search box on a previous visit.
        View view = this.getCurrentFocus();
        if (view != null){
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Reloads the list on every resume, so changes made on other screens show up. If the menu
        // has not built the SearchView yet, the search runs with an empty term.
        searchDB();

        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                ownerMiniPlayer.equalsIgnoreCase("Y")
        ){
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) { loadMiniPlayer(false, true); }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.search_menu_saved_activity, menu);

        // Get the SearchView
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Kept in a field because searchDB reads its query text.
        searchView = (SearchView) searchItem.getActionView();

        if (searchView != null){
            searchView.setQueryHint("Search My Music");
            searchView.setIconified(true);
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
        }

        // Add sort sub menu

        SubMenu sm = menu.addSubMenu(0, 1, 1, null);
        // Untitled submenu shown as the overflow icon. Its three items use the SAVED_SORT ids, and
        // onOptionsItemSelected turns each one into an ORDER BY string.
        sm.add(0, SAVED_SORT_RELEASE, 1, getString(R.string.sort_by_release));
        sm.add(0, SAVED_SORT_ARTIST, 2, getString(R.string.sort_by_artist));
        sm.add(0, SAVED_SORT_TITLE, 3, getString(R.string.sort_by_title));

        MenuItem subMenuItem = sm.getItem();
        subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    public void onStart() {
        super.onStart();
    }

    // ----------- MenuOptions --------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen after hiding the keyboard and dropping focus.
        if (item.getItemId() == android.R.id.home) {
            View view = this.getCurrentFocus();
            if (view != null){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                this.getCurrentFocus().clearFocus();
            }

            finish();
        }
        else if (item.getItemId() == SAVED_SORT_RELEASE){
            // Each sort option replaces strOrder and reloads at once, and later searches keep the
            // same order.
            strOrder = "Tracks.trackDate DESC";
            searchDB();
        }
        else if (item.getItemId() == SAVED_SORT_ARTIST){
            strOrder = "Tracks.artist ASC";
            searchDB();
        }
        else if (item.getItemId() == SAVED_SORT_TITLE){
            strOrder = "title ASC";
            searchDB();
        }

        // Returns true for every item, including items not matched above.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Here is where we are going to implement our filter logic
        Log.v(getClass().getSimpleName(), "Search: " + newText);
        // Starts a new search on each keystroke, reading the text back from searchView instead of
        // using newText.
        searchDB();
        itemsListView.setVisibility(View.VISIBLE);

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // User pressed the search button
        Log.v(getClass().getSimpleName(), "Search Clicked: " + query);

        // Returns false so the SearchView handles submit itself. The list is already current from
        // onQueryTextChange.
        return false;
    }

    /**
     * Starts an async downloads search whose results arrive in searchMusicComplete. Each call
     * starts a separate task.
     */
    private void searchDB(){
        String strSearchTerms = "";

        if (searchView != null) { strSearchTerms = searchView.getQuery().toString(); }

        SearchTask nsTask = new SearchTask(this, this, SearchTask.SearchType.ST_DOWNLOADS, strSearchTerms, 50, "", strOrder);
        nsTask.execute("");
    }

    /**
     * Delegate callback. It rebuilds both arrays from scratch, so a null result leaves an empty
     * list that shows the no-results row. Entries with track_type "1" go to aMixtapes; all others,
     * including entries with no track_type, go to aTracks, and null entries are skipped. A
     * JSONException or cast failure stops the split part-way and keeps the entries sorted so far.
     */
    public void searchMusicComplete(JSONArray arrayData, String strUrl) {
        aTracks = new JSONArray();
        aMixtapes = new JSONArray();

        if (arrayData != null){
            try {
                for (int i = 0; i < arrayData.length(); i++) {
                    if (arrayData.get(i) != null){
                        if (((JSONObject)arrayData.get(i)).has("track_type") && ((JSONObject)arrayData.get(i)).getString("track_type").equalsIgnoreCase("1"))
                            aMixtapes.put(arrayData.get(i));
                        else
                            aTracks.put(arrayData.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A new adapter also starts with an empty row-to-item map, so onItemClick only sees rows
        // rendered from this result.
        SearchRowAdapter searchAdpt = new SearchRowAdapter();
        itemsListView.setAdapter(searchAdpt);

        itemsListView.setOnItemClickListener(this);
    }

    /**
     * One-item popup anchored to the row's more button. Choosing Delete removes the item, closes
     * the popup and reloads the list. trackType "1" marks a mixtape and "0" a single.
     */
    public void showPopupMenu(final View view, final String trackId, final String trackType) {
        final String[] menuItems = {"Delete"};

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuItems));
        popup.setAnchorView(view);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setWidth(300);

        // Popup Menu Item Clicked
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                if (pos == 0) {
                    deleteItem(trackId, trackType);
                    popup.dismiss();
                    searchDB();
                }
            }
        });

        popup.show();
    }

    /**
     * Header, heading and no-results rows have no entry in the adapter's map. For them
     * getItemAtPosition returns null and the click is ignored. For other rows, the stored
     * searchType picks the screen and the stored index points into aTracks, aMixtapes or aVideos.
     */
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {ownerMiniPlayer = "";}

        Object obj = parent.getItemAtPosition(position);
        if (obj != null){
            try{
                Map  mObj = (Map) obj;
                SearchTask.SearchType searchType = (SearchTask.SearchType) mObj.get("searchType");

                // set next view
                switch (searchType) {
                    case ST_MUSIC:
                    case ST_DOWNLOADS:
                        // A single sets both the browsing selection and the player selection to
                        // "savedsingles" at the row's index; for example, the third track row
                        // gives index 2. Then the mini player loads it, or MusicPlayerActivity
                        // opens.
                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", aTracks);
                        FeedAccount.getInstance().setSelectionIndex((Integer) mObj.get("index"));
                        FeedAccount.getInstance().setJsonKey("savedsingles");

                        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
                        FeedAccount.getInstance().setSelectionIndexPlayer((Integer) mObj.get("index"));

                        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                                ownerMiniPlayer.equalsIgnoreCase("Y")
                        ){
                            loadMiniPlayer(true, false);
                        }else{
                            Intent intentMusic = new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", getResources().getString(R.string.saved_title)).putExtra("origin", this.getClass().getSimpleName());
                            this.startActivity(intentMusic);
                        }
                        break;
                    case ST_MIXTAPES:
                        // A mixtape sets only the browsing selection, under "savedmixtapes",
                        // before MixtapeActivity starts.
                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", aMixtapes);
                        FeedAccount.getInstance().setSelectionIndex((Integer) mObj.get("index"));
                        FeedAccount.getInstance().setJsonKey("savedmixtapes");

                        Intent intentMixtape = new Intent(this, MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", this.getClass().getSimpleName());
                        this.startActivity(intentMixtape);
                        break;
                    case ST_VIDEOS:
                        // Videos go through the separate video FeedAccount under the key "saved".
                        com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("saved", aVideos);
                        com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer) mObj.get("index"));
                        com.lorrolor.video.FeedAccount.getInstance().setJsonKey("saved");

                        Intent intentVideo = new Intent(this, YoutubeActivity.class);
                        this.startActivity(intentVideo);
                        break;
                }
            }catch(Exception ex){
                // Any failure in this block is logged and shown in an alert instead of ending the
                // activity. Examples are a null searchType making the switch throw, or a bad cast
                // of the stored map.
                ex.printStackTrace();

                AlertDialog.Builder alertDB= new AlertDialog.Builder(this);
                alertDB.setTitle("Error");
                alertDB.setMessage("Unable to load this item.  Please try searching again.");
                alertDB.setPositiveButton("OK", null);
                alertDB.show();
            }
        }
    }

    /**
     * Opens the app database named by the dbName resource, and the finally block closes it on
     * every path. For a mixtape ("1"), the id is a trackId: download and queue rows for each of
     * its songs are removed, then each songId still listed in Songs names an .mp3 to delete. The
     * Songs rows are not deleted here, so the SELECT after the DELETEs still finds them. For a
     * single, the id is used directly as the downloadId and as the file name.
     */
    private void deleteItem(String trackId, String trackType) {
        SQLiteDatabase database = null;
        try{
            database = this.openOrCreateDatabase(this.getResources().getString(R.string.dbName), MODE_PRIVATE, null);

            if (trackType.equalsIgnoreCase("1")){

                String query = "DELETE from Downloads WHERE downloadId in (select songId from Songs where trackId = ?);";
                Log.i(getClass().getSimpleName(), "SQL: " + query);
                database.execSQL(query, new Object[]{trackId});

                query = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";
                Log.i(getClass().getSimpleName(), "SQL: " + query);
                database.execSQL(query, new Object[]{trackId});

                query = "SELECT songId FROM Songs where trackId = ?";
                Log.i(getClass().getSimpleName(), "SQL: " + query);
                Cursor cursor = database.rawQuery(query, new String[]{trackId});

                while (cursor.moveToNext())
                {
                    String fileName = cursor.getString(0);
                    deleteMusicFile(fileName);
                }

                // Closes the cursor once every song file has been handled.
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
            }
            else{
                String query = "DELETE FROM  Downloads where downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + query);
                database.execSQL(query, new Object[]{trackId});

                query = "DELETE FROM  DownloadsQueue where downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + query);
                database.execSQL(query, new Object[]{trackId});

                deleteMusicFile(trackId);
            }
        }catch (SQLException ex){
            ex.printStackTrace();
        } catch (OutOfMemoryError oom){
            oom.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (database != null){ database.close(); }
        }
    }

    /**
     * Builds the path <public Downloads>/<package name>/<fileName>.mp3; for example, fileName
     * "123" gives 123.mp3 in the folder named after the package. A missing file is skipped, the
     * delete result is not checked, and errors are only logged.
     */
    private void deleteMusicFile(String fileName) {
        try{
            Log.i(getClass().getSimpleName(), "deleteMusicFile: " + fileName);
            File mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + this.getPackageName());
            String strFilename = mFolder.getAbsolutePath() + "/" + fileName + ".mp3";

            File mFile = new File( strFilename );
            if (mFile.exists()) {
                Log.v(getClass().getSimpleName(), "Deleted File: " + mFile.toString());
                mFile.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void refreshActivityContent() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {ownerMiniPlayer = "";}

        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ||
                ownerMiniPlayer.equalsIgnoreCase("Y")
        ){
            searchDB();
        }
    }

    /**
     * Video search results are ignored here; only searchMusicComplete feeds the list.
     */
    public void searchVideosComplete(JSONArray arrayData, String strUrl) {}

    /**
     * Row layout: a heading at 0, one row per track (or a single no-tracks row when aTracks is
     * empty), then, if mixtapes exist, a "Mixtapes/Albums" heading followed by the mixtapes.
     * getView inflates a new view for every row and never reuses convertView.
     */
    public class SearchRowAdapter extends BaseAdapter {
        /**
         * Item maps keyed by list position. They are filled only as getView renders track and
         * mixtape rows, so getItem returns null for headings and for rows not yet shown.
         */
        private SparseArray<Map<String, Object>> aObjects = new SparseArray<Map<String, Object>>();

        public SearchRowAdapter()
        {
            // set inflater
            if(inflater == null) {
                inflater = (LayoutInflater) SavedActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        public boolean areAllItemsSelectable() {
            return false;
        }
        /**
         * Worked counts: 3 tracks and 2 mixtapes give 5 items + 1 heading + 1 mixtape heading = 7.
         * 0 tracks and 2 mixtapes give 2 + 1 heading + 1 no-tracks row + 1 mixtape heading = 5. No
         * items at all gives a single no-results row.
         */
        public int getCount() {
            int ListCount = 0;

            if(aTracks != null){ListCount += aTracks.length();}
            if(aMixtapes != null){ListCount += aMixtapes.length();}
            if(aVideos != null){ListCount += aVideos.length();}

            // if rows then add header
            if(ListCount != 0){
                ListCount++;    // add one they always have a header
                // if no tracks then increase because we add a no tracks record
                if(aTracks != null){if(aTracks.length() == 0){ListCount++;}}

                // if mixtapes then increase because we add a mixtapes heading
                if(aMixtapes.length() > 0){
                    ListCount++;
                }
            }else{
                ListCount = 1;    // single no results row
            }

            return ListCount;
        }

        public Object getItem(int arg0) {
            if (aObjects != null){ return aObjects.get(arg0); }
            else { return null; }
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // When all three arrays are empty, every position shows the no-results row.
            if (aTracks == null || aTracks.length() == 0) {
                if (aMixtapes == null || aMixtapes.length() == 0) {
                    if (aVideos == null || aVideos.length() == 0) {
                        vi = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
                        return vi;
                    }
                }
            }

            // Position 0 is always the saved heading once there is any content.
            if (position == 0) {
                vi = inflater.inflate(R.layout.search_header, parent, false);
                ((TextView) vi.findViewById(R.id.listHeader)).setText(getResources().getString(R.string.savedHeading1));
                return vi;
            }

            try {
                String strImageURL = "";
                Bitmap bmImage = null;

                // rows are stored under their list position for getItem
                int rowPosition = position;
                // Steps past the heading so that position indexes the data arrays. rowPosition
                // keeps the list index used as the aObjects key.
                position -= 1;
                Map<String, Object> mObject = new HashMap<>();

                // render content from ent out of track array
                if (position < aTracks.length()) {

                    // Track rows; for example, list row 1 shows aTracks[0] and list row 3 shows
                    // aTracks[2].
                    vi = inflater.inflate(R.layout.saved_row_music, parent, false);

                    JSONObject curObj = aTracks.getJSONObject(position);

                    ((TextView) vi.findViewById(R.id.artistTextView)).setText(curObj.getString("artist"));
                    ((TextView) vi.findViewById(R.id.titleTextView)).setText(curObj.getString("title"));
                    strImageURL = curObj.getString("artwork_url");

                    // check for cached file first
                    File _albumArt = getFileStreamPath(curObj.getString("id") + ".jpg");
                    // Artwork is read first from a cached <id>.jpg in app-private storage. A
                    // decode failure or out-of-memory error is logged and leaves bmImage null.
                    if (_albumArt.exists()) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(_albumArt);
                            bmImage = BitmapFactory.decodeStream(fis);
                        } catch (OutOfMemoryError | IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // if no cached file then fetch image
                    if (bmImage == null) {
                        // If there is no cached file, the image is looked up by URL in
                        // FeedAccount; if that also yields nothing, a download starts further
                        // down.
                        bmImage = FeedAccount.getInstance().getImage(strImageURL);
                    }

                    // The stored index is the array index, not the list position, and onItemClick
                    // uses it as the selection index.
                    mObject.put("index", position);
                    mObject.put("searchType", SearchTask.SearchType.ST_DOWNLOADS);
                    aObjects.put(rowPosition, mObject);

                    final String trackId = curObj.getString("id");
                    ImageView btnShowMenu = (ImageView) vi.findViewById(R.id.moreButton);
                    btnShowMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(getClass().getSimpleName(), "Show Row Menu");
                            // "0" marks a single, so deleteItem deletes by downloadId and removes
                            // a file named after this id.
                            showPopupMenu(v, trackId, "0");
                        }
                    });
                } else {
                    // With no tracks, index 0 holds the no-tracks row, so the mixtape heading and
                    // the mixtape rows move down by one.
                    int trackAdjust = aTracks.length();
                    if (trackAdjust == 0) {
                        trackAdjust++;
                    }   // increase because we use +1 above for heading

                    // determine where we are in array
                    if (position == 0 && aTracks.length() == 0) {
                        vi = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
                        return vi;
                    } else if ((position == trackAdjust) || (aTracks.length() == 0 && position == 1)) {
                        // put up mixtape heading
                        vi = inflater.inflate(R.layout.search_header, parent, false);
                        ((TextView) vi.findViewById(R.id.listHeader)).setText("Mixtapes/Albums");
                        return vi;
                    } else if ((position > aTracks.length()) && (aMixtapes.length() > 0)) {
                        // Mixtape rows start two past the last track, just after their heading.
                        // Example with 3 tracks: list row 5 gives position 4, minus (3 + 1), which
                        // is aMixtapes[0]. With no tracks: list row 3 gives position 2, minus (1 +
                        // 1), which is also aMixtapes[0].
                        int mixtapeAdjust = aTracks.length();
                        if (mixtapeAdjust == 0) {
                            mixtapeAdjust++;
                        }   // increase because we use +1 above for heading
                        position -= (mixtapeAdjust + 1);

                        vi = inflater.inflate(R.layout.saved_row_music, parent, false);

                        JSONObject curObj = aMixtapes.getJSONObject(position);

                        ((TextView) vi.findViewById(R.id.artistTextView)).setText(curObj.getString("artist"));
                        ((TextView) vi.findViewById(R.id.titleTextView)).setText(curObj.getString("title"));

                        strImageURL = curObj.getString("artwork_url");

                        // check for cached file first
                        File _albumArt = getFileStreamPath(curObj.getString("id") + ".jpg");
                        if (_albumArt.exists()) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(_albumArt);
                                bmImage = BitmapFactory.decodeStream(fis);
                            } catch (OutOfMemoryError | IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // if no cached file then fetch image
                        if (bmImage == null) {
                            bmImage = FeedAccount.getInstance().getImage(strImageURL);
                        }

                        mObject.put("index", position);
                        // Stored as ST_MIXTAPES so onItemClick opens the mixtape screen for this
                        // row.
                        mObject.put("searchType", SearchTask.SearchType.ST_MIXTAPES);
                        aObjects.put(rowPosition, mObject);

                        final String trackId = curObj.getString("id");
                        ImageView btnShowMenu = (ImageView) vi.findViewById(R.id.moreButton);
                        btnShowMenu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(getClass().getSimpleName(), "Show Row Menu");
                                // "1" marks a mixtape, so deleteItem removes the downloads and
                                // files of every song under this trackId.
                                showPopupMenu(v, trackId, "1");
                            }
                        });
                    } else {
                        // Any position past the laid-out rows falls back to the no-results row.
                        vi = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
                        return vi;
                    }
                }

                // With an empty artwork URL the row keeps its layout's default image.
                if (strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                    ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);
                    if (bmImage != null) {
                        imageView.setImageBitmap(bmImage);
                    } else {
                        // cache image when its downloaded
                        final SearchTask.SearchType searchType = (SearchTask.SearchType) mObject.get("searchType");
                        final String strImage = strImageURL;
                        // On a miss, the image is downloaded into this row's ImageView and then
                        // cached by URL: in the music FeedAccount for music, download and mixtape
                        // rows, and in the video FeedAccount for video rows.
                        DownloadImageTask imageDownLd = new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                            @Override
                            public void imageDownloadFinished(ImageView smImage, Bitmap smBmImage) {
                                switch (searchType) {
                                    case ST_MUSIC:
                                    case ST_DOWNLOADS:
                                    case ST_MIXTAPES:
                                        FeedAccount.getInstance().cacheImage(strImage, smBmImage);
                                        break;
                                    case ST_VIDEOS:
                                        com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, smBmImage);
                                        break;
                                }
                            }
                        });

                        imageDownLd.execute(strImageURL);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // After a JSON error the row returns whatever view it had reached, with its remaining
            // fields left unfilled.
            return vi;
        }
    }
}

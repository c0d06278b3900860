/*
 * Shows one album, picked by index from a shared FeedAccount feed, as a list made of a cover row,
 * an info row and one row per song, with save, delete, share and play actions for each song and
 * for the whole album. setPageContent is the hub for all of it. It re-reads the album object and
 * fills in its "tracks" array from the local Songs table or from a remote search request. It then
 * rebuilds the saved list (Downloads) and the pending list (DownloadsQueue) and installs a new
 * adapter while keeping the scroll position. The adapter reads those two lists to pick each row's
 * icon, and every action that changes the database calls setPageContent again. While any song of
 * the album is still queued, a main-looper Handler keeps re-running setPageContent until the queue
 * for this album is empty.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click listener; onItemClick ignores positions 0 and 1, so only song rows
 * start playback.
 */
public class MixtapeActivity extends BVActivity implements AdapterView.OnItemClickListener {

    /**
     * Album currently shown, taken with optJSONObject from the feed array, so a "tracks" array
     * that loadMixtapeSongs puts on it is also seen by the element held in that array. It is null
     * until setPageContent finds an entry at selectionIndex; most actions return early or show an
     * error dialog while it is null.
     */
    private JSONObject trackObject = null;
    private ListView itemsListView;
    /**
     * Created by the first adapter built for this activity and reused by its later adapters.
     */
    private LayoutInflater inflater=null;
    /**
     * Song ids that have a row in Downloads joined to Songs for this album; loadSavedSongs
     * replaces the list on each call, so it is empty rather than stale when the album has no id.
     */
    private ArrayList<String> savedSongs;
    /**
     * Song ids still waiting in DownloadsQueue for this album; whether it is non-empty decides if
     * the periodic refresh keeps running.
     */
    private ArrayList<String> pendingSongs;
    /**
     * Filled while the adapter renders row 1: the artist first, then the title when the album has
     * one. It stays empty until that row has been drawn, and it is passed as the "btnBack" extra
     * to the player.
     */
    private String mBackButton = "";
    /**
     * Copied from FeedAccount once in onCreate, so this screen keeps showing the same album even
     * if another screen later changes the singleton's selection.
     */
    private int selectionIndex;
    /**
     * Taken from the "accttype" extra and forwarded unchanged to MusicPlayerActivity.
     */
    private String sExtraAcctType = "";
    /**
     * Created lazily on the first qualifying scroll; stays null until then, which is why the
     * lifecycle hooks test it before forwarding.
     */
    private LoadBannerTask bannerAd;
    /**
     * Built once in onCreate and shown only while loadMixtapeSongs waits for the remote track
     * list; the user can cancel it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Multiplied by 1000 in pageRunnable, giving a 5000 ms delay; setPageContent and
     * refreshActivityContent schedule with 1000 ms instead.
     */
    private final int  SECS_BETWEEN_REFRESH = 5;
    /**
     * Replaced by a new main-looper Handler each time a refresh is scheduled, and set to null in
     * onDestroy after its callbacks are removed.
     */
    private Handler mHandler;
    // Reloads the list periodically while songs are still queued for download
    private Runnable pageRunnable = new Runnable() {
        @Override
        public void run() {
            // When songs are pending, this call has already removed earlier posts and scheduled a
            // new pass after 1 s on a fresh mHandler.
            setPageContent();
            if (pendingSongs!=null && pendingSongs.size() > 0){
                // This 5 s post joins the 1 s post that setPageContent just made on the same
                // handler; the next pass removes both before scheduling again, so passes come
                // about every second while songs are pending.
                mHandler.postDelayed(pageRunnable, 1000*SECS_BETWEEN_REFRESH);
            } else {
                // The loop ends here and starts again only when setPageContent finds pending songs
                // or refreshActivityContent posts again.
                Log.d(this.getClass().getSimpleName(), "No Pending Songs so don't refresh content");
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The OWNER_MINI_PLAYER preference set to "Y" turns on the mini-player layout even when
        // the bMiniPlayer resource is off; the null guard keeps equalsIgnoreCase below from
        // throwing.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MixtapeActivity.this);
        String sBypassMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
        if (sBypassMiniPlayer == null){sBypassMiniPlayer = "";}

        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sBypassMiniPlayer.equalsIgnoreCase("Y")){
            setContentView(R.layout.view_with_mini_player);
            // In mini-player mode the list layout is inflated separately and added as the first
            // child of the sliding panel, so findViewById below still finds itemsListView inside
            // it.
            SlidingUpPanelLayout  slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listView = inflater.inflate(R.layout.mixtape_list, slidingPanel, false);
            listView.setId(BVActivity.MAIN_LAYOUT_ID);
            slidingPanel.addView(listView, 0);
        } else {
            setContentView(R.layout.mixtape_list);
        }
        // The toolbar is installed as the action bar even when it is hidden just below, so
        // getSupportActionBar still returns an object for the color and up-button calls.
        Toolbar tb = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(tb);
        if(this.getResources().getString(R.string.mixtapeRemoveToolbar).equalsIgnoreCase("Y")){
            tb.setVisibility(View.GONE);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (getIntent().getExtras() != null){
            // The title comes from the same "btnBack" extra name that this screen later forwards
            // to the player.
            setTitle(getIntent().getExtras().getString("btnBack"));
            sExtraAcctType = getIntent().getExtras().getString("accttype");
        }

        // set toolbar color
        String toolbarColor = sharedPreferences.getString("OWNER_PRIMARYCOLOR", "");
        if (toolbarColor == null || toolbarColor.equalsIgnoreCase("")){
            toolbarColor = this.getResources().getString(R.color.action_bar_bg_color);
        }
        // Color.parseColor throws IllegalArgumentException on a value it can't read; the catch
        // below then leaves the default bar and status bar colors.
        try{
            if (toolbarColor != null && toolbarColor.equalsIgnoreCase("") == false) {
                toolbarColor = toolbarColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + toolbarColor));
                actionBar.setBackgroundDrawable(colorDrawable);

                // Window.setStatusBarColor exists only from API 21, so older devices keep the
                // default status bar.
                if (Build.VERSION.SDK_INT >= 21) {
                    Window window = getWindow();
                    window.setStatusBarColor(Color.parseColor("#" + toolbarColor));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog = new ProgressDialog(MixtapeActivity.this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading...");

        itemsListView = (ListView) findViewById(R.id.itemsListView);
        // With a blurred background the dividers are removed, so the rows lie directly over the
        // blurred cover image.
        if (this.getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y")) {
            itemsListView.setDivider(null);
        }

        // Captured so the scroll listener can hand the activity to LoadBannerTask.
        final MixtapeActivity context = this;
        itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // onScroll can fire before setPageContent has installed an adapter, for example
                // when no album was found.
                if (itemsListView.getAdapter() == null)
                    //do nothing
                    return;
                if (bannerAd == null) {
                    // The banner loads once, the first time the last visible row index goes above
                    // 5; a list that shows seven or more rows at once triggers it on the first
                    // scroll callback.
                    if (itemsListView.getLastVisiblePosition() > 5) {
                        bannerAd = new LoadBannerTask(context);
                        bannerAd.execute();
                    }
                }

            }
        });

        // Must be set before setPageContent, which uses it to pick the album from the feed array.
        selectionIndex = FeedAccount.getInstance().getSelectionIndex();

        // The first pass may start a server request, in which case the list first shows only the
        // cover and info rows and is rebuilt when the response arrives.
        setPageContent();

        // ANDROID 8 - MINI PLAYER //
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sBypassMiniPlayer.equalsIgnoreCase("Y")) {
            initMiniPlayer();
            // The mini player is restored only when the shared player service exists and reports
            // that its player is open.
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                    MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        } // END ANDROID 8 - MINI PLAYER //

        // Logs a screen event with this class name and the GA_MIXTAPETRACKLIST string.
        CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), this.getString(R.string.GA_MIXTAPETRACKLIST));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the posted pageRunnable keeps a queued pass from calling setPageContent after
        // the activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(pageRunnable);
            mHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner receives lifecycle calls only after it has been created by scrolling.
        if (bannerAd != null)
            bannerAd.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null)
            bannerAd.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // music_player_menu supplies the shareButtonMenu item handled below.
        inflater.inflate(R.menu.music_player_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(this.getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
        // app icon in action bar clicked; go home
        if (item.getItemId() == android.R.id.home) {

            finish();

        }
        if (item.getItemId() == R.id.shareButtonMenu) {
            shareMixtape();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires "title", "permalink_url" and "artwork_url" on the album; if any is missing the user
     * gets a dialog instead. The share text is "artist - title", so artist "A" and title "B" give
     * "A - B".
     */
    public void shareMixtape() {

        try {
            if (trackObject != null && trackObject.has("title") && trackObject.has("permalink_url") && trackObject.has("artwork_url")) {
                String sTitle = trackObject.getString("title");

                if (trackObject.has("artist")) {
                    trackObject.getString("artist").equalsIgnoreCase("");
                }
                // A missing "artist" is read as an empty string, so the album is still shared.
                String sDesc = trackObject.optString("artist", "");

                String sShareText = sDesc + " - " + sTitle;

                Bitmap image = null;
                try {
                    if (trackObject.has("artwork_url")) {
                        // The image is looked up in the FeedAccount cache by its artwork URL and
                        // passed to ShareItem as returned.
                        image = FeedAccount.getInstance().getImage(trackObject.getString("artwork_url"));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                ShareItem mShare = new ShareItem(this);
                mShare.setArtist(sDesc);
                mShare.setSong(trackObject.getString("title"));

                mShare.Share(sShareText, trackObject.getString("permalink_url"), image);
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Share")
                        .setMessage("Unable to share this mixtape.  Please reload the page")
                        .setPositiveButton("OK", null)
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Works like shareMixtape, but the song name comes from the caller and the album's "title" is
     * not required; the link and artwork still come from the album object.
     */
    public void shareSong(String sSongName) {

        try {
            if (trackObject != null && trackObject.has("permalink_url") && trackObject.has("artwork_url")) {
                String sTitle = sSongName;

                if (trackObject.has("artist")) {
                    trackObject.getString("artist").equalsIgnoreCase("");
                }
                String sDesc = trackObject.optString("artist", "");

                String sShareText = sDesc + " - " + sTitle;

                Bitmap image = null;
                try {
                    if (trackObject.has("artwork_url")) {
                        image = FeedAccount.getInstance().getImage(trackObject.getString("artwork_url"));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                ShareItem mShare = new ShareItem(this);
                mShare.setArtist(sDesc);
                mShare.setSong(sSongName);

                mShare.Share(sShareText, trackObject.getString("permalink_url"), image);
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Share")
                        .setMessage("Unable to share this mixtape.  Please reload the page")
                        .setPositiveButton("OK", null)
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter , View v, int position, long id) {

        // Positions 0 and 1 are the cover and info rows, so position p is the track at array index
        // p-2. For example, position 2 is the first track.
        if (position >= 2) {
            try {
                // trackObject and its "tracks" array must exist here; a missing "tracks" key
                // throws JSONException, which is caught, and playback setup still goes ahead.
                JSONObject track = (JSONObject) trackObject.getJSONArray("tracks").get(position - 2);

                // For a song in savedSongs, a "downloadId" equal to its song_id is written onto
                // the shared track object before the selection is handed over.
                if (track != null && track.has("song_id") && isSongSaved(track.getString("song_id"))) {
                    track.put("downloadId", track.getString("song_id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FeedAccount.getInstance().setSelectionIndex(selectionIndex);
            // The current feed type, key and selection are copied into the *Player fields of
            // FeedAccount, which record where the played songs come from.
            FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.getInstance().getAcctType());
            FeedAccount.getInstance().setJsonKeyPlayer(FeedAccount.getInstance().getJsonKey());
            FeedAccount.getInstance().setSelectionIndexPlayer(selectionIndex);
            // The track index is 1-based: position 2 stores 1, and the same number goes out as
            // "trackNum" below.
            FeedAccount.getInstance().setTrackIndex(position - 1);

            // ANDROID 8 - MINI PLAYER //
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MixtapeActivity.this);
            String sBypassMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
            if (sBypassMiniPlayer == null) {
                sBypassMiniPlayer = "";
            }
            // The mini-player decision is re-read from preferences on each click, so a changed
            // OWNER_MINI_PLAYER value takes effect without recreating the screen.
            if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sBypassMiniPlayer.equalsIgnoreCase("Y")) {
                loadMiniPlayer(true, false);
            } else { // END ANDROID 8 - MINI PLAYER //
                Intent nextPage = new Intent(this, MusicPlayerActivity.class);
                nextPage.putExtra("accttype", sExtraAcctType);
                nextPage.putExtra("btnBack", mBackButton);
                nextPage.putExtra("origin", this.getClass().getSimpleName());
                nextPage.putExtra("trackNum", position - 1);
                startActivity(nextPage);
            }
        }
    }

    private void setPageContent() {

        Log.i(this.getClass().getSimpleName(), "setPageContent: Reload Table");
        // Each account type reads its own feed array; optJSONObject yields null for a null array
        // or an out-of-range selectionIndex. Any type not listed falls back to getScTrackArray.
        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
            final JSONArray feedArray = FeedAccount.getInstance().getAmTrackArray();
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
            final JSONArray feedArray = FeedAccount.getInstance().getAmTrackArray2();
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
            final JSONArray feedArray = FeedAccount.getInstance().getAmTrackArray3();
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
            final JSONArray feedArray = FeedAccount.getInstance().getAmTrackArray4();
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        } else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
            final JSONArray feedArray = FeedAccount.getInstance().getAmTrackArray5();
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
            final JSONArray feedArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        } else {
            final JSONArray feedArray = FeedAccount.getInstance().getScTrackArray();
            trackObject = (feedArray == null) ? null : feedArray.optJSONObject(selectionIndex);
        }

        if (trackObject == null){
            // Returning here leaves the previous adapter and any scheduled refresh unchanged.
            return;
        }

        try{
            Log.i(this.getClass().getSimpleName(), "setPageContent: Current Page (" + trackObject.getString("title") + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // loadMixtapeSongs either fills "tracks" at once from the database or starts a request
        // whose callback calls setPageContent again.
        if (!trackObject.has("tracks")) {
            loadMixtapeSongs();
        }

        // Both id lists must be rebuilt before the new adapter is made, because getView reads them
        // to choose each row's icon.
        loadSavedSongs();

        loadPendingSongs();

        if (itemsListView != null) {

            // The scroll position is saved as the first visible row and its pixel offset below the
            // top padding. For example, row 3 scrolled 40 px up gives index 3 and top -40, so the
            // periodic rebuild puts the list back where the user left it instead of jumping to the
            // top.
            int index = itemsListView.getFirstVisiblePosition();
            View v = itemsListView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - itemsListView.getPaddingTop());

            ListingRowAdapter adapter = new ListingRowAdapter(this, trackObject);
            itemsListView.setAdapter(adapter);
            // The listener is set again with each new adapter; it is always this activity.
            itemsListView.setOnItemClickListener(this);

            itemsListView.setSelectionFromTop(index, top);
        }

        // pendingSongs is never null here, because loadPendingSongs assigns a new list before any
        // early return.
        if (pendingSongs.size()>0){
            if (mHandler!=null){
                // Posts are removed from the old handler before a new one is created, so only one
                // refresh chain runs at a time.
                mHandler.removeCallbacks(pageRunnable);
            }
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(pageRunnable, 1000);
        }

    }

    private void queueDownloadAll() {
        Log.i(this.getClass().getSimpleName(), "queueDownloadAll");
        // SongDownloader receives the whole album object; the refresh that follows shows the new
        // pending icons and starts the refresh loop.
        SongDownloader downloader = new SongDownloader(this);
        downloader.queueDownload(trackObject);

        setPageContent();
    }

    private void queueDownloadSong(JSONObject track) {
        Log.i(this.getClass().getSimpleName(), "queueDownloadSong");
        // Only this one track object is queued; the page is then reloaded so its row changes to
        // the pending or downloading state.
        SongDownloader downloader = new SongDownloader(this);
        downloader.queueDownload(track);

        setPageContent();
    }

    private void loadSavedSongs(){

        // The list is reset before the checks below, so an album without an "id" leaves it empty
        // instead of holding a previous album's ids.
        savedSongs = new ArrayList<String>();

        SQLiteDatabase myDatabase = null;
        Cursor cursor = null;

        try {
            if (trackObject == null || trackObject.has("id") == false){
                return;
            }

            myDatabase = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);

            // The inner join counts only downloads whose id matches a Songs row for this album,
            // and the album id is bound as a parameter rather than pasted into the SQL.
            String downloadSQL = "SELECT downloadId FROM Downloads inner join Songs on Downloads.downloadId = Songs.songId where Songs.TrackId = ?";

            Log.i(this.getClass().getSimpleName(), "SQL: " + downloadSQL);
            cursor = myDatabase.rawQuery(downloadSQL, new String[]{trackObject.getString("id")});

            // If an exception stops the loop, the list keeps the ids read so far; the finally
            // block still closes the cursor and database.
            while(cursor.moveToNext()) {
                savedSongs.add(cursor.getString(0));
                Log.i(this.getClass().getSimpleName(), "Load Saved Song: " + cursor.getString(0));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }

            if (myDatabase != null)
                myDatabase.close();
        }
    }

    /**
     * Case-insensitive linear scan; songId must not be null, and the answer is false until
     * loadSavedSongs has found at least one id.
     */
    private boolean isSongSaved(String songId) {

        if (savedSongs != null && savedSongs.size() > 0) {
            for (int i = 0; i < savedSongs.size(); i++) {
                if (songId.equalsIgnoreCase(savedSongs.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same query shape as loadSavedSongs, but against DownloadsQueue, so it lists songs still
     * waiting to download.
     */
    private void loadPendingSongs(){

        pendingSongs = new ArrayList<String>();

        SQLiteDatabase myDatabase =null;
        Cursor cursor = null;

        try {
            if (trackObject == null || trackObject.has("id") == false){
                return;
            }

            myDatabase = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);

            String downloadSQL = "SELECT downloadId FROM DownloadsQueue inner join Songs on DownloadsQueue.downloadId = Songs.songId where Songs.TrackId = ?";

            Log.i(this.getClass().getSimpleName(), "SQL: " + downloadSQL);
            cursor = myDatabase.rawQuery(downloadSQL, new String[]{trackObject.getString("id")});

            while(cursor.moveToNext()) {
                pendingSongs.add(cursor.getString(0));
                Log.i(this.getClass().getSimpleName(), "Load Pending Song: " + cursor.getString(0));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }

            if (myDatabase != null)
                myDatabase.close();
        }
    }

    /**
     * Case-insensitive lookup in pendingSongs; false when the list is empty or not loaded.
     */
    private boolean isSongPending(String songId) {

        if (pendingSongs != null && pendingSongs.size() > 0) {
            for (int i = 0; i < pendingSongs.size(); i++) {
                if (songId.equalsIgnoreCase(pendingSongs.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isSongDownloading(String songId) {

        // Compares with the shared static CommonFunctions.strCurrentDownload; a null value there
        // makes equalsIgnoreCase return false.
        if (songId.equalsIgnoreCase(CommonFunctions.strCurrentDownload)) {
            return true;
        }

        return false;
    }

    private void deleteSong(JSONObject track){
        Log.i(this.getClass().getSimpleName(), "deleteSong");

        // A track without "song_id" can't be matched to a download, so nothing is offered.
        if (track == null || track.has("song_id") == false){
            Log.i(this.getClass().getSimpleName(), "ERROR: track is null or JSON doens't have song_id");
            return;
        }

        try{
            // Made final so the Delete button's listener can use it after this method has
            // returned.
            final String currentTrackId = track.getString("song_id");

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(MixtapeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setTitle(this.getResources().getString(R.string.dlgDeleteSongTitle))
                    .setMessage(this.getResources().getString(R.string.dlgDeleteSongMessage))
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteItem(currentTrackId);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    })
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one song: first its Downloads and DownloadsQueue rows, so a queued but unfinished
     * song is cancelled as well, then its files. An exception at any step skips the steps after
     * it.
     */
    private void deleteItem(String sDownloadId) {
        SQLiteDatabase myDatabase = null;

        try {
            Toast.makeText(this, "Deleting song...", Toast.LENGTH_SHORT).show();

            myDatabase = openOrCreateDatabase(this.getResources().getString(R.string.dbName), MODE_PRIVATE, null);

            String deleteSQL = "DELETE FROM  Downloads where downloadId = ?;";

            Log.i(this.getClass().getSimpleName(), "SQL: " + deleteSQL);
            myDatabase.execSQL(deleteSQL, new Object[]{sDownloadId});

            String deleteQueueSQL = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";

            Log.i(this.getClass().getSimpleName(), "SQL: " + deleteQueueSQL);
            myDatabase.execSQL(deleteQueueSQL, new Object[]{sDownloadId});

            // The audio file lives at <public Downloads>/<package name>/<id>.mp3; song id "123"
            // maps to ".../<package name>/123.mp3".
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + this.getPackageName() + "/" + sDownloadId + ".mp3";
            File file = new File(filePath);
            if (file.exists()){
                Log.v(this.getClass().getSimpleName(), "Deleted File: " + file.toString());
                file.delete();
            }

            // The song's cover image is a separate "<id>.jpg" in the app's private files
            // directory.
            file = getFileStreamPath(sDownloadId + ".jpg");
            if (file.exists()){
                file.delete();
            }

            // Called from a dialog click on the main thread, so runOnUiThread runs the rebuild at
            // once.
            MixtapeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPageContent();
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError o){
            o.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (myDatabase != null)
                myDatabase.close();
        }

        // mPlayer, a field of the base activity, is refreshed outside the try block, so it runs
        // even when the deletion failed.
        if (mPlayer != null) {
            mPlayer.setPlayerContent();
        }
    }

    private void deleteAllSongs(){
        Log.i(this.getClass().getSimpleName(), "deleteAllSongs");

        if (trackObject == null){
            Log.i(this.getClass().getSimpleName(), "ERROR: trackObject is null");
            return;
        }

        AlertDialog.Builder builder;
        // The Material alert theme is used only from API 21; older devices get the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(MixtapeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MixtapeActivity.this);
        }
        builder.setTitle("Delete All Songs")
                .setMessage("Are you sure you want to delete all songs?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                       // Runs only on confirmation; deleteAll checks again for a null album or
                       // missing "id".
                       deleteAll();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .show();
    }

    /**
     * Deletes every song of the album: the rows in both tables are found through Songs.trackId,
     * while files are removed only for tracks in the "tracks" array that have a "song_id".
     */
    private void deleteAll(){

        try {
            if (trackObject == null || trackObject.has("id") == false) {
                Log.i(this.getClass().getSimpleName(), "ERROR: trackObject is null or JSON doens't have id");
                return;
            }

            final String currentAlbumId = trackObject.getString("id");

            SQLiteDatabase myDatabase = null;

            try {
                Toast.makeText(this, "Deleting songs...", Toast.LENGTH_SHORT).show();

                myDatabase = openOrCreateDatabase(this.getResources().getString(R.string.dbName), MODE_PRIVATE, null);

                // The subselect matches downloads by the album's id in Songs, so rows are removed
                // even for songs missing from the in-memory track list.
                String deleteSQL = "DELETE FROM Downloads where downloadId in (select songId from Songs where trackId = ?); ";

                Log.i(this.getClass().getSimpleName(), "SQL: " + deleteSQL);
                myDatabase.execSQL(deleteSQL, new Object[]{currentAlbumId});

                String deleteSQL2 = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";

                Log.i(this.getClass().getSimpleName(), "SQL: " + deleteSQL2);
                myDatabase.execSQL(deleteSQL2, new Object[]{currentAlbumId});

                String filePath;
                File file;

                // Without a "tracks" array no files are touched, though the database rows are
                // already gone.
                if (trackObject.has("tracks") == true) {

                    File myFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    JSONArray aTracks = trackObject.getJSONArray("tracks");

                    for (int i = 0; i < aTracks.length(); i++) {
                        JSONObject track = aTracks.getJSONObject(i);
                        if (track.has("song_id") == true) {

                            String sDownloadId = track.getString("song_id");

                            filePath = myFile.getAbsolutePath() + "/" + this.getPackageName() + "/" + sDownloadId + ".mp3";
                            file = new File(filePath);
                            if (file.exists()) {
                                Log.v(this.getClass().getSimpleName(), "Deleted File: " + file.toString());
                                file.delete();
                            }

                            file = getFileStreamPath(sDownloadId + ".jpg");
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }

                MixtapeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPageContent();
                    }
                });

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (myDatabase != null)
                    myDatabase.close();
            }

            // The mini player is refreshed after the try block, whether or not the deletion
            // succeeded.
            if (mPlayer != null) {
                mPlayer.setPlayerContent();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the album a "tracks" array when it lacks one. Local Songs rows are used first, each
     * becoming {song_id, title}. If there are none and a searchURL is configured, the list is
     * fetched from the server instead; otherwise an empty array is stored so this lookup isn't
     * repeated.
     */
    private void loadMixtapeSongs(){

        SQLiteDatabase myDatabase = null;
        Cursor cursor = null;

        try {
            if (trackObject == null || trackObject.has("id") == false){
                return;
            }

            // Lets setPageContent call this on every pass without replacing a list that already
            // exists.
            if (trackObject.has("tracks")){
                return;
            }

            JSONArray aTracks = new JSONArray();

            myDatabase = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);

            String downloadSQL = "SELECT songId, songTitle FROM Songs where trackId = ?";

            Log.i(this.getClass().getSimpleName(), "SQL: " + downloadSQL);
            cursor = myDatabase.rawQuery(downloadSQL, new String[]{trackObject.getString("id")});

            while(cursor.moveToNext()) {
                JSONObject track = new JSONObject();
                track.put("song_id", cursor.getString(0));
                track.put("title", cursor.getString(1));
                aTracks.put(track);
                Log.i(this.getClass().getSimpleName(), "Load Pending Song: " + cursor.getString(0));
            }

            // Nothing stored locally: fetch the track list from the server
            if (aTracks.length() == 0 && getResources().getString(R.string.searchURL).equalsIgnoreCase("") == false ){

                loadingDialog.show();

                RetrieveJsonFeedTask task = new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
                    @Override
                    public void jsonFeedComplete(String result, JSONArray response, String sJsonKey) {
                        // An empty or null response dismisses the dialog and leaves "tracks"
                        // unset, so a later setPageContent pass requests it again.
                        if (response != null && response.length() != 0) {
                            try {
                                // Only the first element of the response is used, and its "tracks"
                                // must be a JSONArray; any other shape ends the load with the
                                // album still lacking tracks.
                                JSONObject albumObj = response.getJSONObject(0);

                                if (albumObj.has("tracks") == false || (albumObj.get("tracks") instanceof JSONArray == false)){
                                    loadingDialog.dismiss();
                                    return;
                                } else {
                                    trackObject.put("tracks", albumObj.getJSONArray("tracks"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // runOnUiThread makes the adapter rebuild run on the main thread
                            // whichever thread delivers the callback.
                            MixtapeActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    setPageContent();
                                }
                            });
                            loadingDialog.dismiss();
                        } else {
                            loadingDialog.dismiss();
                            return;
                        }
                    }
                }, this, trackObject.getString("id"), null, 1);
                // The album id is appended as "&track_id=<id>", so the searchURL resource must
                // already carry a query string; for id 42 the request ends in "&track_id=42".
                task.execute(
                        getResources().getString(R.string.searchURL) + "&track_id=" + trackObject.getString("id")
                );

            } else {
                // Reached when local rows were found, or when none were found and no searchURL is
                // set, in which case an empty array is stored and the list shows only the cover
                // and info rows.
                trackObject.put("tracks", aTracks);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }

            if (myDatabase != null)
                myDatabase.close();
        }
    }

    @Override
    public void refreshActivityContent() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MixtapeActivity.this);
        String sBypassMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
        if (sBypassMiniPlayer == null){sBypassMiniPlayer = "";}
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sBypassMiniPlayer.equalsIgnoreCase("Y")) {
            if (mHandler!=null){
                mHandler.removeCallbacks(pageRunnable);
            }
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(pageRunnable, 1000);
        }
    }

    private void showMixtapeMenu(){

        String sAlbumName = "";
        JSONArray aSongs = new JSONArray();

        try {
            // trackObject must not be null here; a missing "tracks" or "title" closes the menu
            // before it opens.
            if (!trackObject.has("tracks")) {
                return;
            }  else {
                aSongs = trackObject.getJSONArray("tracks");
            }

            if (!trackObject.has("title")){
                return;
            } else {
                sAlbumName = trackObject.getString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The lists are reloaded so the button label matches the database at the moment the menu
        // opens.
        loadSavedSongs();
        loadPendingSongs();

        // The action is chosen by counts. All tracks saved means remove, saved plus pending
        // covering every track means cancel, and anything else means save. For 10 tracks with 4
        // saved and 6 pending the label is "Cancel Pending Download: 4/10"; an album with no
        // tracks has 0 saved out of 0, so it shows "Remove All Songs".
        int iAction = 1; // 1 - save, 2 delete, 3 delete pending; DEFAULT SAVE
        String sText = "Save All Songs";
        if (savedSongs != null && savedSongs.size() == aSongs.length()) {
            iAction = 2;
            sText = "Remove All Songs";
        } else {
            if (pendingSongs != null && savedSongs != null && pendingSongs.size() + savedSongs.size() == aSongs.length()) {
                iAction = 3;
                sText = "Cancel Pending Download: " + savedSongs.size() + "/" + aSongs.length();
            }
        }

        final int actionFinal = iAction;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MixtapeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setTitle(sAlbumName)
                .setPositiveButton(sText, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (actionFinal){
                            case 1 : {
                                queueDownloadAll();
                                break;
                            }
                            case 2 : {
                                deleteAllSongs();
                                break;
                            }
                            // Cancelling also goes through deleteAllSongs, which clears both the
                            // Downloads and DownloadsQueue rows of the album.
                            case 3: {
                                deleteAllSongs();
                                break;
                            }
                        }
                    }
                })
                .setNeutralButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareMixtape();
                    }
                })
                .setNegativeButton("Close Dialog", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                })
                .show();
    }

    private void showSongMenu(final JSONObject track){

        String sSongName = "";
        String songId="";

        // The menu opens only for tracks that have both "song_id" and "title".
        if (track != null && track.has("song_id") && track.has("title")) {

            try {
                songId = track.getString("song_id");
                sSongName = track.getString("title");
            } catch (Exception e){
                e.printStackTrace();
            }

            String linkText = "Save This Song";
            // The label reflects the saved state when the menu opens.
            if (isSongSaved(songId)){
                 linkText = "Remove This Song";
            }
            final String songIdFinal = songId;
            final String sSongNameFinal = sSongName;
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(MixtapeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);

            builder.setTitle(sSongName)
                    .setPositiveButton(linkText, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The saved state is checked again on click, because a refresh may
                            // have reloaded savedSongs while the dialog was open.
                            if (isSongSaved(songIdFinal)){
                                deleteSong(track);
                            } else {
                                queueDownloadSong(track);
                            }
                        }
                    })
                    .setNeutralButton("Share", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareSong(sSongNameFinal);
                        }
                    })
                    .setNegativeButton("Close Dialog", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }
                    })
                    .show();
        }
    }

    /**
     * An inner class, so it reads the activity's savedSongs, pendingSongs and itemsListView and
     * calls its delete, queue and share methods; its own trackObject field hides the activity's
     * field of that name.
     */
    public class ListingRowAdapter extends BaseAdapter {
        private Activity activity;
        private JSONObject trackObject;
        /**
         * Starts empty, so an album without "tracks" still yields the two header rows.
         */
        private JSONArray aTracks = new JSONArray();
        private boolean bBlurredBackground = false;

        public ListingRowAdapter(Activity a, JSONObject track) {
            activity = a;
            trackObject = track;

            if (track != null){
                try {
                    if (track.has("tracks")) {
                        aTracks = track.getJSONArray("tracks");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (a != null && a.getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y")){
                bBlurredBackground = true;
            }
            // Fills the activity's inflater only the first time it is null.
            if(inflater==null)
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Two header rows plus one per track; 12 tracks give 14 rows.
            return Math.max(aTracks.length() + 2, 1);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Row 0 is the cover art, row 1 the album info, the rest are the songs
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every branch inflates a new layout, since the three row kinds differ; convertView is
            // returned only if an exception comes before inflation.
            View vi = convertView;

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // sSecColor is used later as hex digits with '#' added in front. A non-empty
            // mixtapeListColor resource overrides the OWNER_SECCOLOR preference.
            String sSecColor = sharedPreferences.getString("OWNER_SECCOLOR", "");

            // Holds the OWNER_ALLOW_SAVED preference; "Y" shows the save controls even when the
            // allowSaved resource is off.
            String sBypassMiniPlayer = sharedPreferences.getString("OWNER_ALLOW_SAVED", "");

            if (this.activity.getResources().getString(R.string.mixtapeListColor).equalsIgnoreCase("") == false){
                sSecColor = this.activity.getResources().getString(R.string.mixtapeListColor);
            }

            try {
                if (position == 0) {
                    vi = inflater.inflate(R.layout.mixtape_list_album_cover, parent, false);

                    // A missing "artwork_url" throws JSONException; the catch at the end returns
                    // the inflated cover row with no image.
                    final String sMixtapeImageUrl = trackObject.getString("artwork_url");
                    ImageView mixtapeImageView = (ImageView)vi.findViewById(R.id.albumImageViewMixtape);
                    ViewGroup.LayoutParams params = mixtapeImageView.getLayoutParams();

                    // The image height is set to the list's width to make a square cover; it is 0
                    // if the list hasn't been laid out yet.
                    params.height = itemsListView.getWidth();
                    // A cached bitmap is shown right away. Otherwise DownloadImageTask fetches it
                    // into the view and the delegate caches it, so later rebuilds find it in the
                    // cache. Both paths also set the blurred background when that option is on.
                    Bitmap imageBitmap = FeedAccount.getInstance().getImage(sMixtapeImageUrl);
                    if (imageBitmap != null) {
                        mixtapeImageView.setImageBitmap(imageBitmap);

                        if (bBlurredBackground){
                            setBlurredBackground(imageBitmap);
                        }
                    } else {
                        if (sMixtapeImageUrl != null && sMixtapeImageUrl.equalsIgnoreCase("") == false) {
                            new DownloadImageTask(mixtapeImageView,
                                    new DownloadImageTask.DownloadImageDelegate() {

                                        @Override
                                        public void imageDownloadFinished(ImageView imageView, Bitmap imageBitmap) {
                                            FeedAccount.getInstance().cacheImage(sMixtapeImageUrl, imageBitmap);

                                            if (bBlurredBackground){
                                                setBlurredBackground(imageBitmap);
                                            }
                                        }
                                    }).execute(sMixtapeImageUrl);
                        }
                    }

                    // With the toolbar hidden, a back button in the cover row takes over the up
                    // action and finishes the activity from a posted runnable.
                    if (getResources().getString(R.string.mixtapeRemoveToolbar).equalsIgnoreCase("Y")) {
                        ImageButton backButton = (ImageButton) vi.findViewById(R.id.btnBack);
                        backButton.setVisibility(View.VISIBLE);

                        backButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                            finish();
                                }
                            });
                        }
                        });
                    }
                } else {
                    if (position == 1) {
                        vi = inflater.inflate(R.layout.mixtape_list_album_info, parent, false);

                        final ImageView btnSaveAll = (ImageView)vi.findViewById(R.id.btnSaveAll);
                        final ImageView btnMenu = (ImageView)vi.findViewById(R.id.btnMenu);

                        // The empty branch keeps the save-all area visible when saving is allowed;
                        // otherwise it is hidden.
                        if (this.activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")  || sBypassMiniPlayer.equalsIgnoreCase("Y")) {

                        } else {
                            View v = vi.findViewById(R.id.layoutSaveAll);
                            v.setVisibility(View.GONE);
                        }

                        if (this.activity.getResources().getString(R.string.mixtapeShareAlbumRow).equalsIgnoreCase("Y")) {
                            View v = vi.findViewById(R.id.layoutShare);
                            v.setVisibility(View.VISIBLE);

                            ImageButton shareButton = (ImageButton) vi.findViewById(R.id.btnShare);
                            if (shareButton != null){
                                shareButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareMixtape();
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        if (bBlurredBackground){
                            LinearLayout row = (LinearLayout)vi.findViewById(R.id.row);
                            row.setBackgroundColor(Color.TRANSPARENT);
                        }

                        if (trackObject.has("artist")) {
                            TextView artistTextView = (TextView) vi.findViewById(R.id.artistTextView);
                            artistTextView.setText(trackObject.getString("artist").trim());

                            if (bBlurredBackground){
                                artistTextView.setTextColor(Color.WHITE);
                            }

                            // Since the title is set after the artist, mBackButton ends up as the
                            // title when both exist.
                            mBackButton = trackObject.getString("artist").trim();
                        }

                        if (trackObject.has("title")) {
                            TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
                            titleTextView.setText(trackObject.getString("title").trim());

                            mBackButton = trackObject.getString("title").trim();
                            if (bBlurredBackground) {
                                titleTextView.setTextColor(Color.WHITE);
                            } else {
                                if (sSecColor != null && !sSecColor.equalsIgnoreCase("")) {
                                    // An unreadable sSecColor makes parseColor throw; the catch at
                                    // the end then returns this row with the steps after it
                                    // skipped.
                                    titleTextView.setTextColor(Color.parseColor("#" + sSecColor));
                                }
                            }
                        }

                        // In menu mode a single menu button replaces the save-all icon and opens
                        // showMixtapeMenu.
                        if (this.activity.getResources().getString(R.string.mixtapeMenu).equalsIgnoreCase("Y")) {
                            btnSaveAll.setVisibility(View.INVISIBLE);
                            btnMenu.setVisibility(View.VISIBLE);

                            if (btnMenu != null){
                                btnMenu.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMixtapeMenu();
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            // The icon follows the counts. All tracks saved shows the trash icon
                            // and deletes all on click. Saved plus pending equal to the total
                            // shows the pending icon with no click action. Anything else shows the
                            // download icon. For 8 tracks with 3 saved and 5 pending the pending
                            // icon appears; for an album with no tracks the trash icon does.
                            if (savedSongs != null && savedSongs.size() == aTracks.length()) {
                                btnSaveAll.setImageResource(R.drawable.trash_default);

                                btnSaveAll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteAllSongs();
                                    }
                                });
                            } else {
                                if (pendingSongs != null && savedSongs != null && pendingSongs.size() + savedSongs.size() == aTracks.length()) {
                                    btnSaveAll.setImageResource(R.drawable.pending_download);
                                } else {
                                    btnSaveAll.setImageResource(R.drawable.download_default);

                                    btnSaveAll.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            queueDownloadAll();
                                        }
                                    });
                                }
                            }
                        }
                    }

                    else {
                        vi = inflater.inflate(R.layout.mixtape_list_row, parent, false);

                        if (bBlurredBackground){
                            LinearLayout row = (LinearLayout)vi.findViewById(R.id.row);
                            row.setBackgroundColor(Color.TRANSPARENT);
                        }

                        // The displayed number is 1-based: position 2 is shown as "1." and reads
                        // the track at array index 0.
                        final int iTrackNum = position - 1;
                        final JSONObject track = aTracks.getJSONObject(position - 2);

                        final ImageView imgSave = (ImageView) vi.findViewById(R.id.btnSave);
                        final ImageView imgMenu = (ImageView) vi.findViewById(R.id.btnMenu);

                        final ProgressBar downloadProgress = (ProgressBar)vi.findViewById(R.id.progressBarDownloadMixtapeRow);
                        // This tint runs before the number and title are set; if parseColor
                        // throws, the catch at the end returns the row with those left empty.
                        if (sSecColor != null && !sSecColor.equalsIgnoreCase("")) {
                            downloadProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#" + sSecColor), PorterDuff.Mode.SRC_IN);
                        }

                        if (track != null) {
                            TextView tvTrackNumber = (TextView) vi.findViewById(R.id.trackNumber);
                            tvTrackNumber.setText(iTrackNum + ".");

                            if (track.has("title")) {
                                String title = track.getString("title").trim();

                                TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
                                titleTextView.setText(title);

                                if (bBlurredBackground) {
                                    titleTextView.setTextColor(Color.WHITE);
                                } else {
                                    if (sSecColor != null && !sSecColor.equalsIgnoreCase("")) {
                                        titleTextView.setTextColor(Color.parseColor("#" + sSecColor));
                                    }
                                }
                            }

                            if (track.has("song_id")) {
                                final String songId = track.getString("song_id");

                                // Save controls appear only when the allowSaved resource or the
                                // OWNER_ALLOW_SAVED preference is "Y".
                                if (!this.activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") &&
                                        !sBypassMiniPlayer.equalsIgnoreCase("Y")) {
                                    View v = vi.findViewById(R.id.layoutSave);
                                    v.setVisibility(View.GONE);
                                } else if (this.activity.getResources().getString(R.string.mixtapeMenu).equalsIgnoreCase("Y")) {
                                    downloadProgress.setVisibility(View.INVISIBLE);
                                    imgSave.setVisibility(View.INVISIBLE);
                                    imgMenu.setVisibility(View.VISIBLE);

                                    if (imgMenu != null){
                                        imgMenu.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showSongMenu(track);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    // The row state is chosen in a fixed order: saved (trash icon,
                                    // delete on click), then downloading now (spinner), then
                                    // queued (pending icon, no click action), then not saved
                                    // (download icon, queue on click).
                                    if (isSongSaved(songId)) {
                                        downloadProgress.setVisibility(View.INVISIBLE);
                                        imgSave.setVisibility(View.VISIBLE);
                                        imgSave.setImageResource(R.drawable.trash_default);

                                        imgSave.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteSong(track);
                                            }
                                        });
                                    } else {
                                        if (isSongDownloading(songId)) {
                                            downloadProgress.setVisibility(View.VISIBLE);
                                            imgSave.setVisibility(View.INVISIBLE);
                                        } else {
                                            if (isSongPending(songId)) {
                                                downloadProgress.setVisibility(View.INVISIBLE);
                                                imgSave.setVisibility(View.VISIBLE);
                                                imgSave.setImageResource(R.drawable.pending_download);
                                            } else {
                                                downloadProgress.setVisibility(View.INVISIBLE);
                                                imgSave.setVisibility(View.VISIBLE);
                                                imgSave.setImageResource(R.drawable.download_default);

                                                imgSave.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        queueDownloadSong(track);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return vi;
        }
    }
}

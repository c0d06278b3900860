package com.lorrolor.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorrolor.R;

import org.json.JSONObject;

/**
 * Setup queue for songs that need to be downloaded
 */
public class SongDownloader {

    private Activity activity;

    public SongDownloader (Activity activity) {
        this.activity = activity;
    }

    /**
     * Place song on queue to be downloaded
     * @param song JSONObject to be downloaded
     */
    public void queueDownload(JSONObject song) {
        // return if no activity or songs
        if (this.activity == null || song == null)
            return;

        SQLiteDatabase db = null;
        try {
            // get a reference to the application's resources
            Resources resources = this.activity.getResources();

            // get the database
            db = this.activity.openOrCreateDatabase(
                    resources.getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);

            // create SQLite tables if necessary
            String sSQL = "CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);";
            db.execSQL(sSQL);

            // add item to database
            String downloadId;
            // A playlist queues every one of its stored songs not already listed in Downloads.
            // This relies on Songs and Downloads tables existing in the same database; otherwise
            // the insert fails and is only logged.
            if (song.has("tracks")) { // check for playlist
                sSQL = "INSERT OR REPLACE INTO DownloadsQueue(downloadId)" +
                        " select songId as downloadId from Songs where (trackId = ?)" +
                        " and (songId NOT IN (select downloadId from Downloads))";
                // The id passed to the playlist query is a trackId from Songs, not a download id.
                downloadId = song.getString("id");
            } else if (song.has("song_id")) {
                sSQL = "INSERT OR REPLACE INTO DownloadsQueue(downloadId) VALUES(?);";
                downloadId = song.getString("song_id");
            } else {
                sSQL = "INSERT OR REPLACE INTO DownloadsQueue(downloadId) VALUES(?);";
                downloadId = song.getString("id");
            }
            Log.i(this.getClass().getSimpleName(), "SQL Insert: " + sSQL);
            // The primary key with INSERT OR REPLACE makes queuing the same id twice leave a
            // single row.
            db.execSQL(sSQL, new Object[] {downloadId});

            // log download event
            if (song.has("title")) {
                Log.v(this.getClass().getSimpleName(), "Track Event: Download Song, " + song.getString("title"));
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        // download the file in background
        if (!this.isMyServiceRunning(SongDownloaderService.class)) {
            Intent myIntent = new Intent(activity, SongDownloaderService.class);
            activity.startService(myIntent);
        }
    }

    /**
     * Determine if service is running
     * @param serviceClass class of service
     * @return true if service is running
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the check does not miss the
        // downloader because of a result limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}

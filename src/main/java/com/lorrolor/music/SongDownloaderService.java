package com.lorrolor.music;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Works off the DownloadsQueue table that SongDownloader fills: for each queued AudioMack song id
 * it resolves the play URL, saves the audio as Downloads/<package name>/<id>.mp3 (the path the
 * players and MixtapeActivity look for), then moves the id from DownloadsQueue to Downloads. Ids
 * queued while it runs are picked up too. A song that fails stays queued for the next start and
 * is skipped for the rest of this run. The service stops itself when the queue is done.
 */
public class SongDownloaderService extends Service {

    private Thread worker;
    // Set by each start, so a start that comes while the worker finishes makes it read the queue again.
    private volatile boolean rerun;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One worker at a time; a start while it runs is covered by its re-reading the queue.
        rerun = true;
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        rerun = false;
                        processQueue();
                    } while (rerun);
                    stopSelf();
                }
            }, "SongDownloaderService");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void processQueue() {
        Set<String> failed = new HashSet<>();
        String downloadId;
        while ((downloadId = nextQueuedId(failed)) != null) {
            if (downloadSong(downloadId)) {
                markDownloaded(downloadId);
            } else {
                failed.add(downloadId);
            }
        }
    }

    private SQLiteDatabase openDatabase() {
        SQLiteDatabase db = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
        return db;
    }

    // The first queued id not in skip, or null when there is none.
    private String nextQueuedId(Set<String> skip) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase();
            cursor = db.rawQuery("SELECT downloadId FROM DownloadsQueue", null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                if (id != null && !id.isEmpty() && !skip.contains(id)) {
                    return id;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return null;
    }

    private void markDownloaded(String downloadId) {
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.execSQL("INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);", new Object[]{downloadId});
            db.execSQL("DELETE FROM DownloadsQueue WHERE downloadId = ?;", new Object[]{downloadId});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    private String resolveStreamURL(String songId) {
        try {
            String url = FeedAccount.getInstance().getAudioMackPlayURL(songId);
            OAuthRequest request = new OAuthRequest(url,
                    CommonFunctions.getAPIKey(this, "CLIENT_ID_AM"),
                    CommonFunctions.getAPIKey(this, "CLIENT_SECRET_AM"), "");
            request.setRequestMethod("POST");
            String result = request.sendRequest();
            if (result == null) {
                return "";
            }
            return result.replace("\\/", "/").replace("\"", "").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private boolean downloadSong(String downloadId) {
        String streamURL = resolveStreamURL(downloadId);
        if (streamURL.isEmpty()) {
            Log.w(getClass().getSimpleName(), "No stream URL for " + downloadId);
            return false;
        }

        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getPackageName());
        File outFile = new File(downloadDir, downloadId + ".mp3");
        // The audio is written under a temporary name first, so a broken download is never taken
        // for a saved song.
        File partFile = new File(downloadDir, downloadId + ".mp3.part");

        InputStream in = null;
        OutputStream out = null;
        try {
            // The id comes from feed data, so it must not lead out of the download folder.
            if (!isInsideDir(downloadDir, outFile)) {
                throw new IOException("Invalid download id: " + downloadId);
            }
            downloadDir.mkdirs();

            in = new BufferedInputStream(new URL(streamURL).openStream());
            out = new FileOutputStream(partFile);
            byte[] data = new byte[8192];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            out.close();
            out = null;

            if (outFile.exists()) {
                outFile.delete();
            }
            if (!partFile.renameTo(outFile)) {
                throw new IOException("Unable to rename " + partFile);
            }
            Log.v(getClass().getSimpleName(), "Track Event: Download Song, " + downloadId);
            return true;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Failed to download " + downloadId, e);
            partFile.delete();
            return false;
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
}

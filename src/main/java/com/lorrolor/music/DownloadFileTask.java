/*
 * Downloads one track from a URL into a per-app folder under the public Downloads directory and
 * keeps the current album art beside it in app storage. The constructor shows progress through the
 * delegate. doInBackground reads the selected track's title and id from the FeedAccount singleton
 * by account type, chooses the file name, checks that the name stays inside the folder, and copies
 * the stream. onPostExecute records the id in SQLite when the file is named by id, then reports
 * the result with a toast and a delegate call. downloadId and bNamedById are written in the
 * background step and read in onPostExecute, and AsyncTask runs that step first.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrolor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Supplies preferences, storage paths, resources, the album image view and the database.
	 */
	private final Activity activity;
	/**
	 * May be null, and each use checks for that.
	 */
	private DownloadFileTaskDelegate delegate;
	/**
	 * Set in doInBackground from the selected item, and used in onPostExecute as the key of the
	 * recorded row.
	 */
	private String downloadId;
	/** Whether the file is named by downloadId, the only name the app looks for again. */
	private boolean bNamedById;

	/**
	 * The progress indicator is shown as soon as the task is built, before execute is called. The
	 * 0 passed with it is the icon argument, and this call only shows progress.
	 */
	public DownloadFileTask(Activity _activity, DownloadFileTaskDelegate _delegate) {
		this.activity = _activity;
		this.delegate = _delegate;
		if(this.delegate != null){
			this.delegate.toggleDownloadProgress(true, 0);
		}
	}

	/**
	 * args[0] is the track URL. The result is true only when the mp3 was written and every later
	 * step, including closing the output, did not throw.
	 */
	@Override
	protected Boolean doInBackground(final String... args) {
		boolean bRet = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
			// The empty default means this preference turns on id naming only when it is set to
			// "Y".
			String sOwnerAllowsSaved = prefs.getString("OWNER_ALLOW_SAVED", "");
			in = new BufferedInputStream(new URL(args[0]).openStream());
			// The result of mkdirs is not checked, since it is also false when the folder already
			// exists. If the folder can't be made, opening the output file below fails and the
			// task returns false.
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String sDownloadPath = sdCard.getAbsolutePath()+"/"+this.activity.getPackageName();
			File sDownloadDir = new File(sDownloadPath);
			sDownloadDir.mkdirs();
			Log.i(getClass().getSimpleName(), "Download Path: "+sDownloadPath);
			final int iSelectedTrack = FeedAccount.getInstance().getSelectionIndex();
			String sTrackTitle = "";
			switch(FeedAccount.getInstance().getAcctType()){
				case AT_AUDIOMACK_DICT:
					sTrackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iSelectedTrack).optString("id");
					// getTrackIndex() is read as 1-based. For example, with index 2 and a tracks
					// array of length 3, the check 3 >= 2 passes and the id becomes the song_id of
					// tracks[1], replacing the item's own id. Without tracks or a song_id, the
					// item id stays. The other Audiomack cases repeat this on their own arrays.
					if(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iSelectedTrack).has("tracks") 
							&& FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iSelectedTrack).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex()	
							&& FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
						this.downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
					}
					break;
				case AT_AUDIOMACK:
					sTrackTitle = FeedAccount.getInstance().getAmTrackArray().optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(iSelectedTrack).optString("id");
					if(FeedAccount.getInstance().getAmTrackArray().optJSONObject(iSelectedTrack).has("tracks") 
							&& FeedAccount.getInstance().getAmTrackArray().optJSONObject(iSelectedTrack).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex()	
							&& FeedAccount.getInstance().getAmTrackArray().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
						this.downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
					}
					break;
				case AT_BLOGTALK:
				case AT_MUSICFEED:
					// Feed items use their guid as the id, with no per-track override.
					sTrackTitle = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(iSelectedTrack).get("title");
					this.downloadId = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(iSelectedTrack).get("guid");
					break;
				case AT_MUSICFEED2:
					sTrackTitle = FeedAccount.getInstance().getFeedItems2().get(iSelectedTrack).get("title");
					this.downloadId = FeedAccount.getInstance().getFeedItems2().get(iSelectedTrack).get("guid");
					break;
				case AT_AUDIOMACK2:	
					sTrackTitle = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iSelectedTrack).optString("id");
					if(FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iSelectedTrack).has("tracks") 
							&& FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iSelectedTrack).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex()	
							&& FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
						this.downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
					}
					break;
				case AT_AUDIOMACK3:	
					sTrackTitle = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iSelectedTrack).optString("id");
					if(FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iSelectedTrack).has("tracks") 
							&& FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iSelectedTrack).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex()	
							&& FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
						this.downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
					}
					break;
				case AT_AUDIOMACK4:	
					sTrackTitle = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iSelectedTrack).optString("id");
					if(FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iSelectedTrack).has("tracks") 
							&& FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iSelectedTrack).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex()	
							&& FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
						this.downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
					}
					break;
				case AT_AUDIOMACK5:	
					sTrackTitle = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iSelectedTrack).optString("id");
					if(FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iSelectedTrack).has("tracks") 
							&& FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iSelectedTrack).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex()	
							&& FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
						this.downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iSelectedTrack).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
					}
					break;
				// Any type not listed above reads the Sc track array and keeps the item's id.
				default:
					sTrackTitle = FeedAccount.getInstance().getScTrackArray().optJSONObject(iSelectedTrack).optString("title");
					this.downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(iSelectedTrack).optString("id");
					break;
			}
			
			// When saving is allowed the file is named by its download id so the app can find it again
			bNamedById = this.activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || sOwnerAllowsSaved.equalsIgnoreCase("Y");
			if(bNamedById) {
				sTrackTitle = this.downloadId;
			} else if(sTrackTitle == null || sTrackTitle.length() == 0) {
				// Used only for title naming. For example, an empty title at selection 4 gives
				// track_4.mp3.
				sTrackTitle = "track_"+iSelectedTrack;
			}
			File outFile = new File(sDownloadDir, sTrackTitle+".mp3");
			try {
				// Both a title and an id come from feed data. A name such as "../x" resolves
				// outside the folder, so it is rejected here, and the catch below turns that into
				// a false result.
				if(!isInsideDir(sDownloadDir, outFile)) {
					throw new IOException("Invalid track file name: "+sTrackTitle);
				}
				out = new FileOutputStream(outFile);
				// read returns -1 at the end of the stream. Only count bytes are written, because
				// the last read may fill only part of the buffer.
				final byte[] data = new byte[8192];
				int count;
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				// Keep the current album art next to the track in app storage
				if(this.activity.findViewById(R.id.albumImageView) != null) {
					// Only a BitmapDrawable is saved. Any other drawable is skipped, so the
					// download written above still counts as a success.
					Drawable albumDrawable = ((ImageView)this.activity.findViewById(R.id.albumImageView)).getDrawable();
					BitmapDrawable toSave = (albumDrawable instanceof BitmapDrawable) ? (BitmapDrawable)albumDrawable : null;
					if(toSave != null){
						Bitmap bitmap = toSave.getBitmap();
						// The art goes to the app's internal files directory under the same base
						// name as the mp3, so it can be found from the track's name. Any old file
						// is deleted first.
						File imageFile = this.activity.getFileStreamPath(sTrackTitle+".jpg");
						if(imageFile.exists()) {
							imageFile.delete();
						}
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(imageFile);
							// JPEG at quality 100. A failure here is only printed, so the
							// downloaded mp3 still counts.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				Log.v(this.getClass().getSimpleName(), "Track Event: Download Song, "+sTrackTitle);
				// This return passes through the finally below. If closing the output throws
				// there, that exception replaces the return and the outer catch makes the result
				// false.
				return true;
			} catch (IOException e) {
				// onPostExecute shows the failure message, so it is only logged here.
				Log.e(getClass().getSimpleName(), "Download failed", e);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Download failed", e);
			} finally {
				if (out != null) {
					out.close();
				}
				// The outer finally closes this stream again, and a second close of a closed
				// stream has no effect.
				in.close();
			}
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Download failed", e);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Download failed", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the return above was not, and bRet is still false.
		return bRet;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. An IOException from
	 * resolving a path propagates and counts as a failed download.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String sDirPath = dir.getCanonicalPath();
		// Without the trailing separator, a sibling folder such as "<pkg>2" would pass a prefix
		// test for "<pkg>".
		if(!sDirPath.endsWith(File.separator)) {
			sDirPath = sDirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(sDirPath);
	}

	/**
	 * Runs on the main thread after doInBackground, with its result. A failure to record the id in
	 * the database does not turn a successful download into a failed one.
	 */
	@Override
	protected void onPostExecute(final Boolean bDownloaded) {
		if(bDownloaded){
			// A file named by its title is not one the app looks for again, so it is not recorded.
			if(bNamedById) {
				SQLiteDatabase sql = null;
				try {
					// The database name comes from resources, and mode 0 keeps it private to the
					// app.
					sql = this.activity.openOrCreateDatabase(this.activity.getResources().getString(R.string.dbName), 0, null);
					// Both tables are created on each use, so the insert and the delete below work
					// on a fresh install. DownloadsQueue is created here only so that the delete
					// has a table to run against.
					sql.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");	
					sql.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
					// downloadId is the primary key, so downloading the same track again leaves a
					// single row rather than failing on a duplicate. The id is bound as a
					// parameter, not pasted into the SQL.
					String sInsertSql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);";
					Log.i(this.getClass().getSimpleName(), "SQL: "+sInsertSql);
					sql.execSQL(sInsertSql, new Object[]{this.downloadId});
					// Takes a finished id off the queue. If the id was never queued, no row is
					// deleted.
					String sRemoveSql = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";
					Log.i(this.getClass().getSimpleName(), "SQL: "+sRemoveSql);
					sql.execSQL(sRemoveSql, new Object[]{this.downloadId});
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(sql != null) {
						sql.close();
					}
				}
			}
			// The icon passed shows what the button does next: trash for a recorded file, or
			// download again for one named by title.
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(DownloadFileTask.this.activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
					if(DownloadFileTask.this.delegate != null){
						// After a successful download of a recorded file the button shows the
						// trash icon, for deleting the file.
						DownloadFileTask.this.delegate.toggleDownloadProgress(false, bNamedById ? R.drawable.trash_default : R.drawable.download_default);
					}
				}
			});
		} else {
			// On failure the button goes back to the download icon, whatever the naming mode.
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(DownloadFileTask.this.activity, "Failed to download track", Toast.LENGTH_SHORT).show();
					if(DownloadFileTask.this.delegate != null){
						DownloadFileTask.this.delegate.toggleDownloadProgress(false, R.drawable.download_default);
					}
				}
			});
		}
	}
	
	/**
	 * The delegate drives the download button. bShouldShow switches the progress display, and
	 * iImageID is the icon to show once progress ends.
	 */
	public interface DownloadFileTaskDelegate {
		public void toggleDownloadProgress(boolean bShouldShow, int iImageID);
	}  
}

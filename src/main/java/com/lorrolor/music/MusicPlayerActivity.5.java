/*
 * Shows up to five clickable track thumbnails in the search strip, tracks whether the current
 * track is saved on the device, and handles download, delete and title updates for the player
 * screen. Search results arrive in searchMusicComplete, which builds each thumbnail through
 * addThumbnail. A thumbnail click stores its track list and position in the FeedAccount singleton
 * and then calls loadCurrentTrack. Saved tracks are rows in a Downloads SQLite table keyed by
 * track id: isDownloaded reads that table, and deleteItem removes the row together with the mp3
 * and the cached jpg. currentTrackId and sExtraOrigin are shared by all of these paths.
 */
package com.lorrolor.music;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.sr.SongRequestActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the Music Player class
 *
 */
public class MusicPlayerActivity extends BVActivity implements  MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate,
		GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {

	/**
	 * Shown by downloadAgain without a null check, so it must be created before downloadAgain can
	 * run.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Set to true by a thumbnail click just before loadCurrentTrack is called.
	 */
	private boolean bNextTrack = false;
	/**
	 * Starts empty. isDownloaded falls back to it, and deleteItem and downloadAgain use it as the
	 * row key and file name.
	 */
	private String currentTrackId = "";
	private boolean bAutoDownload = false;
	/**
	 * Only the value "SavedActivity" matters: it turns on search-result thumbnails and makes
	 * deleteItem close the activity.
	 */
	private String sExtraOrigin = "";

	/**
	 * Handed to MusicPlayerFunctions.updateSongImage each time the title changes.
	 */
	private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<Long, RecentlyPlayedModel>();

	/**
	 * Builds one square thumbnail for currentTrack and appends it to layoutSearch. index is the
	 * track's position in aTracks, and a click replays aTracks from that position. If "id" or
	 * "artwork_url" is missing, the outer catch swallows the error and no view is added.
	 */
	private void addThumbnail(final JSONObject currentTrack, int index, final JSONArray aTracks) {

		try {
			final String albumThumbnailURLstring = currentTrack.getString("artwork_url");

			//Calculating the feed item thumbnail width and height
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			// Five slots share the screen width. For a 1080 px screen, itemWidth is 216, padding
			// is (int)17.28 = 17 and the image is (int)198.72 = 198 px square.
			int itemWidth = width / 5;
			int paddingWidth = (int)(itemWidth*0.08);
			final int imageWidth = (int)(itemWidth * 0.92);


			Log.i(getClass().getSimpleName(), "Screen Width: " + width);
			Log.i(getClass().getSimpleName(), "Thumbnail Image Width: " + imageWidth);
			Log.i(getClass().getSimpleName(), "Thumbnail Padding Width: " + paddingWidth);

			ImageView imageView = new ImageView(this);
			String trackId = currentTrack.getString("id");

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageWidth);

			imageView.setLayoutParams(lp);

			imageView.setPadding(paddingWidth, 0, paddingWidth, 0);
			// The placeholder stays until the cached file or the downloaded artwork replaces it.
			imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_album));
			final String finalTrackId = trackId;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(getClass().getSimpleName(), "Image Clicked: " + finalTrackId);
					// Publishing aTracks under the key "search_player" with type AT_AUDIOMACK_DICT
					// makes getCurrentTrackArray return this list, so loadCurrentTrack plays the
					// clicked entry.
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
					FeedAccount.getInstance().setSelectionIndex(index);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					bNextTrack = true;
					loadCurrentTrack();
				}
			});
			LinearLayout mainLayout = findViewById(R.id.layoutSearch);
			mainLayout.addView(imageView);

			// Cached artwork lives in the app's private file area as <trackId>.jpg, the same name
			// deleteItem removes.
			File filePath = this.getFileStreamPath(trackId + ".jpg");
			boolean imageCacheExists = false;

			if (filePath.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(filePath);
					imageView.setImageBitmap(BitmapFactory.decodeStream(fis));
					imageCacheExists = true;
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (!imageCacheExists) {
				// The delegate does nothing. The task is given the ImageView itself.
				DownloadImageTask imageTask = new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imageView, Bitmap image) {

					}

				});

				imageTask.execute(albumThumbnailURLstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * This delegate method is called once the search task has completed
	 * @param items
	 * @param searchText
	 */
	@Override
	public void searchMusicComplete(JSONArray items, String searchText) {

		// A null result leaves the current thumbnails unchanged.
		if (items == null)
			return;

		LinearLayout mainLayout = findViewById(R.id.layoutSearch);
		// Clearing first keeps repeated searches from piling up more than five thumbnails.
		mainLayout.removeAllViews();

		int nCtr = 0;

		// Search results are shown only for the SavedActivity origin while online. nCtr counts
		// slots used, including results skipped for lacking id or artwork. In every other case
		// items becomes an empty array, so all five slots come from the current queue.
		if(sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(this)) {
			for (; nCtr < items.length() && nCtr<5; nCtr++) {
				try {
					JSONObject currentTrack = items.getJSONObject(nCtr);
					if (currentTrack.has("id") && currentTrack.has("artwork_url")) {
						addThumbnail(currentTrack, nCtr, items);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			items = new JSONArray();
		}

		// Remaining slots are filled with the tracks after the current selection, wrapping to the
		// start. For example, with a queue of 3 and selection 1, indices 2, 0, 1, 2, 0 are tried;
		// the repeats are rejected by isTrackIncluded, so only three thumbnails appear.
		if(nCtr<5) {

			int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			JSONArray currentTrackArray = getCurrentTrackArray();
			// With no active queue (an unknown account type), the strip keeps only what was added
			// above.
			if(currentTrackArray==null)
				return;

			// fill the remaining thumbnails with the tracks that follow the current one
			for (; nCtr < 5; nCtr++) {
				selectionIndex++;
				try {
					if (selectionIndex>=currentTrackArray.length())
						selectionIndex = 0;

					JSONObject currentTrack = currentTrackArray.getJSONObject(selectionIndex);
					if (currentTrack.has("id") && currentTrack.has("artwork_url")) {
						if(!isTrackIncluded(currentTrack, items)) {
							items.put(currentTrack);
							// The click index is the track's position in items, not in the queue,
							// because items is the list a click publishes.
							addThumbnail(currentTrack, items.length() - 1, items);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Linear scan comparing ids without regard to case. Null arguments give false. A JSON error,
	 * such as an element without an id, ends the scan and returns false, because a match would
	 * already have stopped the loop.
	 */
	public boolean isTrackIncluded(JSONObject track, JSONArray aTracks)
	{
		boolean bRet = false;

		if(track!=null && aTracks!=null) {
			String trackId = null;
			try {
				trackId = track.getString("id");
				if(trackId!=null) {
					for (int i = 0; i < aTracks.length(); i++) {
						JSONObject currObject = aTracks.getJSONObject(i);
						if(currObject!=null) {
							if(trackId.equalsIgnoreCase(currObject.getString("id")))
							{
								bRet = true;
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return bRet;
	}

	/**
	 * Required by SearchTask.SearchTaskDelegate. Video results are ignored here.
	 */
	@Override
	public void searchVideosComplete(JSONArray items, String searchText) {

	}

	/**
	 * Maps the FeedAccount account type to its stored track list. The dictionary types look up by
	 * the JSON key or by the feed URL. Any other type returns null.
	 */
	private JSONArray getCurrentTrackArray()
	{
		JSONArray currentTrackArray = null;

		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_AUDIOMACK:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray();
				break;
			case AT_AUDIOMACK2:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray2();
				break;
			case AT_AUDIOMACK3:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray3();
				break;
			case AT_AUDIOMACK4:
				currentTrackArray =FeedAccount.getInstance().getAmTrackArray4();
				break;
			case AT_AUDIOMACK5:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArray5();
				break;
			case AT_SOUNDCLOUD:
				currentTrackArray = FeedAccount.getInstance().getScTrackArray();
				break;
			case AT_AUDIOMACK_DICT:
				JSONArray musicQueue = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
				currentTrackArray = musicQueue;
				break;
			case AT_JSONFEED:
				currentTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				break;
			default:
				break;
		}

		return currentTrackArray;
	}

	/**
	 * A null or empty id falls back to currentTrackId. Any matching row counts as downloaded. Any
	 * failure is logged and reported as not downloaded. The database is opened per call and closed
	 * in finally.
	 */
	private boolean isDownloaded(String id) {
		boolean downloaded = false;

		if(id==null || id.equalsIgnoreCase("")) {
			id = currentTrackId;
		}
		SQLiteDatabase database = null;
		try {
			database = openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

			String selectQuery = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
			Log.i(getClass().getSimpleName(), "SQL: " + selectQuery);
			// The id is bound as a query argument rather than placed in the SQL text.
			Cursor cursor = database.rawQuery(selectQuery, new String[]{id});


			if (cursor != null && cursor.getCount()>0) {
				downloaded = true;
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
		catch(OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if(database!=null) {
				database.close();
			}
		}
		Log.i(getClass().getSimpleName(), "isDownloaded (trackid = " + id + "): " + downloaded);
		return downloaded;
	}

	/**
	 * Only the Delete button continues to deleteItem. Cancel just dismisses the dialog.
	 */
	private void promptDelete() {

		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle(getResources().getString(R.string.dlgDeleteSongTitle))
				.setMessage(getResources().getString(R.string.dlgDeleteSongMessage))
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteItem();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.show();
	}

	/**
	 * Removes the Downloads row, then <id>.mp3 under the public Downloads/<package> folder, then
	 * the cached jpg, all for currentTrackId. They share one try block, so a failure skips the
	 * later steps. The database is still closed and the follow-up below still runs.
	 */
	private void  deleteItem() {

		SQLiteDatabase database = null;
		try{
			Toast.makeText(MusicPlayerActivity.this, "Deleting song...", Toast.LENGTH_SHORT ).show();
			database = openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

			String deleteQuery = "DELETE FROM  Downloads where downloadId = ?;";
			Log.i(getClass().getSimpleName(), "SQL: " + deleteQuery);
			database.execSQL(deleteQuery, new Object[]{currentTrackId});


			String filepath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/" + getPackageName() + "/" + currentTrackId + ".mp3";
			File audioFile = new File(filepath);
			if (audioFile.exists()) {
				Log.v(getClass().getSimpleName(), "Deleted File: " + audioFile.toString());
				audioFile.delete();
			}

			File imageFile = this.getFileStreamPath(currentTrackId + ".jpg");
			if(imageFile.exists())
				imageFile.delete();

		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
		catch(OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if(database!=null) {
				database.close();
			}
		}

		// When opened from SavedActivity, the activity finishes after one second on the main
		// looper. Otherwise loadCurrentTrack runs again for the same track.
		if(sExtraOrigin!=null && sExtraOrigin.equals("SavedActivity")) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1000);
		}
		else {
			loadCurrentTrack();
		}
	}


	/**
	 * true hides the button and shows the spinner. false restores the button with drawableId. Only
	 * the download and trash icons rebind the click, to downloadSong or promptDelete; any other
	 * icon keeps the previous listener. If either view is missing, nothing changes.
	 */
	private void toggleDownloadProgress(boolean bVisible, int drawableId) {
		try {
			View targetView = findViewById(R.id.progressBarDownload);
			if (targetView != null) {
				ProgressBar progressDownloadImage = (ProgressBar) targetView;
				ImageButton downloadImageButton = (ImageButton) findViewById(R.id.buyDownloadImageButton);

				if(downloadImageButton==null)
					return;


				if (bVisible) {
					downloadImageButton.setVisibility(View.INVISIBLE);
					progressDownloadImage.setVisibility(View.VISIBLE);
				} else {
					progressDownloadImage.setVisibility(View.INVISIBLE);
					downloadImageButton.setVisibility(View.VISIBLE);

					if (drawableId == R.drawable.download_default) {
						downloadImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								downloadSong();
							}
						});
					} else if (drawableId == R.drawable.trash_default) {
						downloadImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								promptDelete();
							}
						});

					}
					downloadImageButton.setImageResource(drawableId);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This method downloads the song for the current track
	 */
	private void downloadSong()
	{
		String currentTrackURL;
		// The URL is whatever the media player service is currently playing. A null URL ends in
		// the generic failure toast.
		currentTrackURL = MediaPlayerController.getInstance().getMediaPlayerService().getCurrentURL();
		if (currentTrackURL != null) {
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
			} else {
				// Something else is wrong. It may be one of many other states, but all we need
				//  to know is we can neither read nor write
			}

			// Both flags are needed, so read-only media falls through to the storage-unavailable
			// message.
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
				try {
					Toast.makeText(MusicPlayerActivity.this, "Downloading current track in background", Toast.LENGTH_SHORT ).show();
					// The file transfer itself runs in DownloadFileTask in the background. The
					// catch only covers failures to start it.
					DownloadFileTask downloadFileTask = new MusicPlayerActivity.DownloadFileTask(MusicPlayerActivity.this);
					downloadFileTask.execute(currentTrackURL);
				}
				catch(Exception ex)
				{
					Toast.makeText(MusicPlayerActivity.this, "Failed to download track", Toast.LENGTH_SHORT ).show();
				}
			}
			else
			{
				Toast.makeText(MusicPlayerActivity.this, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(MusicPlayerActivity.this, "Failed to download track.", Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * This method requests the stream of the current track again and flags it for automatic download
	 */
	private void downloadAgain()
	{
		loadingDialog.show();
		// The flag is set before the task starts, so it is already in place when the stream task,
		// created with this activity, reports back.
		bAutoDownload = true;
		GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this);
		getAudioMackStreamTask.execute(currentTrackId);
	}

	/**
	 * This method updates the metadata such as the track name and the song image
	 */
	@Override
	public void updateMetadata(String updatedTitle) {

		// An empty updatedTitle falls back to the radio FeedAccount's current title and its image,
		// and bUseDefault is set. Otherwise the title passes through
		// CommonFunctions.removeExtraSpaces.
		String currentTitle = "";
		TextView textView = findViewById(R.id.titleTextViewPlayer);

		if(textView!=null)
			currentTitle = textView.getText().toString();

		boolean bUseDefault = false;

		//use the current track if it is available
		if(updatedTitle == null || updatedTitle.equalsIgnoreCase(""))
		{
			bUseDefault = true;
			updatedTitle = com.lorrolor.radio.FeedAccount.getInstance().getCurrentTitle();
		}
		else {
			updatedTitle = CommonFunctions.removeExtraSpaces(updatedTitle);
		}

		// Image and text are refreshed only when the title differs from the one shown, ignoring
		// case. Repeated identical metadata therefore does no work.
		if(!currentTitle.equalsIgnoreCase(updatedTitle)) {
			Log.d(getClass().getSimpleName(), "Metadata Title has changed");

			Bitmap image = com.lorrolor.radio.FeedAccount.getInstance().getImage(com.lorrolor.radio.FeedAccount.getInstance().getCurrentImage());
			MusicPlayerFunctions.updateSongImage(updatedTitle, this, false, (ImageView) this.findViewById(R.id.albumImageView), image, bUseDefault, null, this.recentlyPlayedMap);

			final String finalSongTitle = updatedTitle;

			// The text is set through runOnUiThread, so this callback can be invoked from any
			// thread.
			runOnUiThread(() -> {
				if(textView!=null)
					textView.setText(finalSongTitle);

			});
		}
	}

	/**
	 * This method is called when SR button is clicked
	 * @param view
	 */
	public void launchSongRequests(View view) {
		// Bound as a click handler that takes the tapped View. It opens the song request screen.
		Intent intent = new Intent(this, SongRequestActivity.class);
		startActivity(intent);
	}

	/**
	 * This method is called once the track has started loading
	 */
	@Override
	public void trackStartedLoading() {

	}

}

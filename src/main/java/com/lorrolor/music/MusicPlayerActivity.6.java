/*
 * Downloads the currently selected track to the public Downloads folder and records its id in a
 * local SQLite table. It also resolves playable stream URLs off the UI thread. Each nested task
 * reads the selection from the shared FeedAccount singleton, so the selection index and account
 * type must already be set when a task runs. DownloadFileTask shows progress when it is
 * constructed, then saves the audio and album art in the background. Back on the UI thread it
 * writes the Downloads row and swaps the progress indicator for an icon. The two resolve tasks
 * hand their result either to a delegate or to the activity's playAudioMackStream.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
	
	/**
	 * Takes the track URL as its only parameter. downloadId is filled in during the background
	 * step and read in onPostExecute as the database key.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
		private final Activity activity;
		private String downloadId;
		
		public DownloadFileTask(Activity _activity) {
			activity = _activity;
			// Progress is switched on at construction, before any background work starts, and
			// onPostExecute switches it off for both success and failure.
			toggleDownloadProgress(true, 0);
		}
		
		@Override
	    protected Boolean doInBackground(String... params) {		
	        InputStream input = null;
	        FileOutputStream output = null;
	    	
	        String urlString = params[0]; //this is the URL of the content to download.
	        try {
	    	    URL url = new URL(urlString);
	    	    input = new BufferedInputStream(url.openStream());
	    	    String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName();
	    	    File downloadDir = new File(downloadPath);
	    	    // mkdirs returns false when the folder already exists, so the second check treats
	    	    // an existing directory as success and fails only when neither holds.
	    	    if ( !downloadDir.mkdirs() && !downloadDir.isDirectory() ) {
    	    		return false;
	    	    }
	    	    Log.i(getClass().getSimpleName(), "Download Path: " + downloadPath);
	            
	            // Output file name
	            String fileName = "";
	            
	            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
				String savedFolder = sharedPref.getString("OWNER_ALLOW_SAVED", "");
				
				// Title and id both come from the entry at this index in whichever list matches
				// the account type; any type not listed falls to the getScTrackArray list.
				int index = FeedAccount.getInstance().getSelectionIndex();

				switch (FeedAccount.getInstance().getAcctType()) {
					case AT_BLOGTALK:
					case AT_MUSICFEED:
						fileName = (String)FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(index).get("title");
						downloadId = (String)FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(index).get("id");
						break;
					case AT_MUSICFEED2:
						fileName = (String)FeedAccount.getInstance().getFeedItems2().get(index).get("title");
						downloadId = (String)FeedAccount.getInstance().getFeedItems2().get(index).get("id");
						break;
					case AT_AUDIOMACK:
						fileName = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK2:
						fileName = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK3:
						fileName = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK4:
						fileName = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK5:
						fileName = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("id");
						break;
					case AT_AUDIOMACK_DICT:
						fileName = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("id");
						break;
					case AT_JSONFEED:
						fileName = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("id");
						break;
					default:
						fileName = FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("id");
						break;
				}
				
				// When either the allowSaved resource or the OWNER_ALLOW_SAVED preference is Y,
				// the id replaces the title, so the file is named by the same id later written to
				// the Downloads table. Otherwise a missing or empty title becomes, for index 3,
				// track_3.
				if ( getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || savedFolder.equalsIgnoreCase("Y")) {
					fileName = downloadId;
				} else if (fileName == null || fileName.length() == 0) {
					fileName = "track_" + index;
				}
	    	    
	    	    // Comparing the canonical parent with the download folder rejects names whose
	    	    // separators or .. segments would place the file elsewhere. For example, a title
	    	    // of ../x resolves to a different parent, and the task returns false.
	    	    File mp3Output = new File(downloadDir, fileName + ".mp3");
	    	    File mp3Parent = mp3Output.getCanonicalFile().getParentFile();
	    	    if ( mp3Parent == null || !mp3Parent.equals(downloadDir.getCanonicalFile()) ) {
	    	    	return false;
	    	    }
	    	    
	            output = new FileOutputStream(mp3Output);

	            // Stream the file
	            byte data[] = new byte[8192];
	            int count;
	            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
	            while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	            }
	            
	        // Save the album art to app storage
	        if (activity.findViewById(R.id.albumImageView) != null) {
	        	BitmapDrawable bitMapD = (BitmapDrawable)((ImageView)activity.findViewById(R.id.albumImageView)).getDrawable();
	        	if ( bitMapD != null ) {
	            	Bitmap bitmap = bitMapD.getBitmap();
	            	File jpgOutput = getFileStreamPath(fileName + ".jpg");
	            	
	            	if (jpgOutput.exists()) {
		             	jpgOutput.delete();
		            }
	            	
	            	FileOutputStream out = null;
	
	        		try {
	        		       out = new FileOutputStream(jpgOutput);
	        		       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        		       out.flush();
	        		} catch (Exception e) {
	        		       e.printStackTrace();
	        		} finally {
	        		       try {
	        		           if (out != null) {
	        		               out.close();
	        		           }
	        		       } catch (IOException e) {
	        		           e.printStackTrace();
	        		       }
	        		}
	    	    }
	        }
				
				Log.v(getClass().getSimpleName(),"Track Event: Download Song, " + fileName);
				CommonFunctions.FirebaseLogEvent(activity, getClass().getSimpleName(), getResources().getString(R.string.GA_DOWNLOAD_SONG));
	        } catch (IOException e) {
	    		return false;
	        } finally {
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            }
	            catch (IOException e) {
	            	return false;
	            }
	        }

	        return true;
	    }
	 
		@Override
	    protected void onPostExecute(Boolean result) {
	    	// On success the id is stored with INSERT OR REPLACE, so downloading the same track
	    	// again leaves a single row. Database errors are only logged, and the success toast
	    	// still shows.
	    	if ( result ) {
	    		SQLiteDatabase db = null;
	    		
	    		try {
	    			db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), MODE_PRIVATE, null);
		            db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
		            String sql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)";
		            Log.i(getClass().getSimpleName(), "SQL Insert: " + sql);
		            db.execSQL(sql, new Object[] { downloadId });
		    	} catch (SQLException se) {
		    		se.printStackTrace();
		    	}  catch (Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		if ( db != null ) {
						db.close();
					}
		    	}
	    		activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
	    				// After success the button shows the trash icon; after failure it shows
	    				// the download icon again.
	    				toggleDownloadProgress(false, R.drawable.trash_default);
	    			}
	    		});
	    	} else {
	    		activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
	    				toggleDownloadProgress(false, R.drawable.download_default);
	    			}
	    		});
	    	}
	    }
	}
	
	/**
	 * Resolves a stream for the string in params[0] through FeedAccount. On IOException,
	 * resolveError is called from the background thread and null is returned, so onPostExecute
	 * skips resolveResult.
	 */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {
		
		public interface SoundCloudAPIResolveStreamDelegate {
			public void resolveResult(Stream stream);
			public void resolveError(Exception e);
		}
		
		private SoundCloudAPIResolveStreamDelegate delegate;
		
		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate _delegate) {
			super();
			delegate = _delegate;
		}
		
		@Override
		protected Stream doInBackground(String... params) {

			try {
				Stream scSong = FeedAccount.getInstance().preformStreamResolve(params[0]);
				Log.i(this.getClass().getSimpleName(), "Stream URL Returned: " + scSong);
				return scSong;
			} catch (IOException e) {
				delegate.resolveError(e);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Stream scSong) {
			if ( scSong != null ) {
				delegate.resolveResult(scSong);
			}
		}
	}
	
	/**
	 * Fetches the play URL for the track id in params[0] with a POST through OAuthRequest, using
	 * the key and secret read via getAPIKey. The result is passed to playAudioMackStream on the UI
	 * thread.
	 */
	public static class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {
		private final MusicPlayerActivity activity;
		
		public GetAudioMackStreamTask(MusicPlayerActivity _activity) {
			super();
			activity = _activity;
		}
		
		@Override
		protected String doInBackground(String... params) {
			int ii = 0;
			String resultURL = "";
			
			String trackId = params[ii++];
			
			try {
				Log.i(getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + trackId);
				
				String URL = FeedAccount.getInstance().getAudioMackPlayURL(trackId);
				String audioMackAPIKey = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
				String audioMackAPISecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");

				OAuthRequest request = new OAuthRequest(URL, audioMackAPIKey, audioMackAPISecret, "");
				request.setRequestMethod("POST");

				resultURL = request.sendRequest();
				resultURL = resultURL.replace("\\/", "/");
				resultURL = resultURL.replace("\"", "");
			} catch (Exception e1) {
				// On any exception the initial empty string is returned, so playAudioMackStream
				// receives an empty URL rather than null.
				e1.printStackTrace();
			}
			
			return resultURL;
		}
		
		@Override
		protected void onPostExecute(String result) {
			activity.playAudioMackStream(result);
		}
	}

}

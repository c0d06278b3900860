/*
 * Holds one process-wide account object that screens reach through getInstance(), keeping the
 * loaded album list, the selected album and photo positions, account identifiers and a bitmap
 * cache. The identifiers set through the setters are concatenated into request addresses by the
 * URL builders, and lastUpdate must be set before refreshCheckURL can build anything. Images are
 * kept in an in-memory map and, once a save directory is set, also written as JPEG files named
 * from the photo address's hash code. Header-date comparison and the last update value are
 * persisted in the "MyPreferences" shared preferences file.
 */
package com.lorrolor.photo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class FeedAccount {
	/**
	 * Created eagerly when the class loads, so every caller shares the same state without any
	 * locking.
	 */
	private static FeedAccount ourInstance = new FeedAccount();

	private List<Album> albums;
	private String saveFileDir = null;

	/**
	 * Indices into albums and into the current album's photo list; they are not checked here when
	 * set, only on read in getCurrentAlbumPhotos.
	 */
	private int currentAlbumIndex = 0;
	private int currentPhotoIndex = 0;
	
	private String userid = "";
	private String username = "";
	private String instagram= "";
	private String aid = "";
	
	/**
	 * Static rather than per-instance, so these two values are reachable without going through
	 * getInstance().
	 */
	private static String sHeaderDate = "";
	private static String sHeaderURL = "";

	public static void setHeaderDate(String headerDate) {
		sHeaderDate = headerDate;
	}

	public static String getHeaderDate() {
		return sHeaderDate;
	}

	public static void setHeaderURL(String headerURL) {
		sHeaderURL = headerURL;
	}

	public static String getHeaderURL() {
		return sHeaderURL;
	}

	private String lastUpdate = null;
	/**
	 * Keyed by photo address; entries are never removed here, and disk-loaded images are not put
	 * back into it.
	 */
	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<>();

	private PendingIntent crashIntent;
	private Context baseContext;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	public String defaultAlbumXMLURL()
	{
		return "https://www.musicportal.example/common/get-artistpics.asp?aid=" + aid;
	}
	
	public String defaultInstagramURL()
	{
		return "http://widget.stagram.com/rss/n/" + instagram + "/";
	}

	/**
	 * Returns null until lastUpdate has been set, and also if encoding fails; URLEncoder turns
	 * spaces in the stored timestamp into "+".
	 */
	public String refreshCheckURL() {
		if (lastUpdate == null)
			return null;

		try {
			return "https://www.musicportal.example/common/getlatestalbumupdate.asp?aid=" + aid + "&datetime="
					+ URLEncoder.encode(lastUpdate, "UTF-8");
		} catch (Exception e) {
		}
		return null;
	}

	public String refreshHeaderURL() {

		return "https://www.musicportal.example/xml/blogs/" +
				 userid + "-" + username + ".xml";

	}
	
	/**
	 * With no save directory the image is only kept in memory; otherwise it is written to disk and
	 * then also kept in memory.
	 */
	public void cacheImage(String photoURL, Bitmap image) {

		//Check to see what cache storage to use.
		if (saveFileDir == null) {
			imageCacheMap.put(photoURL, image);
			return;
		}
		
		File folder = new File(saveFileDir);
		folder.mkdirs();

		// Must match the name built in getImage; hashCode can be negative, giving names such as
		// "-123.jpg". A null photoURL fails here.
		String photoFile = photoURL.hashCode() + ".jpg";
		File file = new File(folder, photoFile);
		// Any older file for the same address is removed before writing, so the new bitmap
		// replaces it.
		if (file.exists ()) 
			file.delete ();

		FileOutputStream out = null;
		
		try {
		       out = new FileOutputStream(file);
		       image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		       out.flush();
		       out.close();

		} catch (Exception e) {
		       e.printStackTrace();
		}
		finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached even if the write failed, so the in-memory copy is still served for this
		// process.
		imageCacheMap.put(photoURL, image);
	}
	
	/**
	 * Looks in memory first, then on disk; a disk hit is decoded again on every call because it is
	 * not added to the map.
	 */
	public Bitmap getImage(String photoURL) {

		Bitmap bitmap = imageCacheMap.get(photoURL);
		if (bitmap != null)
			return bitmap;

		if (saveFileDir == null)
			return null;
		
		if (photoURL == null)
			return null;
		
		File folder = new File(saveFileDir);
		
		String photoFile = photoURL.hashCode() + ".jpg";
		File file = new File(folder, photoFile);
		
		if (file.exists() == false) 
			return null;
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// decodeStream returns null for undecodable data, and an OutOfMemoryError is caught,
			// so the caller sees null in both cases and should download instead.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}

	public List<Album.Photo> getCurrentAlbumPhotos() {
		// An out-of-range index yields null rather than throwing; albums itself must already have
		// been set.
		if (currentAlbumIndex < 0 || currentAlbumIndex >= albums.size())
			return null;

		return albums.get(currentAlbumIndex).photoList;
	}

	/**
	 * Only the first call, when nothing is stored, saves headerDateNew; later calls compare
	 * without updating the stored value.
	 */
	public boolean shouldUpdateHeader (Context context, String headerDateNew) throws ParseException {
		
		SharedPreferences sharedPref = context.getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		String headerDateStored = sharedPref.getString("lastheaderupdate", "none");
		if (headerDateStored.equalsIgnoreCase("none")){
			//If don't have date, store and return true.
			try {
				
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("lastheaderupdate", headerDateNew);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;

		}
		
		//Check if header date is after last updated date.
		SimpleDateFormat sdfComplete = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
		// Non-lenient parsing makes a value in the other format throw, which is caught and gives
		// false.
		sdfComplete.setLenient(false);
		SimpleDateFormat sdfDate = new SimpleDateFormat("M/d/yyyy");
		sdfDate.setLenient(false);
	    Date dastoredDate = null;
	    Date danewDate = null;
	    String storedDate = headerDateStored;
        String newDate = headerDateNew;
	    Log.v(getClass().getSimpleName(),"Compare Dates.  Stored = " + storedDate + ". New = " + newDate);
        try {
            // A full timestamp is always longer than 10 characters, while "M/d/yyyy" is at most
            // 10, so the stored value's length picks the format for both values.
            if (storedDate.length() > 10 ) {
                dastoredDate = sdfComplete.parse(storedDate);
                danewDate = sdfComplete.parse(newDate);
            } else {
                dastoredDate = sdfDate.parse(storedDate);
                danewDate = sdfDate.parse(newDate);
            }


            // Strictly after: equal timestamps return false.
            if (danewDate.after(dastoredDate)) {
                return (true);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
		return(false);
	}
	
	public String getSaveFileDir() {
		return saveFileDir;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public int getCurrentAlbumIndex() {
		return currentAlbumIndex;
	}

	public int getCurrentPhotoIndex() {
		return currentPhotoIndex;
	}

	public void setSaveFileDir(String saveFileDir) {
		this.saveFileDir = saveFileDir;
	}

	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}

	public void setCurrentAlbumIndex(int currentAlbumIndex) {
		this.currentAlbumIndex = currentAlbumIndex;
	}

	public void setCurrentPhotoIndex(int currentPhotoIndex) {
		this.currentPhotoIndex = currentPhotoIndex;
	}

	public void setAID(String aid) {
		
		this.aid = aid;
	}
	
	public void setUserID(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

	/**
	 * Stored in memory and, when a context is given, written synchronously with commit under
	 * "lastUpdate"; a null context keeps it in memory only.
	 */
	public void setLastUpdate(String lastUpdate, Context context) {
		this.lastUpdate = lastUpdate;

		if (context != null) {
			//Save to preferences as well.

			
			//Preference will store the time for album refreshed for their artist.
			SharedPreferences.Editor editor = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE).edit();
			editor.putString("lastUpdate", this.lastUpdate);
			editor.commit();   			



		}
		
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public Context getBaseContext() {
		return baseContext;
	}

	public void setBaseContext(Context baseContext) {
		this.baseContext = baseContext;
	}

	public PendingIntent getCrashIntent() {
		return crashIntent;
	}

	public String getInstagram() {
		return instagram;
	}

	public void setCrashIntent(PendingIntent crashIntent) {
		this.crashIntent = crashIntent;
	}
}

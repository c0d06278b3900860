/*
 * Reads a file from the app's private files directory on a background thread and hands its text to
 * the delegate on the UI thread. It returns null when the activity is null, the name is empty, the
 * file is missing, or reading throws; the delegate receives that null. An existing but empty file
 * yields "", not null.
 */
package com.lorrolor;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class LoadCachedFileTask extends AsyncTask<String, Void, String> {
	
    private LoadCachedFilesTaskDelegate delegate;
    private Activity activity;
    private String cacheFilename;
    
    public interface LoadCachedFilesTaskDelegate{
        void loadCachedFileComplete(String sResult);
    }
	
    public LoadCachedFileTask(LoadCachedFilesTaskDelegate delegate, Activity activity, String cacheFilename){
    	this.delegate = delegate;
		this.activity = activity;
        this.cacheFilename = cacheFilename;
    }
    @Override
    protected String doInBackground(String... params) {
    	// cacheFilename must be non-null, or equalsIgnoreCase throws here, outside the try.
    	if(activity == null || cacheFilename.equalsIgnoreCase(""))
    		return null;
    	
    	try{
    		boolean bCachedFileExist = true;
	        // getFileStreamPath maps the name to the file that openFileInput below reads.
	        File mCacheList = activity.getFileStreamPath(cacheFilename);
	        if(mCacheList.exists() == false){
	        	bCachedFileExist = false;
	            Log.i(this.getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
	            return null;
	        }
	        
	        //Load Cached File
	        if(bCachedFileExist==true){
	        	BufferedReader mReader = new BufferedReader(new InputStreamReader(activity.openFileInput(cacheFilename)));
		        StringBuilder mStringBuilderCache = new StringBuilder();
		        try {
		        String mLine;
		        while ((mLine = mReader.readLine()) != null) {
		        	// readLine drops line terminators and each line gets '\n' back, so "\r\n"
		        	// endings become "\n" and non-empty text always ends with '\n'.
		        	mStringBuilderCache.append(mLine).append('\n');
		        }
		        } finally {
		        	mReader.close();
		        }
		        
		        //Check if cache file empty incase reader causes it to be
		        if(mStringBuilderCache.length() ==0){
		        	Log.d(this.getClass().getSimpleName(), "Cache File is Empty");
		        }

		        //Assign cached response
		        return mStringBuilderCache.toString();
	        }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
        return null;
    }
    @Override
    protected void onPostExecute(String sResult) {
        // Runs on the UI thread, so the delegate may update views directly.
        if (delegate != null)
            delegate.loadCachedFileComplete(sResult);
    }

}

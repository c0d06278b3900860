/*
 * Sends an OAuthRequest to the first URL given to execute() on a background thread and hands the
 * response text to a delegate on the UI thread. The request is a POST of postData when the
 * map-taking constructor was used; otherwise it is a GET carrying the optional accessToken. Before
 * returning, the response can be written to a private app file named by cacheFilename, and that
 * write happens before the delegate sees the result.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.util.Map;

public class RetrieveFeedTask extends AsyncTask<String, Void, String> {

	/**
	 * Receives the raw response string in onPostExecute, so the callback runs on the UI thread.
	 */
	public interface RetrieveFeedTaskDelegate {
		void retrieveFeedComplete(String result);
	}
	private RetrieveFeedTaskDelegate delegate = null;

	private final String clientID;
	private final String clientSecret;
	private final String token;
	private final String accessToken;
	private Activity activity;
	private String cacheFilename = null;
	private final Map<String,String> postData;

	public RetrieveFeedTask(RetrieveFeedTaskDelegate delegate, Activity activity, String clientID, String clientSecret, String cacheFilename) {
		this.delegate = delegate;
		this.activity = activity;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.cacheFilename = cacheFilename;
		this.postData = null;
		this.token = null;
		this.accessToken = null;
	}

	public RetrieveFeedTask(RetrieveFeedTaskDelegate delegate, Activity activity, String clientID, String clientSecret, String cacheFilename, String token) {
		this.delegate = delegate;
		this.activity = activity;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.cacheFilename = cacheFilename;
		this.postData = null;
		this.token = token;
		this.accessToken = null;
	}

	public RetrieveFeedTask(RetrieveFeedTaskDelegate delegate, Activity activity, String clientID, String clientSecret, String cacheFilename, String token, String accessToken) {
		this.delegate = delegate;
		this.activity = activity;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.cacheFilename = cacheFilename;
		this.postData = null;
		this.token = token;
		this.accessToken = accessToken;
	}

	public RetrieveFeedTask(RetrieveFeedTaskDelegate delegate, Activity activity, String clientID, String clientSecret, String cacheFilename, Map<String,String> postData) {
		this.delegate = delegate;
		this.activity = activity;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.cacheFilename = cacheFilename;
		this.postData = postData;
		this.token = null;
		this.accessToken = null;
	}

	/**
	 * Only urls[0] is read, so execute() needs at least one URL; with none, indexing the empty
	 * array throws before any request is built.
	 */
	protected String doInBackground(String... urls) {
		String url = urls[0];
		OAuthRequest request;
		// Only the map constructor sets postData, so the other three constructors always produce a
		// GET.
		if(postData != null){
			request = new OAuthRequest(url, clientID, clientSecret, "", postData);
			request.setRequestMethod("POST");
		}else{
			request = new OAuthRequest(url, clientID, clientSecret, "", accessToken, false);
			request.setRequestMethod("GET");
		}
		String result = request.sendRequest();
		// Caching is skipped for a null or empty file name or a null activity; MODE_PRIVATE
		// replaces any earlier file with the same name.
		if(cacheFilename != null && !cacheFilename.equalsIgnoreCase("")){
			if(activity != null){
				try {
					FileOutputStream fos = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
					// Any failure here, including a null result, only prints a stack trace; the
					// result is still returned to the delegate.
					fos.write(result.getBytes());
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		return result;
	}


	/**
	 * Nothing is delivered when the task was built with a null delegate.
	 */
	protected void onPostExecute(String result) {

		if(delegate != null){

			delegate.retrieveFeedComplete(result);
		}

	}


}

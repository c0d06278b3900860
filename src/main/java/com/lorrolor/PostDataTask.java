/*
 * Posts a set of form fields (application/x-www-form-urlencoded, UTF-8) to the address given to
 * execute, off the main thread, and hands the outcome to the delegate on the UI thread: error code
 * 0 with the response body, or a failure code with null: -1 when there is no network connection,
 * -2 when the request cannot be built (bad address, encoding), -3 when the server cannot be
 * reached, does not answer in time or answers with an HTTP error status. Null field values are
 * sent as empty values.
 */
package com.lorrolor;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PostDataTask extends AsyncTask<String, Void, String> {

	public interface PostDataTaskTaskDelegate {
		void postDataTaskComplete(int errorCode, String serverPath);
	}

	private static final int ERROR_NONE = 0;
	private static final int ERROR_NO_INTERNET = -1;
	private static final int ERROR_APP = -2;
	private static final int ERROR_NO_RESPONSE = -3;

	private static final int timeoutSeconds = 20;

	private final Activity activity;
	private final PostDataTaskTaskDelegate delegate;
	private final Map<String, String> postData;
	private int errorCode = ERROR_NONE;

	public PostDataTask(Activity activity, PostDataTaskTaskDelegate delegate, Map<String, String> postData) {
		this.activity = activity;
		this.delegate = delegate;
		this.postData = postData;
	}

	@Override
	protected String doInBackground(String... urls) {
		if (activity != null && !CommonFunctions.HasInternetConnection(activity)) {
			errorCode = ERROR_NO_INTERNET;
			return null;
		}

		byte[] body;
		HttpURLConnection conn;
		try {
			StringBuilder form = new StringBuilder();
			if (postData != null) {
				for (Map.Entry<String, String> entry : postData.entrySet()) {
					if (form.length() > 0)
						form.append('&');
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
				}
			}
			body = form.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			errorCode = ERROR_APP;
			return null;
		}

		try {
			int timeoutMS = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
			conn.setConnectTimeout(timeoutMS);
			conn.setReadTimeout(timeoutMS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);

			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(getClass().getSimpleName(), "POST " + urls[0] + " answered HTTP " + status);
				errorCode = ERROR_NO_RESPONSE;
				return null;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line).append('\n');
			}
			reader.close();
			errorCode = ERROR_NONE;
			return result.toString();
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_NO_RESPONSE;
			return null;
		} finally {
			conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegate != null)
			delegate.postDataTaskComplete(errorCode, result);
	}
}

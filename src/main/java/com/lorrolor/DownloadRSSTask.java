/*
 * Downloads an XML feed off the main thread, saves its text in app-private storage under the
 * cache file name (when one is given, so LoadCachedFileTask can show it on the next start) and
 * hands the parsed items to the delegate on the UI thread, or null when the download or the parse
 * fails. parseXML can also be used on its own for cached text.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

	public interface DownloadRSSTaskDelegate {
		void downloadRSSComplete(List<Map<String, String>> items);
	}

	private static final int timeoutSeconds = 20;

	private final DownloadRSSTaskDelegate delegate;
	private final Activity activity;
	private final String cacheFilename;

	public DownloadRSSTask(DownloadRSSTaskDelegate delegate, Activity activity, String cacheFilename) {
		this.delegate = delegate;
		this.activity = activity;
		this.cacheFilename = cacheFilename;
	}

	@Override
	protected List<Map<String, String>> doInBackground(String... urls) {
		InputStream in = null;
		try {
			URLConnection conn = new URL(urls[0]).openConnection();
			int timeoutMS = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
			conn.setConnectTimeout(timeoutMS);
			conn.setReadTimeout(timeoutMS);
			in = conn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
			reader.close();
			String strXML = builder.toString();

			// Parsed before caching, so a broken download does not replace a good cached copy.
			List<Map<String, String>> items = parseXML(strXML);

			if (activity != null && cacheFilename != null && !cacheFilename.equalsIgnoreCase("")) {
				FileOutputStream out = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				try {
					out.write(strXML.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			return items;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<Map<String, String>> items) {
		if (delegate != null)
			delegate.downloadRSSComplete(items);
	}

	/**
	 * One map per <item> element: the text (or CDATA) of each element inside the item is stored
	 * under the element's name, e.g. <lastmod>...</lastmod> gives "lastmod". Elements outside any
	 * item are ignored; an item holding no text still gives an (empty) map. Never returns null.
	 */
	public List<Map<String, String>> parseXML(String strXML) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = new ArrayList<>();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(strXML));

		Map<String, String> currentItem = null;
		String currentTag = null;
		StringBuilder text = new StringBuilder();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("item")) {
						currentItem = new HashMap<>();
					} else if (currentItem != null) {
						currentTag = parser.getName();
						text.setLength(0);
					}
					break;
				case XmlPullParser.TEXT:
					if (currentTag != null)
						text.append(parser.getText());
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("item")) {
						if (currentItem != null)
							items.add(currentItem);
						currentItem = null;
					} else if (currentItem != null && parser.getName().equals(currentTag)) {
						currentItem.put(currentTag, text.toString().trim());
					}
					currentTag = null;
					break;
			}
			eventType = parser.next();
		}
		return items;
	}
}

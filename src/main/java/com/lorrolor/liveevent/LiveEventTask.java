/*
 * Reads the owner's live events feed (an RSS document, one <item> per event) and hands the next
 * event that has not ended to the delegate as a map of the item's element names to their text:
 * id (the store product that sells the ticket), event_pic, event_background, event_text_color,
 * event_url (the stream), event_start and event_end (RSS dates such as
 * "Sat, 5 Oct 2024 20:00:00 GMT"). The delegate is not called when there is no such event.
 */
package com.lorrolor.liveevent;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LiveEventTask extends AsyncTask<String, Void, Map<String, String>> {

    private static final int timeoutSeconds = 20;
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    private final LiveEventDelegate delegate;

    public LiveEventTask(LiveEventDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Map<String, String> doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].isEmpty()) return null;

        try {
            URLConnection conn = new URL(urls[0]).openConnection();
            conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            }
            return nextEvent(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> event) {
        if (event != null && delegate != null) delegate.retrieveIAP(event);
    }

    /** The first item that has a product id and has not ended, or null. */
    private static Map<String, String> nextEvent(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));

        Map<String, String> item = null;
        String element = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                element = parser.getName();
                if ("item".equalsIgnoreCase(element)) item = new HashMap<>();
            } else if (eventType == XmlPullParser.TEXT) {
                if (item != null && element != null && !parser.isWhitespace())
                    item.put(element, parser.getText().trim());
            } else if (eventType == XmlPullParser.END_TAG) {
                element = null;
                if ("item".equalsIgnoreCase(parser.getName()) && item != null) {
                    String id = item.get("id");
                    if (id != null && !id.isEmpty() && !hasEventEnded(item)) {
                        Log.i(LiveEventTask.class.getSimpleName(), "Live event: " + id);
                        return item;
                    }
                    item = null;
                }
            }
            eventType = parser.next();
        }
        return null;
    }

    /** Null when the date is missing or not in the feed's format. */
    public static Date parseDate(String date) {
        if (date == null || date.isEmpty()) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            format.setLenient(false);
            return format.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /** True between the event's start and end. */
    public static boolean isEventLive(Map<String, String> event) {
        if (event == null) return false;
        Date start = parseDate(event.get("event_start"));
        Date end = parseDate(event.get("event_end"));
        Date now = new Date();
        return start != null && !now.before(start) && (end == null || now.before(end));
    }

    /** True once the event's end has passed. */
    public static boolean hasEventEnded(Map<String, String> event) {
        if (event == null) return false;
        Date end = parseDate(event.get("event_end"));
        return end != null && !new Date().before(end);
    }

    public interface LiveEventDelegate {
        void retrieveIAP(Map<String, String> itemIAP);
    }
}

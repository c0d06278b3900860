/*
 * Details of one event of the events tab: item getSelectionIndex() of the JSON array stored in the
 * events FeedAccount under getJsonKey(), as set by EventListFragment before it starts this screen.
 * Shows the picture, title, start (event_start, "EEE, d MMM yyyy HH:mm z"), location, phone,
 * description and link of the event; the location opens a map, the phone the dialler and the
 * link the browser.
 */
package com.lorrolor.events;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.tabEvents));
        }

        JSONObject item = null;
        JSONArray items = FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().getJsonKey());
        if (items != null) item = items.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
        if (item == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Unable to load this event. Please try again later.")
                    .setPositiveButton("OK", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
            return;
        }

        if (getResources().getString(R.string.bDarkTheme).equals("Y"))
            findViewById(R.id.scrollView).setBackgroundColor(Color.BLACK);

        final String title = item.optString("event_title");
        setText(R.id.titleTextView, title);
        setText(R.id.dateTextView, formatDate(item.optString("event_start")));
        setText(R.id.descTextView, item.optString("event_description"));

        final String location = item.optString("event_location");
        TextView locationView = setText(R.id.locationTextView, location);
        locationView.setOnClickListener(v -> open(Uri.parse("geo:0,0?q=" + Uri.encode(location)), Intent.ACTION_VIEW));

        final String phone = item.optString("event_phone");
        TextView phoneView = setText(R.id.phoneTextView, phone);
        phoneView.setOnClickListener(v -> {
            open(Uri.parse("tel:" + phone), Intent.ACTION_DIAL);
            CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_CALL_PHONE));
        });

        final String link = item.optString("event_url");
        Button linkButton = findViewById(R.id.btnEventLink);
        if (!link.isEmpty()) {
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setOnClickListener(v -> open(Uri.parse(link), Intent.ACTION_VIEW));
        }

        // The list has usually downloaded the picture already; otherwise it is fetched here.
        String image = item.optString("event_image");
        ImageView imageView = findViewById(R.id.thumbImageView);
        Bitmap cached = FeedAccount.getInstance().getImage(image);
        if (cached != null) imageView.setImageBitmap(cached);
        else if (!image.isEmpty()) new DownloadImageTask(imageView).execute(image);
        else imageView.setVisibility(View.GONE);

        CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_EVENTS));
    }

    /** Sets the text of a view and hides it when the text is empty. */
    private TextView setText(int id, String text) {
        TextView tv = findViewById(id);
        tv.setText(text);
        tv.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        if (getResources().getString(R.string.bDarkTheme).equals("Y")) tv.setTextColor(Color.WHITE);
        return tv;
    }

    /** The start as "Saturday, October 5, 2024 at 8:00 PM"; the raw text when it does not parse. */
    private static String formatDate(String date) {
        if (date == null || date.isEmpty()) return "";
        try {
            Date d = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US).parse(date);
            return new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a", Locale.US).format(d);
        } catch (Exception e) {
            Log.i(EventDetailsActivity.class.getSimpleName(), "Unparsed event date: " + date);
            return date;
        }
    }

    private void open(Uri uri, String action) {
        try {
            startActivity(new Intent(action, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

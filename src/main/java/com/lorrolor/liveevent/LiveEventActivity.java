/*
 * The splash screen of a paid live event, opened by BlogsFragment with the event's fields as
 * extras (id, event_name, event_desc, event_pic, event_background, event_text_color, event_price,
 * event_url, event_start, event_end, event_purchased). It shows the event and one button: once the
 * ticket is bought and the event is live it returns RESULT_OK with "function" = "launchEvent" so
 * the caller starts the stream; before that it buys the ticket (the store product "id") through
 * the Play Store's in-app billing service, and a completed purchase returns the same result.
 */
package com.lorrolor.liveevent;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the event's fields in event and keeps the button in step with them; the billing service is
 * bound only on the first purchase tap and reused for later taps.
 */
public class LiveEventActivity extends AppCompatActivity {

    /**
     * onActivityResult matches this code to recognise the store's purchase flow and ignores any
     * other code.
     */
    private static final int REQUEST_PURCHASE = 1001;
    /** The store's answer when the product is already owned. */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Every key read in onCreate maps to a non-null string, empty for a missing extra, so the
     * isEmpty calls below never meet null.
     */
    private final Map<String, String> event = new HashMap<>();
    private Button purchaseButton;
    private ProgressBar progressBar;
    private IInAppBillingService billingService;
    /**
     * True only after bindService accepted the connection; onDestroy unbinds only then, because
     * unbinding a connection that was never bound throws.
     */
    private boolean bBound = false;

    /**
     * Binding is asynchronous, so the purchase the user tapped for starts here once the service
     * arrives.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            startPurchase();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With billingService null, the next tap goes back through bindService instead of
            // calling a dead service.
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_event);

        String[] keys = {"id", "event_name", "event_desc", "event_pic", "event_background", "event_text_color",
                "event_price", "event_url", "event_start", "event_end", "event_purchased"};
        for (String key : keys) {
            String value = getIntent().getStringExtra(key);
            // For example, without an event_price extra the price is "", and the button reads "Buy
            // Ticket".
            event.put(key, value == null ? "" : value);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.liveEvent));
        }

        TextView title = findViewById(R.id.titleTextView);
        TextView date = findViewById(R.id.dateTextView);
        TextView desc = findViewById(R.id.descTextView);
        purchaseButton = findViewById(R.id.btn_purchase);
        progressBar = findViewById(R.id.progressBar);

        title.setText(event.get("event_name"));
        desc.setText(event.get("event_desc"));
        date.setText(dateText());

        // The text colour applies to every text; the background is either a colour or a picture.
        try {
            if (!event.get("event_text_color").isEmpty()) {
                // Any "#" is stripped and one is added, so "ff0000" and "#ff0000" both parse; a
                // bad value throws, and the texts keep their layout colour.
                int color = Color.parseColor("#" + event.get("event_text_color").replace("#", ""));
                title.setTextColor(color);
                date.setTextColor(color);
                desc.setTextColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String background = event.get("event_background");
        // A URL loads into the background image view; any other non-empty value is parsed as a
        // colour for the whole layout.
        if (background.startsWith("http://") || background.startsWith("https://")) {
            new DownloadImageTask((ImageView) findViewById(R.id.backgroundImageView)).execute(background);
        } else if (!background.isEmpty()) {
            try {
                findViewById(R.id.liveEventBackground).setBackgroundColor(Color.parseColor("#" + background.replace("#", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!event.get("event_pic").isEmpty())
            new DownloadImageTask((ImageView) findViewById(R.id.thumbImageView)).execute(event.get("event_pic"));

        purchaseButton.setOnClickListener(v -> onPurchaseButton());
        // Runs last, once event and the views are set.
        updateButton();
    }

    /**
     * The checks run in the order ended, live, upcoming, so an event past its end reads "This
     * event has ended" even without a start. A start that is missing or not parseable, on an event
     * that has not ended, gives an empty line.
     */
    private String dateText() {
        Date start = LiveEventTask.parseDate(event.get("event_start"));
        if (LiveEventTask.hasEventEnded(event)) return "This event has ended";
        if (LiveEventTask.isEventLive(event)) return "Live now";
        if (start == null) return "";
        return "Starts: " + new SimpleDateFormat("EEE, MMMM d 'at' h:mm a", Locale.US).format(start);
    }

    private boolean isPurchased() {
        // Only "Y" or "y" counts as bought; an empty or any other value means not bought.
        return "Y".equalsIgnoreCase(event.get("event_purchased"));
    }

    /**
     * When bought, the button is enabled only while the event is live. When not bought, it is
     * enabled unless the event has ended or has no product id, since the purchase asks the store
     * for that id.
     */
    private void updateButton() {
        if (isPurchased()) {
            boolean live = LiveEventTask.isEventLive(event);
            purchaseButton.setText(live ? "Listen Now" : "Ticket purchased");
            purchaseButton.setEnabled(live);
        } else {
            String price = event.get("event_price");
            purchaseButton.setText(price.isEmpty() ? "Buy Ticket" : "Buy Ticket " + price);
            purchaseButton.setEnabled(!LiveEventTask.hasEventEnded(event) && !event.get("id").isEmpty());
        }
    }

    private void onPurchaseButton() {
        if (isPurchased()) {
            // A bought ticket does nothing before the event goes live; updateButton keeps the
            // button disabled then anyway.
            if (LiveEventTask.isEventLive(event)) returnLaunchEvent();
            return;
        }

        // The spinner stays on and the button off until purchaseUnavailable or onActivityResult
        // restores them, so a second tap cannot start another flow.
        progressBar.setVisibility(View.VISIBLE);
        purchaseButton.setEnabled(false);
        // A service kept from an earlier tap is reused; otherwise the purchase waits for
        // onServiceConnected.
        if (billingService != null) {
            startPurchase();
            return;
        }
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // This makes the intent explicit to the Play Store app, which bindService requires on
        // newer Android releases.
        serviceIntent.setPackage("com.android.vending");
        try {
            bBound = bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            bBound = false;
        }
        // A false return or an exception means no onServiceConnected callback will come, so the
        // user is told now.
        if (!bBound) purchaseUnavailable();
    }

    /** Asks the store for the purchase flow of the ticket and starts it. */
    private void startPurchase() {
        try {
            // The product id is passed both as the item to buy and as the payload.
            Bundle buy = billingService.getBuyIntent(3, getPackageName(), event.get("id"), "inapp", event.get("id"));
            // -1 stands for a bundle without a code and falls to the unavailable path below.
            int response = buy.getInt("RESPONSE_CODE", -1);
            // An already owned ticket counts as bought, so the caller is told to launch with no
            // purchase flow.
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                returnLaunchEvent();
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            if (response != IInAppBillingService.BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                Log.i(getClass().getSimpleName(), "Purchase not available, code " + response);
                purchaseUnavailable();
                return;
            }
            // The store's flow runs as its own activity and answers in onActivityResult under
            // REQUEST_PURCHASE.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            purchaseUnavailable();
        }
    }

    private void purchaseUnavailable() {
        // The spinner and button are reset before the alert, so the user can try again.
        progressBar.setVisibility(View.GONE);
        updateButton();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.liveEvent))
                .setMessage("Purchases are not available at this time. Please try again later.")
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PURCHASE) return;

        progressBar.setVisibility(View.GONE);
        // A missing result intent gives -1, which counts as a failure.
        int response = (data == null) ? -1 : data.getIntExtra("RESPONSE_CODE", -1);
        // Success needs both RESULT_OK and a store code of OK or already owned. A cancelled flow
        // or any other code only restores the button for another try.
        if (resultCode == RESULT_OK && (response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK
                || response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
            returnLaunchEvent();
        } else {
            updateButton();
        }
    }

    /** Tells the caller the ticket is bought, so it plays the event once it is live. */
    private void returnLaunchEvent() {
        // finish follows at once, so the caller receives this result without the user leaving the
        // screen.
        setResult(RESULT_OK, new Intent().putExtra("function", "launchEvent"));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only a connection that bindService accepted.
        if (bBound) {
            unbindService(billingConnection);
            bBound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen without setting a result, just like
        // back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

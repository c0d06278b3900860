/*
 * The donation screen, opened from the menu and from the donate button of the blogs list. It shows
 * the owner's donation page (url_donation, with USERID and USERNAME filled in) in a WebView, where
 * the payment is made on the page itself.
 */
package com.lorrolor.donation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;

public class DonationActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_fragment);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.donate_title));
        }

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        if (!CommonFunctions.HasInternetConnection(this)) {
            CommonFunctions.NotifyNoInternet(webView, R.string.donate_title);
            return;
        }

        String url = getString(R.string.url_donation)
                .replace("USERID", getString(R.string.userid))
                .replace("USERNAME", getString(R.string.username));
        Log.i(getClass().getSimpleName(), "Donation URL: " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages of the donation site before leaving the screen.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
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

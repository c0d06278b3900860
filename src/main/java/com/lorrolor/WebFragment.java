/*
 * The "web" tab: the owner's website (OWNER_SITE preference, or the site resource) in a WebView.
 * The page is loaded the first time the tab is selected; links open inside the view.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class WebFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;
    private boolean bLoaded = false;
    /** Set when the tab was selected before its view existed; the page loads once the view is made. */
    private boolean bLoadPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_fragment, container, false);
        webView = v.findViewById(R.id.webView);
        progressBar = v.findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        });

        bLoaded = false;
        if (bLoadPending) loadPage();
        return v;
    }

    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        if (getActivity() == null) {
            bLoadPending = true;
            return;
        }

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(getString(R.string.app_name));

        loadPage();
    }

    private void loadPage() {
        if (bLoaded) return;
        if (webView == null) {
            bLoadPending = true;
            return;
        }
        bLoadPending = false;
        String url = getSiteURL();
        if (!url.isEmpty()) {
            webView.loadUrl(url);
            bLoaded = true;
        }
    }

    /** The owner's site, with "http://" put in front when it has no scheme; "" when none is set. */
    private String getSiteURL() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String url = prefs.getString("OWNER_SITE", "");
        if (url == null || url.isEmpty()) url = getString(R.string.site);
        url = url.trim();
        if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Log.i(getClass().getSimpleName(), "Web URL: " + url);
        return url;
    }
}

/*
 * The "spreaker" tab: the owner's Spreaker audio page (url_spreaker, with USERID and USERNAME
 * filled in) in a WebView, where the shows are played by Spreaker's own web player. The page
 * loads the first time the tab is selected, and refresh reloads it.
 */
package com.lorrolor.radio;

import android.graphics.Bitmap;
import android.os.Bundle;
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

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;

public class SpreakerFragment extends Fragment {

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
        // The web player starts on the user's tap, so no gesture requirement is lifted here.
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
        if (ab != null) ab.setTitle(getString(R.string.tabSpreaker));

        loadPage();
    }

    public void refresh() {
        if (webView == null) return;
        if (!CommonFunctions.HasInternetConnection(requireContext())) {
            CommonFunctions.NotifyNoInternet(webView, R.string.tabSpreaker);
            return;
        }
        if (bLoaded) webView.reload();
        else loadPage();
    }

    private void loadPage() {
        if (bLoaded) return;
        if (webView == null) {
            bLoadPending = true;
            return;
        }
        bLoadPending = false;

        String url = getString(R.string.url_spreaker)
                .replace("USERID", getString(R.string.userid))
                .replace("USERNAME", getString(R.string.username));
        Log.i(getClass().getSimpleName(), "Spreaker URL: " + url);
        webView.loadUrl(url);
        bLoaded = true;
    }
}

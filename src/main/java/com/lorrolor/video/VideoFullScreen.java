/*
 * Plays a video URL passed in the "video_url" extra inside a WebView, wrapped in an iframe sized
 * to the screen in dp. onCreate reads the extra, closes the activity if it is missing or empty,
 * then builds and loads the page and logs an analytics event.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;

public class VideoFullScreen extends Activity {

    private String sVideoURL;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_fullscreen);

        if (getIntent().getExtras() != null)
        	if (getIntent().getExtras().getString("video_url") != null)
        		sVideoURL = getIntent().getExtras().getString("video_url");

        // finish() only schedules the close, so onCreate carries on and still builds the page.
        if (sVideoURL == null || sVideoURL.equalsIgnoreCase("")) {
            finish();
        }
        
        final ProgressDialog progress = new ProgressDialog(VideoFullScreen.this);
        progress.setCancelable(true);
        progress.setMessage("Loading...");

        mWebView = (WebView) findViewById(R.id.webView);
        setPageContent();
		CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), getString(R.string.GA_VIDEOPAGE));
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void setPageContent() {

        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        float density = metrics.density;

        // Converts pixels to dp, since the iframe is sized in CSS pixels. For example, 1080x1920
        // px at density 2.625 becomes 411x731.
        height = (int) (height / density);
        width = (int) (width / density);

        String mime = "text/html";
        String encoding = "utf-8";
        // Unlike the embedded view, the iframe gets explicit width and height values instead of
        // percentages.
        String htmlCode =

        "<html>" +
        "<head>" +
        "<meta charset=\"UTF-8\">" +
        "</head>" +

        "<body style=\"background:#000000;margin-top:0px;margin-left:0px\">" +
        "<meta name=\"viewport\" content=\"initial-scale = 1.0, user-scalable = no, width=\"" + width + "\"/>" +
        "<center><iframe id=\"videoplayer\" type=\"text/html\" width=\"" + width + "\" height=\"" + height + "\" src=\"" + sVideoURL + "\" frameborder=\"0\" allowfullscreen></iframe></center>" +
        "</body>" +
        "</html>";

        // An SSL error cancels the load and opens the URL in an external app, while other errors
        // are only logged.
        mWebView.setWebViewClient(new WebViewClient() {
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(sVideoURL));
                startActivity(intent);
	            handler.cancel();
	        }
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(this.getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
			}
	    });
        mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
                Log.i(this.getClass().getSimpleName(), "Progress Loading: " + progress);
			}
        });
        // JavaScript and DOM storage are enabled for the player inside the iframe.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.loadDataWithBaseURL("", htmlCode, mime, encoding, null);
    }
}

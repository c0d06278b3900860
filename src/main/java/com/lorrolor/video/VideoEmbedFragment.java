/*
 * Shows a video stream embedded in a WebView and can require an access code before showing it.
 * onCreateView inflates the layout, tints the fullscreen button and calls doAccessCodeWork.
 * doAccessCodeWork decides from a string resource and a flag in a private preferences file whether
 * to show the access-code panel. AccessCodeViewModel checks an entered code on a background thread
 * and posts the result to LiveData, and the fragment's observer then either shows an error or
 * stores the flag and hides the panel. onPageSelected sets the action bar title and loads the
 * embed URL from default preferences into a generated HTML page, and the fullscreen button passes
 * that same URL to VideoFullScreen.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.util.SoftKeyboardUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.Executors;

public class VideoEmbedFragment extends Fragment {
    private String sOwnerVideoStreamEmbed;
    /**
     * Set on the first onPageSelected that finds a non-empty embed URL, so later selections of the
     * same fragment instance don't reload the page.
     */
    private boolean bContentLoaded = false;
    /**
     * Keys inside the preferences file named by CONCERT_KEY: the last code entered and whether a
     * code has been accepted.
     */
    private static final String KEY_ACCESS_CODE = "kac";
    private static final String KEY_ACCESS_CODE_VALIDATED = "kacv";
    private static final String CONCERT_KEY = "concertHowLong";
    /**
     * Assigned only when the access-code gate applies, so it stays null when the gate is skipped.
     */
    private AccessCodeViewModel vm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_video_embed, viewGroup, false);
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(true);
        progress.setMessage("Loading...");

        // The stored color is expected as hex digits without the leading '#', which is added
        // before parsing, and an empty string skips tinting.
        String sOwnerSecColor = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("OWNER_SECCOLOR", requireActivity().getResources().getString(R.string.owner_sec_color));
        if (!sOwnerSecColor.equalsIgnoreCase("")) {
            // Color.parseColor throws on a malformed value, and the catch leaves the button with
            // its layout background in that case.
            try {
                Button fullscreenButton = v.findViewById(R.id.fullScreenButton);
                fullscreenButton.setBackgroundColor(Color.parseColor("#" + sOwnerSecColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the access-code gate is set up here, and the WebView stays empty until
        // onPageSelected or refresh calls setPageContent.
        doAccessCodeWork(v);

        return v;
    }

    private void doAccessCodeWork(View v) {

        // The validated flag lives in this separate preferences file, so it outlasts the fragment
        // and later views skip the gate.
        final SharedPreferences preferences = AnalyticsApplication.ctx.getSharedPreferences(CONCERT_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor preferencesEditor = preferences.edit();


        // The gate applies unless the resource flag is "N" (case-insensitively, so "n" also turns
        // it off) or a code was already accepted on an earlier run.
        if(!getString(R.string.livestream_accesscode_reqd).toUpperCase().equals("N") && !preferences.getBoolean(KEY_ACCESS_CODE_VALIDATED, false)) {
            vm = ViewModelProviders.of(this).get(AccessCodeViewModel.class);
            // The LiveData starts with an AccessCodeResponse whose success is null, so this
            // observer runs straight away and shows the panel. It runs again with true or false
            // once checkTicket posts a result.
            vm.liveData.observe(this, response -> {
                if(response.success == null || !response.success) {

                    v.findViewById(R.id.view_access).setVisibility(View.VISIBLE);
                    TextInputEditText accessCode = v.findViewById(R.id.ed_access_code);
                    TextInputLayout accessCodeTil = v.findViewById(R.id.til);
                    Button snd = v.findViewById(R.id.fab_send);

                    // Only a result posted by checkTicket has a non-null success, so the first,
                    // initial pass shows the panel without an error.
                    if( response.success != null)
                        accessCodeTil.setError(getString(R.string.err_invalid_accesscode));

                    snd.setVisibility(View.VISIBLE);

                    Button purchaseButton = v.findViewById(R.id.btn_purchase);
                    // Hides the panel again if the stored flag already marks a code as accepted.
                    if (preferences.contains(KEY_ACCESS_CODE) && preferences.getBoolean(KEY_ACCESS_CODE_VALIDATED, false)) {
                        v.findViewById(R.id.view_access).setVisibility(View.GONE);
                    }

                    // Empty input only sets a field error. Otherwise the send button is hidden
                    // while the check runs and the raw code is stored before checking. A rejected
                    // result re-runs the observer, which makes the button visible again.
                    snd.setOnClickListener(v1 -> {
                        String accessCodetxt = accessCode.getText() != null ? accessCode.getText().toString(): "";
                        if (accessCodetxt.isEmpty()) {
                            accessCode.setError(getString(R.string.err_textrequired));
                        } else {
                            snd.setVisibility(View.INVISIBLE);
                            preferencesEditor.putString(KEY_ACCESS_CODE, accessCodetxt).apply();

                            vm.checkTicket(accessCodetxt);
                        }
                    });

                    // Opens the purchase page from the livestream_url resource in whatever app
                    // handles ACTION_VIEW.
                    purchaseButton.setOnClickListener(v2 -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.livestream_url)));
                        requireActivity().startActivity(intent);
                    });

                    // Hides the soft keyboard once focus leaves the input layout.
                    accessCodeTil.setOnFocusChangeListener((v12, hasFocus) -> {
                        if (!hasFocus) {
                            SoftKeyboardUtils.HideSoftKeyboard(requireActivity());
                        }
                    });

                } else {
                    // Storing the flag here means the check at the top of doAccessCodeWork skips
                    // the ViewModel on every later view creation.
                    SoftKeyboardUtils.HideSoftKeyboard(requireActivity());
                    preferencesEditor.putBoolean(KEY_ACCESS_CODE_VALIDATED, true).apply();
                    v.findViewById(R.id.view_access).setVisibility(View.GONE);
                }
            });
        } else {
            v.findViewById(R.id.view_access).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the title and embed URL from default preferences on every call and logs an analytics
     * event each time. The page itself loads at most once per instance unless the URL is empty.
     */
    public void onPageSelected() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sOwnerVideoStreamName = prefs.getString("OWNER_VIDEO_STREAM_NAME", "");

        sOwnerVideoStreamEmbed = prefs.getString("OWNER_VIDEO_STREAM_EMBED", "");
        // The host must be a BVActivity, or this cast throws ClassCastException.
        BVActivity activity = (BVActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(sOwnerVideoStreamName);
            }
        }
        // An empty URL goes through refresh on every selection instead of the one-time guard, so a
        // URL stored later is picked up on the next selection.
        if (sOwnerVideoStreamEmbed == null || sOwnerVideoStreamEmbed.equalsIgnoreCase("")) {
            refresh();
        } else {
            if (!bContentLoaded) {
                bContentLoaded = true;
                setPageContent(null);
            }
        }
        CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), getString(R.string.GA_VIDEOEMBED));

    }

    /**
     * Reloads the page unconditionally, bypassing the bContentLoaded guard.
     */
    public void refresh() {
        setPageContent(null);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setPageContent(View vi) {

        View v = (vi == null) ? this.getView() : vi;

        if (v == null) return;
        // A fallback viewport width in dp, used only when the fragment has no activity.
        int iWidth = 640;

        WebView webView = v.findViewById(R.id.webView);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Converts pixels to dp for the viewport width. For example, 1080 px at density 3.0
            // gives 360.
            iWidth = (int) (metrics.widthPixels / metrics.density);
        }


        // Read again from preferences so that refresh uses the latest stored URL, not the value
        // cached by onPageSelected.
        sOwnerVideoStreamEmbed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_VIDEO_STREAM_EMBED", "");
        Log.i(getClass().getSimpleName(), "Load URL: " + sOwnerVideoStreamEmbed);
        String mime = "text/html";
        String encoding = "utf-8";

        // The markup is a black page whose full-size iframe loads the embed URL, so the stream
        // fills the WebView.
        String htmlCode =

                "<html>" +

                        "<head>" +
                        "<style>" +
                        "*{margin:0;padding:0} " +
                        "html, body {" +
                        "height:100%;" +
                        "width:100%;" +
                        "overflow:hidden" +
                        "} " +
                        "table {" +
                        "height:100%;" +
                        "width:100%;" +
                        "table-layout:static;" +
                        "border-collapse:collapse" +
                        "} " +
                        "iframe {" +
                        "height:100%;" +
                        "width:100%" +
                        "} " +

                        ".header {" +
                        "border-bottom:1px solid #000" +
                        "} " +

                        ".content {" +
                        "height:100%" +
                        "}" +

                        "</style>" +
                        "<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + iWidth + "\"/>" +
                        "</head>" +

                        "<body style=\"background:#000000;margin-top:0px;margin-left:0px\">" +

                        "<center>" +
                        "<iframe id=\"videoplayer\" src=\"" + sOwnerVideoStreamEmbed + "\" frameborder=\"0\" allowfullscreen width=\"100%\" height=\"100%\"></iframe>" +
                        "</center>" +
                        "</body>" +

                        "</html>";

        // On an SSL error the load is cancelled and the embed URL is handed to an external app
        // instead. Other load errors are only logged.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(sOwnerVideoStreamEmbed));
                startActivity(intent);
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(getClass().getSimpleName(), "Progress Loading: " + newProgress);
            }
        });
        // JavaScript and DOM storage are turned on for the embedded player, and together with the
        // earlier media setting the video may start without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        Button fullscreenButton = v.findViewById(R.id.fullScreenButton);
        // The URL is read when the button is clicked, so the click uses the value from the latest
        // setPageContent or onPageSelected. FLAG_ACTIVITY_NO_HISTORY keeps the fullscreen screen
        // out of the back stack once the user leaves it.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sOwnerVideoStreamEmbed.equalsIgnoreCase("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                    builder.setTitle("No Video URL Defined");
                    builder.setMessage("Please press Refresh button to load the latest settings").setPositiveButton("OK", null);
                    builder.show();
                } else {
                    Intent intent = new Intent(VideoEmbedFragment.this.getActivity(), VideoFullScreen.class);
                    intent.putExtra("video_url", sOwnerVideoStreamEmbed);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            }
        });

        // Loads the generated markup directly, and the iframe then fetches the stream itself.
        webView.loadDataWithBaseURL("", htmlCode, mime, encoding, null);
    }

    /**
     * Scoped to the fragment through ViewModelProviders, so a configuration change keeps the same
     * instance and its LiveData.
     */
    public static class AccessCodeViewModel extends ViewModel {

        MutableLiveData<AccessCodeResponse> liveData = new MutableLiveData<>(new AccessCodeResponse());

        /**
         * Each call makes a new single-thread executor and sends two POST requests one after the
         * other. Only the parsed second response is posted.
         */
        public void checkTicket(String ticket) {
            Executors.newSingleThreadExecutor().submit(() -> {
                OAuthRequest request = new OAuthRequest("https://radio-station.example/wp-json/ticket/v1/check?access_code=" + ticket, "", "", "", "");
                request.setRequestMethod("POST");

                String response = request.sendRequest();
                // Gson fills success and message from JSON fields of the same names.
                AccessCodeResponse ticketResponse = AnalyticsApplication.gson.fromJson(response, AccessCodeResponse.class);

                OAuthRequest requestTicket = new OAuthRequest("https://radio-station.example/wp-json/ticket/v1/ticket?access_code=" + ticket, "", "", "", "");
                requestTicket.setRequestMethod("POST");

                String responseRegistration = requestTicket.sendRequest();
                AccessCodeResponse ticketRegistrationResponse = AnalyticsApplication.gson.fromJson(responseRegistration, AccessCodeResponse.class);
                // A code counts as valid once the server reports it as already checked in
                ticketRegistrationResponse.success = ticketRegistrationResponse.message.contains("already checked");

                // postValue hands the result to the main thread, where the observer in
                // doAccessCodeWork reacts to it.
                liveData.postValue(ticketRegistrationResponse);
            });
        }

        @Override
        protected void onCleared() {
            super.onCleared();
        }
    }

    /**
     * success has three states: null means no answer yet (the initial LiveData value), false means
     * rejected and true means accepted.
     */
    public static class AccessCodeResponse {
        Boolean success = null;
        String message = null;
    }
}

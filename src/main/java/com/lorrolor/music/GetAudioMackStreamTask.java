package com.lorrolor.music;

import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.OAuthRequest;

/**
 * Fetches the play URL for the AudioMack track id in params[0] with a signed POST through
 * OAuthRequest, using the client id and secret given to the constructor. The result is passed to
 * the delegate's playAudioMackStream on the UI thread; any failure passes an empty string.
 */
public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {

    public interface GetAudioMackStreamTaskDelegate {
        void playAudioMackStream(String strTrackURL);
    }

    private final GetAudioMackStreamTaskDelegate delegate;
    private final String clientId;
    private final String clientSecret;

    public GetAudioMackStreamTask(GetAudioMackStreamTaskDelegate delegate, String clientId, String clientSecret) {
        super();
        this.delegate = delegate;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected String doInBackground(String... params) {
        String resultURL = "";
        String trackId = params[0];

        try {
            Log.i(getClass().getSimpleName(), "Retrieving URL from AudioMack for ID: " + trackId);

            String url = FeedAccount.getInstance().getAudioMackPlayURL(trackId);

            OAuthRequest request = new OAuthRequest(url, clientId, clientSecret, "");
            request.setRequestMethod("POST");

            resultURL = request.sendRequest();
            // The answer is a JSON string, e.g. "https:\/\/host\/a.mp3", so the escapes and the
            // quotes are removed.
            resultURL = resultURL.replace("\\/", "/");
            resultURL = resultURL.replace("\"", "");
        } catch (Exception e) {
            e.printStackTrace();
            resultURL = "";
        }

        return resultURL;
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null) {
            delegate.playAudioMackStream(result);
        }
    }
}

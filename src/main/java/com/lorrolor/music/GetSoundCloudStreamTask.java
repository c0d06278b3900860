/*
 * Fetches a track's stream data from SoundCloud off the main thread and hands an MP3 URL to a
 * delegate. doInBackground builds the track's streams URL through FeedAccount, sends a GET with
 * OAuthRequest and the stored access token, and reads the http_mp3_128_url field. onPostExecute
 * then passes the result to the delegate on the UI thread.
 */
package com.lorrolor.music;

import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.OAuthRequest;
import com.soundcloud.api.Http;

import org.json.JSONObject;

public class GetSoundCloudStreamTask extends AsyncTask<String, Void, String> {

    private final GetSoundCloudStreamTaskDelegate delegate;
    private final String accessToken;

    public interface GetSoundCloudStreamTaskDelegate
    {
        void playAudioMackStream(String strStreamURL);
    }
    public GetSoundCloudStreamTask(GetSoundCloudStreamTaskDelegate delegate, String accessToken)
    {
        this.delegate = delegate;
        this.accessToken = accessToken;
    }

    @Override
    protected String doInBackground(String... strParams)
    {
        String strNewURL = "";
        String strID = strParams[0];
        try
        {
            Log.i(getClass().getSimpleName(), "Retrieving URL from SoundCloud for ID: " + strID);
            String strPlayURL = FeedAccount.getInstance().getSoundCloudPlayURL(strID);
            OAuthRequest dRequest = new OAuthRequest(strPlayURL, "", "", "", this.accessToken, false);
            dRequest.setRequestMethod("GET");
            String strJSON = dRequest.sendRequest();
            // Normalized with Http.formatJSON, as FeedAccount.preformRequest does, before parsing.
            strJSON = Http.formatJSON(strJSON);
            Log.i(getClass().getSimpleName(), "json=" + strJSON);
            JSONObject jArray = new JSONObject(strJSON);
            // If the field is missing, or any step throws, the result stays "".
            if (jArray.has("http_mp3_128_url"))
            {
                strNewURL = jArray.getString("http_mp3_128_url");
            }
        }
        catch (Exception e) {e.printStackTrace();}
        return strNewURL;
    }

    @Override
    protected void onPostExecute(String strURL)
    {
        // Runs on the UI thread and always calls the delegate, so it must cope with an empty URL.
        this.delegate.playAudioMackStream(strURL);
    }
}

package com.lorrolor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity implements RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

    /**
     * Upper bound in milliseconds; the main activity starts earlier if the blogs XML arrives
     * first.
     */
    private static final int SPLASH_TIME_OUT = 7000;
    /**
     * Both the timeout and the blogs callback call startMainActivityWithAds; this flag makes the
     * second call do nothing.
     */
    private boolean isMainActivityStarted = false; // Flag to ensure, MainActivity is not started multiple times.
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Load Splash Screen Image if Cached
        String urlSplash = sharedPreferences.getString("SPLASH_IMAGE_URL", "");
        // The cached file is read only once a splash URL has been stored; a missing file leaves
        // the layout's default image.
        if (!urlSplash.isEmpty()) {
            try {
                File imgFileSplash = new File(getExternalFilesDir(null), "/SplashScreen/splash.png");
                // This stream is closed after decoding.
                InputStream is = new FileInputStream(imgFileSplash);
                Bitmap imgSplash = BitmapFactory.decodeStream(is);
                is.close();

                ImageView imgViewSplash = findViewById(R.id.splashImageView);
                imgViewSplash.setImageBitmap(imgSplash);

            } catch (FileNotFoundException ex) {
                Log.w(this.getClass().getSimpleName(), "Could not find the splash screen image. Cache was probably cleared and image was removed, image will be re-downloaded after" +
                        "new BlogsXMl is retrieved.");
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // If this is the first time the app is launched, set the URL_GETBLOGS value
        if (sharedPreferences.getBoolean("FIRST_INSTALL", true)) {
            String urlGetBlogsValue = getResources().getString(R.string.url_getBlogs)
                    .replace("USERID", getResources().getString(R.string.userid))
                    .replace("USERNAME", getResources().getString(R.string.username));  // Default value for URL_GETBLOGS

            Log.i(this.getClass().getSimpleName(), "First application launch, setting Blogs XML URL: " + urlGetBlogsValue);
            
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("URL_GETBLOGS", urlGetBlogsValue);
            editor.putBoolean("FIRST_INSTALL", false);    // set FIRST_INSTALL to false
            // apply writes in the background, but the in-memory value is updated at once, so the
            // retrieve task below can read URL_GETBLOGS.
            editor.apply();
        }

        RetrieveBlogsXML retrieveBlogsXML = new RetrieveBlogsXML(this, this, "");

        retrieveBlogsXML.execute("");

        // Create a handler to start MainActivity after the splash screen display time
        splashHandler.postDelayed(this::startMainActivityWithAds, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finishedBlogsXML(List<Map<String, String>> blogsXMLParsed) {
        // Blogs XML has been retrieved, start MainActivity unless the user has left the splash
        if (!isFinishing())
            startMainActivityWithAds();
    }

    private void startMainActivityWithAds() {
        if (!isMainActivityStarted) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            // Check if an App Open ad unit is configured
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final String adID = sharedPreferences.getString("AD_ID_APP_OPEN", "");
            // With an ad unit set, the flag is set before the ad is requested, so a second
            // call does not request the ad again.
            if (!adID.isEmpty()) {
                isMainActivityStarted = true;
                // Show the App Open ad, then start MainActivity
                AnalyticsApplication application = null;
                try {
                    application = (AnalyticsApplication) getApplication();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the application is not an AnalyticsApplication, no activity is started, yet
                // finish still runs below.
                if (application != null) {
                    application.showAdIfAvailable(SplashActivity.this, adID, () -> {
                        startActivity(intent);
                        isMainActivityStarted = true; // Set the flag to true
                    });
                }
            } else {
                // If no App Open ad unit is configured, start MainActivity immediately
                startActivity(intent);
                isMainActivityStarted = true; // Set the flag to true
            }
            // finish is called right after the ad is requested, before the ad callback starts
            // MainActivity.
            finish();
        }
    }
}

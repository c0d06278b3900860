/*
 * Shows the owner description from preferences and a play button that starts VideoViewActivity.
 * onPageSelected sets the action bar title and creates a banner ad task the first time. The pause,
 * resume and destroy callbacks forward to that task once it exists.
 */
package com.lorrolor.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;

public class VideoStreamingFragment extends Fragment {

    private String sTwitter;
    private String sOwnerSite;
    private LoadBannerTask bannerAd;

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        super.onCreate(bundle);
        View v = inflater.inflate(R.layout.video_streaming, viewGroup, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String titleDesc = prefs.getString("OWNER_DESCRIPTION", "");

        // Both values fall back to string resources when unset and are only logged here.
        sTwitter = prefs.getString("OWNER_TWITTER", getActivity().getResources().getString(R.string.twitter));
        sOwnerSite = prefs.getString("OWNER_SITE", getActivity().getResources().getString(R.string.site));
        
        Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);
        Log.i(this.getClass().getSimpleName(), "Website: " + sOwnerSite);

        // The description is drawn as white text on a black background.
        TextView titleDescWebView = v.findViewById(R.id.titleDescWebView);

        titleDescWebView.setBackgroundColor(Color.BLACK);
        titleDescWebView.setTextColor(Color.WHITE);
        titleDescWebView.setText(titleDesc);

        Button myButton = v.findViewById(R.id.playButton);
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                getActivity().startActivity(intent);
            }
        });
        return v;
    }

    /**
     * The host must be an AppCompatActivity with a support action bar for the title to be set.
     */
    public void onPageSelected() {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        if (getActivity() != null) {
        	((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.VideoLiveName));
        }
        // The first selection creates and runs LoadBannerTask, and later selections only ask it to
        // keep the ad visible.
        if (bannerAd == null) {
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else {
        	bannerAd.makeSureAdViewIsVisible();
        }
    }

    @Override
    public void onPause() {
        // Pause and resume are forwarded only after onPageSelected has created the task.
        if (bannerAd != null) bannerAd.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAd != null) bannerAd.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the field means a later onPageSelected would build a fresh task.
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

/*
 * Builds the About screen. It picks either a plain toolbar layout or one wrapped in a sliding
 * mini-player panel, styles the action bar, and hosts one AboutFragment. The mini-player choice
 * comes from a string resource or the OWNER_MINI_PLAYER preference. That choice decides where the
 * fragment is placed and whether the inherited mini-player setup runs. onCreate adds the fragment
 * and onStart asks it to refresh its content and title, so the fragment field must be set before
 * onStart.
 */
package com.lorrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/**
 * Activity for displaying About page.  Contains a single Fragment for holding
 * the page content.
 */
public class AboutActivity extends BVActivity {
    private AboutFragment aboutFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String ownerMiniPlayer = pref.getString("OWNER_MINI_PLAYER", "");
        if(ownerMiniPlayer == null) {
             ownerMiniPlayer = "";
        }

        // Either source set to "Y", in any case, enables the mini player. The same test is
        // repeated below and must stay in step with this one, because the fragment container id
        // depends on which layout was chosen here.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Main content is inflated without attaching, then inserted at index 0 so it sits
            // beneath the panel's other child. Its id is what initMiniPlayer and the fragment
            // transaction later look up.
            View mView = inflater.inflate(R.layout.activity_with_toolbar, slideLayout, false);
            mView.setId(MAIN_LAYOUT_ID); //Set to BVActivity.MAIN_LAYOUT_ID for Sliding Up Panel library
            slideLayout.addView(mView, 0); //Add the Main content
        }
        else {
            setContentView(R.layout.activity_with_toolbar);
        }

       Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbarCommon);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getTitle());

        //action bar Owner colors
        String sPrimaryColor = pref.getString("OWNER_PRIMARYCOLOR", "");
        if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color); //default
        }
        if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Stripping then re-adding '#' accepts stored values with or without it: "1A2B3C"
                // and "#1A2B3C" both become "#1A2B3C". A value parseColor cannot read throws, and
                // the catch leaves the default bar and status bar colors in place.
                String sColor = sPrimaryColor.replace("#", "");
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sColor)));
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    //change status bar color
                    getWindow().setStatusBarColor(Color.parseColor("#" + sColor));
                }

            }
            catch(Exception c) {
                c.printStackTrace();
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Container must match the layout picked above: the inserted main view in mini-player
        // mode, R.id.mainFrame otherwise.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            aboutFragment = (AboutFragment) fragmentManager.findFragmentById(BVActivity.MAIN_LAYOUT_ID);
            if(aboutFragment == null) {
                aboutFragment = new AboutFragment();
                transaction.add(BVActivity.MAIN_LAYOUT_ID, aboutFragment).commit();
            }
        }
        else {
            aboutFragment = (AboutFragment) fragmentManager.findFragmentById(R.id.mainFrame);
            if(aboutFragment == null) {
                aboutFragment = new AboutFragment();
                transaction.add(R.id.mainFrame, aboutFragment).commit();
            }
        }
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y") ) {
            initMiniPlayer();
            //check if Mini Player open when we load activity
            if(MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                            MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                // Reopens an already-open player in collapsed form without loading a new track.
                loadMiniPlayer(false,true);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Refreshes the fragment each time the activity becomes visible. This also replaces the
        // title set in onCreate with the TAB_ABOUT preference.
        aboutFragment.onPageSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item is reported as handled, but only the home button does anything, closing the
        // activity.
        return true;
    }
}

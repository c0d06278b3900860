/*
 * Hosts a YoutubeListFragment under a toolbar, inside the sliding mini-player panel when that is
 * enabled. The action bar and status bar take the owner's or the resource's primary color. Each
 * onStart tells the fragment its page is selected, and the refresh menu item asks it to reload.
 */
package com.lorrolor.video;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class YoutubeListActivity extends BVActivity {

    /**
     * A new fragment is created in onCreate unless one was restored; onStart and the refresh menu
     * both call into it.
     */
    private YoutubeListFragment youtubeListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String bEnableMiniPlayerOwner = settings.getString("OWNER_MINI_PLAYER", "");
        if (bEnableMiniPlayerOwner == null) {
            bEnableMiniPlayerOwner = "";
        }
        // Same mini-player test as the video screen: the resource flag or the owner preference set
        // to "Y".
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bEnableMiniPlayerOwner.equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingUpPanelLayout = findViewById(R.id.sliding_layout);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.activity_with_toolbar, slidingUpPanelLayout, false);
            // The fragment is later added to this view's id 1996 when the mini-player layout is
            // used.
            view.setId(BVActivity.MAIN_LAYOUT_ID);
            slidingUpPanelLayout.addView(view, 0);
        } else {
            setContentView(R.layout.activity_with_toolbar);
        }

        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);

        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(this.getTitle());
        }

        // Owner color first, resource color as fallback; '#' is normalised so values with or
        // without it parse, and parse errors are only logged.
        String strColor = settings.getString("OWNER_PRIMARYCOLOR", "");
        if (strColor.equalsIgnoreCase(""))
            strColor = this.getResources().getString(R.color.action_bar_bg_color);
        if (strColor != null && !strColor.equalsIgnoreCase("")) {
            try {
                strColor = strColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + strColor));
                bar.setBackgroundDrawable(colorDrawable);
                if (android.os.Build.VERSION.SDK_INT >= 21)
                    getWindow().setStatusBarColor(Color.parseColor("#" + strColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment restored = getSupportFragmentManager().findFragmentById(
                (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bEnableMiniPlayerOwner.equalsIgnoreCase("Y")) ? BVActivity.MAIN_LAYOUT_ID : R.id.mainFrame);
        if (restored instanceof YoutubeListFragment) {
            youtubeListFragment = (YoutubeListFragment) restored;
        } else {
            youtubeListFragment = new YoutubeListFragment();
            // The container must match the layout chosen above: the panel child with id 1996, or
            // mainFrame in the plain layout.
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bEnableMiniPlayerOwner.equalsIgnoreCase("Y")) {
                ft.add(BVActivity.MAIN_LAYOUT_ID, youtubeListFragment).commit();
            } else {
                ft.add(R.id.mainFrame, youtubeListFragment).commit();
            }
        }

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bEnableMiniPlayerOwner.equalsIgnoreCase("Y")) {
            this.initMiniPlayer();
            // The mini player appears only if the media service already has a player open.
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens, so the fragment gets the call
        // each time the list becomes visible.
        youtubeListFragment.onPageSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is delegated to the fragment and home finishes the activity; every item reports
        // true.
        if (item.getItemId() == R.id.action_refresh) {
            youtubeListFragment.refresh();
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

}

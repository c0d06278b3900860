/*
 * Hosts the song request screen. If the bMiniPlayer resource string or the OWNER_MINI_PLAYER
 * preference equals "Y" in any case, the toolbar layout is nested in a sliding panel layout under
 * FRAGMENT_ID; otherwise R.id.mainFrame is the container. onCreate, onActivityResult and
 * SongRequestConfirmFragment each repeat this check to find the container, so they must stay in
 * step.
 */
package com.lorrolor.sr;

import android.content.Context;
import android.content.Intent;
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

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class SongRequestActivity extends BVActivity {

    // View id given to the content inflated into the mini player layout
    private static final int FRAGMENT_ID = 1996;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String ownerMiniPlayer = sp.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null)
            ownerMiniPlayer = "";
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingUpView = findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflating against the sliding layout gives the view that parent's layout params,
                // while attachToRoot false lets it be inserted at index 0, ahead of the layout's
                // existing children.
                View mainFrameView = inflater.inflate(R.layout.activity_with_toolbar, slidingUpView, false);
                // The fragment transaction below, findFragmentById in onActivityResult and
                // SongRequestConfirmFragment's replace all reach this container through the shared
                // 1996 value.
                mainFrameView.setId(FRAGMENT_ID);
                slidingUpView.addView(mainFrameView, 0);
            }
        }
        else {
            setContentView(R.layout.activity_with_toolbar);
        }

        // The toolbar comes from activity_with_toolbar in both branches. In mini-player mode it is
        // found only because the inflated view was added to the hierarchy first.
        Toolbar myToolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getTitle());
        }
        // An owner colour overrides the resource colour. Every '#' is stripped before one is
        // prefixed, so "336699" and "#336699" both parse as "#336699".
        String primaryColor = sp.getString("OWNER_PRIMARYCOLOR", "");
        if (primaryColor.equalsIgnoreCase("")) {
            primaryColor = getResources().getString(R.color.action_bar_bg_color);
        }
        if (!primaryColor.equalsIgnoreCase("")) {
            try {
                primaryColor = primaryColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + primaryColor));
                if (ab != null)
                    ab.setBackgroundDrawable(colorDrawable);
                getWindow().setStatusBarColor(Color.parseColor("#" + primaryColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FragmentManager sfm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = sfm.beginTransaction();
        SongRequestFragment songRequestFragment = new SongRequestFragment();
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            fragmentTransaction.add(FRAGMENT_ID, songRequestFragment);
        }
        else {
            fragmentTransaction.add(R.id.mainFrame, songRequestFragment);
        }
        if (savedInstanceState == null)
            fragmentTransaction.commit();

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            // The mini player is always set up in this mode, but it is loaded only when the player
            // service exists and reports an open player.
            initMiniPlayer();
            if (MediaPlayerController.getInstance().getMediaPlayerService() !=  null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        }

    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The superclass result is ignored and true is always returned; only the Up/home item acts,
     * and it closes the activity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SongRequestFragment songRequestFragment;
        FragmentManager sfm = getSupportFragmentManager();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String ownerMiniPlayer = sp.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null)
            ownerMiniPlayer = "";
        // The same mini-player rule as in onCreate picks the container. The result is forwarded to
        // the fragment found there, or dropped if none is.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            songRequestFragment = (SongRequestFragment) sfm.findFragmentById(FRAGMENT_ID);
        }
        else {
            songRequestFragment = (SongRequestFragment) sfm.findFragmentById(R.id.mainFrame);
        }
        if (songRequestFragment != null) {
            songRequestFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

}

/*
 * Hosts a TwitterFragment in either a sliding mini-player layout or a plain toolbar layout, using
 * the same OWNER_MINI_PLAYER / bMiniPlayer "Y" rule as the other activities. It colours the
 * toolbar and status bar from preferences. The options menu drives the fragment: Refresh reloads
 * the feed, and an overflow submenu asks for confirmation before opening the account's Twitter
 * profile through TwitterAPI.
 */
package com.lorrolor.twitter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class TwitterActivity extends BVActivity  {

    /**
     * The menu item id is assigned in code and checked in onOptionsItemSelected; it must differ
     * from R.id.action_refresh and android.R.id.home.
     */
    private static final int TWITTER_ID = 1235;
    // View id given to the content inflated into the mini player layout
    private static final int FRAGMENT_ID = 1996;
    /**
     * The instance created in onCreate is kept here, not looked up from the FragmentManager;
     * onStart and the menu handlers call it directly.
     */
    private TwitterFragment twitterFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String ownerMiniPlayer = sp.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null)
            ownerMiniPlayer = "";
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingUpView = findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mainFrameView = inflater.inflate(R.layout.activity_with_toolbar, slidingUpView, false);
            // The fragment transaction below adds into this container through the shared 1996 id.
            mainFrameView.setId(FRAGMENT_ID);
            slidingUpView.addView(mainFrameView, 0);
        }
        else {
            setContentView(R.layout.activity_with_toolbar);
        }


        Toolbar myToolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        String primaryColor = sp.getString("OWNER_PRIMARYCOLOR", "");
        // A missing or empty owner colour falls back to the resource value. Every '#' is stripped
        // so exactly one is prefixed, e.g. "#336699" parses as "#336699".
        if (primaryColor == null || primaryColor.equalsIgnoreCase(""))
            primaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
        if (!primaryColor.equalsIgnoreCase("")) {
            try {
                primaryColor = primaryColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + primaryColor));
                ab.setBackgroundDrawable(colorDrawable);
                getWindow().setStatusBarColor(Color.parseColor("#" + primaryColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FragmentManager sfm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = sfm.beginTransaction();

        if (savedInstanceState != null) {
            twitterFragment = (TwitterFragment) sfm.findFragmentById(FRAGMENT_ID);
            if (twitterFragment == null)
                twitterFragment = (TwitterFragment) sfm.findFragmentById(R.id.mainFrame);
        }

        if (twitterFragment == null) {
            twitterFragment = new TwitterFragment();

            // add and commit are chained; the commit is scheduled, not run immediately.
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                fragmentTransaction.add(FRAGMENT_ID, twitterFragment).commit();
            }
            else {
                fragmentTransaction.add(R.id.mainFrame, twitterFragment).commit();
            }
        }

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            initMiniPlayer();
            // The mini player is loaded only if the player service exists and reports an open
            // player.
            if (MediaPlayerController.getInstance().getMediaPlayerService() !=  null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible again, not just on first launch.
        twitterFragment.onPageSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);

        //this is to add the twitter menu option inside the action overflow menu
        SubMenu moreSubMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, null);
        // A title-less submenu holds this single item. Its icon is the overflow glyph and it is
        // always shown, so tapping it reveals the Twitter entry.
        moreSubMenu.add(Menu.NONE, TWITTER_ID, Menu.NONE, getString(R.string.menu_twitter));
        MenuItem subMenuItem = moreSubMenu.getItem();
        subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Reloads the feed through the fragment.
            twitterFragment.refreshTwitterFeed();
        }
        else if (item.getItemId() == TWITTER_ID) {
            AlertDialog.Builder builder;
            // API 21 and later get the Material light alert theme; older versions get the default
            // dialog style.
            if(Build.VERSION.SDK_INT >= 21){
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            // The message names the static TwitterAPI.twitterUser. Ok opens the profile page, and
            // Cancel only dismisses the dialog.
            builder.setTitle("Notice")
                    .setMessage("Would you like to open @" + TwitterAPI.twitterUser + "'s Twitter page?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TwitterAPI.openTwitterProfilePage(TwitterActivity.this);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })

                    .show();

        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // The superclass is never called here, and every item is reported as handled.
        return true;
    }

}

/*
 * Hosts a MusicGridFragment under a toolbar, optionally inside a sliding panel that carries the
 * mini player, and forwards the launching intent's extras to it. onCreate picks the layout, adds
 * the fragment, applies extras such as those sent by MultiPodcastsFragment.onItemClick, then
 * colors the action bar and status bar. onStart and the refresh menu item call into the fragment,
 * so they rely on musicGridFragment having been set in onCreate.
 */
package com.lorrolor.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class MusicGridActivity extends BVActivity {
    private MusicGridFragment musicGridFragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String ownerMiniPlayer = settings.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {
            ownerMiniPlayer = "";
        }

        // The mini player layout is used when the resource flag or the OWNER_MINI_PLAYER
        // preference is "Y", in any case.
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.activity_with_toolbar, slidingUpPanelLayout, false);

            // The inflated toolbar layout gets this ID so it can serve as the fragment container;
            // the mini-player branch of ftx.add below uses the same literal, and the two must
            // match.
            int viewID = BVActivity.MAIN_LAYOUT_ID;
            view.setId(viewID);
            slidingUpPanelLayout.addView(view, 0);
        } else {
            setContentView(R.layout.activity_with_toolbar);
        }

        String title = this.getResources().getString(R.string.tabMusic);
        // A "title" extra overrides the default tabMusic title.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("title") != null) {
            title = (this.getIntent().getExtras().getString("title"));
        }
        String primaryColorStr = settings.getString("OWNER_PRIMARYCOLOR", "");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(title);

        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();

        musicGridFragment = new MusicGridFragment();

        // Repeats the layout condition so the fragment is added to whichever container actually
        // exists.
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            if (getSupportFragmentManager().findFragmentById(BVActivity.MAIN_LAYOUT_ID) instanceof MusicGridFragment) {
                musicGridFragment = (MusicGridFragment) getSupportFragmentManager().findFragmentById(BVActivity.MAIN_LAYOUT_ID);
            } else {
                ftx.add(BVActivity.MAIN_LAYOUT_ID, musicGridFragment)
                        .commit();
            }
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof MusicGridFragment) {
                musicGridFragment = (MusicGridFragment) getSupportFragmentManager().findFragmentById(R.id.mainFrame);
            } else {
                ftx.add(R.id.mainFrame, musicGridFragment)
                        .commit();
            }
        }

        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            initMiniPlayer();

            if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                    loadMiniPlayer(false, true);
                }
            }
        }

        // Set before reading extras; a bSecondMusicTab of exactly "Y" replaces it with
        // SecondMusicTabName.
        musicGridFragment.setActionBarTitle(title);

        // Each extra is forwarded only when present, so the fragment keeps its own defaults for
        // absent ones. bHideHeader matches "Y" in any case.
        if (this.getIntent().getExtras() != null) {
            String bSecondMusicTab = this.getIntent().getExtras().getString("bSecondMusicTab");
            if (bSecondMusicTab != null) {
                Log.i(this.getClass().getSimpleName(), "bSecondMusicTab: " + bSecondMusicTab);
                if (bSecondMusicTab.equals("Y")) {
                    musicGridFragment.setSecondMusicTab(true);

                    String SecondMusicTabName = this.getResources().getString(R.string.SecondMusicTabName);
                    musicGridFragment.setActionBarTitle(SecondMusicTabName);
                }
            }

            String dictKey = this.getIntent().getExtras().getString("dictKey");
            if (dictKey != null) {
                Log.i(this.getClass().getSimpleName(), "dictKey: " + dictKey);
                musicGridFragment.setDictKey(dictKey);
            }

            String dictSource = this.getIntent().getExtras().getString("dictSource");
            if (dictSource != null) {
                Log.i(this.getClass().getSimpleName(), "dictSource: " + dictSource);
                musicGridFragment.setDictSource(dictSource);
            }

            String musicTypeOverride = this.getIntent().getExtras().getString("musicTypeOverride");
            if (musicTypeOverride != null) {
                Log.i(this.getClass().getSimpleName(), "musicTypeOverride: " + musicTypeOverride);
                musicGridFragment.setMusicTypeOverride(musicTypeOverride);
            }

            String musicSourceOverride = this.getIntent().getExtras().getString("musicSourceOverride");
            if (musicSourceOverride != null) {
                Log.i(this.getClass().getSimpleName(), "musicSourceOverride: " + musicSourceOverride);
                musicGridFragment.setMusicSourceOverride(musicSourceOverride);
            }

            String bHideHeader = this.getIntent().getExtras().getString("bHideHeader");
            if (bHideHeader != null) {
                Log.i(this.getClass().getSimpleName(), "bHideHeader: " + bHideHeader);
                if (bHideHeader.equalsIgnoreCase("Y")) {
                    musicGridFragment.setHideHeader(true);
                }
            }
        }

        // Falls back from the OWNER_PRIMARYCOLOR preference to the action bar color resource.
        // Stripping and re-adding '#' makes "#1A2B3C" and "1A2B3C" both parse as "#1A2B3C"; an
        // unparsable value throws, is printed, and the bar keeps its default.
        if (primaryColorStr.equalsIgnoreCase("")) {
            primaryColorStr = this.getResources().getString(R.color.action_bar_bg_color);
        }

        if (!primaryColorStr.equalsIgnoreCase("")) {
            try {
                primaryColorStr = primaryColorStr.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + primaryColorStr));
                bar.setBackgroundDrawable(colorDrawable);

                // Window.setStatusBarColor exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.setStatusBarColor(Color.parseColor("#" + primaryColorStr));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from another activity, not only the first.
        musicGridFragment.onPageSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.refresh_menu, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the fragment and Up closes this screen; every item reports as handled by
        // returning true.
        if (item.getItemId() == R.id.action_refresh) {
            musicGridFragment.refresh();
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return (true);
    }
}

/*
 * Hosts a MusicListingFragment (the list form of the music screens) under a toolbar, optionally
 * inside the sliding panel that carries the mini player, and forwards the launching intent's extras
 * (title, bSecondMusicTab, bRemoveRegHeader, dictKey, dictSource, rowAdapter) to it. MoreFragment and
 * MusicGridFragment's "see more" start it; MusicGridActivity is its grid counterpart.
 */
package com.lorrolor.music;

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

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class MusicListingActivity extends BVActivity {
    /**
     * Assigned once in onCreate; onStart and the menu handlers use it without a null check, so
     * they rely on onCreate having run first.
     */
    private MusicListingFragment musicListingFragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The mini player is on when either the resource string or the OWNER_MINI_PLAYER setting
        // is "Y" (any case); either one is enough.
        boolean bMiniPlayer = getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")
                || settings.getString("OWNER_MINI_PLAYER", "").equalsIgnoreCase("Y");
        int container = R.id.mainFrame;
        // With the mini player, the toolbar layout is inflated into the sliding panel as its first
        // child and given MAIN_LAYOUT_ID, which then replaces mainFrame as the fragment's
        // container.
        if (bMiniPlayer) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingUpPanelLayout = findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.activity_with_toolbar, slidingUpPanelLayout, false);
            view.setId(MAIN_LAYOUT_ID);
            slidingUpPanelLayout.addView(view, 0);
            container = MAIN_LAYOUT_ID;
        } else {
            setContentView(R.layout.activity_with_toolbar);
        }

        // An intent without extras yields an empty bundle, so every lookup below falls back to its
        // default instead of failing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String title = extras.getString("title", getResources().getString(R.string.tabMusic));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(title);

        musicListingFragment = new MusicListingFragment();
        musicListingFragment.setActionBarTitle(title);
        // This flag is compared case-sensitively, unlike bRemoveRegHeader; the second-tab name
        // replaces the fragment's title, while the action bar keeps the extras title.
        if ("Y".equals(extras.getString("bSecondMusicTab"))) {
            musicListingFragment.setSecondMusicTab(true);
            musicListingFragment.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
        }
        musicListingFragment.setRemoveRegHeader("Y".equalsIgnoreCase(extras.getString("bRemoveRegHeader")));
        // Keys are passed on only when present, so the fragment keeps its own values otherwise.
        if (extras.getString("dictKey") != null) musicListingFragment.setDictKey(extras.getString("dictKey"));
        if (extras.getString("dictSource") != null) musicListingFragment.setDictSource(extras.getString("dictSource"));
        // commitNow runs the transaction at once, so the fragment is attached with its view before
        // the lines below and before onStart calls onPageSelected.
        getSupportFragmentManager().beginTransaction().replace(container, musicListingFragment).commitNow();
        // setRowAdapter reads the design chosen in onCreateView, so it comes after the fragment's view.
        if (extras.containsKey("rowAdapter")) musicListingFragment.setRowAdapter(extras.getInt("rowAdapter"));

        // The panel is always set up when the mini player is on, but it is filled only when a
        // player service exists and already has a player open.
        if (bMiniPlayer) {
            initMiniPlayer();
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null
                    && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        }

        String primaryColor = settings.getString("OWNER_PRIMARYCOLOR", "");
        // Colors may be stored with or without '#': "1E88E5" and "#1E88E5" both become "#1E88E5".
        // Color.parseColor throws on a malformed value, which is caught so the bar keeps its
        // default look.
        if (primaryColor.isEmpty()) primaryColor = getResources().getString(R.color.action_bar_bg_color);
        try {
            int color = Color.parseColor("#" + primaryColor.replace("#", ""));
            bar.setBackgroundDrawable(new ColorDrawable(color));
            getWindow().setStatusBarColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, including on return from another screen.
        musicListingFragment.onPageSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            musicListingFragment.refresh();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item counts as handled, so the superclass never sees unmatched items.
        return true;
    }
}

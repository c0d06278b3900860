/*
 * Hosts the photo gallery fragment under a toolbar, optionally inside a sliding panel with the
 * mini player, as in the album screen. The mini player choice decides both the layout and which
 * container the fragment is added to, so the two checks must stay in step. The fragment is told
 * its page is selected on every start, and the refresh menu item and home arrow are handled here.
 */
package com.lorrolor.photo;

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
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class PhotoGalleryActivity extends BVActivity {

	private PhotoGalleryFragment photoGalleryFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String owner_mini_player = pref.getString("OWNER_MINI_PLAYER", "" );
		if (owner_mini_player == null)
			owner_mini_player = "";

		// Same rule as the album screen: either the resource flag or the owner preference set to
		// "Y" turns on the sliding-panel layout.
		if (!getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && !owner_mini_player.equalsIgnoreCase("Y")) {
			setContentView (R.layout.activity_with_toolbar);
		} else {
			//If using mini player, add the content layout into the sliding panel.
			setContentView (R.layout.view_with_mini_player);
			SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

			View contentView = inflater.inflate(R.layout.activity_with_toolbar, layout, false);
			// This id is the container the fragment is added to in the mini player case below.
			contentView.setId(BVActivity.MAIN_LAYOUT_ID);
			layout.addView(contentView, 0);
		}

		//Customized Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getResources().getString(R.string.tabPhotos));

		String color = pref.getString("OWNER_PRIMARYCOLOR", "" );
		if (color == null || color.equalsIgnoreCase(""))
			color = getResources().getString(R.color.action_bar_bg_color);
		// The resource string is used as the fallback, so color is non-null here and only an empty
		// value skips styling.
		if (!color.equalsIgnoreCase("")) {
			try {
				color = color.replace("#", "");
				ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + color)));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.parseColor("#"+color));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		// Get an instance of the fragment manager to dynamically load the fragments
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		photoGalleryFragment = new PhotoGalleryFragment();


		// Must mirror the layout choice above: R.id.mainFrame exists only in the plain layout, and
		// 1996 only after the content was added to the panel.
		if (!getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && !owner_mini_player.equalsIgnoreCase("Y")) {
			if (fragmentManager.findFragmentById(R.id.mainFrame) instanceof PhotoGalleryFragment)
				photoGalleryFragment = (PhotoGalleryFragment) fragmentManager.findFragmentById(R.id.mainFrame);
			else
				ft.add (R.id.mainFrame, photoGalleryFragment).commit();
		} else {
			if (fragmentManager.findFragmentById(BVActivity.MAIN_LAYOUT_ID) instanceof PhotoGalleryFragment)
				photoGalleryFragment = (PhotoGalleryFragment) fragmentManager.findFragmentById(BVActivity.MAIN_LAYOUT_ID);
			else
				ft.add (BVActivity.MAIN_LAYOUT_ID, photoGalleryFragment).commit();
		}

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || owner_mini_player.equalsIgnoreCase("Y")) {
			initMiniPlayer();
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including returns from other screens, not only the first launch.
		photoGalleryFragment.onPageSelected();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_menu, menu);
		// The refresh menu is inflated into the menu before the superclass is asked whether to
		// show it.
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is delegated to the fragment, which owns the gallery content; every item is
		// reported as handled.
		if (item.getItemId() == R.id.action_refresh) {
			photoGalleryFragment.refresh();

		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

}

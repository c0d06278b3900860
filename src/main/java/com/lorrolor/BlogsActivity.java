/*
 * Hosts a single BlogsFragment under a toolbar whose action bar is coloured from preferences. When
 * the mini-player flag is on, from either the build resource or a saved preference, the toolbar
 * layout goes inside a sliding panel. In that case the fragment's container is
 * BVActivity.MAIN_LAYOUT_ID instead of R.id.mainFrame. The same condition picks the container for
 * lookup, for adding and for mini-player setup, so those checks must stay in step. Start, refresh
 * and home actions are forwarded to the fragment or handled here, and store-rating and
 * survey-result dialogs use listener classes in the same package.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class BlogsActivity extends BVActivity {

	/**
	 * Holds either the fragment restored after recreation or a fresh one. onStart and the refresh
	 * menu item use it, so it must be set in onCreate.
	 */
	private BlogsFragment blogsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SharedPreferences mySharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        String strOwnerMiniPlayer = mySharedPreferences.getString("OWNER_MINI_PLAYER", "");
        // Guards against a null stored value so the equalsIgnoreCase checks below cannot throw.
        if (strOwnerMiniPlayer == null) strOwnerMiniPlayer = "";

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strOwnerMiniPlayer.equalsIgnoreCase("Y")) {

            setContentView(R.layout.view_with_mini_player);

            SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflaterHeader = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The toolbar layout is inflated with the sliding layout as parent for layout params
            // but not attached. It is then given MAIN_LAYOUT_ID and inserted as the first child,
            // so the fragment lookup below finds that container.
            View viewHeader = inflaterHeader.inflate(R.layout.activity_with_toolbar, slidingLayout, false);
            viewHeader.setId(BVActivity.MAIN_LAYOUT_ID);
            slidingLayout.addView(viewHeader, 0);
        } else {
            setContentView(R.layout.activity_with_toolbar);
        }


		// this sets the action bar.
		Toolbar toolbarTest = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbarTest);

		ActionBar actionBar = getSupportActionBar();

		/**
		 * Tells the ActionBar icon to act as an ‘Up’ affordance rather than a
		 * ‘home’ button.
		 */
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(getResources().getString(R.string.tabPhotos));

        // The saved primary colour wins; an empty preference falls back to the action_bar_bg_color
        // resource read as a string.
        final String colorCodeString = mySharedPreferences.getString("OWNER_PRIMARYCOLOR", "");

        String colorCodePrimary = "";
        if (!colorCodeString.equalsIgnoreCase("")) {
            colorCodePrimary = colorCodeString;
        } else {
            colorCodePrimary = getResources().getString(R.color.action_bar_bg_color);
        }

        if (!colorCodePrimary.equalsIgnoreCase("")) {
            /** If the custom color is available, sets it to the action bar */
            int actionBarColor = 0;
            try {
                // Stripping and re-adding # lets both FF8800 and #FF8800 parse. An unparseable
                // value throws inside the try and leaves the default colours.
                colorCodePrimary = colorCodePrimary.replace("#", "");

                actionBarColor = Color.parseColor("#" + colorCodePrimary);
                actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));

                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // Window.setStatusBarColor needs API 21, so older devices only get the action bar
                // colour.
                if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                    getWindow().setStatusBarColor(Color.parseColor("#" + colorCodePrimary));;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }


		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// After recreation the fragment manager has already restored the fragment into its container.
		Fragment restored = getSupportFragmentManager().findFragmentById((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strOwnerMiniPlayer.equalsIgnoreCase("Y")) ? BVActivity.MAIN_LAYOUT_ID : R.id.mainFrame);
		blogsFragment = restored instanceof BlogsFragment ? (BlogsFragment) restored : new BlogsFragment();

		// Category extras are applied to both restored and new instances; empty or missing values
		// skip the setter calls.
		if (getIntent().getExtras() != null) {
			String strCategory = getIntent().getExtras().getString("categoryid");
			if (strCategory != null && !strCategory.equalsIgnoreCase("")) {
				Log.i(getClass().getSimpleName(), "Set Category = " + strCategory);
				blogsFragment.setCategoryId(strCategory);
			}

			strCategory = getIntent().getExtras().getString("categorytext");
			if (strCategory != null && !strCategory.equalsIgnoreCase("")) {
				Log.i(getClass().getSimpleName(), "Set Action Bar Text = " + strCategory);
				blogsFragment.setCategory(strCategory);
			}
		}

        // Only a newly created fragment is added and committed; otherwise the transaction is left
        // uncommitted.
        if (blogsFragment == restored) {
            // Already attached by the fragment manager; nothing to add.
        } else if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strOwnerMiniPlayer.equalsIgnoreCase("Y")) {
            ft.add(BVActivity.MAIN_LAYOUT_ID, blogsFragment).commit();
        } else {
            ft.add(R.id.mainFrame, blogsFragment).commit();
        }


        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strOwnerMiniPlayer.equalsIgnoreCase("Y")) {

            initMiniPlayer();

            // loadMiniPlayer is called only when a media player service exists and reports an open
            // player.
            if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                // there is one loaded
                loadMiniPlayer(false, true);

            }
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not just the first, so the fragment's page-selected handling
		// repeats when the user returns to this activity.
		blogsFragment.onPageSelected();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all menu selections are treated as handled here and none
		// reach the superclass.
		if (item.getItemId() == R.id.action_refresh) {

			blogsFragment.refresh();

		} else if (item.getItemId() == android.R.id.home) {

			finish();

		}
		return true;
	}

	/**
	 * Chooses a store target by platform, checked in order. If os.name is "qnx", OWNER_BBWORLD is
	 * used. If Build.MANUFACTURER is amazon, OWNER_AMAZON is used in an amzn URI. Anything else
	 * uses OWNER_PACKAGE, or com.lorrolor. plus the username resource when that preference is
	 * empty. The first two fall back to a username URL when their preference is empty, and an
	 * analytics event is logged after the launch.
	 */
	public void rateApp() {
        SharedPreferences mySharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));
        if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
            String strBBWorldID = mySharedPreferences.getString("OWNER_BBWORLD", "");
            if (strBBWorldID != null && !strBBWorldID.equalsIgnoreCase("")) {
                launchURL("http://appworld.blackberry.com/webstore/content/" + strBBWorldID);
            } else {
                launchURL("http://apps.example/" + getResources().getString(R.string.username));
            }

        } else if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {

            String strAmazonID = mySharedPreferences.getString("OWNER_AMAZON", "");

            if (!strAmazonID.equalsIgnoreCase("")) {
                launchURL("amzn://apps/android?asin=" + strAmazonID);
            } else {
                launchURL("http://apps.example/" + getResources().getString(R.string.username));
            }

        } else {

            String sPackage = mySharedPreferences.getString("OWNER_PACKAGE", "");

            if (sPackage.equalsIgnoreCase("")) {
                sPackage = "com.lorrolor." + getResources().getString(R.string.username);
            }
            launchURL("https://play.google.com/store/apps/details?id=" + sPackage );

        }

        CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_RATE_APP));

    }

    public void launchURL(String strURL) {
        if (!strURL.startsWith("http://") && !strURL.startsWith("https://") && ! strURL.startsWith("amzn://")) {
            strURL = "http://" + strURL;
        }
        Log.i(getClass().getSimpleName(), "UserID: " + getResources().getString(R.string.userid));

        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(strURL));
        startActivity(myIntent);

    }
    /**
     * Handles every request code the same way. RESULT_OK logs the smRespondent extra and shows the
     * survey thank-you dialog with the rate and no-op listeners. Any other result, including
     * cancel, asks whether to send feedback by email; that dialog's title comes from SURVEY_TEXT,
     * and the address is OWNER_EMAIL or the email resource.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
            // A RESULT_OK result is expected to carry data holding the smRespondent extra.
            Log.d("SM", data.getStringExtra("smRespondent"));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

			alertDialogBuilder.setTitle("Survey Complete")
					.setMessage(this.getString(R.string.survey_thanks)).setPositiveButton("Yes", new BlogsRateAppDialogListener(this))
					.setNegativeButton("No", new BlogsNoopDialogListener(this))
					.show();

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            alertDialogBuilder.setTitle(prefs.getString("SURVEY_TEXT", "")).setMessage("Would you like to send us your feedback by email?")
                    .setPositiveButton("Yes", new BlogsSurveyFeedbackListener(this, this, prefs.getString("OWNER_EMAIL", getString(R.string.email))))
                    .setNegativeButton("No", new BlogsDismissDialogListener(this)).show();
        }
    }
}

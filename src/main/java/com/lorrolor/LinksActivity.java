/*
 * Hosts the links screen. It picks one of two layouts: the mini-player layout is used when the
 * bMiniPlayer resource or the OWNER_MINI_PLAYER preference equals "Y", otherwise the plain toolbar
 * layout. It then sets up the toolbar with a back button and the owner's primary color, and adds a
 * LinksFragment into whichever container that layout provides. The same mini-player test appears
 * three times in onCreate, and all three must agree, because container id 1996 exists only when
 * the mini-player branch ran. onStart relies on the fragment field having been set in onCreate.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

public class LinksActivity extends BVActivity {

	private LinksFragment linksFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The OWNER_MINI_PLAYER preference lands in bInvertAppTheme; a stored "Y" turns on the
        // mini player even when the resource flag is not "Y". The null check keeps the later
        // equalsIgnoreCase calls from failing.
        String bInvertAppTheme = prefs.getString("OWNER_MINI_PLAYER", "");
        if(bInvertAppTheme == null)
            bInvertAppTheme = "";

        // Either flag counts, and the comparison ignores case, so "y" also enables the mini
        // player.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bInvertAppTheme.equalsIgnoreCase("Y")){
            //If Mini Player is enabled we need to replace whole view with different layout
            setContentView(R.layout.view_with_mini_player);

            SlidingUpPanelLayout slidingLayout = findViewById(R.id.sliding_layout);
            //Set Mainview as underlying panel in SlidingUpPannel
            LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false so the sliding layout supplies layout params, then
            // added by hand at index 0 so it sits beneath the player panel.
            @SuppressLint("InflateParams")View view = inflater.inflate(R.layout.activity_with_toolbar, slidingLayout, false);
            // This fixed id is the only handle the fragment transaction below has on the inflated
            // view; both places must use the same number.
            view.setId(BVActivity.MAIN_LAYOUT_ID);
            slidingLayout.addView(view, 0);
        }else{
            //No Mini Player - Leave view as is
            setContentView(R.layout.activity_with_toolbar);
        }

        //Initialize the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        //Create the Home Button at toolbar (back button)
        assert actionBar != null; // getSupportActionBar can only return null when there is no toolbar. There is there
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Puts the activity's own title into the toolbar, since setSupportActionBar replaced the
        // default bar.
        actionBar.setTitle(getTitle());

        //Check for colors
        String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        // An empty preference falls back to the color resource; if that is empty too, no color is
        // applied.
        if(sPrimaryColor.equalsIgnoreCase(""))  //Look for default declared in code
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
        if(!sPrimaryColor.equalsIgnoreCase("")){
            try {
                // Stripping every "#" and adding one back accepts "1A2B3C" and "#1A2B3C" alike,
                // both ending as "#1A2B3C". A value parseColor rejects throws, is caught below,
                // and leaves the default colors.
                sPrimaryColor = sPrimaryColor.replace("#", "");
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimaryColor)));

                // setStatusBarColor exists only from Lollipop on, so older devices keep their
                // status bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the fragment manager has already restored the fragment into its container.
        Fragment restored = fm.findFragmentById((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bInvertAppTheme.equalsIgnoreCase("Y")) ? BVActivity.MAIN_LAYOUT_ID : R.id.mainFrame);
        linksFragment = restored instanceof LinksFragment ? (LinksFragment) restored : new LinksFragment();

        // Add the fragment to the 'mainFrame' frame layout
        if(linksFragment == restored){
            // Already attached by the fragment manager; nothing to add.
        }else if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bInvertAppTheme.equalsIgnoreCase("Y")){
            // The container must match the layout chosen above: id 1996 exists only in the
            // mini-player layout, mainFrame only in the plain one.
            ft.add(BVActivity.MAIN_LAYOUT_ID, linksFragment).commit();
        }else{
            ft.add(R.id.mainFrame, linksFragment).commit();
        }

        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bInvertAppTheme.equalsIgnoreCase("Y")){
            initMiniPlayer();
            // The mini player is restored only when a media service exists and reports an open
            // player.
            if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()){
                loadMiniPlayer(false,true);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start. The first call makes the fragment load cached and then fresh
        // content; later calls only reset the title.
        linksFragment.onPageSelected();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
	    return super.onCreateOptionsMenu(menu); 
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; close this screen.
        	this.finish();
            break;
        default:
            break;
        }
        // Returns true for every item, so the event is always reported as handled here.
        return true;
    }

}

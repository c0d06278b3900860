/*
 * Places a banner ad in the R.id.admob RelativeLayout of either the given fragment's view or the
 * activity. execute() only posts showBanner to the main thread after a two-second delay, so all
 * view work happens on the UI thread. The publisher id comes from the AdPublisherID resource when
 * that is non-empty, otherwise from the preference. A banner is added only when the id differs
 * from sCurrentPubID, and the container is cleared when the id is "0" or empty. The host must
 * forward onPause, onResume and onDestroy so the AdView follows its lifecycle.
 * makeSureAdViewIsVisible moves an existing banner into a freshly created, empty container.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class LoadBannerTask extends AsyncTask<String, Void, String> {

    /**
     * The only ad type this class creates; iAdType is 0 until a banner is added.
     */
    private static final int ADMOB = 1;

    private AdView adView;
    /**
     * Id of the banner currently shown by this instance; matching ids skip a reload, and the
     * removal path stores "0" or "".
     */
    private String sCurrentPubID = "";
    private int iAdType = 0;

    private Activity activity;
    /**
     * Null means the banner lives directly in the activity's layout.
     */
    private Fragment fragment;


    public LoadBannerTask(Activity activity){
        this.activity = activity;
    }
    public LoadBannerTask(Activity activity, Fragment fragment){
        this.activity = activity;
        this.fragment = fragment;
    }
	
    @Override
    protected String doInBackground(String... params) {
    	// doInBackground runs on a worker thread, and views may only be touched on the UI thread,
    	// so the work is posted to the main looper.
    	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
            	showBanner();
            }
        }, 2000);

        // The result is unused; the real work is the posted Runnable.
        return null;
    }

    private void showBanner(){
        try {
            if(activity == null)
                return;

            //Check which resource to pull - layout or values
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String sPublisherID = prefs.getString("AdPublisherID", "");
            // A non-empty resource value overrides whatever the preference holds.
            if(!activity.getResources().getString(R.string.AdPublisherID).equals(""))
                sPublisherID = activity.getResources().getString(R.string.AdPublisherID);

            if(sPublisherID == null)
                sPublisherID = "";

            // bOverrideAd "Y" skips adding a banner, but the removal check below still runs.
            if(!activity.getResources().getString(R.string.bOverrideAd).equals("Y")){
                // Requires a real id that differs from the current one, so repeated calls with the
                // same id do not reload the ad.
                if(!sPublisherID.equals("0")  && !sPublisherID.equals("") && !sPublisherID.equalsIgnoreCase(sCurrentPubID)){
                    Log.i(this.getClass().getSimpleName(), "LoadBannerTask: Load AdView for Publisher ID: (" + sPublisherID + ")");
                    RelativeLayout admobLayoutListing = null;
                    if(fragment != null){
                        //If banner is being hosted in a fragment and the fragment view is not visible (fragment might be pushed to back of Navigation Stack)
                        if(fragment.getView() != null) {
                            admobLayoutListing = fragment.getView().findViewById(R.id.admob);
                        }
                    }else {
                        //No fragment means banner is on main activity
                        admobLayoutListing = activity.findViewById(R.id.admob);
                    }
                    if(admobLayoutListing != null) {
                        // Clears any previous banner so the container holds only the new one.
                        admobLayoutListing.removeAllViews();
                        Log.i(this.getClass().getSimpleName(), "Load AdMob");
                        iAdType = ADMOB;
                        // Recorded only once the banner is actually added, so a missing layout
                        // lets a later call retry.
                        sCurrentPubID = sPublisherID;

                        adView = new AdView(activity);
                        adView.setAdUnitId(sPublisherID);
                        // SMART_BANNER spans the screen width and picks its height from the
                        // device.
                        adView.setAdSize(AdSize.SMART_BANNER); // SMART_BANNER is width of screen and smart height that is great for phones or tablets

                        //Size/Position according to screen size and add to View
                        RelativeLayout.LayoutParams layoutParamsListing = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        admobLayoutListing.addView(adView,layoutParamsListing);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }else{
                        Log.w(this.getClass().getSimpleName(), "Layout was null");
                    }
                }
            }

            // Removal path, entered when the chosen id is "0" or empty: it clears the container
            // and forgets adView.
            if(
               (
                    sPublisherID.equals("0") || sPublisherID.equals("")
               ) && (
                    !sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase("")
               )
              ) {
                Log.i(this.getClass().getSimpleName(), "LoadBannerTask: Remove Banner");
                RelativeLayout admobLayoutListing = null;
                if(fragment != null){
                    if(fragment.getView() != null)
                        admobLayoutListing = fragment.getView().findViewById(R.id.admob);
                }else {
                    //No fragment means banner is on main activity
                    admobLayoutListing = activity.findViewById(R.id.admob);
                }
                if(admobLayoutListing != null)
                    admobLayoutListing.removeAllViews();

                sCurrentPubID = sPublisherID;
                adView = null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    protected boolean canFit(int iNeedWidth){
    	// Converts dp to pixels using display density; at density 2.0, 320 dp needs 640 px, so the
    	// result is true when widthPixels is at least 640.
    	int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iNeedWidth, activity.getResources().getDisplayMetrics());
    	return activity.getResources().getDisplayMetrics().widthPixels >= width;
    }
    
	public void onPause(){
        Log.i(this.getClass().getSimpleName(), "LoadBannerTask: onPause");
    	try{
    		// Acts only after showBanner has added a banner; otherwise it just logs.
    		if( (iAdType == ADMOB) && (adView != null) ){
                Log.i(this.getClass().getSimpleName(), "LoadBannerTask: Pause AdMob");
    			adView.pause();
    		}
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    public void onResume(){
        Log.i(this.getClass().getSimpleName(), "LoadBannerTask: onResume");
		try{
			if( (iAdType == ADMOB) && (adView != null) ){
                Log.i(this.getClass().getSimpleName(), "LoadBannerTask: Resume AdMob");
				adView.resume();
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
    }

    /**
     * Used when the host layout is recreated: if the new admob container is empty, the existing
     * adView is detached from its old parent and added there.
     */
    public void makeSureAdViewIsVisible(){
        try{
            //Check whether the ad view is in the current RelativeLayout - If not we add it
            RelativeLayout admobLayoutListingParent = null;
            if (fragment != null) {
                //If banner is being hosted in a fragment and the fragment view is not visible (fragment might be pushed to back of Navigation Stack)
                if(fragment.getView() != null) {
                    admobLayoutListingParent = fragment.getView().findViewById(R.id.admob);
                }else{
                    //No view to update
                    return;
                }
            } else {
                admobLayoutListingParent = activity.findViewById(R.id.admob);
            }
            if (admobLayoutListingParent != null && adView != null) {
                // A non-empty container is taken to already hold the banner, so nothing is moved.
                if (admobLayoutListingParent.getChildCount() == 0) {
                    Log.i(this.getClass().getSimpleName(), "LoadBannerTask: adView needs to be added to new RelativeLayout");
                    RelativeLayout admobLayoutListing = (RelativeLayout)adView.getParent();
                    if(admobLayoutListing != null) {
                        //Clear out old view
                        admobLayoutListing.removeAllViews();
                        //Add old view back into new RelativeLayout
                        RelativeLayout.LayoutParams layoutParamsListing = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        admobLayoutListingParent.addView(adView, layoutParamsListing);
                    }
                }
            }

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void onDestroy(){
        Log.i(this.getClass().getSimpleName(), "LoadBannerTask: onDestroy");
        try {
            if(adView != null) {
                Log.i(this.getClass().getSimpleName(), "LoadBannerTask: Destroy AdMob");
                // The ad is destroyed before it is detached. If the fragment has no view, the
                // method returns before adView is set to null.
                adView.destroy();
                RelativeLayout admobLayoutListing=null;
                if (fragment != null) {
                    //If banner is being hosted in a fragment and the fragment view is not visible (fragment might be pushed to back of Navigation Stack)
                    if(fragment.getView() != null) {
                        admobLayoutListing = fragment.getView().findViewById(R.id.admob);
                    }else {
                        //No view to update
                        return;
                    }
                } else {
                    admobLayoutListing = activity.findViewById(R.id.admob);
                }
                if(admobLayoutListing != null)
                    admobLayoutListing.removeAllViews();
                adView = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

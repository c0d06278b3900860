/*
 * Builds a grid of extra options from a comma-separated string resource and launches the matching
 * screen or outside app when a cell is tapped. onCreateView fills `items`, and addItem leaves out
 * ids that are main tabs or whose owner setting is empty. setPageContent then binds a fresh
 * RowAdapter, which draws each cell from `items`. onItemClick reads the same list by grid
 * position, so `items` must be built before any adapter or click. onPageSelected retitles the
 * action bar, rebinds the grid and creates the banner once; the other lifecycle callbacks forward
 * pause, resume and destroy to it.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.YoutubeListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class MoreGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Filled by each RowAdapter from the activity it is built for.
     */
    private LayoutInflater inflater = null;
    /**
     * Null until onCreateView has run, which is why scrollToTop and getView check it.
     */
    private GridView itemsListView;

    /**
     * Each entry holds "itemId" and "itemPic"; grid positions index straight into this list, so
     * adapter rows and clicks stay in step.
     */
    private List<Map<String, String>> items;
    /**
     * Created on the first onPageSelected; onDestroy releases it and sets it back to null.
     */
    private LoadBannerTask bannerAd;

    /**
     * Set by addItem from the preferences and read by onItemClick to build the "tel:" URI, so it
     * holds the value seen at the last list build.
     */
    private String sOwnerPhone = null;
    /**
     * Like sOwnerPhone, but used for the "sms:" URI.
     */
    private String sOwnerText = null;

    public MoreGridFragment() {
        super();
    }

     /**
      * The host must be a BVActivity because of the cast; with no activity the empty layout is
      * returned and `items` stays null.
      */
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.more_grid, container, false);

        BVActivity activity = (BVActivity) getActivity();
        if (activity == null) return view;

        itemsListView = view.findViewById(R.id.gridView);

        items = new ArrayList<>();

        //Get the option list from the string resources
        String[] asOptions = activity.getResources().getString(R.string.more_grid_options).split(",");
        // For example, "about,call,photos" gives ids "about", "call" and "photos" with drawable
        // names "more_option_about", "more_option_call" and "more_option_photos".
        for (String asOption : asOptions) {
            addItem(asOption, "more_option_" + asOption);
        }

        // Needs itemsListView and items to be set first, since the adapter reads both.
        setPageContent();

        return view;
    }

    /***
     * Add a new item to display
     *
     * @param sItemId Unique item ID
     * @param sItemPic image pic name
     */
    private void addItem(String sItemId, String sItemPic){

        //don't add tab options to the list (only the non-tabbed items)
        if (isMainTab(sItemId)) return;

        // Preferences are read on every call. Without an activity, the visibility checks below are
        // skipped and the item is always added.
        BVActivity activity = (BVActivity) getActivity();
        if (activity != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // Each owner value comes from preferences, with the string resource as the default
            // when the key is missing.
            String sOwnerTwitter = sharedPreferences.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));
            String sOwnerFB = sharedPreferences.getString("OWNER_FACEBOOK", activity.getResources().getString(R.string.facebook));
            String sOwnerInstagram = sharedPreferences.getString("OWNER_INSTAGRAM", activity.getResources().getString(R.string.instagram));
            String sOwnerPlaylistId = sharedPreferences.getString("OWNER_PLAYLISTID", activity.getResources().getString(R.string.playlistid));
            sOwnerPhone = sharedPreferences.getString("OWNER_PHONE", "");
            sOwnerText = sharedPreferences.getString("OWNER_TEXT", "");

            // Each branch hides one id when its setting is off or empty. For example, a missing
            // OWNER_TWITTER whose resource default is "" drops "twitter". Ids not named here, such
            // as "contact", "site" and "photos", are kept unless they are main tabs.
            if (sItemId.equalsIgnoreCase("about") && activity.getString(R.string.bShowAbout).equalsIgnoreCase("N")) {
                return;
            } else if (sItemId.equalsIgnoreCase("twitter") && sOwnerTwitter.equalsIgnoreCase("")) {
                return;
            } else if (sItemId.equalsIgnoreCase("facebook") && sOwnerFB.equalsIgnoreCase("")) {
                return;
            } else if (sItemId.equalsIgnoreCase("instagram") && sOwnerInstagram.equalsIgnoreCase("")) {
                return;
            } else if (sItemId.equalsIgnoreCase("videos") && sOwnerPlaylistId.equalsIgnoreCase("")) {
                return;
            } else if (sItemId.equalsIgnoreCase("call") && sOwnerPhone.equalsIgnoreCase("")) {
                return;
            } else if (sItemId.equalsIgnoreCase("text") && sOwnerText.equalsIgnoreCase("")) {
                return;
            }

        }
        // The keys set here are the ones getView and onItemClick read back.
        Map<String, String> item = new HashMap<>();
        item.put("itemId", sItemId);
        item.put("itemPic", sItemPic);
        items.add(item);
    }

    public void onPause(){
        if (bannerAd != null) bannerAd.onPause();
        super.onPause();
    }

    /**
     * Nulling the field lets a later onPageSelected create a new banner instead of reusing a
     * destroyed one.
     */
    public void onDestroy(){
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    public void onResume(){
        if (bannerAd != null) bannerAd.onResume();

        super.onResume();

        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sOwnerMiniPlayer =sharedPreferences.getString("OWNER_MINI_PLAYER", "");
        if (sOwnerMiniPlayer == null){
            sOwnerMiniPlayer = "";
        }

        if (getActivity() != null) {
            // The mini player is shown when either the resource flag or the OWNER_MINI_PLAYER
            // preference is "Y", the media service exists and its player is open.
            if ((getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sOwnerMiniPlayer.equalsIgnoreCase("Y")) && MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                if (MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()){
                    BVActivity bvActivity = ((BVActivity)getActivity());
                    bvActivity.loadMiniPlayer(false, true);
                }
            }
        }
    }

    /**
     * Called when this page becomes visible. The TAB_MORE preference overrides the tabMore
     * resource as the title.
     */
    public void onPageSelected() {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        if (appCompatActivity != null && appCompatActivity.getSupportActionBar() != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String sTabText = sharedPreferences.getString("TAB_MORE", getString(R.string.tabMore));
            appCompatActivity.getSupportActionBar().setTitle(sTabText);
        }

        // Rebinds a new adapter over the existing `items`; the list itself is not rebuilt here.
        setPageContent();

        // The banner task runs only once; later selections just make its view visible again.
        if (bannerAd == null){
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else{
            bannerAd.makeSureAdViewIsVisible();
        }
    }

    private void setPageContent(){
        BVActivity activity = (BVActivity) getActivity();
        if (activity == null) return;

        // Unlike the other flags, this uses a case-sensitive equals, so only an exact "Y" turns
        // the background black.
        if (activity.getResources().getString(R.string.bDarkTheme).equals("Y")){
            Log.v(this.getClass().getSimpleName(), "Set Dark Theme");

            itemsListView.setBackgroundColor(Color.BLACK);
        }

        RowAdapter adapter = new RowAdapter(activity);
        itemsListView.setAdapter(adapter);
        itemsListView.setOnItemClickListener(this);
    }

    /**
     * Inner class, so it reads the fragment's `items`, `inflater` and itemsListView directly.
     */
    public class RowAdapter extends BaseAdapter {

        private BVActivity activity;

        public RowAdapter(BVActivity a) {
            activity = a;
            // Each adapter sets the inflater from its own activity.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions double as ids because `items` has no ids of its own.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * vRow is never reused, so each call inflates a new cell. If inflation throws, null is
         * returned.
         */
        public View getView(int iPos, View vRow, ViewGroup vParent) {

            View vMain = null;

            if (vParent != null)
                try {
                    vMain = inflater.inflate(R.layout.more_grid_options, vParent, false);

                    Map<String, String> item = items.get(iPos);
                    // getIdentifier gives 0 when no drawable has that name, and the image is then
                    // left empty.
                    int iIconPicture = activity.getResources().getIdentifier(item.get("itemPic"), "drawable", activity.getPackageName());

                    ImageView imgPicture = vMain.findViewById(R.id.thumbImageView);
                    imgPicture.setImageResource(iIconPicture);
                    if (itemsListView != null) {
                        // Sets the icon height to half the grid width, e.g. 1080 px wide gives 540
                        // px tall icons.
                        imgPicture.getLayoutParams().height = (itemsListView.getWidth()/2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return vMain;
        }
    }

    //Click on a row.
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A click before the activity is attached is ignored.
        if (getActivity() == null) return;
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Get the selected item and launch whatever the user wants.
        Map<String, String>  sRowTitle = items.get(position);

        // The id is matched case-insensitively below; ids with no branch do nothing.
        String sTitle = sRowTitle.get("itemId");
        Log.v(this.getClass().getSimpleName(), "Options Selected: " + sTitle);

        if (sTitle == null) return;

        if (sTitle.equalsIgnoreCase("about")){
            Intent aboutActivity = new Intent(getActivity(), AboutActivity.class);
            startActivity(aboutActivity);
        } else if (sTitle.equalsIgnoreCase("contact")) {

            // If the package lookup fails, the version line in the email body stays empty.
            String sVersion = "";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                sVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // An empty OWNER_EMAIL falls back to a fixed support address, so sendEmail always gets
            // a non-empty recipient here.
            String sOwnerEmail = sharedPreferences.getString("OWNER_EMAIL", getActivity().getResources().getString(R.string.email));
            if (sOwnerEmail.equalsIgnoreCase("")){
                sOwnerEmail = "support@mail.example";
            }

            // For example: "Model: <manufacturer> <model>\nOS: <release>\nVersion:
            // <versionName>\n-----\n\n", leaving room for the user's message below.
            String sText = "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\nOS: " + Build.VERSION.RELEASE + "\nVersion: " + sVersion + "\n-----\n\n";

            sendEmail(sOwnerEmail, ">>> " + getActivity().getResources().getString(R.string.app_name), sText);

        } else if (sTitle.equalsIgnoreCase("site")) {
            // Priority: a non-empty more_row_site_link resource wins, then a non-empty OWNER_SITE
            // preference, then the site resource.
            String sOwnerSite = sharedPreferences.getString("OWNER_SITE", getActivity().getResources().getString(R.string.site));
            if (sOwnerSite.equalsIgnoreCase("")) sOwnerSite = getActivity().getResources().getString(R.string.site);
            if (!(getActivity().getResources().getString(R.string.more_row_site_link).equalsIgnoreCase("")))
                sOwnerSite =  getActivity().getResources().getString(R.string.more_row_site_link);

            Log.i(this.getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(sOwnerSite));
            startActivity(i);
        } else if (sTitle.equalsIgnoreCase("videos")){
            Intent ytVideos = new Intent(getActivity(), YoutubeListActivity.class);
            startActivity(ytVideos);
        } else if (sTitle.equalsIgnoreCase("photos")) {

            Intent photoGallery = new Intent(getActivity(), PhotoGalleryActivity.class);
            startActivity(photoGallery);
        } else if (sTitle.equalsIgnoreCase("twitter")) {

            Intent intent = new Intent(getActivity(), TwitterActivity.class);
            startActivity(intent);
        } else if (sTitle.equalsIgnoreCase("facebook")) {
            // The preference holds only the page name, which is appended to the site root. The
            // Instagram branch does the same.
            String sFBLink = "https://www.facebook.com/" + sharedPreferences.getString("OWNER_FACEBOOK", getActivity().getResources().getString(R.string.facebook));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(sFBLink));
            startActivity(i);

        } else if (sTitle.equalsIgnoreCase("instagram")) {
            String sInstagramLink = "https://www.instagram.com/" + sharedPreferences.getString("OWNER_INSTAGRAM", getActivity().getResources().getString(R.string.instagram));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(sInstagramLink));
            startActivity(i);
        } else if (sTitle.equalsIgnoreCase("call")) {
            // startActivity throws when no app can handle the dial intent, and the catch turns
            // that into a dialog.
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+sOwnerPhone));
                startActivity(intent);
            } catch (Exception e){
                new AlertDialog.Builder(getActivity()).setTitle("Not supported on this Device").setMessage("Unable to call this number from this device.").setPositiveButton("OK",null).show();
            }

        } else if (sTitle.equalsIgnoreCase("text")) {
            // Same pattern as "call", with ACTION_SENDTO on an "sms:" URI.
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+sOwnerText));
                startActivity(intent);
            } catch (Exception e){
                new AlertDialog.Builder(getActivity()).setTitle("Not supported on this Device").setMessage("Unable to send text messages from this device.").setPositiveButton("OK",null).show();
            }
        }
    }

    /**
     * Does nothing before the grid exists.
     */
    public void scrollToTop(){
        if (itemsListView == null) return;

        itemsListView.smoothScrollToPosition(0);
    }

    /**
     * The "message/rfc822" type with a chooser limits the choice to apps that handle email.
     */
    private void sendEmail(String sEmail, String sSubject, String sBody){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, so a non-empty address is wrapped in a
        // one-element array.
        if (!sEmail.equals("")) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {sEmail});
        } else{
            emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, sBody);
        emailIntent.setType("message/rfc822");


        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Returns true when sItemId already has its own tab. A non-empty TAB1–TAB4 preference is
     * matched directly, and an empty one falls back to the tab1–tab4 resource. For example, TAB3
     * "" with tab3 "videos" makes "videos" a tab, so it is left out of the grid.
     */
    private boolean isMainTab(String sItemId) {

        //don't add tab options to the list
        if (getActivity() == null) return false;
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String sTab1 = sharedPreferences.getString("TAB1", "");
        String sTab2 = sharedPreferences.getString("TAB2", "");
        String sTab3 = sharedPreferences.getString("TAB3", "");
        String sTab4 = sharedPreferences.getString("TAB4", "");
        if (sTab1 != null && sTab1.equalsIgnoreCase(sItemId)) return true;
        if (sTab2 != null && sTab2.equalsIgnoreCase(sItemId)) return true;
        if (sTab3 != null && sTab3.equalsIgnoreCase(sItemId)) return true;
        if (sTab4 != null && sTab4.equalsIgnoreCase(sItemId)) return true;

        if (sTab1 != null && sTab1.equalsIgnoreCase("") && getActivity().getResources().getString(R.string.tab1).equalsIgnoreCase(sItemId)) {
            return true;
        }
        if (sTab2 != null && sTab2.equalsIgnoreCase("") && getActivity().getResources().getString(R.string.tab2).equalsIgnoreCase(sItemId)) {
            return true;
        }
        if (sTab3 != null && sTab3.equalsIgnoreCase("") && getActivity().getResources().getString(R.string.tab3).equalsIgnoreCase(sItemId)) {
            return true;
        }
        if (sTab4 != null && sTab4.equalsIgnoreCase("") && getActivity().getResources().getString(R.string.tab4).equalsIgnoreCase(sItemId)) {
            return true;
        }

        return false;
    }

}

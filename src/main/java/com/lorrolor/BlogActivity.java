/*
 * Shows a swipeable set of blog entries, one BlogFragment per page, starting at FeedAccount's
 * selected item. It uses the same optional mini-player wrapping and owner colors as other screens.
 * The pager adapter maps page positions onto FeedAccount item indexes. The tab listener moves the
 * pager and tells the matching fragment it was selected. A share menu item shares the title, link
 * and full-size image of FeedAccount's current item.
 */
package com.lorrolor;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class BlogActivity extends BVActivity {
    /**
     * Static, so these lists are shared by all instances and rebuilt on every onCreate.
     */
    private static List<String> tabTitles;
    /**
     * Filled as the pager instantiates pages, indexed by page position, and read by tab position
     * in onTabSelected.
     */
    private static List<BlogFragment> aTabs;  //List of BlogFragment for each blog
    private ViewPager pager;
    private TabLayout mTabLayout;
    /**
     * Last FeedAccount index computed by getItem, overwritten on each call.
     */
    private int iCurIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String ownerMiniPlayer = pref.getString("OWNER_MINI_PLAYER", "");
        if(ownerMiniPlayer == null) {
            ownerMiniPlayer = "";
        }

        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // blog_container becomes the main content under the panel, as on other mini-player
            // screens.
            View mView = inflater.inflate(R.layout.blog_container, slideLayout, false);
            mView.setId(MAIN_LAYOUT_ID); //Set to BVActivity.MAIN_LAYOUT_ID for Sliding Up Panel library
            slideLayout.addView(mView, 0); //Add the Main content
        }
        else {
            setContentView(R.layout.blog_container);
        }

        // Reset before the adapter is set, so page creation starts from an empty list.
        aTabs = new ArrayList<>();

        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbarCommon);
        setSupportActionBar(mToolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(FeedAccount.getInstance().getBlogTitle());

        //action bar Owner colors
        String sPrimaryColor = pref.getString("OWNER_PRIMARYCOLOR", "");
        if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color); //default
        }
        if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Stripping and re-adding '#' lets both stored forms parse. A bad value is caught
                // and the default colors stay.
                String sColor = sPrimaryColor.replace("#", "");
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sColor)));
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //change status bar color
                    getWindow().setStatusBarColor(Color.parseColor("#" + sColor));
                }

            }
            catch(Exception c) {
                c.printStackTrace();
            }
        }

        tabTitles = new ArrayList<>();
        // Copied title by title. The list stays empty when FeedAccount has no titles.
        if(FeedAccount.getInstance().getTitleArray() != null) {
            for (int i = 0; i < FeedAccount.getInstance().getTitleArray().length; i++) {
                tabTitles.add(FeedAccount.getInstance().getTitleArray()[i]);
            }
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(pager);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                // called when tab is first being selected
                int id = tab.getPosition();
                // The pager is moved explicitly, then the menu is rebuilt and the page's fragment
                // is told it is showing.
                pager.setCurrentItem(id);
                BlogActivity.this.supportInvalidateOptionsMenu();
                //Because the given tab is being selected, the ViewPager's current position will be set to the given tab after this method is called.
                if (id < aTabs.size() && aTabs.get(id) != null) {
                    aTabs.get(id).onPageSelected();
                }
                Log.i(getClass().getSimpleName(), "onTabSelected");
             }
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //Set tab background for overflow tabs (not just highlighted ones)
        ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.color.action_bar_tab_bg_color))));

        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y") ) {
            initMiniPlayer();
            //check if Mini Player open when we load activity
            if(MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                           MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
                loadMiniPlayer(false,true);
            }
        }

        // Logs a blog-view analytics event once per creation.
        CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_BLOG));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.shareButtonMenu)  {
            // Swaps the "-s.jpg" ending for ".jpg", so "pic-s.jpg" becomes "pic.jpg". Title, link
            // and picture all come from the same current index.
            String sImgURL = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getCurrentIndex()].replace("-s.jpg", ".jpg");
            ShareItem si = new ShareItem(this);
            si.ShareDownloadImage(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getCurrentIndex()],
                    FeedAccount.getInstance().getLinkArray()[FeedAccount.getInstance().getCurrentIndex()],
                    sImgURL);
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // All items are reported as handled. The home button closes the activity.
        return true;
    }

    public class TabsPagerAdapter extends FragmentPagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            BlogFragment bf;
            // The page index is offset by the selection: with selection 3, page 0 shows item 3 and
            // page 2 shows item 5.
            iCurIndex = FeedAccount.getInstance().getSelectionIndex() + index;

            // An index at or past the end of the item array gets a blank page instead of a
            // BlogFragment, and nothing is added to aTabs.
            if(iCurIndex < FeedAccount.getInstance().getItemIDArray().length) {
                bf = new BlogFragment(iCurIndex);
                putTab(index, bf);
                return bf;
            }
            else {
                //Past the last item, return an empty Fragment
                return new Fragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            if (o instanceof BlogFragment) {
                putTab(position, (BlogFragment) o);
            }
            return o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int iTitle = FeedAccount.getInstance().getSelectionIndex() + position;
            if (iTitle < tabTitles.size()) {
                return tabTitles.get(iTitle);
            }
            return null;
        }

        private void putTab(int position, BlogFragment bf) {
            while (aTabs.size() <= position) {
                aTabs.add(null);
            }
            aTabs.set(position, bf);
        }

        @Override
        public int getCount() {
            if(FeedAccount.getInstance().getItemIDArray() == null) {
                return 0;
            }
            // Pages run from the selected item to the end: 10 items with selection 3 gives 7
            // pages. A missing array gives none.
            return (FeedAccount.getInstance().getItemIDArray().length - FeedAccount.getInstance().getSelectionIndex());
        }
    }
}

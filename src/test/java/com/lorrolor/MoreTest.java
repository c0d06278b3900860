/*
 * Robolectric tests of the More list tab, the More grid tab and the screens they open: about,
 * links, web, categories and the blogs list for one category. Each test starts MainActivity
 * through MainStart, either with the settings' tabs or with one named tab, and drives rows with
 * MainStart.click. open turns the intent a row starts into a short string. MainStart.started skips
 * permission requests, so that string belongs to the row's own intent. Because tabs kept in
 * statics are taken over by a later MainActivity, the icon test first shows the More tab in a
 * throwaway MainActivity.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.categories.CategoriesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The More tab and More grid, and the pages they and the other tabs open: links, about, web, categories. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MoreTest {

    /**
     * Selects the fifth tab, which must hold the More fragment or the lookup fails, and lets the
     * main looper run for a second so the tab's view exists before it is searched.
     */
    private static ListView moreList(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        AppDriver.waitFor(() -> false, 1000);
        return MainStart.view(main, MoreFragment.class).findViewById(R.id.moreListView);
    }

    /**
     * Returns the short class name for a screen, such as .AboutActivity, or the action and data
     * URI for an intent with no component, such as a DIAL intent with its tel: URI.
     */
    private static String open(MainActivity main, ListView list, String row) {
        MainStart.click(list, row);
        Intent i = MainStart.started(main);
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
    }

    @Test
    public void moreTabRowsShowTheirIconsAndOpenTheirScreens() throws Exception {
        moreList(MainStart.main()); // the rows are made once a process; the app opened again gets a new More tab
        MainActivity main = MainStart.main();
        ListView list = moreList(main);
        // Every row, not only the clicked ones, must show an icon; the failure message names the
        // row's texts.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = list.getAdapter().getView(p, null, list);
            assertNotNull(AppDriver.texts(row) + " has no icon", ((ImageView) row.findViewById(R.id.rowIconView)).getDrawable());
        }
        assertEquals(".AboutActivity", open(main, list, "About"));
        assertEquals(".LinksActivity", open(main, list, "Links"));
        assertEquals(".BlogsActivity", open(main, list, "News"));
        assertEquals("android.intent.action.DIAL tel:5550100", open(main, list, "Call 5550100"));
        // Contact Us starts a chooser, so the email intent is taken from its EXTRA_INTENT and its
        // first recipient is checked.
        MainStart.click(list, "Contact Us");
        Intent mail = MainStart.started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("owner@feedhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void moreGridTabItemsOpenTheirScreens() throws Exception {
        MainActivity main = MainStart.main("moregrid");
        GridView grid = MainStart.view(main, MoreGridFragment.class).findViewById(R.id.gridView);
        assertEquals(10, grid.getAdapter().getCount()); // more_grid_options
        // Only the first two of the ten cells are clicked; the position also serves as the item
        // id.
        String[] opens = {".AboutActivity", ".twitter.TwitterActivity"};
        for (int p = 0; p < opens.length; p++) {
            View cell = grid.getAdapter().getView(p, null, grid);
            assertNotNull(((ImageView) cell.findViewById(R.id.thumbImageView)).getDrawable());
            grid.performItemClick(cell, p, p);
            assertEquals(opens[p], MainStart.started(main).getComponent().getShortClassName());
        }
    }

    @Test
    public void linksPageFromMoreShowsTheOwnersLinks() throws Exception {
        MainActivity main = MainStart.main();
        MainStart.click(moreList(main), "Links");
        LinksActivity links = AppDriver.follow(main, LinksActivity.class, 5000);
        WebView page = MainStart.view(links, LinksFragment.class).findViewById(R.id.webView);
        // Waits up to 8 s for the links HTML to reach the WebView through loadDataWithBaseURL
        // before reading it.
        assertTrue(AppDriver.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 8000));
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<a href=\"http://www.feedhost.example/tour\">Tour dates</a>") && html.contains("Merch store"));
        assertEquals("Links", String.valueOf(links.getSupportActionBar().getTitle()));
    }

    @Test
    public void aboutPageFromMoreShowsTheOwnersDetails() throws Exception {
        MainActivity main = MainStart.main();
        MainStart.click(moreList(main), "About");
        AboutActivity about = AppDriver.follow(main, AboutActivity.class, 5000);
        WebView page = MainStart.view(about, AboutFragment.class).findViewById(R.id.webView);
        // Unlike the links page, the about HTML is read without waiting, so it must already be in
        // the WebView when follow returns.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Official app of Demo Artist: music, mixes, radio, videos and events.") && html.contains("Version 6.3"));
        assertEquals("About", String.valueOf(about.getSupportActionBar().getTitle()));
    }

    @Test
    public void aboutAndLinksPagesKeepOnePageAfterARotation() throws Exception {
        MainActivity main = MainStart.main();
        ListView list = moreList(main);
        MainStart.click(list, "About");
        // Builds AboutActivity from the intent the row started, so the test holds the controller
        // and can recreate the activity as a rotation would.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, MainStart.started(main)).setup();
        about.recreate();
        // Recreation restores the saved fragment, and a newly added one would make the count two;
        // the restored page must still show the version.
        assertEquals(1, AppDriver.fragments(about.get(), AboutFragment.class).size());
        WebView page = MainStart.view(about.get(), AboutFragment.class).findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Version 6.3"));

        // The More list of the same MainActivity is reused, and its click starts LinksActivity the
        // same way.
        MainStart.click(list, "Links");
        ActivityController<LinksActivity> links = Robolectric.buildActivity(LinksActivity.class, MainStart.started(main)).setup();
        links.recreate();
        assertEquals(1, AppDriver.fragments(links.get(), LinksFragment.class).size());
    }

    @Test
    public void webTabLoadsTheOwnersSite() throws Exception {
        MainActivity main = MainStart.main("web");
        WebView page = MainStart.view(main, WebFragment.class).findViewById(R.id.webView);
        // The web tab must load the owner's site root.
        assertEquals("http://www.feedhost.example/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void categoriesTabListsThePostCategoriesAndOpensOne() throws Exception {
        MainActivity main = MainStart.main("categories");
        ListView list = MainStart.view(main, CategoriesFragment.class).findViewById(R.id.listView);
        // Waits until the adapter exists and holds exactly two categories.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        assertEquals(List.of("Category 1", "Category 2"), AppDriver.texts(list));
        MainStart.click(list, "Category 2");
        BlogsActivity blogs = AppDriver.follow(main, BlogsActivity.class, 5000);
        // The category's blogs list loads after the activity opens, so this waits up to 10 s for a
        // post of that category; the assertion then checks that a post outside it is absent.
        AppDriver.waitFor(() -> AppDriver.texts(MainStart.view(blogs, BlogsFragment.class)).contains("Tour diary: Chicago"), 10000);
        List<String> rows = AppDriver.texts(MainStart.view(blogs, BlogsFragment.class));
        assertTrue(rows.toString(), rows.contains("Tour diary: Chicago") && !rows.contains("Welcome to the new app"));
    }
}

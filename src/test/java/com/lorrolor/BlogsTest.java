/*
 * Runs the app from its start command through MainStart and AppDriver, follows each activity it
 * starts, and checks what the screen shows, the intents it sends, the dialogs it opens and the
 * preferences it writes. The tests cover the posts list and a single post, sharing a post and a
 * song, refresh without a network, a refresh after the page was removed, the blogs2 tab, rotation
 * of the post pager, and the feed parser. The parser tests build a bare Activity and call parseXML
 * directly, so they need no screen flow. Each check reads only visible TextViews, so hidden rows
 * do not count.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The blogs tabs from the start command (the posts, one post, sharing it, refresh, blogs2), the feed rules and a song share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class BlogsTest {

    /**
     * Finds the posts list inside the BlogsFragment view, clicks the row with this title, and
     * waits up to 5 s for MainActivity to start a BlogActivity, which is then set up and returned.
     */
    private static BlogActivity openPost(MainActivity main, String title) {
        ListView list = MainStart.view(main, BlogsFragment.class).findViewById(R.id.listView);
        MainStart.click(list, title);
        BlogActivity blog = AppDriver.follow(main, BlogActivity.class, 5000);
        // The condition is never true, so this pumps the main looper for a full second and lets
        // the post page finish its loading before any reads.
        AppDriver.waitFor(() -> false, 1000);
        return blog;
    }

    @Test
    public void blogsTabListsThePostsAndOpensOneWithItsTextAndImage() throws Exception {
        MainActivity main = MainStart.main();
        // Only texts that are on screen are collected, so a title that was parsed but never shown
        // fails here.
        List<String> rows = AppDriver.texts(MainStart.view(main, BlogsFragment.class));
        assertTrue(rows.toString(), rows.contains("New single \"Night Drive\" out Friday") && rows.contains("Jun 07, 2024"));
        assertTrue(rows.toString(), rows.contains("Tour diary: Chicago") && rows.contains("May 20, 2024"));
        // the latest-post check keeps the newest post's id
        assertEquals(1003, PreferenceManager.getDefaultSharedPreferences(main).getLong("LATEST_BLOG_ID", 0));

        // Opens the newest post; its date on the page is written out in long form, unlike the
        // short form in the list.
        BlogActivity blog = openPost(main, "New single \"Night Drive\" out Friday");
        List<String> page = AppDriver.texts(MainStart.view(blog, BlogFragment.class));
        assertTrue(page.toString(), page.contains("New single \"Night Drive\" out Friday") && page.contains("Fri, June 07, 2024"));
        WebView text = MainStart.view(blog, BlogFragment.class).findViewById(R.id.webView);
        // The body goes to the WebView through loadDataWithBaseURL, so the test checks the HTML it
        // was given, not text that was drawn.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("The new single <b>Night Drive</b> lands Friday"));
        ImageView image = MainStart.view(blog, BlogFragment.class).findViewById(R.id.logoImageView);
        // The picture arrives asynchronously; the test polls until a bitmap 640 pixels wide is set
        // and fails if none is set within 5 s.
        assertTrue(AppDriver.waitFor(() -> {
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 640;
        }, 5000));
    }

    @Test
    public void sharingAPostMailsItsTitleAndLinkWithTheFramedImage() throws Exception {
        BlogActivity blog = openPost(MainStart.main(), "Tour diary: Chicago");
        ShadowDialog.getLatestDialog().dismiss(); // the first post shows a tip
        blog.onOptionsItemSelected(new RoboMenuItem(R.id.shareButtonMenu));
        // The share choices appear in this order; clickOnItem(0) below therefore picks Email.
        assertTrue(MainStart.dialog("Email").contains("Share via|Email|Text Message|Twitter|Facebook|Instagram"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // Email sharing starts a chooser, and the mail intent rides in its EXTRA_INTENT.
        Intent chooser = MainStart.started(blog);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tour diary: Chicago", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.feedhost.example/blog/1002", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.lorrolor.fileprovider", image.getAuthority());
        // the post's picture drawn into the share template (shareTemplateSize)
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds are decoded; a width of 1080 shows that the picture was redrawn into the
        // share template rather than copied.
        BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "shareimage.jpg").getPath(), size);
        assertEquals(1080, size.outWidth);
    }

    @Test
    public void pullToRefreshWithoutNetworkSaysSoAndKeepsTheCategoryPosts() throws Exception {
        MainActivity main = MainStart.main();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // Pumps the looper so the More tab's page is built before its list is searched.
        AppDriver.waitFor(() -> false, 1000);
        MainStart.click(MainStart.view(main, MoreFragment.class).findViewById(R.id.moreListView), "Tour Diary");
        BlogsActivity blogs = AppDriver.follow(main, BlogsActivity.class, 5000);
        AppDriver.waitFor(() -> AppDriver.texts(MainStart.view(blogs, BlogsFragment.class)).contains("Tour diary: Chicago"), 10000);
        List<String> rows = AppDriver.texts(MainStart.view(blogs, BlogsFragment.class));
        assertTrue(rows.toString(), rows.contains("Tour diary: Chicago"));
        // The category page keeps only its own posts, so the welcome post from the full feed must
        // be absent.
        assertFalse(rows.toString(), rows.contains("Welcome to the new app"));

        // commit() writes synchronously, so the failing address is in place before onRefresh reads
        // the setting.
        PreferenceManager.getDefaultSharedPreferences(blogs).edit().putString("URL_GETBLOGS", "http://nohost.invalid/blogs.xml").commit();
        BlogsFragment fragment = (BlogsFragment) blogs.getSupportFragmentManager().getFragments().get(0);
        // Calls the pull-to-refresh handler directly, the same entry the swipe gesture uses.
        fragment.onRefresh();
        assertTrue(MainStart.dialog("Network Error").contains("Failed to connect to network. Please try again later."));
        // A failed fetch shows the error dialog but leaves the earlier rows in the list.
        assertTrue(AppDriver.texts(fragment.getView()).contains("Tour diary: Chicago"));
    }

    @Test
    public void aRefreshThatRunsAfterThePostsPageWasRemovedStillFetchesThePosts() throws Exception {
        MainActivity main = MainStart.main();
        BlogsFragment fragment = AppDriver.fragments(main, BlogsFragment.class).get(0);
        // commitNow detaches the fragment at once, so refresh runs on a fragment with no page.
        main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        File cache = main.getFileStreamPath(RetrieveBlogsXML.cacheFilename);
        // The cache is deleted first, so its return proves that a fetch ran and wrote the posts.
        cache.delete();
        fragment.refresh();
        assertTrue(AppDriver.waitFor(cache::exists, 10000));
    }

    @Test
    public void blogs2TabShowsThePostsUnderItsOwnTitle() throws Exception {
        // Starts with the two given tab values; index 1 below is the blogs2 page, which sets the
        // action bar title from the feed.
        MainActivity main = MainStart.main("web", "blogs2");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> AppDriver.texts(MainStart.view(main, BlogsFragment.class)).contains("Tour diary: Chicago"), 8000);
        assertEquals("Tour Diary", String.valueOf(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void aPostsTabsShowThePostTitlesAndStillSwitchAfterARotation() throws Exception {
        MainActivity main = MainStart.main();
        MainStart.click(MainStart.view(main, BlogsFragment.class).findViewById(R.id.listView), "New single \"Night Drive\" out Friday");
        // Keeping the controller, not just the activity, lets the test recreate the screen later.
        ActivityController<BlogActivity> blog = Robolectric.buildActivity(BlogActivity.class, MainStart.started(main)).setup();
        TabLayout tabs = blog.get().findViewById(R.id.tabs);
        assertEquals("New single \"Night Drive\" out Friday", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Tour diary: Chicago", String.valueOf(tabs.getTabAt(1).getText()));

        blog.recreate(); // a rotation: the pages come back from the saved state
        ((TabLayout) blog.get().findViewById(R.id.tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> false, 500);
        // After recreation, selecting tab 1 must still move the pager, which shows that the
        // restored tabs stay wired to it.
        assertEquals(1, ((ViewPager) blog.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void feedParsingKeepsTitledPostsOfTheCategoryAndTheNewestPostId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Post 9 has an empty title, post 8 is titled in category 2, and post 7 is titled in
        // category 1.
        String xml = "<rss><channel><title>Owner</title><tab1>blogs</tab1>"
                + "<item><blogid>9</blogid><categoryid>2</categoryid><title></title></item>"
                + "<item><blogid>8</blogid><categoryid>2</categoryid><title>Tour</title></item>"
                + "<item><blogid>7</blogid><categoryid>1</categoryid><title>News</title></item></channel></rss>";
        List<Map<String, String>> posts = new RetrieveBlogsXML(activity, "2").parseXML(xml);
        // With category "2", post 9 drops for its empty title and post 7 for its category, which
        // leaves only post 8.
        assertEquals(1, posts.size());
        assertEquals("Tour", posts.get(0).get("title"));
        // An empty category applies no filter, so both titled posts, 8 and 7, are kept.
        assertEquals(2, new RetrieveBlogsXML(activity, "").parseXML(xml).size());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(8, prefs.getLong("LATEST_BLOG_ID", 0)); // the first post with a title
        // Parsing also stores the channel title and the tab value as preferences, not only the
        // posts.
        assertEquals("Owner", prefs.getString("BLOG_TITLE", ""));
        assertEquals("blogs", prefs.getString("TAB1", ""));
    }

    @Test
    public void aSongShareTextsTheMusicCaptionWithArtistAndSong() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Artist and song go into the item before the caption is set, so the caption can draw on
        // them.
        ShareItem song = new ShareItem(activity);
        song.setArtist("Demo Artist");
        song.setSong("Night Drive");
        // Both the caption text and its maximum length come from string resources.
        song.setCustomCaption(activity.getString(R.string.shareMusicCaption), activity.getString(R.string.shareMusicCaptionMaxLength));
        song.Share("Demo Artist - Night Drive", "http://www.feedhost.example/music/101", null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Text Message
        Intent sms = MainStart.started(activity);
        assertEquals(Uri.parse("sms:"), sms.getData());
        // The caption turns into the SMS body, prefixed with the listening text, and the intent's
        // data is the bare sms: scheme.
        assertEquals("Listening to Demo Artist - Night Drive", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aNewSplashImageWhileStorageIsRefusedKeepsTheSettingsAndExplainsOnScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes Android report that a rationale should be shown, so a refused storage request
        // leads to the explaining dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        String xml = "<rss><channel><title>Owner</title><tab1>blogs</tab1><splash>http://www.feedhost.example/img/splash/1.png</splash>"
                + "<item><blogid>8</blogid><title>Tour</title></item></channel></rss>";
        List<Map<String, String>> posts = java.util.concurrent.Executors.newSingleThreadExecutor() // as the task parses: off the main thread
                .submit(() -> new RetrieveBlogsXML(activity, "").parseXML(xml)).get();
        // The post list and the saved settings come through even though the splash image cannot be
        // stored.
        assertEquals(1, posts.size());
        assertEquals("blogs", PreferenceManager.getDefaultSharedPreferences(activity).getString("TAB1", ""));
        // The dialog is posted to the main thread from the parsing thread, so the looper must run
        // before the dialog exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Permissions Request", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}

/*
 * Drives the photo screens in Robolectric against the server AppDriver.startServer starts: the
 * gallery lists albums, a tap opens PhotoAlbumActivity, and a tap in its grid opens
 * PhotoPageActivity, where swipes turn pages and a double tap zooms. Loss of network is set up
 * through JVM-wide HTTP and HTTPS proxy properties that point at a local proxy nobody answers.
 * noNetwork sets them and the @After method clears them, so one test cannot leave the next without
 * network. Helpers wait up to ten seconds for lists to fill, because the lists are not filled at
 * once.
 */
package com.lorrolor.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrolor.AppDriver;
import com.lorrolor.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The photo gallery (PhotoGalleryActivity, as the More tab opens it) on the stand-in's album XML. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PhotoScreensTest {

    /**
     * Runs once before the first test of the class, so the tests read albums and photos from the
     * server AppDriver starts.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void networkBack() {
        // System properties outlive a test, so they are cleared after each one, failed tests
        // included; otherwise later tests would stay cut off.
        noNetwork(false);
    }

    /** A proxy nobody answers on stands in for a phone without network. */
    static void noNetwork(boolean off) {
        // Both schemes are set, so neither plain nor TLS connections get through; turning the
        // network back on removes the properties rather than emptying them.
        for (String p : new String[]{"http", "https"}) {
            if (off) {
                System.setProperty(p + ".proxyHost", "127.0.0.1");
                System.setProperty(p + ".proxyPort", "9");
            } else {
                System.clearProperty(p + ".proxyHost");
                System.clearProperty(p + ".proxyPort");
            }
        }
    }

    /**
     * Finds the list through AppDriver.list and waits up to 10 s for an adapter with at least
     * minItems entries and at least one laid-out child; on timeout the assertion fails the test,
     * so callers can use the list at once.
     */
    private static AdapterView<?> listIn(View view, int minItems) {
        AdapterView<?> list = (AdapterView<?>) AppDriver.list(view);
        assertTrue("list shows its items", AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= minItems && list.getChildCount() > 0, 10000));
        return list;
    }

    private static void tap(AdapterView<?> list, int position) {
        // Builds the row view for the position through the adapter and passes the position as the
        // id too, as a click on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A finger on the view's middle line from fromX to toX, or a tap there when both are equal. */
    private static void touch(View view, float fromX, float toX, long at) {
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves 20 ms apart, each a fifth of the way: from 350 to 50 the finger passes 290,
        // 230, 170, 110 and 50; for a tap (fromX == toX) the loop never runs, so DOWN and UP alone
        // make it.
        for (int i = 1; fromX != toX && i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        // UP comes at 120 ms, after the last move at 100 ms, so the event times keep rising
        // through the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 120, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static TouchImageView shownPhoto(ExtendedViewPager pager) {
        // The page whose left edge equals the pager's scroll offset is the one fully in view; each
        // page must be a ViewGroup whose first child is the TouchImageView, or the cast throws.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (TouchImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
        throw new AssertionError("no page on screen");
    }

    @Test
    public void photosShowAlbumsNewestFirstThenSwipeAndZoomAPhoto() {
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        // setup() takes the activity through to resumed; the album list is the view with id 1996.
        AdapterView<?> albums = listIn(gallery.findViewById(1996), 2);
        // The exact order is compared, not just the set of titles.
        assertEquals(List.of("Night Drive Shoot", "Single artwork session", "Chicago, Two Nights", "Tour photos"), AppDriver.texts(albums));
        tap(albums, 1);

        // AppDriver.follow takes the activity the gallery started; the album opened is checked
        // through its title.
        PhotoAlbumActivity album = AppDriver.follow(gallery, PhotoAlbumActivity.class, 3000);
        assertEquals("Chicago, Two Nights", String.valueOf(album.getSupportActionBar().getTitle()));
        AdapterView<?> grid = album.findViewById(R.id.gridView);
        // The album has three photos, the total the page subtitle counts against below.
        assertEquals(3, grid.getAdapter().getCount());
        tap(grid, 1);

        PhotoPageActivity photo = AppDriver.follow(album, PhotoPageActivity.class, 3000);
        TextView caption = photo.findViewById(R.id.photoCaptionTextView);
        // Grid position 1 opened photo 2 of 3, so positions are zero-based and the subtitle adds
        // one.
        assertEquals("2 of 3 Night one", photo.getSupportActionBar().getSubtitle() + " " + caption.getText());
        ExtendedViewPager pager = photo.findViewById(R.id.photoPager);
        // A leftward swipe from x=350 to x=50 turns to the next page, 3 of 3.
        touch(pager, 350, 50, SystemClock.uptimeMillis());
        assertEquals("3 of 3 Encore", photo.getSupportActionBar().getSubtitle() + " " + caption.getText());
        // FeedAccount keeps the current index zero-based, so the third photo is 2.
        assertEquals(2, FeedAccount.getInstance().getCurrentPhotoIndex());

        // a double tap zooms in; a drag then moves the picture instead of turning back the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The scroller's animation only moves on when computeScroll runs; without this call the
        // scroll offset would not match the new page's left edge and shownPhoto would find no
        // page.
        pager.computeScroll(); // the page turn's animation ends as the next frame would end it
        TouchImageView picture = shownPhoto(pager);
        // The photo loads asynchronously, and the zoom needs a drawable to scale.
        assertTrue(AppDriver.waitFor(() -> picture.getDrawable() != null, 10000));
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point 200 ms apart form a double tap.
        touch(picture, 200, 200, t);
        touch(picture, 200, 200, t + 200);
        // Once zoomed, the image can scroll to the left, which lets it take the drag below.
        assertTrue(picture.canScrollHorizontally(-1));
        // The drag starts 600 ms after the first tap, clear of the double tap; the pager stays on
        // item 2 because the zoomed image takes the drag.
        touch(pager, 50, 350, t + 600);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void photosWithoutNetworkSayTheyCouldNotBeRetrieved() {
        // The proxies are cut off before the activity is built, so its first load already fails.
        noNetwork(true);
        Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
        // The dialog comes asynchronously; ShadowAlertDialog records the latest one shown.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We couldn't retrieve photos for this app. Please try again later.", String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void photosWithoutNetworkShowTheAlbumsLoadedBefore() {
        // A first, online load fills what the gallery keeps; its list is only waited for, not
        // checked.
        listIn(Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get().findViewById(1996), 2); // kept in gallery.xml
        // With the in-memory albums cleared, the second gallery cannot reuse them, so what it
        // shows offline must come from the kept copy.
        FeedAccount.getInstance().setAlbums(null);
        noNetwork(true);
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        AdapterView<?> albums = listIn(gallery.findViewById(1996), 2);
        assertEquals(List.of("Night Drive Shoot", "Single artwork session", "Chicago, Two Nights", "Tour photos"), AppDriver.texts(albums));
    }

    @Test
    public void aTurnedGalleryShowsOneAlbumList() {
        // The controller is kept so that the same activity can be recreated, as a rotation would
        // recreate it.
        ActivityController<PhotoGalleryActivity> controller = Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
        listIn(controller.get().findViewById(1996), 2);
        // recreate() destroys the activity and builds a new one from its saved state, including
        // the fragments the FragmentManager saved.
        controller.recreate();
        // A restored fragment plus a newly added one would make two, so exactly one is required.
        assertEquals(1, AppDriver.fragments(controller.get(), PhotoGalleryFragment.class).size());
    }
}

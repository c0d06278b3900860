/*
 * Robolectric tests of the paid live event ticket, the donation screen offline, ad and analytics
 * setup, and the splash image download. The server starts once for the class. main follows
 * SplashActivity to MainActivity, and blogs finds the blogs fragment among MainActivity's
 * fragments. The purchase test registers a service for the billing bind intent before the app
 * starts, so the app's bind resolves. The splash test runs the download service by hand, then
 * starts a second SplashActivity that must show the saved image.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.util.async.DownloadSplashImageService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The live event purchase through the billing stand-in, donation, ads, analytics and the splash image. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAdsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    private static MainActivity main() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), MainActivity.class, 15000);
    }

    private static BlogsFragment blogs(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof BlogsFragment) return (BlogsFragment) f;
        throw new AssertionError("no blogs tab");
    }

    @Test
    public void theLiveEventTicketStaysLockedWithTheUnpaidBillingService() {
        // the Play Store's billing service is there (the stand-in: no products, no purchases)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new Binder());
        MainActivity main = main();
        ListView list = blogs(main).getView().findViewById(R.id.listView);
        // Waits up to 10 s for the live event row; the loop after it drops permission requests so
        // follow sees the event screen.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("Album Release Party (Live)"), 10000));
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // The live event row is taken to be at position 0 of the blogs list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        LiveEventActivity event = AppDriver.follow(main, LiveEventActivity.class, 2000);
        View buy = event.findViewById(R.id.btn_purchase);
        assertEquals("Buy Ticket $2.99", AppDriver.texts(buy).get(0));
        buy.performClick();
        // Waits up to 3 s for a dialog, since it may appear only after the billing work, before
        // reading its message.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null, 3000);
        assertEquals("Purchases are not available at this time. Please try again later.",
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
        // The label is unchanged after the failed purchase, so the ticket is still shown as
        // unbought.
        assertEquals("Buy Ticket $2.99", AppDriver.texts(buy).get(0));
    }

    @Test
    public void donationWithoutNetworkSaysWhatCouldNotLoad() {
        // The network is removed before DonationActivity is built, so its first load already finds
        // no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DonationActivity donation = Robolectric.buildActivity(DonationActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(() -> {
            // Each poll moves the main looper's clock by 100 ms so delayed posts run; the wait
            // gives up after 15 s.
            OwnerStart.elapse(100);
            return AppDriver.texts(donation.getWindow().getDecorView()).contains("No internet connection: Donate could not be loaded.");
        }, 15000));
    }

    @Test
    public void withAdUnitsButNoAdNetworkTheAppRunsOnAndLogsItsScreens() {
        // Clears earlier logs so only this start's analytics lines are searched.
        ShadowLog.clear();
        MainActivity main = OwnerStart.main(OwnerStart.MEMBERS);
        // The members owner's settings stored the app-open ad unit in the default preferences.
        assertEquals("ca-app-pub-3940256099942544/3419835294", PreferenceManager.getDefaultSharedPreferences(main).getString("AD_ID_APP_OPEN", ""));
        OwnerStart.elapse(2100); // the banner is placed two seconds after the tab shows
        ViewGroup admob = blogs(main).getView().findViewById(R.id.admob);
        // The banner view is the first child of the admob container and carries the banner unit
        // from the same settings.
        assertTrue(admob.getChildAt(0) instanceof AdView);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ((AdView) admob.getChildAt(0)).getAdUnitId());
        // Screen views reach the log under the FirebaseAnalytics tag, and one of them must name
        // BlogsFragment as the screen class.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("screen_view") && l.msg.contains("screen_class=BlogsFragment")));
    }

    @Test
    public void theSplashImageDownloadedOnceShowsOnTheNextStart() {
        // With write storage granted, the app starts the splash image download service at launch,
        // and the next line reads that service's intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = main();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("http://www.feedhost.example/img/splash/4242-1080x1920.png", download.getStringExtra("imageUrl"));
        // Robolectric records started services without running them, so the service is created
        // here and given its start command with start id 1.
        Robolectric.buildService(DownloadSplashImageService.class, download).create().startCommand(0, 1);
        File splash = new File(main.getExternalFilesDir(null), "SplashScreen/splash.png");
        // Waits up to 10 s for the service to write the image under the app's external files
        // directory.
        assertTrue(AppDriver.waitFor(splash::exists, 10000));

        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = next.findViewById(R.id.splashImageView);
        // The width matches the 1080x1920 size in the image URL, which shows that the new splash
        // displays the downloaded file.
        assertEquals(1080, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}

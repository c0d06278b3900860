/*
 * The Application class. It keeps the application context and one shared Gson for code that has
 * no Context or parser of its own at hand, and shows the app-open ad before the first screen.
 * The ad comes from the ad network through the play-services-ads 19 API (AppOpenAd loaded, then
 * shown full screen in an AppOpenAdView over the calling activity). The caller's callback runs
 * exactly once: when the ad is closed, or at once when the ad cannot be loaded or shown, so the
 * app goes on without an ad network.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.appopen.AppOpenAdPresentationCallback;
import com.google.android.gms.ads.appopen.AppOpenAdView;
import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsApplication extends Application {

    public static Context ctx;
    public static final Gson gson = new Gson();

    /** How long to wait for the ad network before going on without an ad. */
    private static final long AD_LOAD_TIMEOUT_MS = 5000;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
    }

    /**
     * Loads the app-open ad with unit adID and shows it over the activity, then runs onComplete
     * when it is closed. With no ad (load failure, timeout, the activity already finishing, or an
     * error in the ad library) onComplete runs straight away.
     */
    public void showAdIfAvailable(final Activity activity, String adID, final Runnable onComplete) {
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable finish = () -> {
            if (done.compareAndSet(false, true) && onComplete != null) onComplete.run();
        };

        if (activity == null || adID == null || adID.isEmpty()) {
            finish.run();
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean loaded = new AtomicBoolean(false);
        handler.postDelayed(() -> {
            if (!loaded.get()) {
                Log.i(getClass().getSimpleName(), "App open ad not loaded in time");
                finish.run();
            }
        }, AD_LOAD_TIMEOUT_MS);

        try {
            AppOpenAd.load(activity, adID, new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAppOpenAdLoaded(AppOpenAd ad) {
                            // A load that comes after the timeout is dropped; the app has moved on.
                            if (done.get() || !loaded.compareAndSet(false, true)) return;
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                finish.run();
                                return;
                            }
                            try {
                                final AppOpenAdView adView = new AppOpenAdView(activity);
                                adView.setAppOpenAdPresentationCallback(new AppOpenAdPresentationCallback() {
                                    @Override
                                    public void onAppOpenAdClosed() {
                                        if (adView.getParent() instanceof ViewGroup)
                                            ((ViewGroup) adView.getParent()).removeView(adView);
                                        finish.run();
                                    }
                                });
                                adView.setAppOpenAd(ad);
                                activity.addContentView(adView, new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            } catch (Exception e) {
                                e.printStackTrace();
                                finish.run();
                            }
                        }

                        @Override
                        public void onAppOpenAdFailedToLoad(int errorCode) {
                            Log.i(getClass().getSimpleName(), "App open ad failed to load: " + errorCode);
                            finish.run();
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            finish.run();
        }
    }
}

/*
 * A full-screen interstitial ad from the ad network (play-services-ads InterstitialAd), with its
 * ad unit taken from the AD_ID_INTERSTITIAL preference. loadAd fetches it ahead of time;
 * showInterstitial shows it and runs its callback once the ad is closed. Whenever there is no ad
 * to show (no ad unit, a failed load, an error in the ad library) the callbacks run at once, so
 * the screen goes on without the ad network.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class InterstitialAd {

    private final Activity activity;
    private com.google.android.gms.ads.InterstitialAd ad;
    private boolean bLoading = false;
    private boolean bShowWhenLoaded = false;
    /** Runs when the shown ad is closed, or when a pending show has no ad to show. */
    private Function0<Unit> onShowComplete;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts loading the ad; onLoaded runs when the load ends, whether or not an ad came. With
     * showWhenLoaded the ad is shown as soon as it is there.
     */
    public void loadAd(boolean showWhenLoaded, final Function0<Unit> onLoaded) {
        bShowWhenLoaded = showWhenLoaded;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String adUnitId = prefs.getString("AD_ID_INTERSTITIAL", "");
        if (adUnitId == null || adUnitId.isEmpty()) {
            invoke(onLoaded);
            return;
        }

        try {
            ad = new com.google.android.gms.ads.InterstitialAd(activity);
            ad.setAdUnitId(adUnitId);
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bLoading = false;
                    invoke(onLoaded);
                    if (bShowWhenLoaded) {
                        bShowWhenLoaded = false;
                        ad.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i(getClass().getSimpleName(), "Interstitial failed to load: " + errorCode);
                    bLoading = false;
                    ad = null;
                    invoke(onLoaded);
                    runShowComplete();
                }

                @Override
                public void onAdClosed() {
                    runShowComplete();
                }
            });
            bLoading = true;
            ad.loadAd(new AdRequest.Builder().build());
        } catch (Throwable e) {
            e.printStackTrace();
            bLoading = false;
            ad = null;
            invoke(onLoaded);
        }
    }

    /**
     * Shows the ad and runs onComplete when it is closed. An ad still loading is shown when it
     * arrives; with no ad, onComplete runs at once.
     */
    public void showInterstitial(Function0<Unit> onComplete) {
        onShowComplete = onComplete;
        try {
            if (ad != null && ad.isLoaded()) {
                ad.show();
                return;
            }
            if (ad != null && bLoading) {
                bShowWhenLoaded = true;
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        runShowComplete();
    }

    private void runShowComplete() {
        Function0<Unit> f = onShowComplete;
        onShowComplete = null;
        invoke(f);
    }

    private static void invoke(Function0<Unit> f) {
        if (f != null) f.invoke();
    }
}

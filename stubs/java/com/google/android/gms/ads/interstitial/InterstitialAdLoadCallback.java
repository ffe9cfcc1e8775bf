// Stand-in for the Google Mobile Ads SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever ready or shown.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}

// Stand-in for the Google Mobile Ads SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever ready or shown.
package com.google.android.gms.ads;

/** Events of a shown full-screen ad; every one is optional to override. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdImpression() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}

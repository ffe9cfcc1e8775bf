// Stand-in for the mediation ad SDK: no ad service behind it; like an offline device, every load
// fails with "no fill", nothing is ever ready and no reward is ever granted.
package adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import aderror.AdError;
import adlistener.InterstitialCallbacks;
import adlistener.RewardedVideoCallbacks;

/**
 * Every report comes later on the main thread: a load fails with "no fill", a show finds no ad
 * ready and fails. Nothing here loads again by itself, and a load asked for again before any show
 * gets no second "no fill": nothing has changed since the first, so a caller that reloads on every
 * failure does not loop.
 */
public final class AdSdk {
    public enum AdUnit { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final int NO_FILL = 509;
    private static final int NO_ADS_TO_SHOW = 520;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static InterstitialCallbacks interstitialListener;
    private static RewardedVideoCallbacks rewardedVideoListener;
    private static boolean noFillReported;

    private AdSdk() {
    }

    /** There is no ad service to connect to: loads report "no fill" whether or not this ran. */
    public static void init(Context context, String appKey, AdUnit... units) {
    }

    public static void setInterstitialListener(InterstitialCallbacks listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoCallbacks listener) {
        rewardedVideoListener = listener;
    }

    public static void loadInterstitial() {
        if (noFillReported) return;
        noFillReported = true;
        handler.post(() -> {
            if (interstitialListener != null) interstitialListener.onInterstitialLoadFailed(new AdError(NO_FILL, "No fill"));
        });
    }

    public static void showInterstitial() {
        noFillReported = false;
        handler.post(() -> {
            if (interstitialListener != null) interstitialListener.onInterstitialShowFailed(new AdError(NO_ADS_TO_SHOW, "No ads to show"));
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static void showRewardedVideo(String placementName) {
        handler.post(() -> {
            if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoShowFailed(new AdError(NO_ADS_TO_SHOW, "No ads to show"));
        });
    }

    /** No ad is ever on screen, so there is nothing to pause. */
    public static void onPause(Activity activity) {
    }

    /** No ad is ever on screen, so there is nothing to resume. */
    public static void onResume(Activity activity) {
    }
}

// Stand-in for the mediation ad SDK: no ad service behind it; like an offline device, every load
// fails with "no fill", nothing is ever ready and no reward is ever granted.
package adlistener;

import aderror.AdError;

public interface InterstitialCallbacks {
    void onInterstitialReady();

    void onInterstitialLoadFailed(AdError error);

    void onInterstitialOpened();

    void onInterstitialClosed();

    void onInterstitialShowSucceeded();

    void onInterstitialShowFailed(AdError error);

    void onInterstitialClicked();
}

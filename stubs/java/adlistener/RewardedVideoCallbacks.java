// Stand-in for the mediation ad SDK: no ad service behind it; like an offline device, every load
// fails with "no fill", nothing is ever ready and no reward is ever granted.
package adlistener;

import aderror.AdError;
import adplacement.AdPlacement;

public interface RewardedVideoCallbacks {
    void onRewardedVideoOpened();

    void onRewardedVideoClosed();

    void onRewardedVideoAvailabilityChanged(boolean available);

    void onRewardedVideoRewarded(AdPlacement placement);

    void onRewardedVideoShowFailed(AdError error);

    void onRewardedVideoClicked(AdPlacement placement);
}

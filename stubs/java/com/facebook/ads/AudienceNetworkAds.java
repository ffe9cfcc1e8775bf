// Stand-in for the Audience Network SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** There is no ad service to connect to: loads report "no fill" whether or not this ran. */
    public static void initialize(Context context) {
    }
}

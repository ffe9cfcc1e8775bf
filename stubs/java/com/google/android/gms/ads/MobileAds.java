// Stand-in for the Google Mobile Ads SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever ready or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** There is no ad service to connect to: loads report "no fill" whether or not this ran. */
    public static void initialize(Context context) {
    }
}

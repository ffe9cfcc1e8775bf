// Stand-in for the Google Mobile Ads SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever ready or shown.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

// Stand-in for the Audience Network SDK: no ad service behind it; like an offline device, every load
// fails with "no fill" and nothing is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.EnumSet;

/**
 * Never loads: loadAd reports "no fill" and show without a loaded ad reports a show error, both
 * later on the main thread to the listener of the load config. Nothing is reported after destroy.
 */
public class InterstitialAd implements Ad {
    private static final int NO_FILL = 1001;
    private static final int SHOW_BEFORE_LOAD = 7001;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        report(NO_FILL, "No fill");
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void show() {
        report(SHOW_BEFORE_LOAD, "Ad not loaded");
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private void report(int code, String message) {
        handler.post(() -> {
            if (listener != null) listener.onError(this, new AdError(code, message));
        });
    }

    public class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withCacheFlags(EnumSet<CacheFlag> flags) {
            return this;
        }

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static class LoadConfig {
        private final InterstitialAdListener listener;

        LoadConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}

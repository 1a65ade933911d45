// Stand-in for the mobile ads SDK's banner size (the ad service cannot be had here).
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width, height picked for the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

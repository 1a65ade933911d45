// Stand-in for the Fabric SDK (the Fabric service cannot be had here): with() keeps the kits it
// was started with, and nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(Kit[] kits) {
        mKits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        sInstance = new Fabric(kits);
        return sInstance;
    }

    /** The instance of the last with() call, or null. */
    public static synchronized Fabric getInstance() {
        return sInstance;
    }

    public List<Kit> getKits() {
        return mKits;
    }
}

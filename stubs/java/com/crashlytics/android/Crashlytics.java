// Stand-in for the crash reporting kit (the crash reporting service cannot be had here): a kit
// that Fabric can be started with; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

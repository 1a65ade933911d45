// Stand-in for the Fabric SDK's kit type (the Fabric service cannot be had here).
package io.fabric.sdk.android;

public abstract class Kit {
}

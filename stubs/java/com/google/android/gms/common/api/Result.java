// Stand-in for Play services' call result (Play services cannot be had here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

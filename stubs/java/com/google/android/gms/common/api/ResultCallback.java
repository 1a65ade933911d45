// Stand-in for Play services' result callback (Play services cannot be had here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

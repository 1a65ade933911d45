// Stand-in for Play Games' snapshot metadata (Play Games cannot be had here).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final long mLastModifiedTimestamp;

    SnapshotMetadata(long lastModifiedTimestamp) {
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }
}

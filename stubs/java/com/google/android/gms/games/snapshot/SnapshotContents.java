// Stand-in for Play Games' snapshot contents (Play Games cannot be had here): bytes read and
// written in memory until the snapshot is committed.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public byte[] readFully() {
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] bytes) {
        mBytes = bytes.clone();
        return true;
    }
}

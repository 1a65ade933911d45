// Stand-in for a Play Games snapshot (Play Games cannot be had here): a named save opened at one
// version of the store, with its contents and last-modified time.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final String mName;
    final int mOpenedVersion;
    final SnapshotContents mContents;
    final SnapshotMetadata mMetadata;

    Snapshot(String name, int openedVersion, byte[] bytes, long lastModified) {
        mName = name;
        mOpenedVersion = openedVersion;
        mContents = new SnapshotContents(bytes);
        mMetadata = new SnapshotMetadata(lastModified);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}

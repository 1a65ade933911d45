// Stand-in for Play Games' saved games (a game's server cannot be had here): a store in this
// process of name -> bytes, version and last-modified time. A commit over a version that another
// commit replaced since its snapshot was opened is kept as a conflict: the next open of that name
// reports it with both snapshots, and resolveConflict stores the chosen one.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public final class Snapshots {

    public static final class OpenSnapshotResult implements Result {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;
        private final String mConflictId;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            mStatus = new Status(statusCode, GamesStatusCodes.getStatusString(statusCode));
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
            mConflictId = conflictId;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }

    public static final class CommitSnapshotResult implements Result {
        private final Status mStatus;

        CommitSnapshotResult(int statusCode) {
            mStatus = new Status(statusCode, GamesStatusCodes.getStatusString(statusCode));
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    private static final class Stored {
        final byte[] mBytes;
        final int mVersion;
        final long mLastModified;

        Stored(byte[] bytes, int version, long lastModified) {
            mBytes = bytes;
            mVersion = version;
            mLastModified = lastModified;
        }
    }

    private final Map<String, Stored> mStore = new HashMap<>();
    /** Name -> the commit that lost the race, until resolved. */
    private final Map<String, Snapshot> mConflicts = new HashMap<>();
    private long mLastModified = 0;

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        client.checkConnectedPlayer();
        Stored stored = mStore.get(name);
        if (mConflicts.containsKey(name)) {
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT,
                    snapshotOf(name, stored), mConflicts.get(name), name));
        }
        if (stored == null && !createIfNotFound) {
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
        }
        if (stored == null) {
            stored = new Stored(new byte[0], 0, touch());
            mStore.put(name, stored);
        }
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshotOf(name, stored), null, null));
    }

    /**
     * The metadata change is ignored in this stub, whereas Play Games applies its description,
     * cover image and played time to the saved game.
     */
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        client.checkConnectedPlayer();
        Stored stored = mStore.get(snapshot.mName);
        byte[] bytes = snapshot.getSnapshotContents().readFully();
        if (stored != null && stored.mVersion != snapshot.mOpenedVersion) {
            mConflicts.put(snapshot.mName, new Snapshot(snapshot.mName, stored.mVersion, bytes, touch()));
        } else {
            mStore.put(snapshot.mName, new Stored(bytes, snapshot.mOpenedVersion + 1, touch()));
        }
        return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
    }

    /** Nothing is held open here, so discarding leaves the store as it is. */
    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        client.checkConnectedPlayer();
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        client.checkConnectedPlayer();
        mConflicts.remove(conflictId);
        Stored stored = mStore.get(conflictId);
        Stored resolved = new Stored(snapshot.getSnapshotContents().readFully(), stored.mVersion + 1, touch());
        mStore.put(conflictId, resolved);
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshotOf(conflictId, resolved), null, null));
    }

    private static Snapshot snapshotOf(String name, Stored stored) {
        return new Snapshot(name, stored.mVersion, stored.mBytes, stored.mLastModified);
    }

    /** Last-modified times always move forward, even within one millisecond. */
    private long touch() {
        mLastModified = Math.max(System.currentTimeMillis(), mLastModified + 1);
        return mLastModified;
    }
}

package com.elravik.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps one cloud snapshot per registered name in step with its listener. Every open, read and
 * write of a snapshot goes through the synchronized methods below, so they run one at a time.
 */
public final class CloudSaveLib
extends BaseLifecycleListener
implements GoogleApiClient.ConnectionCallbacks {
	private static final String TAG = CloudSaveLib.class.getSimpleName();
	private static final String PREF_KEY_LOCAL_DIGEST = "local_digest";
	private final Context mContext;
	private final GoogleApiClient mGoogleApiClient;
	private final Set<String> mPendingSaves = new TreeSet<>();
	private final Map<String, OnCloudSaveListener> mListeners;

	public interface OnCloudSaveListener {
		// called on a background thread to obtain the data to save to the cloud
		// return null to skip saving this snapshot
		byte[] onCloudSave();

		// called on the main UI thread when a restore attempt finishes
		// data is null if nothing could be restored
		// iff wasMatchingLocalSave is false, you must inspect the save data to determine if you fully accept it and store it locally
		// iff wasMatchingLocalSave is true,  then the returned data matches the last local save (and so won't need any post-restore processing)
		void onCloudRestore(byte[] data, boolean wasMatchingLocalSave);
	}

	private static class Analytics {
		private static final String ERROR_EXCEPTION = "CloudSave.Error";
		private static final String ERROR_NULL = ERROR_EXCEPTION + ".NULL";
		private static final String RESOLVE_CONFLICT = "CloudSave.ResolveConflict";
		private static final String RESTORE = "CloudSave.Restore";
		private static final String SAVE = "CloudSave.Save";
	}

	/**
	 * If the client is already connected, a restore starts at once. Otherwise it waits for
	 * onConnected.
	 */
	private CloudSaveLib(Builder builder) {
		mContext = builder.mContext;
		mGoogleApiClient = builder.mGoogleApiClient;
		mListeners = Collections.unmodifiableMap(builder.mListeners);

		mGoogleApiClient.registerConnectionCallbacks(this);
		if (mGoogleApiClient.isConnected()) {
			restoreAllAsync();
		}
	}

	@Override
	public final void onDestroy() {
		try {
			// Stops the client from calling back into this instance once it is destroyed. Any
			// error while unregistering is ignored.
			mGoogleApiClient.unregisterConnectionCallbacks(CloudSaveLib.this);
		}
		catch (Exception ignored) {
		}
		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////

	private static String getDigest(byte[] pData) {
		if (pData == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(pData);
			StringBuilder result = new StringBuilder();
			// SHA-1 gives 20 bytes, so the digest is 40 hex characters. "%02x" shows a negative
			// byte as unsigned: (byte) -1 becomes "ff".
			for (byte n : digest.digest()) {
				result.append(String.format("%02x", n));
			}
			return result.toString();
		}
		catch (NoSuchAlgorithmException e) {
			LogX.w(TAG, "submit: NoSuchAlgorithmException");
		}
		return null;
	}

	private String getLocalDigest(String pSnapshotName) {
		// The key is "local_digest." plus the snapshot name, stored in the preferences file named
		// after TAG.
		String key = PREF_KEY_LOCAL_DIGEST + '.' + pSnapshotName;
		return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(key, null);
	}

	private void setLocalDigest(String pSnapshotName, byte[] pData) {
		String key = PREF_KEY_LOCAL_DIGEST + '.' + pSnapshotName;
		// When pData is null, putString stores null, which removes the key. A later match check
		// then returns false.
		String val = getDigest(pData);
		mContext
				.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.edit()
				.putString(key, val)
				.apply();
	}

	public final boolean matchesLastLocalSave(String pSnapshotName, byte[] pData) {
		String digest = getDigest(pData);
		String localDigest = getLocalDigest(pSnapshotName);
		// A null result or no stored digest always gives false, so an empty restore never counts
		// as matching.
		return digest != null && digest.equals(localDigest);
	}

	//////////////////////////////////////////////////////////////

	// runs on a background thread
	// can save or restore (doesn't matter)
	// if error, aborts (doesn't matter)
	private synchronized Snapshot openSnapshotInternal(Snapshots.OpenSnapshotResult result, int retryCount) {
		int statusCode = result.getStatus().getStatusCode();
		// At most three conflict resolutions happen per open. The third resolved result is still
		// taken when it is OK.
		if (retryCount >= 3 && statusCode != GamesStatusCodes.STATUS_OK) {
			// too much recursion! give up!
			LogX.d(TAG, "openSnapshotInternal: too many retries, aborting");
			return null;
		}
		else if (statusCode == GamesStatusCodes.STATUS_OK) {
			// success
			return result.getSnapshot();
		}
		else if (statusCode == 4002) {
			// a non-fatal error
			// hand back whatever snapshot came with the result
			return result.getSnapshot();
		}
		else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			// conflicting save data in the cloud that needs to be resolved
			// arbitrarily choose to resolve in favor of most recently modified
			Snapshot original = result.getSnapshot();
			Snapshot conflict = result.getConflictingSnapshot();
			// Ties go to the conflicting snapshot, because the comparison is strict.
			Snapshot resolution = original.getMetadata().getLastModifiedTimestamp() > conflict.getMetadata().getLastModifiedTimestamp() ? original : conflict;
			// resolveConflict yields a fresh open result, which is checked again recursively
			try {
				// The call blocks, and the lock held here is reentrant, so the recursive call can
				// enter again.
				Snapshots.OpenSnapshotResult resolved = Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(), resolution).await();
				AnalyticsLib.trackCount(Analytics.RESOLVE_CONFLICT);
				return openSnapshotInternal(resolved, retryCount + 1);
			}
			catch (NullPointerException e) {
				LogX.e(TAG, "openSnapshotInternal", e);
				AnalyticsLib.trackCount(Analytics.ERROR_NULL + ".openSnapshot");
				return result.getSnapshot();
			}
		}
		else {
			// any other status code: give up
			return null;
		}
	}

	// runs on a background thread
	// can save or restore (doesn't matter)
	// if error, aborts (doesn't matter)
	private synchronized Snapshot openSnapshot(String pSnapshotName, boolean pCreate) {
		// Restore passes false and never creates a snapshot. Save passes true, so the first save
		// creates one.
		Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient, pSnapshotName, pCreate).await();
		LogX.d(TAG, "openSnapshot: '" + pSnapshotName + "' status " + result.getStatus().getStatus() + ' ' + result.getStatus().getStatusMessage());
		return openSnapshotInternal(result, 0);
	}

	// runs on a background thread
	private synchronized byte[] restoreInternal(String pSnapshotName)
	throws IOException {
		// await() blocks, so the main thread must not get here. This RuntimeException is not in
		// restore's catch list and reaches the caller.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new RuntimeException("restoreInternal on main thread");
		}

		if (!mGoogleApiClient.isConnected()) {
			LogX.d(TAG, "restoreInternal: not connected, aborting");
			return null;
		}

		Snapshot snapshot = openSnapshot(pSnapshotName, false);
		if (snapshot == null) {
			LogX.w(TAG, "restoreInternal: null snapshot, aborting");
			return null;
		}

		SnapshotContents contents = snapshot.getSnapshotContents();
		if (contents == null) {
			LogX.w(TAG, "restoreInternal: null snapshotContents, aborting");
			return null;
		}

		byte[] compressed = contents.readFully();
		// A restore changes nothing, so the opened snapshot is discarded and closed once read.
		Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
		if (compressed == null || compressed.length == 0) {
			LogX.w(TAG, "restoreInternal: empty snapshot, aborting");
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(compressed);
		// Data that is not gzip throws an IOException here. restore catches it and returns null.
		GZIPInputStream gin = new GZIPInputStream(in);
		byte[] buffer = new byte[1024];
		int nRead;
		// read returns -1 at the end of the stream. It returns 0 only for an empty buffer, which
		// cannot happen here.
		while ((nRead = gin.read(buffer)) >= 0) {
			out.write(buffer, 0, nRead);
		}
		gin.close();
		byte[] bytes = out.toByteArray();
		LogX.d(TAG, "restoreInternal: " + compressed.length + " compressed bytes expanded to " + bytes.length);
		return bytes;
	}

	// runs on a background thread
	private byte[] restore(String pSnapshotName) {
		LogX.d(TAG, "restore: '" + pSnapshotName + '\'');
		try {
			byte[] bytes = restoreInternal(pSnapshotName);
			// This is counted for every attempt that threw nothing, including those that restored
			// null.
			AnalyticsLib.trackCount(Analytics.RESTORE);
			return bytes;
		}
		catch (IllegalStateException | SecurityException | IOException | NullPointerException e) {
			LogX.e(TAG, "restore: " + e.toString(), e);
			// The event name includes the exception's message.
			AnalyticsLib.trackCount(Analytics.ERROR_EXCEPTION + '.' + e.toString() + ".restore");
			return null;
		}
	}

	// runs on the main UI thread
	// starts a background thread doing restore
	// callback to listener when done
	// fetch-only; will callback with null bytes if no snapshot
	public final void restoreAsync(final String pSnapshotName) {
		final OnCloudSaveListener listener = mListeners.get(pSnapshotName);
		if (listener == null) {
			// Unknown names fail on the caller's thread, before any task starts.
			throw new IllegalArgumentException("no listener for '" + pSnapshotName + '\'');
		}
		new AsyncTask<Void, Void, byte[]>() {
			boolean mMatchesLastLocalSave;

			@Override
			protected byte[] doInBackground(Void... unused) {
				byte[] bytes = restore(pSnapshotName);
				// This is computed off the main thread and read in onPostExecute.
				mMatchesLastLocalSave = matchesLastLocalSave(pSnapshotName, bytes);
				return bytes;
			}

			@Override
			protected void onPostExecute(byte[] bytes) {
				super.onPostExecute(bytes);
				listener.onCloudRestore(bytes, mMatchesLastLocalSave);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// runs on the main UI thread
	// initiates restoreAsync for all listeners
	public final void restoreAllAsync() {
		// There is one task per name. They share the pool but are serialized by the lock.
		for (String snapshotName: mListeners.keySet()) {
			restoreAsync(snapshotName);
		}
	}

	//////////////////////////////////////////////////////////////

	// runs on a background thread
	// can only be called from save, not restore
	// will always abort if error
	private synchronized boolean saveInternal(String pSnapshotName, byte[] pBytes)
	throws IOException {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new RuntimeException("saveInternal on main thread");
		}

		if (!mGoogleApiClient.isConnected()) {
			LogX.d(TAG, "saveInternal: not connected, ignoring request");
			return false;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(out);
		// pBytes must not be null. save and saveAsync both read its length first, and throw
		// outside any catch.
		gout.write(pBytes);
		gout.close();
		byte[] compressed = out.toByteArray();
		LogX.d(TAG, "saveInternal: " + pBytes.length + " bytes, " + compressed.length + " compressed");

		Snapshot snapshot = openSnapshot(pSnapshotName, true);
		if (snapshot == null) {
			LogX.w(TAG, "saveInternal: null snapshot, aborting");
			return false;
		}

		SnapshotContents contents = snapshot.getSnapshotContents();
		if (contents == null) {
			LogX.w(TAG, "saveInternal: null snapshotContents, aborting");
			return false;
		}

		contents.writeBytes(compressed);

		// The metadata change is empty, so only the contents are committed.
		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
		Snapshots.CommitSnapshotResult result = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange).await();
		LogX.d(TAG, "saveInternal CommitSnapshotResult " + result.getStatus().toString());
		boolean success = result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK;
		// Only a successful commit records a digest. A failed commit clears it, so the next
		// restore of that name is never reported as matching.
		setLocalDigest(pSnapshotName, success ? pBytes : null);
		return success;
	}

	// runs on a background thread
	// if error, aborts and returns false
	private boolean save(String pSnapshotName, byte[] pBytes) {
		LogX.d(TAG, "save: '" + pSnapshotName + "', " + pBytes.length + " bytes");
		try {
			boolean success = saveInternal(pSnapshotName, pBytes);
			AnalyticsLib.trackCount(Analytics.SAVE);
			return success;
		}
		catch (IllegalStateException | SecurityException | IOException | NullPointerException e) {
			LogX.e(TAG, "restore: " + e.toString(), e);
			AnalyticsLib.trackCount(Analytics.ERROR_EXCEPTION + '.' + e.toString() + ".save");
			return false;
		}
	}

	// fire-and-forget save
	public final void saveAsync(final String pSnapshotName, final byte[] pBytes) {
		// pBytes must not be null.
		LogX.d(TAG, "saveAsync: '" + pSnapshotName + "', " + pBytes.length + " bytes");
		if (!mGoogleApiClient.isConnected()) {
			LogX.d(TAG, "saveAsync: not connected, added '" + pSnapshotName + "' to pending set");
			// Only the name is queued and pBytes is dropped. On connect, the listener supplies
			// fresh data.
			mPendingSaves.add(pSnapshotName);
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				save(pSnapshotName, pBytes);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// runs on the main UI thread
	// saves the data of all listeners on a background thread
	public final void saveAllAsync() {
		LogX.d(TAG, "saveAllAsync");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				// Names come in sorted order, one at a time. onCloudSave runs on this background
				// thread. Nothing is queued when disconnected: saveInternal just returns false.
				for (String snapshotName: mListeners.keySet()) {
					OnCloudSaveListener listener = mListeners.get(snapshotName);
					byte[] bytes = listener.onCloudSave();
					if (bytes != null) {
						save(snapshotName, bytes);
					}
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//////////////////////////////////////////////////////////////

	// called by Android
	@Override
	public final void onConnected(Bundle bundle) {
		LogX.d(TAG, "onConnected");

		// initiate restore
		restoreAllAsync();

		// empty the pending save set
		final Set<String> copy = new TreeSet<>(mPendingSaves);
		mPendingSaves.clear();
		if (!copy.isEmpty()) {
			// These pending saves and the restores above run at the same time, and which takes the
			// lock first is not fixed.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... unused) {
					for (String snapshotName: copy) {
						OnCloudSaveListener listener = mListeners.get(snapshotName);
						// saveAsync accepts any name, so a queued name may have no listener. Such
						// names are skipped.
						if (listener != null) {
							byte[] bytes = listener.onCloudSave();
							if (bytes != null) {
								save(snapshotName, bytes);
							}
						}
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		LogX.d(TAG, "onConnectionSuspended");
	}

	//////////////////////////////////////////////////////////////

	public static final class Builder {
		private final Context mContext;
		private GoogleApiClient mGoogleApiClient = null;
		private final Map<String, OnCloudSaveListener> mListeners = new TreeMap<>();

		public Builder(@NonNull Context pContext) {
			if (pContext == null) {
				// Argument checks run even though the parameter is marked @NonNull.
				throw new IllegalArgumentException();
			}
			mContext = pContext;
		}

		public final Builder setGoogleApiClient(GoogleApiClient pClient) {
			if (pClient == null) {
				throw new IllegalArgumentException();
			}
			mGoogleApiClient = pClient;
			return this;
		}

		// must add a listener for each snapshot name that we use
		public final Builder addOnCloudSaveListener(String pSnapshotName, OnCloudSaveListener pListener) {
			if (pSnapshotName == null) {
				throw new IllegalArgumentException();
			}
			if (pListener == null) {
				throw new IllegalArgumentException();
			}
			// Each name may be registered once. A repeat throws rather than replacing the
			// listener.
			if (mListeners.containsKey(pSnapshotName)) {
				throw new IllegalStateException("already registered '" + pSnapshotName + '\'');
			}
			mListeners.put(pSnapshotName, pListener);
			return this;
		}

		/**
		 * setGoogleApiClient must be called first. Otherwise the constructor fails on the null
		 * client.
		 */
		public final CloudSaveLib build(LifecycleManager pLifecycleManager) {
			if (pLifecycleManager == null) {
				throw new IllegalArgumentException();
			}
			CloudSaveLib l = new CloudSaveLib(this);
			pLifecycleManager.addLifecycleListener(l);
			return l;
		}
	}
}

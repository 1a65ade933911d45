/*
 * Robolectric tests for CloudSaveLib, driven through a GoogleApiClient that GoogleApiLib builds
 * with the Games API on a caller activity. Each test instance takes its own save name from a
 * static counter, so snapshots written by earlier tests cannot match. The listener returns mLocal
 * when asked to save and records each restore as "text matched". AsyncTask work runs on a paused
 * executor, and settle() advances the main looper and that executor in turns.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveLibTest {
    /**
     * Counts up per instance, giving names such as "save-0" and "save-1".
     */
    private static int sNames = 0;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PausedExecutorService mBackground = new PausedExecutorService();
    private final List<String> mRestored = new ArrayList<>();
    private final String mName = "save-" + sNames++;
    /**
     * Returned by onCloudSave at the moment of saving; a test reassigns it to change the local
     * save after a save was asked for.
     */
    private byte[] mLocal = "level 3".getBytes(StandardCharsets.UTF_8);
    private ActivityController<CallerActivity> mController;
    private GoogleApiClient mClient;

    @Before
    public void setUp() {
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        mController = Robolectric.buildActivity(CallerActivity.class).setup();
        // The client is built but not connected, so each test chooses when to connect.
        mClient = new GoogleApiLib.Builder(mController.get()).addApi(Games.API)
                .build(mController.get().getLifecycleManager()).getApiClient();
    }

    private CloudSaveLib build() {
        return new CloudSaveLib.Builder(mApp).setGoogleApiClient(mClient)
                .addOnCloudSaveListener(mName, new CloudSaveLib.OnCloudSaveListener() {
                    @Override
                    public byte[] onCloudSave() {
                        return mLocal;
                    }

                    @Override
                    public void onCloudRestore(byte[] data, boolean wasMatchingLocalSave) {
                        // A missing save is recorded as "null false".
                        mRestored.add((data == null ? null : new String(data, StandardCharsets.UTF_8)) + " " + wasMatchingLocalSave);
                    }
                }).build(mController.get().getLifecycleManager());
    }

    private void settle() {
        // Three rounds let a chain of background steps each queue the next; the last idle delivers
        // results posted by the third round, and background work queued after that stays unrun.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            mBackground.runAll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another device writes this save: gzip, as the library stores it. */
    private static void commit(GoogleApiClient client, Snapshot snapshot, String text) throws Exception {
        // The text is gzip-compressed, written into the snapshot contents, then committed with an
        // empty metadata change.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        snapshot.getSnapshotContents().writeBytes(out.toByteArray());
        Games.Snapshots.commitAndClose(client, snapshot, new SnapshotMetadataChange.Builder().build());
    }

    @Test
    public void saveThenRestoreMatchesTheLastLocalSave() {
        mClient.connect();
        CloudSaveLib cloudSaveLib = build();
        settle();
        // Connecting before build makes build restore a save that does not exist yet, which gives
        // "null false".
        assertEquals("[null false]", mRestored.toString());

        cloudSaveLib.saveAsync(mName, mLocal);
        settle();
        cloudSaveLib.restoreAsync(mName);
        settle();
        // Restoring the just-saved bytes reports a match with the last local save.
        assertEquals("level 3 true", mRestored.get(1));
        assertTrue(cloudSaveLib.matchesLastLocalSave(mName, mLocal));
        // matchesLastLocalSave compares against the bytes last saved under the name.
        assertFalse(cloudSaveLib.matchesLastLocalSave(mName, "level 4".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aConflictResolvesToTheLaterSnapshot() throws Exception {
        mClient.connect();
        settle();
        // Opening the same name twice and committing both creates a conflict, which the library
        // resolves to the second commit; "false" means no local save matched it.
        Snapshot first = Games.Snapshots.open(mClient, mName, true).await().getSnapshot();
        Snapshot second = Games.Snapshots.open(mClient, mName, true).await().getSnapshot();
        commit(mClient, first, "from the phone");
        commit(mClient, second, "from the tablet");

        build();
        settle();
        assertEquals("[from the tablet false]", mRestored.toString());
    }

    @Test
    public void aSaveAskedForWhileDisconnectedIsMadeOnConnect() {
        CloudSaveLib cloudSaveLib = build();
        // The save asked for while disconnected uses onCloudSave's value when the connection comes
        // up, so "level 9", not "stale", is stored.
        cloudSaveLib.saveAsync(mName, "stale".getBytes(StandardCharsets.UTF_8));
        mLocal = "level 9".getBytes(StandardCharsets.UTF_8);
        mClient.connect();
        settle();
        cloudSaveLib.restoreAsync(mName);
        settle();
        // Only the last restore is checked, because connecting may record earlier restores too.
        assertEquals("level 9 true", mRestored.get(mRestored.size() - 1));
    }
}

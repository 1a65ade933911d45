/*
 * Tests that a LifecycleManager passes each activity callback on to its listeners, in the order
 * the activity receives them. The first two tests build a different activity class each and hand
 * its manager to runThrough, which drives one full lifecycle and compares the recorded calls. The
 * third test calls a bare manager directly: listener bookkeeping, request codes, the paused flag
 * and how menu results combine. The last test checks that LogX turns logging on or off from the
 * parity of the package version code.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleActivity;
import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * Declares no members, so its test runs on the forwarding that BaseLifecycleActivity provides
     * by itself.
     */
    public static class PlainCallerActivity extends BaseLifecycleActivity {
    }

    /**
     * Appends one short string per forwarded callback to mCalls. The three menu callbacks return
     * mHandles, so a test can choose whether this listener claims a menu event.
     */
    private static class Recorder extends BaseLifecycleListener {
        final List<String> mCalls = new ArrayList<>();
        final boolean mHandles;

        Recorder(boolean handles) {
            mHandles = handles;
        }

        @Override public void onStart() { mCalls.add("start"); }
        @Override public void onResume() { mCalls.add("resume"); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { mCalls.add("focus " + hasFocus); }
        @Override public void onPause() { mCalls.add("pause"); }
        @Override public void onSaveInstanceState(Bundle outState) { mCalls.add("save"); }
        @Override public void onRestoreInstanceState(Bundle inState) { mCalls.add("restore"); }
        @Override public void onStop() { mCalls.add("stop"); }
        @Override public void onDestroy() { mCalls.add("destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { mCalls.add("result " + requestCode); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { mCalls.add("permissions " + requestCode); }
        @Override public boolean onCreateOptionsMenu(Menu menu) { mCalls.add("create menu"); return mHandles; }
        @Override public boolean onPrepareOptionsMenu(Menu menu) { mCalls.add("prepare menu"); return mHandles; }
        @Override public boolean onOptionsItemSelected(MenuItem item) { mCalls.add("item " + item.getItemId()); return mHandles; }
    }

    /**
     * Registers the recorder before create runs, so even the earliest callbacks are seen. It then
     * drives one whole lifecycle, including a result, a permission answer and the menu calls, and
     * checks the order of everything recorded.
     */
    private static void runThrough(ActivityController<? extends Activity> controller, LifecycleManager manager) {
        Recorder recorder = new Recorder(false);
        manager.addLifecycleListener(recorder);
        // The instance is fetched once and reused, so the direct calls below reach the same
        // activity that the controller drives.
        Activity activity = controller.get();
        controller.create().start().restoreInstanceState(new Bundle()).resume().visible().windowFocusChanged(true);
        // The action bar makes its own menu when the window shows; the calls below are counted.
        recorder.mCalls.removeAll(Arrays.asList("create menu", "prepare menu"));
        Intent request = new Intent("request");
        activity.startActivityForResult(request, 701);
        // The shadow matches the request to the earlier startActivityForResult and delivers it
        // under code 701, which is recorded as "result 701".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(702, new String[0], new int[0]);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        // This key is written by the framework's Activity.onSaveInstanceState, so its presence
        // shows the activity still calls through to the superclass while it forwards the save.
        assertTrue(saved.containsKey("android:viewHierarchyState"));
        // The list has no "create" entry because Recorder does not override onCreate, and
        // "restore" sits between start and resume because that is where the controller restored
        // state.
        assertEquals(Arrays.asList("start", "restore", "resume", "focus true", "result 701",
                "permissions 702", "create menu", "prepare menu", "item 5", "pause", "save", "stop",
                "destroy"), recorder.mCalls);
    }

    @Test
    public void actionBarActivityForwardsEveryCallback() {
        ActivityController<CallerActivity> controller = Robolectric.buildActivity(CallerActivity.class);
        // The manager is read before create runs, so it must already exist on a freshly
        // constructed activity.
        runThrough(controller, controller.get().getLifecycleManager());
    }

    @Test
    public void plainActivityForwardsEveryCallback() {
        ActivityController<PlainCallerActivity> controller = Robolectric.buildActivity(PlainCallerActivity.class);
        runThrough(controller, controller.get().getLifecycleManager());
    }

    @Test
    public void managerRulesForListenersCodesPauseAndMenus() {
        LifecycleManager manager = new LifecycleManager();
        Recorder declines = new Recorder(false);
        Recorder handles = new Recorder(true);
        Recorder last = new Recorder(false);
        // Each add returns the manager, and the order declines, handles, last is the order the
        // menu dispatch follows below.
        manager.addLifecycleListener(declines).addLifecycleListener(handles).addLifecycleListener(last);
        try {
            // Adding an instance that is already registered throws IllegalStateException.
            manager.addLifecycleListener(handles);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // Removing an instance that was never added also throws.
            manager.removeLifecycleListener(new Recorder(false));
            fail();
        } catch (IllegalStateException expected) {
        }

        // Codes start at 701 and rise by one per call, the same value runThrough delivers its
        // activity result under.
        assertEquals(701, manager.allocRequestCode());
        assertEquals(702, manager.allocRequestCode());

        // A new manager reports paused until its first onResume.
        assertTrue(manager.isPaused());
        manager.onResume();
        assertFalse(manager.isPaused());
        manager.onPause();
        assertTrue(manager.isPaused());

        // The result is true because handles returns true, yet last still records "item 3", so
        // dispatch goes on past a listener that claims the item.
        assertTrue(manager.onOptionsItemSelected(new RoboMenuItem(3)));
        assertEquals("item 3", last.mCalls.get(last.mCalls.size() - 1));
        manager.removeLifecycleListener(handles);
        // With handles gone both remaining listeners return false, so the combined result is false
        // while last is still called.
        assertFalse(manager.onPrepareOptionsMenu(new RoboMenu()));
        assertEquals("prepare menu", last.mCalls.get(last.mCalls.size() - 1));
    }

    @Test
    public void logXLogsOnlyForOddVersionCodesWithPrefixedTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Version code 2 is even, so logging stays off and nothing appears under the "X:"-prefixed
        // tag.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        LogX.enableForOddVersions(context);
        // Clearing the log keeps entries written during setup out of the checks.
        ShadowLog.clear();
        LogX.d("Tag", "hidden");
        assertTrue(ShadowLog.getLogsForTag("X:Tag").isEmpty());

        // After the version code changes to 3, a second enable call turns logging on, so the
        // parity is read again on each call.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 3;
        LogX.enableForOddVersions(context);
        LogX.w("Tag", "shown");
        assertEquals("shown", ShadowLog.getLogsForTag("X:Tag").get(0).msg);
    }
}

/*
 * Tests that FullScreenLib applies immersive sticky flags to the decor view on resume and on
 * window focus, then re-applies them 250 ms after the system UI visibility last changed. The main
 * looper clock is advanced by hand, so the delay is checked exactly.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullScreenLibTest {
    /**
     * The exact flag set expected; equality also fails if any other flag is set.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void barsHideOnResumeAndFocusAndAgainAfterTheyReturn() {
        ActivityController<CallerActivity> controller = Robolectric.buildActivity(CallerActivity.class).create();
        // The library is built after create but before start and resume, so it sees the resume.
        new FullScreenLib.Builder(controller.get()).build(controller.get().getLifecycleManager());
        View decor = controller.get().getWindow().getDecorView();
        controller.start().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // Clearing the flags first shows that regaining focus sets them again.
        decor.setSystemUiVisibility(0);
        controller.visible().windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // The bars come back twice in a burst: one re-hide, 250 ms after the last change.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        idle(100);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // The change at t = 0 would re-hide at 250 ms, but the change at 100 ms moves it to 350
        // ms, so at 300 ms the flags are still 0.
        idle(200);
        assertEquals(0, decor.getSystemUiVisibility());
        idle(50);
        // At 350 ms, 250 ms after the second change, the flags are back.
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}

/*
 * Tests SoundLib against Robolectric's shadow MediaPlayer. build registers one sound on a
 * CallerActivity's lifecycle manager, and the tests drive that activity's lifecycle through
 * mController. They advance the paused main looper with idle so that posted work runs. Playback
 * only begins once the activity is resumed, visible and window-focused, which show brings about.
 * mPlayers collects every MediaPlayer in creation order, so the state of the player behind
 * SoundLib can be checked directly.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.elravik.wordhasit.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundLibTest {
    /**
     * CLICK is the key SoundLib files the sound under; ENABLE_ITEM and DISABLE_ITEM are the menu
     * ids bound to switching sound on and off.
     */
    private static final int CLICK = 1;
    private static final int ENABLE_ITEM = 31;
    private static final int DISABLE_ITEM = 32;

    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private ActivityController<CallerActivity> mController;

    @Before
    public void setUp() {
        // Robolectric's media player plays any source for a second, and keeps to a real player's states.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes a call in the wrong player state behave the way a device player would,
            // instead of being ignored by the shadow.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            mPlayers.add(player);
        });
        // The activity is only created and started, so each test decides when to resume it;
        // playWhilePausedWaitsForResumeAndFocus depends on that.
        mController = Robolectric.buildActivity(CallerActivity.class).create().start();
    }

    private SoundLib build() {
        // The 0.5f given here is why scaleVolume(CLICK, 0.5f) later shows up on the player as 0.5
        // × 0.5 = 0.25.
        SoundLib soundLib = new SoundLib.Builder(mController.get())
                .setSoundMenuItems(ENABLE_ITEM, DISABLE_ITEM)
                .addSound(CLICK, R.raw.click, 0.5f, false)
                .build(mController.get().getLifecycleManager());
        // Idling 100 ms runs whatever build posted to the main looper before the test goes on.
        idle(100);
        return soundLib;
    }

    private static void idle(long millis) {
        // idleFor moves the paused looper's clock forward and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void show() {
        // Resume, visibility and window focus together are what playback waits for.
        mController.resume().visible().windowFocusChanged(true);
        idle(10);
    }

    @Test
    public void soundPlaysAndStops() {
        SoundLib soundLib = build();
        show();
        soundLib.play(CLICK);
        // play posts its work, so the looper must run before isPlaying can turn true; stop below
        // takes effect with no idling.
        idle(10);
        assertTrue(soundLib.isPlaying(CLICK));
        assertTrue(mPlayers.get(0).isPlaying());
        soundLib.stop(CLICK);
        assertFalse(soundLib.isPlaying(CLICK));
    }

    @Test
    public void soundsPlayAgainAfterTheActivityStopsAndStarts() {
        SoundLib soundLib = build();
        show();
        // After pause, stop and start, the player created first must play again once the activity
        // is shown.
        mController.pause().stop().start();
        show();
        soundLib.play(CLICK);
        idle(10);
        assertTrue(mPlayers.get(0).isPlaying());
    }

    @Test
    public void playWhilePausedWaitsForResumeAndFocus() {
        SoundLib soundLib = build();
        soundLib.play(CLICK);
        idle(10);
        // Before resume the request is held, and after resume alone it is still held, until the
        // window also has focus.
        assertFalse(soundLib.isPlaying(CLICK));
        mController.resume();
        idle(10);
        assertFalse(soundLib.isPlaying(CLICK));
        mController.visible().windowFocusChanged(true);
        idle(10);
        assertTrue(soundLib.isPlaying(CLICK));
    }

    @Test
    public void loopingAndVolumeReachThePlayer() {
        SoundLib soundLib = build();
        // setLooping and scaleVolume return the SoundLib, so they chain, and both must reach the
        // MediaPlayer at once, with no idling.
        soundLib.setLooping(CLICK, true).scaleVolume(CLICK, 0.5f);
        ShadowMediaPlayer player = shadowOf(mPlayers.get(0));
        assertTrue(mPlayers.get(0).isLooping());
        assertEquals(0.25f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void menuItemsSwitchSoundAndTheSettingIsKept() {
        SoundLib soundLib = build();
        show();
        soundLib.play(CLICK);
        idle(10);
        // Disabling stops what is playing, and a later play stays silent while sound is off.
        assertTrue(mController.get().getLifecycleManager().onOptionsItemSelected(new RoboMenuItem(DISABLE_ITEM)));
        assertFalse(soundLib.isPlaying(CLICK));
        soundLib.play(CLICK);
        idle(10);
        assertFalse(soundLib.isPlaying(CLICK));

        // A second SoundLib on the same activity reads the stored setting and starts disabled, so
        // onPrepareOptionsMenu shows only the enable item.
        SoundLib again = build();
        assertFalse(again.getEnabled());
        RoboMenu menu = new RoboMenu();
        menu.add(0, ENABLE_ITEM, 0, "Sound on");
        menu.add(0, DISABLE_ITEM, 0, "Sound off");
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(ENABLE_ITEM).isVisible());
        assertFalse(menu.findItem(DISABLE_ITEM).isVisible());

        // Enabling again replays what was playing when sound was switched off.
        soundLib.onOptionsItemSelected(new RoboMenuItem(ENABLE_ITEM));
        idle(10);
        assertTrue(soundLib.isPlaying(CLICK));
    }

    @Test
    public void queuedSoundsSurviveSaveAndRestore() {
        SoundLib soundLib = build();
        // The activity is not resumed, so this play is only queued with offset 300. Saving must
        // carry both the sound and its offset, so the restored instance plays from at least 300
        // once shown.
        soundLib.play(CLICK, 300);
        Bundle state = new Bundle();
        soundLib.onSaveInstanceState(state);

        // A new activity and a new SoundLib follow recreation, and the restored state is applied
        // before the activity is shown.
        mController = Robolectric.buildActivity(CallerActivity.class).create().start();
        SoundLib restored = build();
        restored.onRestoreInstanceState(state);
        show();
        assertTrue(restored.isPlaying(CLICK));
        assertTrue(restored.getOffset(CLICK) >= 300);
    }
}

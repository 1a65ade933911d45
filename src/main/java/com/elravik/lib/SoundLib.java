/*
 * Plays short raw-resource sounds for one activity, with one MediaPlayer per sound, and keeps
 * playback in step with that activity's lifecycle and window focus. A Builder collects the sounds
 * and options, then registers the new instance with a LifecycleManager. About 100 ms after
 * construction, a posted task prepares every player asynchronously. Calls to play are handled in
 * one of three ways: queued in mResumeSounds while paused, recorded as play-when-ready until a
 * player exists, or run by seeking and then starting. Pausing moves what is playing back into that
 * queue, and resuming (once the window has focus) replays it. An enable flag stored in
 * SharedPreferences gates all playback and decides which of two menu items is shown.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.FloatRange;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SoundLib extends BaseLifecycleListener {
    private static final String TAG = "SoundLib";
    private static final String STATE_KEY_RESUME_SOUND_IDS = TAG + ".resume_sound_ids";
    private static final String STATE_KEY_RESUME_SOUND_OFFSETS = TAG + ".resume_sound_offsets";
    private static final String PREF_KEY_IS_ENABLED = "is_enabled";
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Integer.MIN_VALUE means no stream type was chosen, so players keep their default stream.
     */
    private final int mStreamType;
    private final int mMenuItemEnable;
    private final int mMenuItemDisable;
    /**
     * Created on the constructing thread, so the prepare task and the prepared callbacks it sets
     * up run on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private final Map<Integer, SoundRecord> mSounds;
    /**
     * Overwritten in the constructor by the value saved under PREF_KEY_IS_ENABLED, and true by
     * default.
     */
    private boolean mIsEnabled = true;
    private boolean mResumeOnFocus = false;
    /**
     * Starts false, so an onResume that arrives before the first focus gain is deferred until
     * onWindowFocusChanged.
     */
    private boolean mHasFocus = false;
    /**
     * Starts true and is then set by build from the lifecycle manager, so plays made before the
     * first real resume are queued.
     */
    private boolean mIsPaused = true;
    /**
     * Maps a sound id to the offset in ms at which it should start on the next successful
     * onResume; a TreeMap keeps the ids in ascending order.
     */
    private final Map<Integer, Integer> mResumeSounds = new TreeMap<>();

    /**
     * Holds a sound's settings, plus its player once preparation has finished. mPlayWhenReady and
     * mSeekTo carry a play request made before that point, or one still waiting for its seek to
     * end.
     */
    private static final class SoundRecord {
        private final int mResId;
        private boolean mIsLooping;
        private float mVolume;
        private boolean mPlayWhenReady = false;
        private int mSeekTo = 0;
        /**
         * Stays null until onPrepared assigns it, so every method treats null as not yet prepared.
         */
        private MediaPlayer mMediaPlayer;

        private SoundRecord(int resId) {
            mResId = resId;
        }
    }

    public static final class Builder {
        private final Activity mActivity;
        private int mMenuItemEnable = 0;
        private int mMenuItemDisable = 0;
        /**
         * Same MIN_VALUE sentinel as SoundLib.mStreamType.
         */
        private int mStreamType = Integer.MIN_VALUE;
        private final Map<Integer, SoundRecord> mSounds = new TreeMap<>();

        public Builder(@NonNull Activity activity) {
            if (activity == null) throw new IllegalArgumentException();
            mActivity = activity;
        }

        /*** Set the menu items used to enable and disable sound. */
        @NonNull
        public final Builder setSoundMenuItems(@IdRes int menuItemEnable, @IdRes int menuItemDisable) {
            // Zero is used elsewhere to mean no menu item, so it is rejected here.
            if (menuItemEnable == 0) throw new IllegalArgumentException();
            if (menuItemDisable == 0) throw new IllegalArgumentException();
            mMenuItemEnable = menuItemEnable;
            mMenuItemDisable = menuItemDisable;
            return this;
        }

        /*** Sets the audio stream type. See {@link AudioManager} for appropriate streams. */
        @NonNull
        public final Builder setStreamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        /*** Add a new sound to the sound lib. */
        @NonNull
        public final Builder addSound(int id, @RawRes int res, @FloatRange(from = 0, to = 1) float volume, boolean isLooping) {
            // A zero resource is skipped silently, so the id stays unknown and later calls with it
            // only log a warning.
            if (res == 0) return this;
            // Each id may be added once; a second addSound with the same id throws even if its
            // resource differs.
            if (mSounds.containsKey(id)) throw new IllegalStateException();
            if (volume < 0 || volume > 1) throw new IllegalArgumentException("bad volume " + volume);
            SoundRecord soundRecord = new SoundRecord(res);
            soundRecord.mVolume = volume;
            soundRecord.mIsLooping = isLooping;
            mSounds.put(id, soundRecord);
            return this;
        }

        /*** Returns a new instance of {@link SoundLib}. */
        @NonNull
        public final SoundLib build(@NonNull LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) throw new IllegalArgumentException();
            // The constructor reads the enable preference and schedules preparation before the
            // instance is registered or its paused state is set.
            final SoundLib soundLib = new SoundLib(this);
            lifecycleManager.addLifecycleListener(soundLib);
            // Copies the manager's current state, so a SoundLib built while the activity is
            // already resumed plays at once instead of queuing.
            soundLib.mIsPaused = lifecycleManager.isPaused();
            return soundLib;
        }
    }

    private SoundLib(@NonNull Builder builder) {
        mActivity = builder.mActivity;
        mContext = builder.mActivity.getApplicationContext();
        mStreamType = builder.mStreamType;
        mMenuItemEnable = builder.mMenuItemEnable;
        mMenuItemDisable = builder.mMenuItemDisable;
        final SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mIsEnabled = preferences.getBoolean(PREF_KEY_IS_ENABLED, mIsEnabled);
        // Wraps the builder's TreeMap, so ids stay in ascending order and callers cannot add or
        // remove sounds.
        mSounds = Collections.unmodifiableMap(builder.mSounds);
        // Preparation is deferred by 100 ms rather than run inside the constructor.
        mHandler.postDelayed(mPrepareAsync, 100);
    }

    /*** Returns true if sounds are enabled. */
    public final boolean getEnabled() {
        return mIsEnabled;
    }

    @NonNull
    public final SoundLib setEnabled(boolean enabled) {
        LogX.d(TAG, "setEnabled: " + enabled);
        mIsEnabled = enabled;
        mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_KEY_IS_ENABLED, mIsEnabled).apply();
        // Makes the system call onPrepareOptionsMenu again, which swaps which menu item is
        // visible.
        mActivity.invalidateOptionsMenu(); // onPrepareOptionsMenu
        if (!mIsEnabled) {
            // Disabling runs the pause path, which stores the offsets of playing sounds in
            // mResumeSounds and stops them. Enabling runs the resume path, which replays them once
            // the window has focus.
            onPause();
        } else {
            onResume();
        }
        return this;
    }

    /*** Returns the stream type for this sound lib. */
    public final int getStreamType() {
        return mStreamType;
    }

    @NonNull
    public final SoundLib play(int id, int msec) {
        final SoundRecord soundRecord = mSounds.get(id);
        if (soundRecord == null) {
            LogX.w(TAG, "missing '" + id + "'");
            return this;
        }
        if (!getEnabled()) {
            return this;
        }
        final AudioManager audioManager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
        // Any ringer mode other than normal, such as silent or vibrate, drops the request instead
        // of queueing it.
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return this;
        }

        if (mIsPaused) {
            // Queued with its offset and played by onResume; a second call for the same id
            // replaces the earlier offset.
            mResumeSounds.put(id, msec);

        } else {
            if (soundRecord.mMediaPlayer != null) {
                if (soundRecord.mMediaPlayer.isPlaying()) {
                    // Pausing first lets a sound that is already playing restart from msec instead
                    // of overlapping itself.
                    soundRecord.mMediaPlayer.pause();
                }
                // Set before the seek so isPlaying reports true while the seek is still pending;
                // stop clears it and removes this listener, which cancels the start.
                soundRecord.mPlayWhenReady = true;
                soundRecord.mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        soundRecord.mPlayWhenReady = false;
                        soundRecord.mMediaPlayer.setOnSeekCompleteListener(null);
                        soundRecord.mMediaPlayer.start();
                    }
                });
                soundRecord.mMediaPlayer.seekTo(msec);

            } else {
                // No player is ready yet, so the request is stored for onPrepared, which calls
                // play again with mSeekTo.
                soundRecord.mPlayWhenReady = true;
                soundRecord.mSeekTo = msec;
            }
        }

        return this;
    }

    @NonNull
    public final SoundLib play(int id) {
        return play(id, 0);
    }

    /*** Returns true if that sound is playing. */
    public final boolean isPlaying(int id) {
        final SoundRecord soundRecord = mSounds.get(id);
        if (soundRecord == null) {
            LogX.w(TAG, "missing '" + id + "'");
            return false;
        }

        if (soundRecord.mMediaPlayer == null) return false;
        // Also counts a seek in progress as playing; a play request waiting for preparation has no
        // player yet and reports false.
        return (soundRecord.mMediaPlayer.isPlaying() || soundRecord.mPlayWhenReady);
    }

    /*** Returns the current playback offset (or 0 if the sound is not prepared yet). */
    public final int getOffset(int id) {
        final SoundRecord soundRecord = mSounds.get(id);
        if (soundRecord == null) {
            LogX.w(TAG, "missing '" + id + "'");
            return 0;
        }

        if (soundRecord.mMediaPlayer == null) return 0;
        return (soundRecord.mMediaPlayer.getCurrentPosition());
    }

    @NonNull
    public final SoundLib stop(int id) {
        final SoundRecord soundRecord = mSounds.get(id);
        if (soundRecord == null) {
            LogX.w(TAG, "missing '" + id + "'");
            return this;
        }

        // Clearing this cancels a request waiting for preparation, so onPrepared will not start
        // the sound.
        if (soundRecord.mPlayWhenReady) {
            soundRecord.mPlayWhenReady = false;
        }

        if (soundRecord.mMediaPlayer != null) {
            if (soundRecord.mMediaPlayer.isPlaying()) {
                soundRecord.mMediaPlayer.pause();
            }
            // Removing the listener keeps a seek started by play from starting the sound after it
            // was stopped.
            soundRecord.mMediaPlayer.setOnSeekCompleteListener(null);
        }

        return this;
    }

    /*** Sets the wrap around behavior of a sound. */
    @NonNull
    public final SoundLib setLooping(int id, boolean isLooping) {
        final SoundRecord soundRecord = mSounds.get(id);
        if (soundRecord == null) {
            LogX.w(TAG, "missing '" + id + "'");
            return this;
        }

        // Stored as well as applied, so a player prepared later picks up the new setting.
        soundRecord.mIsLooping = isLooping;
        if (soundRecord.mMediaPlayer != null) {
            soundRecord.mMediaPlayer.setLooping(isLooping);
        }
        return this;
    }

    /*** Scales the volume of a prepared sound relative to its base volume. */
    @NonNull
    public final SoundLib scaleVolume(int id, float scale) {
        final SoundRecord soundRecord = mSounds.get(id);
        if (soundRecord == null) {
            LogX.w(TAG, "missing '" + id + "'");
            return this;
        }

        if (soundRecord.mMediaPlayer != null) {
            // Example: a base volume of 0.8 with scale 0.5 gives 0.4 on both channels. The base
            // volume is left unchanged, and a player that is not yet prepared is not affected,
            // because it starts at the base volume.
            final float volume = soundRecord.mVolume * scale;
            soundRecord.mMediaPlayer.setVolume(volume, volume);
        }
        return this;
    }

    /*** Remembers what is playing so it can resume playback later on. */
    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        LogX.d(TAG, "onSaveInstanceState: saving " + mResumeSounds.size());
        // Written as two parallel lists in ascending id order, so index i of ids pairs with index
        // i of offsets.
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<Integer> offsets = new ArrayList<>();
        for (int id : mResumeSounds.keySet()) {
            final int offset = mResumeSounds.get(id);
            ids.add(id);
            offsets.add(offset);
        }
        outState.putIntegerArrayList(STATE_KEY_RESUME_SOUND_IDS, ids);
        outState.putIntegerArrayList(STATE_KEY_RESUME_SOUND_OFFSETS, offsets);
    }

    /*** Restores sounds that were playing when we last called {@link #onSaveInstanceState(Bundle)}. */
    @Override
    public final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final List<Integer> ids = savedInstanceState.getIntegerArrayList(STATE_KEY_RESUME_SOUND_IDS);
        final List<Integer> offsets = savedInstanceState.getIntegerArrayList(STATE_KEY_RESUME_SOUND_OFFSETS);
        // Saved state replaces the queue instead of merging into it.
        mResumeSounds.clear();
        if (ids != null) {
            for (int i = 0; i < ids.size(); ++i) {
                int id = ids.get(i);
                // Relies on both lists being written together by onSaveInstanceState, so offsets
                // has an entry for every id.
                int offset = offsets.get(i);
                mResumeSounds.put(id, offset);
            }
        }
        LogX.d(TAG, "onRestoreInstanceState: restoring " + mResumeSounds.size());
    }

    /*** Saves state and stops playing any ongoing sounds. */
    @Override
    public final void onPause() {
        super.onPause();
        mIsPaused = true;
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                final SoundRecord soundRecord = mSounds.get(id);
                final int offset;
                // Example: a sound 1500 ms into playback is queued at 1500. A request still
                // waiting for preparation is queued at 0, not at its mSeekTo. A sound that is idle
                // gets -1 and is not queued.
                if (soundRecord.mMediaPlayer != null && soundRecord.mMediaPlayer.isPlaying()) {
                    offset = soundRecord.mMediaPlayer.getCurrentPosition();
                } else if (soundRecord.mPlayWhenReady) {
                    offset = 0;
                } else {
                    offset = -1;
                }
                if (offset != -1) mResumeSounds.put(id, offset);
                // Stops every sound, including ones that were not queued, so pending seeks and
                // play-when-ready requests are cancelled too.
                stop(id);
            }
        }
        LogX.d(TAG, "onPause: pausing " + mResumeSounds.size());
    }

    /*** Restores playback for any paused sounds. */
    @Override
    public final void onResume() {
        super.onResume();

        // Without window focus, the resume is only flagged here; onWindowFocusChanged repeats it
        // when focus arrives, and mIsPaused stays true until then.
        if (!mHasFocus) {
            LogX.d(TAG, "onResume: not focused, delaying onResume");
            mResumeOnFocus = true;
            return;
        }
        mIsPaused = false;
        if (mSounds != null) {
            LogX.d(TAG, "onResume: resuming " + mResumeSounds.size());
            for (int id : mResumeSounds.keySet()) {
                final int offset = mResumeSounds.get(id);
                if (mSounds.containsKey(id)) {
                    // mIsPaused is already false here, so play runs at once instead of adding back
                    // to the map being iterated.
                    play(id, offset);
                } else {
                    LogX.w(TAG, "onResume: missing sound");
                }
            }
        }
        // Cleared after replaying, so each queued sound starts only once.
        mResumeSounds.clear();
    }

    /*** Handles window focus change for {@link #onResume} requests. */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        // The flag is cleared before onResume is called, so the delayed resume happens once per
        // deferral.
        if (mHasFocus && mResumeOnFocus) {
            LogX.d(TAG, "onWindowFocusChanged: triggering delayed onResume");
            mResumeOnFocus = false;
            onResume();
        }
    }

    /*** Stops all players and prepares them again, so that they play after a restart. */
    @Override
    public void onStop() {
        super.onStop();
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                final SoundRecord soundRecord = mSounds.get(id);
                // Stopping and synchronously preparing again leaves each player able to start
                // after a restart. A sound with no player throws here, and that exception is
                // caught and logged like any other failure.
                try { soundRecord.mMediaPlayer.stop(); soundRecord.mMediaPlayer.prepare(); }
                catch (Exception e) { LogX.w(TAG, "onStop: " + e.toString()); }
            }
        }
    }

    /*** Releases audio resources. */
    @Override
    public void onDestroy() {
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                final SoundRecord soundRecord = mSounds.get(id);
                // Sounds whose player was never prepared throw on the null reference, and this is
                // caught and logged.
                try { soundRecord.mMediaPlayer.release(); }
                catch (Exception e) { LogX.w(TAG, "onDestroy: " + e.toString()); }
            }
        }
        // Cancels preparation if the activity is destroyed within the first 100 ms, before the
        // task has run.
        mHandler.removeCallbacks(mPrepareAsync);
        super.onDestroy();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        if (mMenuItemEnable != 0) {
            MenuItem menuItem = menu.findItem(mMenuItemEnable);
            if (menuItem != null) {
                // Only one of the two items is shown: enable while sound is off, disable while it
                // is on.
                menuItem.setVisible(!mIsEnabled);
            } else {
                LogX.w(TAG, "onPrepareOptionsMenu: missing enable menu item");
            }
        }
        if (mMenuItemDisable != 0) {
            MenuItem menuItem = menu.findItem(mMenuItemDisable);
            if (menuItem != null) {
                menuItem.setVisible(mIsEnabled);
            } else {
                LogX.w(TAG, "onPrepareOptionsMenu: missing disable menu item");
            }
        }
        return result;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Super is always called first, but a match on either sound item overrides its result with
        // true.
        final boolean result = super.onOptionsItemSelected(item); // true if the event was handled
        if (mMenuItemEnable != 0 && item.getItemId() == mMenuItemEnable) {
            LogX.d(TAG, "onOptionsItemSelected: enabling sound");
            setEnabled(true);
            return true;
        } else if (mMenuItemDisable != 0 && item.getItemId() == mMenuItemDisable) {
            LogX.d(TAG, "onOptionsItemSelected: disabling sound");
            setEnabled(false);
            return true;
        } else {
            return result;
        }
    }

    /**
     * Builds one player per sound in ascending id order. Each player's volume, looping and
     * optional stream type are configured before its data source is set.
     */
    private final Runnable mPrepareAsync = new Runnable() {
        @Override
        public void run() {
            for (final int id : mSounds.keySet()) {
                final SoundRecord soundRecord = mSounds.get(id);
                final MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setVolume(soundRecord.mVolume, soundRecord.mVolume);
                mediaPlayer.setLooping(soundRecord.mIsLooping);
                if (mStreamType != Integer.MIN_VALUE) {
                    mediaPlayer.setAudioStreamType(mStreamType);
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        LogX.d(TAG, "onPrepared");
                        mediaPlayer.setOnPreparedListener(null);
                        // The player is published only once prepared, so until then every other
                        // method treats the sound as unprepared.
                        soundRecord.mMediaPlayer = mediaPlayer;
                        if (soundRecord.mPlayWhenReady) {
                            LogX.d(TAG, "prepare.playWhenReady");
                            soundRecord.mPlayWhenReady = false;
                            // Replays the stored request through play. If the activity has paused
                            // in the meantime, this queues it in mResumeSounds instead of starting
                            // it.
                            play(id, soundRecord.mSeekTo);
                        }
                    }
                });
                final AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(soundRecord.mResId);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.prepareAsync();
                } catch (IOException | IllegalStateException | NullPointerException | SecurityException e) {
                    LogX.w(TAG, "prepare: " + e.toString() + ", removing sound");
                    // On failure the player is released and never assigned, so the record keeps a
                    // null player and later plays of this id only store play-when-ready.
                    mediaPlayer.release();
                }
                // The player keeps its own copy of the descriptor, so this one is closed here.
                try { afd.close(); } catch (Exception e) { LogX.w(TAG, "prepare: " + e.toString()); }
            }
        }
    };
}

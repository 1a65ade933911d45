/*
 * Fans activity callbacks out to registered listeners in registration order, timing each listener
 * call and logging a warning when one is slow. It also hands out increasing request codes and
 * tracks whether the activity is paused. Boolean menu callbacks are OR-ed across all listeners
 * without stopping at the first true. The timer start is one shared field, so dispatch calls must
 * not overlap. A listener that adds or removes listeners during a dispatch makes the ArrayList
 * iterator throw ConcurrentModificationException.
 */
package com.elravik.lib.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.LogX;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleManager implements ILifecycleListener {
	private static final String TAG = LifecycleManager.class.getSimpleName();
	/**
	 * Inclusive: a listener call taking 10 ms or more is logged; 9 ms is not.
	 */
	private static final int WARN_PROPAGATE_THRESHOLD_MSECS = 10;
	/**
	 * Kept in registration order, which every dispatch loop follows; addLifecycleListener refuses
	 * duplicates.
	 */
	private final List<ILifecycleListener> mListeners = new ArrayList<>();
	/**
	 * First code handed out; each allocRequestCode call returns the current value and then
	 * increments it, so successive calls on one manager give 701, 702, 703 and so on.
	 */
	private int mNextRequestCode = 701;
	/**
	 * Written by startTimer and read by stopTimer around each single listener call; all dispatch
	 * methods share it.
	 */
	private long mTimerStartTime = 0;

	private void startTimer() {
		// uptimeMillis excludes deep sleep, so a device sleeping mid-call does not inflate the
		// measured time.
		mTimerStartTime = SystemClock.uptimeMillis();
	}

	private void stopTimer(final ILifecycleListener listener, final String lifecycleMethodName) {
		final long stopTime = SystemClock.uptimeMillis();
		final long dt = stopTime - mTimerStartTime;
		if (dt >= WARN_PROPAGATE_THRESHOLD_MSECS) {
			// Example: a listener class Foo whose onPause takes 12 ms logs "Sluggish Foo.onPause
			// took 12 msecs".
			Log.w(TAG, "Sluggish " + listener.getClass().getSimpleName() + "." + lifecycleMethodName + " took " + dt + " msecs");
		}
	}

	public final LifecycleManager addLifecycleListener(final ILifecycleListener listener) {
		// contains uses equals, so registering an equal listener twice throws instead of
		// delivering each callback twice.
		if (mListeners.contains(listener)) {
			throw new IllegalStateException("already registered");
		}
		mListeners.add(listener);
		return this;
	}

	public final LifecycleManager removeLifecycleListener(final ILifecycleListener listener) {
		// Removing a listener that is not registered throws IllegalStateException, so add and
		// remove calls must pair up.
		if (!mListeners.contains(listener)) {
			throw new IllegalStateException("not registered");
		}
		mListeners.remove(listener);
		return this;
	}

	public final int allocRequestCode() {
		final int requestCode = mNextRequestCode;
		mNextRequestCode++;
		return requestCode;
	}

	//region Lifecycle

	private boolean mIsPaused = true;

	/**
	 * Indicates if we are between onPause() and onResume().
	 */
	public final boolean isPaused() {
		return mIsPaused;
	}

	@Override
	public final void onDestroy() {
		LogX.d(TAG, "onDestroy");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onDestroy();
			stopTimer(l, "onDestroy");
		}
	}

	@Override
	public final void onStart() {
		LogX.d(TAG, "onStart");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onStart();
			stopTimer(l, "onStart");
		}
	}

	@Override
	public final void onStop() {
		LogX.d(TAG, "onStop");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onStop();
			stopTimer(l, "onStop");
		}
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		LogX.d(TAG, "onSaveInstanceState");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onSaveInstanceState(outState);
			stopTimer(l, "onSaveInstanceState");
		}
	}

	@Override
	public final void onRestoreInstanceState(final Bundle inState) {
		LogX.d(TAG, "onRestoreInstanceState");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onRestoreInstanceState(inState);
			stopTimer(l, "onRestoreInstanceState");
		}
	}

	@Override
	public final void onPause() {
		LogX.d(TAG, "onPause");
		// Set before the loop, so listeners calling isPaused during onPause already see true; the
		// field also starts true until the first onResume.
		mIsPaused = true;
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onPause();
			stopTimer(l, "onPause");
		}
	}

	@Override
	public final void onResume() {
		LogX.d(TAG, "onResume");
		// Cleared before listeners run, so isPaused reads false inside their onResume.
		mIsPaused = false;
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onResume();
			stopTimer(l, "onResume");
		}
	}

	@Override
	public final void onWindowFocusChanged(final boolean hasFocus) {
		LogX.d(TAG, "onWindowFocusChanged");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onWindowFocusChanged(hasFocus);
			stopTimer(l, "onWindowFocusChanged");
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		LogX.d(TAG, "onCreateOptionsMenu");
		boolean result = false;
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			// |= keeps calling later listeners even after one returned true; the result is true if
			// any listener returned true.
			result |= l.onCreateOptionsMenu(menu);
			stopTimer(l, "onCreateOptionsMenu");
		}
		return result;
	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		LogX.d(TAG, "onPrepareOptionsMenu");
		boolean result = false;
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			result |= l.onPrepareOptionsMenu(menu);
			stopTimer(l, "onPrepareOptionsMenu");
		}
		return result;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		LogX.d(TAG, "onOptionsItemSelected");
		boolean result = false;
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			result |= l.onOptionsItemSelected(item);
			stopTimer(l, "onOptionsItemSelected");
		}
		return result;
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		LogX.d(TAG, "onActivityResult");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onActivityResult(requestCode, resultCode, data);
			stopTimer(l, "onActivityResult");
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		LogX.d(TAG, "onRequestPermissionsResult");
		for (final ILifecycleListener l : mListeners) {
			startTimer();
			l.onRequestPermissionsResult(requestCode, permissions, grantResults);
			stopTimer(l, "onRequestPermissionsResult");
		}
	}

	//endregion
}

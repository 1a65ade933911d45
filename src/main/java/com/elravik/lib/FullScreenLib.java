/*
 * Keeps the activity's window in immersive full-screen mode by reapplying system UI flags on
 * resume, on regaining window focus, and shortly after any system UI visibility change.
 * goFullScreen installs a listener that reposts this object, as a Runnable, 250 ms later. build
 * registers the instance with the lifecycle manager so those callbacks arrive.
 */
package com.elravik.lib;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

public class FullScreenLib
extends BaseLifecycleListener
implements Runnable {
	private static final String TAG = FullScreenLib.class.getSimpleName();
	private final Activity mActivity;

	public static class Builder {
		private final Activity mActivity;

		public Builder(Activity pActivity) {
			mActivity = pActivity;
		}

		public final FullScreenLib build(LifecycleManager pLifecycleManager) {
			FullScreenLib l = new FullScreenLib(this);
			pLifecycleManager.addLifecycleListener(l);
			return l;
		}
	}

	private FullScreenLib(Builder builder) {
		this.mActivity = builder.mActivity;
	}

	@Override
	public final void onResume() {
		super.onResume();
		goFullScreen();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			goFullScreen();
		}
	}

	// Runnable method
	@Override
	public final void run() {
		goFullScreen();
	}

	public final void goFullScreen() {
		LogX.d(TAG, "goFullScreen");
		final View view = mActivity.getWindow().getDecorView().getRootView();
		final Runnable goFullScreenRunnable = this;
		view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			// Starts at -1 so the first reported visibility always differs and schedules a
			// reapply; repeated identical reports are ignored.
			int mLastVisibility = -1;
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (mLastVisibility != visibility) {
					mLastVisibility = visibility;
					LogX.d(TAG, "onSystemUiVisibilityChange");
					// Removing first leaves at most one pending reapply, so a burst of changes
					// yields a single call 250 ms after the last.
					view.removeCallbacks(goFullScreenRunnable);
					view.postDelayed(goFullScreenRunnable, 250);
				}
			}
		});
		// Below API 19 only the listener is installed and no flags are set.
		if (Build.VERSION.SDK_INT >= 19) {
			view.setSystemUiVisibility(0
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}

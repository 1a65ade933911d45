/*
 * Plain-Activity variant of the same forwarding base: it owns one LifecycleManager and hands each
 * callback to it after the superclass has processed it. Listeners register through
 * getLifecycleManager. Menu callbacks combine the superclass result with the manager's result.
 */
package com.elravik.lib.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.LogX;

public abstract class BaseLifecycleActivity extends Activity {
	/**
	 * One manager per activity instance; the final field guarantees every caller of
	 * getLifecycleManager shares it.
	 */
	private final LifecycleManager mLifecycleManager = new LifecycleManager();

	public final LifecycleManager getLifecycleManager() {
		return mLifecycleManager;
	}

	//region Base methods

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Called ahead of super.onCreate, so it applies before any framework creation work.
		LogX.enableForOddVersions(this);
		super.onCreate(savedInstanceState);
	}

	//endregion

	//region Activity lifecycle

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager dispatches onDestroy only once the framework's onDestroy has finished.
		mLifecycleManager.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLifecycleManager.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLifecycleManager.onStop();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		mLifecycleManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
		mLifecycleManager.onRestoreInstanceState(inState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLifecycleManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLifecycleManager.onResume();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mLifecycleManager.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean result = super.onCreateOptionsMenu(menu);
		// | instead of || keeps the manager call from being skipped when super returns true; the
		// combined result is true if either returned true.
		return result | mLifecycleManager.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean result = super.onPrepareOptionsMenu(menu);
		return result | mLifecycleManager.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result = super.onOptionsItemSelected(item);
		// Every listener is offered the item even if super already handled it; super false plus
		// one listener true gives true.
		return result | mLifecycleManager.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLifecycleManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mLifecycleManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	//endregion
}

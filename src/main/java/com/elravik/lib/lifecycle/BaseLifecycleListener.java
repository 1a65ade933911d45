/*
 * Gives every ILifecycleListener callback an empty body and makes each menu callback return false,
 * so a subclass overrides only the callbacks it needs and inherits no-ops for the rest.
 */
package com.elravik.lib.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseLifecycleListener implements ILifecycleListener {
	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(final Bundle inState) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// false leaves the manager's OR-combined result unchanged, so a listener that does not
		// override this never reports the menu as handled.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	}
}

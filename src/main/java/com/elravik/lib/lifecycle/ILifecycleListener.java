/*
 * Lists the activity callbacks a listener can receive. LifecycleManager both implements it, so an
 * activity can forward to it, and dispatches it to each registered listener.
 */
package com.elravik.lib.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public interface ILifecycleListener {
	void onDestroy();

	void onStart();

	void onStop();

	void onSaveInstanceState(Bundle outState);

	void onRestoreInstanceState(Bundle inState);

	void onPause();

	void onResume();

	void onWindowFocusChanged(boolean hasFocus);

	boolean onCreateOptionsMenu(Menu menu);

	boolean onPrepareOptionsMenu(Menu menu);

	boolean onOptionsItemSelected(MenuItem item);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

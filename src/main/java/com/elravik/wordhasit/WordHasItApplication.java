/*
 * Sets up analytics and crash reporting when the process starts, and lazily holds one shared
 * Matches set for the English locale.
 */
package com.elravik.wordhasit;

import android.app.Application;

import com.elravik.lib.AnalyticsLib;
import com.elravik.lib.LogX;
import com.elravik.wordhasit.data.Matches;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class WordHasItApplication extends Application {
	private static final String TAG = WordHasItApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticsLib.build(this, R.xml.analytics);
		Fabric.with(this, new Crashlytics());
	}

	private Matches mMatches = null;
	/**
	 * Synchronized so concurrent first calls build the set once; the first call must come off the
	 * main thread, since Matches throws there.
	 */
	public synchronized Matches getMatches() {
		if (mMatches == null) {
			mMatches = new Matches(this, "en");
			LogX.d(TAG, "getMatches: loaded " + mMatches.getNumMatches() + " matches");
		}
		return mMatches;
	}

}

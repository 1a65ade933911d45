/*
 * Steps through the numbers 0 to max-1 in a fixed random order, persisting the shuffle seed and
 * current position in SharedPreferences so order and progress survive restarts. Callers read the
 * current value with peekShuffled and advance with increment.
 */
package com.elravik.wordhasit.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class NoRepeats {
	public static final String TAG = NoRepeats.class.getSimpleName();
	private static final class KEYS {
		private static final String SEED = "seed"; // long
		private static final String NEXT = "next"; // int
	}

	private final int mMax;
	private final int[] mShuffled;

	private final SharedPreferences mSharedPreferences;

	public NoRepeats(Context context, int max) {
		mSharedPreferences = context.getSharedPreferences(TAG, 0);

		mMax = max;
		// The seed is generated once and stored, so later instances with the same max rebuild the
		// same permutation.
		long seed = mSharedPreferences.contains(KEYS.SEED) ? mSharedPreferences.getLong(KEYS.SEED, 0) : new Random().nextLong();
		if (!mSharedPreferences.contains(KEYS.SEED)) {
			mSharedPreferences.edit().putLong(KEYS.SEED, seed).apply();
		}
		Random random = new Random(seed);

		mShuffled = new int[mMax];
		for (int i = 0; i < mMax; i++) {
			mShuffled[i] = i;
		}

		// Fisher-Yates shuffle
		for (int i = mShuffled.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = mShuffled[j];
			mShuffled[j] = mShuffled[i];
			mShuffled[i] = swap;
		}
	}

	public int peekUnshuffled() {
		return mSharedPreferences.getInt(KEYS.NEXT, 0);
	}

	public int peekShuffled() {
		int next = peekUnshuffled();
		return mShuffled[next];
	}

	public void increment() {
		// Wraps to 0 after max-1, e.g. with max 3 the position goes 0, 1, 2, 0.
		int next = (peekUnshuffled() + 1) % mMax;
		mSharedPreferences.edit().putInt(KEYS.NEXT, next).apply();
	}
}

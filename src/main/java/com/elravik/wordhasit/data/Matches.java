/*
 * Loads all match records for a locale from two asset files: a JSON data file kept as raw bytes,
 * and an index file of offset and length pairs into those bytes. Records are decoded into strings
 * only on demand through getMatchData, so the whole set stays in one byte array rather than many
 * objects. Both loads must run off the main thread, and any I/O or JSON failure surfaces as an
 * unchecked exception from the constructor.
 */
package com.elravik.wordhasit.data;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.elravik.lib.LogX;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class Matches {
    private static final String TAG = Matches.class.getSimpleName();

    private final byte[] mMatchesData;
    // Pairs of (offset, length) into mMatchesData, one pair per match.
    private final int[] mMatchesOffsetsAndLengths;

    private static byte[] loadMatchesData(Context context, String locale) throws IOException {
        // Compares the main looper's thread with the calling thread and rejects asset reads on the
        // UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("I/O on main thread");
        }
        InputStream is = context.getAssets().open("matches-" + locale + ".json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1, writing only the n bytes actually
        // filled.
        for (;;) {
            int n = is.read(buf);
            if (n < 0) break;
            bytes.write(buf, 0, n);
        }
        is.close();
        byte[] result = bytes.toByteArray();
        LogX.d(TAG, "loadMatchesData (" + locale + ") loaded " + result.length + " bytes");
        return result;
    }

    private static int[] loadOffsetsAndLengths(Context context, String locale) throws IOException, JSONException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("I/O on main thread");
        }
        InputStream is = context.getAssets().open("matches-" + locale + "-idx.json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (;;) {
            int n = is.read(buf);
            if (n < 0) break;
            bytes.write(buf, 0, n);
        }
        is.close();
        JSONArray list = new JSONArray(bytes.toString("utf-8"));
        int[] result = new int[list.length()];
        for (int i = 0; i < list.length(); i++) {
            result[i] = list.getInt(i);
        }
        // The index integers alternate offset then length, so e.g. [0, 120, 120, 95] describes two
        // matches.
        LogX.d(TAG, "loadOffsetsAndLengths (" + locale + ") loaded " + result.length / 2 + " matches");
        return result;
    }

    public Matches(Context context, String locale) {
        long timeStart = SystemClock.uptimeMillis();
        try {
            mMatchesData = loadMatchesData(context, locale);
            mMatchesOffsetsAndLengths = loadOffsetsAndLengths(context, locale);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        long timeTaken = SystemClock.uptimeMillis() - timeStart;
        LogX.d(TAG, "Matches loaded in " + timeTaken + " milliseconds");
    }

    public int getNumMatches() {
        return mMatchesOffsetsAndLengths.length / 2;
    }

    public String getMatchData(int i) {
        // Entry i uses index slots 2i and 2i+1; e.g. i=1 reads its offset from slot 2 and its
        // length from slot 3.
        int offset = mMatchesOffsetsAndLengths[i * 2];
        int length = mMatchesOffsetsAndLengths[i * 2 + 1];
        // Decodes the byte range with the platform default charset.
        return new String(mMatchesData, offset, length);
    }

}

/*
 * Parses one match record from a JSON string holding a score, an ordered list of fragments and a
 * word-to-definition object, and exposes words made by joining each fragment with the one after
 * it. Definitions are looked up by that joined word, so a list of n fragments yields n-1 words.
 */
package com.elravik.wordhasit.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Match {
    private final String[] mFragments;
    private final Map<String, String> mDefinitions; // word -> definition
    private final int mScore;

    /**
     * Throws JSONException when score, frags or defs is missing or has the wrong type; defs
     * entries are copied into a sorted map that is then made read-only.
     */
    public Match(String matchData) throws JSONException {
        JSONObject obj = new JSONObject(matchData);

        mScore = obj.getInt("score");

        // Fragments

        JSONArray frags = obj.getJSONArray("frags");
        mFragments = new String[frags.length()];
        for (int i = 0; i < frags.length(); i++) {
            mFragments[i] = frags.getString(i);
        }

        // Definitions

        JSONObject defs = obj.getJSONObject("defs");
        Map<String, String> map = new TreeMap<>();
        for (Iterator<String> it = defs.keys(); it.hasNext();) {
            String key = it.next();
            String value = defs.getString(key);
            map.put(key, value);
        }
        mDefinitions = Collections.unmodifiableMap(map);
    }

    public int getNumFragments() {
        return mFragments.length;
    }

    public int getNumWords() {
        // Each adjacent pair forms one word, e.g. fragments [ab, cd, ef] give words abcd and cdef;
        // an empty list gives -1.
        return mFragments.length - 1;
    }

    public String getFragment(int index) {
        return mFragments[index];
    }

    // A word is formed by two adjacent fragments.
    public String getWord(int index) {
        // Valid indexes run from 0 to getNumWords()-1, because the last fragment has no successor.
        return mFragments[index] + mFragments[index+1];
    }

    public String getDefinition(int index) {
        String word = getWord(index);
        // Returns null when defs has no entry for the joined word.
        return mDefinitions.get(word);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Score: ").append(mScore);
        sb.append(" Fragments: [ ");
        for (int i = 0; i < getNumFragments(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(getFragment(i));
        }
        sb.append(" ]");

        sb.append(" Definitions: { ");
        for (int i = 0; i < getNumWords(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(getWord(i));
            sb.append("' : '");
            sb.append(getDefinition(i));
            sb.append("'");
        }
        sb.append(" }");

        return sb.toString();
    }

}

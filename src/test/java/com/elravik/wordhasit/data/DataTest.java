package com.elravik.wordhasit.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void matchPairsWordsWithDefinitionsAndNeedsEveryKey() throws Exception {
        Match match = new Match("{\"score\": 3, \"frags\": [\"sun\", \"set\", \"up\"],"
                + " \"defs\": {\"setup\": \"An arrangement.\", \"sunset\": \"Evening.\"}}");
        assertEquals(2, match.getNumWords());
        assertEquals("sunset", match.getWord(0));
        assertEquals("Evening.", match.getDefinition(0));
        assertEquals("An arrangement.", match.getDefinition(1));
        for (String data : new String[] {
                "{\"frags\": [\"a\", \"b\"], \"defs\": {}}",
                "{\"score\": 1, \"defs\": {}}",
                "{\"score\": 1, \"frags\": [\"a\", \"b\"]}"}) {
            try {
                new Match(data);
                fail(data);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void matchesReadEachMatchByItsByteRangeOffTheMainThread() throws Exception {
        final AtomicReference<Matches> loaded = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loaded.set(new Matches(mContext, "en"));
            }
        });
        worker.start();
        worker.join();
        Matches matches = loaded.get();
        assertTrue(matches.getNumMatches() >= 3);
        for (int i = 0; i < matches.getNumMatches(); i++) {
            Match match = new Match(matches.getMatchData(i));
            assertEquals(10, match.getNumFragments());
            for (int w = 0; w < match.getNumWords(); w++) {
                assertTrue(match.getWord(w), match.getDefinition(w).length() > 0);
            }
        }

        try {
            new Matches(mContext, "en");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("I/O on main thread", expected.getMessage());
        }
    }

    @Test
    public void noRepeatsKeepsItsOrderAcrossInstancesAndWraps() {
        NoRepeats first = new NoRepeats(mContext, 4);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            order.add(first.peekShuffled());
            first.increment();
        }
        assertEquals(4, new HashSet<>(order).size());
        assertEquals(0, first.peekUnshuffled());

        first.increment();
        NoRepeats again = new NoRepeats(mContext, 4);
        assertEquals(1, again.peekUnshuffled());
        assertEquals(order.get(1).intValue(), again.peekShuffled());
    }
}

/*
 * Drives GameActivity end to end under Robolectric. setUp grants the network permissions and
 * routes AsyncTasks to a paused executor, so launch builds the activity, runs the background
 * loading and then idles the main looper. play reads the next match from the stored NoRepeats
 * order before tapping Play, so mMatch holds the match on screen. The tap helpers then find tiles
 * by that match's fragment texts. Results are read from views, the analytics tracker, shared
 * preferences and started intents.
 */
package com.elravik.wordhasit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elravik.wordhasit.data.Match;
import com.elravik.wordhasit.data.NoRepeats;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Ten fragment tiles and nine definition rows: as
     * definitionShowsBlanksAndHyphenForOneKnownHalf shows, word i is made of fragments i and i +
     * 1, and DEFS[i] shows word i.
     */
    private static final int[] FRAGS = {R.id.frag1, R.id.frag2, R.id.frag3, R.id.frag4, R.id.frag5,
            R.id.frag6, R.id.frag7, R.id.frag8, R.id.frag9, R.id.frag10};
    private static final int[] DEFS = {R.id.def1, R.id.def2, R.id.def3, R.id.def4, R.id.def5,
            R.id.def6, R.id.def7, R.id.def8, R.id.def9};

    private WordHasItApplication mApp;
    /**
     * AsyncTask work waits here until runAll, which lets a test check the screen before loading
     * finishes.
     */
    private PausedExecutorService mBackground;
    private GameActivity mActivity;
    private Match mMatch;

    @Before
    public void setUp() {
        mApp = (WordHasItApplication) RuntimeEnvironment.getApplication();
        // The host's part: a device grants the manifest's normal permissions at install.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        mBackground = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    private GameActivity launch() {
        mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // runAll executes the loading tasks, and idling then delivers the results they post to the
        // main thread.
        mBackground.runAll();
        idle(100);
        return mActivity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TextView text(int id) {
        return (TextView) mActivity.findViewById(id);
    }

    /** Taps Play and returns the match the stored order gives next. */
    private Match play() throws Exception {
        // Reading the order from a NoRepeats built over the app's match count tells the test which
        // match the Play tap will bring up.
        int next = new NoRepeats(mApp, mApp.getMatches().getNumMatches()).peekShuffled();
        mMatch = new Match(mApp.getMatches().getMatchData(next));
        text(R.id.play_again).performClick();
        // A full second of idling lets the new round finish starting before any tile is tapped.
        idle(1000);
        return mMatch;
    }

    /**
     * -1 means no definition row is selected, which solveSelected takes as the end of the round.
     */
    private int selected() {
        for (int i = 0; i < DEFS.length; i++) {
            if (mActivity.findViewById(DEFS[i]).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first tile whose text equals the fragment, and fails the test when no tile shows
     * it.
     */
    private TextView tile(String fragment) {
        for (int id : FRAGS) {
            if (text(id).getText().toString().equals(fragment)) {
                return text(id);
            }
        }
        throw new AssertionError("no tile " + fragment);
    }

    private void tap(int fragmentIndex) {
        tile(mMatch.getFragment(fragmentIndex)).performClick();
        idle(300);
    }

    /** Taps the missing halves of the selected word; false once nothing is selected. */
    private boolean solveSelected() {
        int a = selected();
        if (a < 0) {
            return false;
        }
        // A placed fragment's tile is disabled, so fragment a is tapped only while still free.
        // Fragment a + 1 is tapped only if the word is still selected, because completing the word
        // moves the selection on.
        if (tile(mMatch.getFragment(a)).isEnabled()) {
            tap(a);
        }
        if (selected() == a) {
            tap(a + 1);
        }
        return true;
    }

    /** A tile of a fragment that is in neither half of the selected word. */
    private void tapWrong() {
        // Word a uses fragments a and a + 1, so fragment a + 3 belongs to neither half; the modulo
        // wraps the index, so for a = 8 the tap goes to fragment 11 % 10 = 1.
        tap((selected() + 3) % 10);
    }

    private Tracker tracker() {
        return GoogleAnalytics.getInstance(mApp).getTrackers().get(0);
    }

    @Test
    public void startShowsSplashAndEnablesPlayAfterLoading() {
        // Built without running the background work, so Play must still be disabled while loading
        // is pending.
        mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertFalse(text(R.id.play_again).isEnabled());
        mBackground.runAll();
        idle(100);

        assertEquals("UA-00000000-1", tracker().getTrackingId());
        assertTrue(Fabric.getInstance().getKits().get(0) instanceof Crashlytics);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.splash).getVisibility());
        assertEquals("Word", text(R.id.splash_title_1).getText().toString());
        assertNotNull(text(R.id.splash_title_3).getTypeface());
        assertTrue(text(R.id.splash_instructions).getText().toString().startsWith("Each definition"));
        assertEquals("Definitions written for this game.", text(R.id.splash_wiktionary_credit).getText().toString());
        assertTrue(text(R.id.play_again).isEnabled());
        assertEquals("Matches played: 0", text(R.id.progress).getText().toString());
        // The banner is the ad container's first child, and it must already carry a request after
        // loading.
        AdView banner = (AdView) ((ViewGroup) mActivity.findViewById(R.id.ad_container)).getChildAt(0);
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.getAdUnitId());
        assertNotNull(banner.getAdRequest());
    }

    @Test
    @Config(qualifiers = "w160dp-h470dp")
    public void playRoundSolvesEveryWordAndCountsMistakes() throws Exception {
        launch();
        play();
        assertEquals(View.GONE, mActivity.findViewById(R.id.splash).getVisibility());
        assertEquals(0, selected());
        // An unsolved word shows eight underscores in place of the word, followed by its
        // definition.
        assertTrue(text(R.id.def1).getText().toString().startsWith("________: "
                + mMatch.getDefinition(0)));
        // The selected row is at full scale and the others are shrunk.
        assertEquals(1f, mActivity.findViewById(R.id.def1).getScaleX(), 0);
        assertTrue(mActivity.findViewById(R.id.def2).getScaleX() < 1f);

        // A wrong tile shows the no marker and keeps yes hidden; the right fragment then disables
        // its tile and shows yes.
        tapWrong();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.yes).getVisibility());
        tap(0);
        assertFalse(tile(mMatch.getFragment(0)).isEnabled());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.yes).getVisibility());
        // Placing fragment 1 completes word 0, so the selection moves to word 1.
        tap(1);
        assertEquals(1, selected());
        while (solveSelected()) {
        }

        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.word_fragments).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.play_again_container).getVisibility());
        // Only the single tapWrong counts; correct taps add no mistakes.
        assertEquals("Solved with 1 mistake.", text(R.id.performance).getText().toString());
        assertEquals("Matches played: 1", text(R.id.progress).getText().toString());

        // The next round starts its count over; two mistakes use the plural message.
        play();
        tapWrong();
        tapWrong();
        while (solveSelected()) {
        }
        assertEquals("Solved with 2 mistakes.", text(R.id.performance).getText().toString());
    }

    @Test
    public void relaunchContinuesTheStoredOrder() throws Exception {
        launch();
        String first = play().getDefinition(0);
        while (solveSelected()) {
        }

        // The relaunched activity reads the stored count and order, so the next match differs from
        // the first.
        launch();
        assertEquals("Matches played: 1", text(R.id.progress).getText().toString());
        Match second = play();
        assertFalse(second.getDefinition(0).equals(first));
        assertTrue(text(R.id.def1).getText().toString().endsWith(second.getDefinition(0)));
    }

    @Test
    public void privacyPolicyViewOpensThePolicyPage() {
        launch();
        mActivity.findViewById(R.id.privacy_policy).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Clicking the privacy policy view must start an ACTION_VIEW intent for the policy page.
        assertEquals("https://policy-host.example/privacypolicy.html", intent.getDataString());
    }

    @Test
    public void fifthLaunchAsksToRate() {
        // The host's part: a store app that handles the listing.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elravik.wordhasit"));
        // A resolvable store entry lets the positive button open the listing.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(store, info);

        // The first four launches show no dialog; the fifth asks to rate.
        for (int i = 0; i < 4; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertEquals("market://details?id=com.elravik.wordhasit",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
        // Accepting stores rateDone and sends a Rate.RatePct hit of 100 as the first hit.
        assertTrue(mApp.getSharedPreferences("RateLib", 0).getBoolean("rateDone", false));
        Map<String, String> hit = tracker().getHits().get(0);
        assertEquals("Rate.RatePct", hit.get("label"));
        assertEquals("100", hit.get("value"));
    }

    @Test
    public void rateDeclinedRecordsZero() {
        // Seeding maybeCount with 4 matches four earlier launches, so this launch asks.
        mApp.getSharedPreferences("RateLib", 0).edit().putInt("maybeCount", 4).apply();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        // Declining starts no activity, leaves rateDone false and records 0.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mApp.getSharedPreferences("RateLib", 0).getBoolean("rateDone", false));
        assertEquals("0", tracker().getHits().get(0).get("value"));
    }

    @Test
    public void eachPlayIsCounted() throws Exception {
        launch();
        play();
        Map<String, String> hit = tracker().getHits().get(0);
        // The Play tap sends a Count event labelled match as the tracker's first hit.
        assertEquals("Count", hit.get("action"));
        assertEquals("match", hit.get("label"));
    }

    @Test
    public void definitionShowsBlanksAndHyphenForOneKnownHalf() throws Exception {
        launch();
        play();
        tap(0);
        // With one half known, the row shows that fragment, a hyphen and blanks for the missing
        // half; completing the word shows it in full.
        assertTrue(text(R.id.def1).getText().toString().startsWith(mMatch.getFragment(0) + "-____:"));
        tap(1);
        assertTrue(text(R.id.def1).getText().toString().startsWith(mMatch.getWord(0) + ":"));
        assertTrue(text(R.id.def2).getText().toString().startsWith(mMatch.getFragment(1) + "-____:"));
    }

    @Test
    public void solvedWordSelectsNextUnsolvedWrappingToTheFirst() throws Exception {
        launch();
        play();
        // def9 is word 8, the last; once it is solved, selection wraps to word 0 as the first
        // unsolved word.
        mActivity.findViewById(R.id.def9).performClick();
        idle(300);
        assertEquals(8, selected());
        solveSelected();
        assertEquals(0, selected());
    }

    @Test
    public void tileTappedWithNoSelectionIsIgnored() throws Exception {
        launch();
        play();
        while (solveSelected()) {
        }
        // With the round solved nothing is selected, so a tile tap must neither show the no marker
        // nor add a mistake.
        TextView anyTile = text(R.id.frag1);
        anyTile.performClick();
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.no).getVisibility());
        assertEquals("Solved with 0 mistakes.", text(R.id.performance).getText().toString());
    }
}

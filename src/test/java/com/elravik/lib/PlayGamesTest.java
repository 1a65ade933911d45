/*
 * Tests GoogleApiLib sign-in together with the achievement and leaderboard helpers, all attached
 * to one CallerActivity's LifecycleManager. Menu items start a sign-in or sign-out, and each
 * item's visibility follows the connection state during prepare. Sign-out and connection failures
 * turn auto-connect off, so restart shows whether the client comes back on its own, and a
 * successful connect turns it on again. Listeners registered with addLastToConnectListener are
 * told about a connection only when their connect time is the latest one.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.elravik.wordhasit.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private static final int SIGN_IN = 51;
    private static final int SIGN_OUT = 52;
    private static final int ACHIEVEMENTS = 53;
    private static final int LEADERBOARDS = 54;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<CallerActivity> mController;
    private GoogleApiLib mGoogleApiLib;

    @Before
    public void setUp() {
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        mController = Robolectric.buildActivity(CallerActivity.class).setup();
        // The two menu ids handed over here are the items that visible() and select() work with
        // below.
        mGoogleApiLib = new GoogleApiLib.Builder(mController.get()).addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .setSignInMenuItems(SIGN_IN, SIGN_OUT).setRevokeOnSignOut(true)
                .build(mController.get().getLifecycleManager());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoogleApiClient client() {
        return mGoogleApiLib.getApiClient();
    }

    /**
     * Fails unless some listener claims the item, then idles so the resulting connect or
     * disconnect completes.
     */
    private void select(int itemId) {
        assertTrue(mController.get().getLifecycleManager().onOptionsItemSelected(new RoboMenuItem(itemId)));
        idle();
    }

    /**
     * Builds a fresh menu each call, because prepare sets each item's visibility from the current
     * connection state.
     */
    private boolean visible(int itemId) {
        RoboMenu menu = new RoboMenu();
        menu.add(0, SIGN_IN, 0, "Sign in");
        menu.add(0, SIGN_OUT, 0, "Sign out");
        mController.get().getLifecycleManager().onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isVisible();
    }

    /**
     * Stopping and starting again re-runs the start-time auto-connect, so the connection state
     * afterwards shows whether auto-connect is on.
     */
    private void restart() {
        mController.pause().stop();
        mController.start().resume();
        idle();
    }

    /**
     * Reports a fixed connect time and counts how often it is chosen as the last to connect.
     */
    private static class Waiting implements GoogleApiLib.LastToConnectListener {
        final long mTime;
        int mCalls = 0;

        Waiting(long time) {
            mTime = time;
        }

        @Override
        public long getLastConnectTime() {
            return mTime;
        }

        @Override
        public void onLastToConnect() {
            mCalls++;
        }
    }

    @Test
    public void signInFromTheMenuThenSignOut() {
        assertTrue(visible(SIGN_IN));
        assertFalse(visible(SIGN_OUT));
        select(SIGN_IN);
        assertTrue(client().isConnected());
        assertFalse(visible(SIGN_IN));
        assertTrue(visible(SIGN_OUT));

        select(SIGN_OUT);
        assertFalse(client().isConnected());
        assertTrue(visible(SIGN_IN));
        // Signing out turns auto-connect off: the next start stays signed out.
        restart();
        assertFalse(client().isConnected());
    }

    @Test
    public void onlyTheLatestConnectRequestHearsOfTheConnection() {
        // early takes the current connect time and late is 5 later. Only late is notified,
        // although it was added first, so notification follows the time and not the order of
        // registration.
        Waiting early = new Waiting(GoogleApiLib.getConnectTime());
        Waiting late = new Waiting(early.mTime + 5);
        mGoogleApiLib.addLastToConnectListener(late).addLastToConnectListener(early);
        mGoogleApiLib.beginUserInitiatedSignIn();
        idle();
        assertEquals(0, early.mCalls);
        assertEquals(1, late.mCalls);

        // A sign-in from the menu is later than both, so neither hears of it.
        mController.get().getLifecycleManager().onOptionsItemSelected(new RoboMenuItem(SIGN_OUT));
        // Moving the clock 10 ms ahead gives the next sign-in a time of at least early+10, later
        // than late's early+5, so late's count stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        select(SIGN_IN);
        assertEquals(1, late.mCalls);
    }

    @Test
    public void failuresTurnAutoConnectOffAndAConnectTurnsItOn() {
        // Code 7 has no resolution, so an error dialog appears and auto-connect is turned off,
        // which the restart then shows.
        mGoogleApiLib.onConnectionFailed(new ConnectionResult(7, null));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        restart();
        assertFalse(client().isConnected());

        PendingIntent resolution = PendingIntent.getActivity(mApp, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        // Two failures with a resolution start only one resolution screen, since the second check
        // finds nothing else started.
        mGoogleApiLib.onConnectionFailed(new ConnectionResult(4, resolution));
        mGoogleApiLib.onConnectionFailed(new ConnectionResult(4, resolution));
        Intent resolve = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals("resolve", resolve.getAction());
        assertNull(shadowOf(mController.get()).getNextStartedActivityForResult());
        // Resolving successfully connects the client, and that connect turns auto-connect back on,
        // so after a disconnect the restart reconnects.
        shadowOf(mController.get()).receiveResult(resolve, Activity.RESULT_OK, null);
        idle();
        assertTrue(client().isConnected());

        client().disconnect();
        restart();
        assertTrue(client().isConnected());
    }

    @Test
    public void achievementsUnlockIncrementAndShowAfterSigningIn() {
        AchievementLib achievementLib = new AchievementLib.Builder(mController.get()).setApiClient(client())
                .setAchievementMenuItemId(ACHIEVEMENTS).build(mController.get().getLifecycleManager());
        // Registering the helper as a last-to-connect listener lets it hear of the connection made
        // from its menu item.
        mGoogleApiLib.addLastToConnectListener(achievementLib);
        achievementLib.unlock(R.string.splash_title_1);
        // Before any sign-in the unlock has no effect on the games service, checked by the
        // achievement name the resource resolves to.
        assertFalse(Games.Achievements.isUnlocked("Word"));

        // Selecting the achievements item signs in and then opens the achievements screen.
        select(ACHIEVEMENTS);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(mController.get()).getNextStartedActivityForResult().intent.getAction());
        achievementLib.unlock(R.string.splash_title_1);
        achievementLib.increment(R.string.splash_title_2, 2);
        // Increments add up: 2 plus 3 gives 5 steps.
        achievementLib.increment(R.string.splash_title_2, 3);
        assertTrue(Games.Achievements.isUnlocked("Word"));
        assertEquals(5, Games.Achievements.getSteps("Has"));
    }

    @Test
    public void scoreIsSubmittedWithItsSignedTagAndTheLeaderboardShown() throws Exception {
        LeaderboardLib leaderboardLib = new LeaderboardLib.Builder(mController.get()).setApiClient(client())
                .setLeaderboardMenuItemId(LEADERBOARDS).setScoreSalt("pepper")
                .setSingleLeaderboard(R.string.splash_title_3).build(mController.get().getLifecycleManager());
        mGoogleApiLib.addLastToConnectListener(leaderboardLib);
        // With a single leaderboard set, the menu item opens that board, passed as the
        // "leaderboard" extra.
        select(LEADERBOARDS);
        Intent shown = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals("It", shown.getStringExtra("leaderboard"));

        leaderboardLib.submit(R.string.splash_title_3, 1234, "level-2");
        Games.LeaderboardsApi.Score score = last(Games.Leaderboards.getSubmittedScores());
        assertEquals("It", score.mLeaderboardId);
        assertEquals(1234, score.mScore);
        // The tag is split on dots: the score, a second part, a digest, and the extra text when
        // one is given.
        String[] tag = score.mTag.split("\\.");
        assertEquals("1234", tag[0]);
        // The digest covers "score.second part.salt", here "1234.<part>.pepper", encoded as in
        // digest().
        assertEquals(digest("1234." + tag[1] + ".pepper"), tag[2]);
        assertEquals("level-2", tag[3]);

        LeaderboardLib unsalted = new LeaderboardLib.Builder(mController.get()).setApiClient(client())
                .build(mController.get().getLifecycleManager());
        unsalted.submit(R.string.splash_title_3, 7, null);
        tag = last(Games.Leaderboards.getSubmittedScores()).mTag.split("\\.");
        // Without a salt or extra text there are three parts, and the digest covers only
        // "7.<part>".
        assertEquals(3, tag.length);
        assertEquals(digest("7." + tag[1]), tag[2]);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Hex-encodes the SHA-1 of the UTF-8 text with two lowercase digits per byte and keeps the
     * first 16 characters, that is the first 8 bytes.
     */
    private static String digest(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 16);
    }
}

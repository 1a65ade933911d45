// Stand-in for Play Games (a game's server cannot be had here). Everything is kept in memory in
// this process: achievements, submitted scores, snapshots, rooms and their messages. Calls on a
// client that is not connected throw IllegalStateException.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public final class Games {
    public static final Api API = new Api("games");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final PlayersApi Players = new PlayersApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final Snapshots Snapshots = new Snapshots();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    private Games() {
    }

    public static final class AchievementsApi {
        private final Map<String, Integer> mSteps = new TreeMap<>();
        private final List<String> mUnlocked = new ArrayList<>();

        public synchronized void unlock(GoogleApiClient client, String id) {
            client.checkConnectedPlayer();
            if (!mUnlocked.contains(id)) {
                mUnlocked.add(id);
            }
        }

        /**
         * Steps only add up in this stub: unlike Play Games, reaching an achievement's total never
         * unlocks it, and the count is not capped at that total.
         */
        public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
            client.checkConnectedPlayer();
            Integer steps = mSteps.get(id);
            mSteps.put(id, (steps == null ? 0 : steps) + numSteps);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            client.checkConnectedPlayer();
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public synchronized boolean isUnlocked(String id) {
            return mUnlocked.contains(id);
        }

        public synchronized int getSteps(String id) {
            Integer steps = mSteps.get(id);
            return steps == null ? 0 : steps;
        }
    }

    public static final class LeaderboardsApi {
        /** A submitted score: leaderboard id, score and its tag. */
        public static final class Score {
            public final String mLeaderboardId;
            public final long mScore;
            public final String mTag;

            Score(String leaderboardId, long score, String tag) {
                mLeaderboardId = leaderboardId;
                mScore = score;
                mTag = tag;
            }
        }

        private final List<Score> mScores = new ArrayList<>();

        /**
         * Every submission is kept in this stub, whereas a Play Games leaderboard holds only each
         * player's best score for each time span.
         */
        public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag) {
            client.checkConnectedPlayer();
            mScores.add(new Score(leaderboardId, score, scoreTag));
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            client.checkConnectedPlayer();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard", leaderboardId);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            client.checkConnectedPlayer();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public synchronized List<Score> getSubmittedScores() {
            return Collections.unmodifiableList(new ArrayList<>(mScores));
        }
    }

    public static final class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.checkConnectedPlayer();
        }
    }

    public static final class InvitationsApi {
        private final Map<GoogleApiClient, OnInvitationReceivedListener> mListeners = new WeakHashMap<>();

        public synchronized void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            client.checkConnectedPlayer();
            mListeners.put(client, listener);
        }

        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            client.checkConnectedPlayer();
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
        }

        /** Another player's invitation arrives for the signed-in player of this client. */
        public void deliver(GoogleApiClient client, Invitation invitation) {
            OnInvitationReceivedListener listener;
            synchronized (this) {
                listener = mListeners.get(client);
            }
            RealTimeMultiplayer.addInvitation(invitation);
            if (listener != null) {
                listener.onInvitationReceived(invitation);
            }
        }
    }
}

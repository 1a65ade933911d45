// Stand-in for a Play Games player (Play Games cannot be had here).
package com.google.android.gms.games;

public final class Player {
    private final String mPlayerId;

    public Player(String playerId) {
        mPlayerId = playerId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return "Player " + mPlayerId;
    }
}

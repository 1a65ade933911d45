/*
 * Wraps Google Play Games real-time multiplayer for one Activity. It starts opponent selection,
 * the invitation inbox or an invitation accept, then creates or joins a room and shows the waiting
 * room. From then on it passes peer changes, messages and the end of the game to one
 * MultiplayerListener. Each entry point that needs a connected GoogleApiClient either runs at once
 * or registers a one-shot connection callback that reruns it after connecting. Results from the
 * selection, waiting-room and inbox screens come back through onActivityResult, matched against
 * three request codes taken when the object is built. Room callbacks fill shared state (room, room
 * id, own participant id, peer list) that send, broadcast and the peer getters read, and a
 * keep-screen-on window flag is set while a room is created or joined and cleared on the failure
 * and exit paths.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder.build registers this object with the LifecycleManager, so that manager can forward
 * lifecycle calls and activity results to the overrides below. The object is also its own room,
 * status, message, invitation and connection listener.
 */
public final class MultiplayerRealTimeLib extends BaseLifecycleListener implements RoomUpdateListener, RoomStatusUpdateListener, RealTimeMessageReceivedListener, OnInvitationReceivedListener, ConnectionCallbacks {
    /**
     * Also prefixes the key under which the wait start time is saved in the instance state bundle.
     */
    private static final String TAG = "MultiplayerRealTimeLib";


    /**
     * Event names passed to AnalyticsLib. The ERROR names are counted. The SuccessPct names get
     * samples of only 0 or 100 through trackAverage, so their average reads as a success
     * percentage: three accepted waits and one cancelled give (100+100+100+0)/4 = 75.
     */
    private static class ANALYTICS {
        private static final String ERROR_ON_ROOM_CREATED = "Multiplayer.Error.OnRoomCreated";
        private static final String ERROR_ON_JOINED_ROOM = "Multiplayer.Error.OnJoinedRoom";
        private static final String ERROR_ON_ROOM_CONNECTED = "Multiplayer.Error.OnRoomConnected";

        private static final String WAIT_SUCCESS_PCT = "Multiplayer.Wait.SuccessPct";
        /**
         * Gets the milliseconds from opening the waiting room to its RESULT_OK.
         */
        private static final String WAIT_SUCCESS_DELAY = "Multiplayer.Wait.Delay";

        /**
         * Sampled with 100 when a game ends with STATUS.OK and with 0 when a room failure ends it
         * with ERROR_UNKNOWN. Cancellations by the user add no sample here.
         */
        private static final String EXIT_SUCCESS_PCT = "Multiplayer.Exit.SuccessPct";
    }


    /**
     * Passed to the waiting room and compared with the peer count in onPeersConnected. The
     * constructor fixes it at Integer.MAX_VALUE, so in practice onGameStarted comes from the
     * waiting room returning RESULT_OK rather than from the peer count check.
     */
    private final int mMinPlayersToStart;
    /**
     * Taken from the LifecycleManager in Builder.build, these three codes let onActivityResult
     * tell the opponent-select, waiting-room and invitation-inbox screens apart.
     */
    private final int mSelectActivityRequestCode;
    private final int mWaitingActivityRequestCode;
    private final int mInvitationInboxActivityRequestCode;

    /**
     * onInvitationReceived hands over a Runnable that accepts that invitation when run, so the
     * game decides whether and when to join. onGameEnded receives one of the STATUS codes.
     */
    public interface MultiplayerListener {
        public void onPeersChanged(List<String> peerParticipantIds);
        public void onGameStarted();
        public void onGameEnded(int status);

        public void onInvitationReceived(Runnable acceptInvitationAction);
        public void onMessage(String senderParticipantId, byte[] message);
    }
    /**
     * OK is for a normal leave or disconnect. ERROR_CANCELED is for when the user backs out of a
     * system screen. ERROR_UNKNOWN is for when creating, joining or connecting a room fails.
     */
    public static final class STATUS {
        public static final int OK = 0;
        public static final int ERROR_CANCELED = 1;
        public static final int ERROR_UNKNOWN = 2;
    }

    /**
     * Set by a successful onRoomCreated or onJoinedRoom and cleared in onDisconnectedFromRoom;
     * mRoomId follows it. Send, broadcast and every leave call are gated on mRoomId being
     * non-null.
     */
    private Room mRoom = null;
    private String mRoomId = null;
    /**
     * Reset to false before each create or join, so onGameStarted fires at most once per room
     * attempt.
     */
    private boolean mCalledOnGameStarted = false;
    /**
     * Never reset in this class, so the listener sees onGameEnded at most once for the life of
     * this object. Every path that reports an end checks and sets it first.
     */
    private boolean mCalledOnGameEnded = false;
    /**
     * Null until onRoomConnected succeeds; getDeterministicPeer throws while it is null.
     */
    private String mMyParticipantId = null;
    /**
     * Holds connected peers, without this player, in connection order. Only the synchronized
     * onPeersConnected and onPeersDisconnected change it.
     */
    private final List<String> mPeerParticipantIds = new ArrayList<String>();
    /**
     * A read-only view over the same list, not a copy, so callers that keep it see later changes.
     */
    private final List<String> mImmutablePeerParticipantIds = Collections.unmodifiableList(mPeerParticipantIds);

    /**
     * SystemClock.uptimeMillis() at the moment the waiting room was opened. It is saved and
     * restored with the instance state, so the wait delay can still be computed after the activity
     * is recreated.
     */
    private long mWaitStartTime = 0;

    private final Activity mActivity;
    private final GoogleApiClient mApiClient;
    private final boolean mAllowAutoMatch;
    private final MultiplayerListener mMultiplayerListener;
    /**
     * Game variant set on the RoomConfig when creating a room; joining by invitation does not set
     * it.
     */
    private final int mVariant;

    /**
     * The activity is required at construction. setApiClient must be called before build, because
     * the constructor registers callbacks on that client. Auto-match defaults to allowed and the
     * variant to 0.
     */
    public static final class Builder {
        private final Activity mActivity;
        private GoogleApiClient mApiClient;
        private boolean mAllowAutoMatch = true;
        private MultiplayerListener mMultiplayerListener;
        private int mVariant = 0;
        private int mSelectActivityRequestCode;
        private int mWaitingActivityRequestCode;
        private int mInvitationInboxActivityRequestCode;

        public Builder(Activity pActivity) {
            if (pActivity == null) { throw new IllegalArgumentException(); }
            mActivity = pActivity;
        }

        public final Builder setApiClient(GoogleApiClient pApiClient) {
            if (pApiClient == null) { throw new IllegalArgumentException(); }
            mApiClient = pApiClient;
            return this;
        }

        /**
         * Passed to the opponent selection screen in invite to decide whether it offers auto-match
         * slots.
         */
        public final Builder setAllowAutoMatch(boolean pAllowAutoMatch) {
            mAllowAutoMatch = pAllowAutoMatch;
            return this;
        }

        public final Builder setMultiplayerListener(MultiplayerListener pMultiplayerListener) {
            if (pMultiplayerListener == null) { throw new IllegalArgumentException(); }
            mMultiplayerListener = pMultiplayerListener;
            return this;
        }

        public final Builder setVariant(int pVariant) {
            mVariant = pVariant;
            return this;
        }

        /**
         * A null manager is rejected before any request code is taken. The new object is
         * registered as a lifecycle listener before it is returned.
         */
        public final MultiplayerRealTimeLib build(LifecycleManager pLifecycleManager) {
            if (pLifecycleManager == null) { throw new IllegalArgumentException(); }
            mSelectActivityRequestCode = pLifecycleManager.allocRequestCode();
            mWaitingActivityRequestCode = pLifecycleManager.allocRequestCode();
            mInvitationInboxActivityRequestCode = pLifecycleManager.allocRequestCode();

            MultiplayerRealTimeLib multiplayerLib = new MultiplayerRealTimeLib(this);
            pLifecycleManager.addLifecycleListener(multiplayerLib);
            return multiplayerLib;
        }
    }
    /**
     * Copies the builder's settings, then registers this object for connection callbacks. If the
     * client is already connected, the invitation listener is registered here at once; onConnected
     * also registers it on each connect.
     */
    private MultiplayerRealTimeLib(Builder pBuilder) {
        mMinPlayersToStart = Integer.MAX_VALUE;
        mActivity = pBuilder.mActivity;
        mApiClient = pBuilder.mApiClient;
        mAllowAutoMatch = pBuilder.mAllowAutoMatch;
        mMultiplayerListener = pBuilder.mMultiplayerListener;
        mSelectActivityRequestCode = pBuilder.mSelectActivityRequestCode;
        mWaitingActivityRequestCode = pBuilder.mWaitingActivityRequestCode;
        mInvitationInboxActivityRequestCode = pBuilder.mInvitationInboxActivityRequestCode;
        mVariant = pBuilder.mVariant;

        mApiClient.registerConnectionCallbacks(this);
        if (mApiClient.isConnected()) {
            Games.Invitations.registerInvitationListener(mApiClient, this);
        }
    }


    public final String getMyParticipantId() {
        return mMyParticipantId;
    }

    /**
     * Returns the live read-only view described at mImmutablePeerParticipantIds.
     */
    public final List<String> getPeerParticipantIds() {
        return mImmutablePeerParticipantIds;
    }

    /**
     * Maps each connected peer's participant id to its player id through the current room and
     * returns a fresh list. Peers the room cannot resolve, or that have no Player or player id,
     * are left out, so the result can be shorter than the peer list.
     */
    public final List<String> getPeerPlayerIds() {
        final List<String> peerPlayerIds = new ArrayList<String>();
        // With no room yet, or after a disconnect, the result is an empty list rather than null.
        if (mRoom == null) { return peerPlayerIds; }
        for (int i = 0; i < mImmutablePeerParticipantIds.size(); i++) {
            final String participantId = mImmutablePeerParticipantIds.get(i);

            Participant participant = null;
            try {
                participant = mRoom.getParticipant(participantId);
            } catch (IllegalStateException pIgnored) {
                // silently handle this...
            }

            if (participant == null) {
                // ...but don't assume participant is valid.
                continue;
            }

            final Player player = participant.getPlayer();
            if (player == null) { continue; }

            final String playerId = player.getPlayerId();
            if (playerId == null) { continue; }  // this should never happen

            peerPlayerIds.add(playerId);
        }
        return peerPlayerIds;
    }

    /**
     * Returns null when there is no room or the participant is not found. It also returns null
     * when the lookup throws IllegalStateException or the participant has no Player; otherwise it
     * returns the player's display name.
     */
    public final String getPeerName(String peerId) {
        if (mRoom == null) { return null; }

        Participant peer = null;
        try {
            peer = mRoom.getParticipant(peerId);
        } catch (IllegalStateException pIgnored) {
            // silently handle this...
        }

        if (peer == null) {
            // ...but don't assume participant is valid.
            return null;
        } else {
            final Player player = peer.getPlayer();
            if (player == null) { return null; }
            return player.getDisplayName();
        }
    }

    /**
     * Opens the opponent selection screen. Its result comes back in onActivityResult under
     * mSelectActivityRequestCode and leads to createGame.
     */
    public final void invite(final int pMinPlayers, final int pMaxPlayers) {
        LogX.d(TAG, "invite");
        // The callback below is one-shot: it unregisters itself and calls invite again with the
        // same arguments once connected. Each call made while disconnected adds its own callback,
        // so two such calls open the screen twice once connected. connect is skipped while an
        // attempt is already under way.
        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "invite: not connected, waiting for connect");
            mApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle pIgnored) {
                    LogX.d(TAG, "invite.onConnected: retrying");
                    mApiClient.unregisterConnectionCallbacks(this);
                    invite(pMinPlayers, pMaxPlayers);
                }
                @Override
                public void onConnectionSuspended(int pIgnored) { /* do nothing */ }
            });
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
            return;
        }

        Intent i = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mApiClient, pMinPlayers, pMaxPlayers, mAllowAutoMatch);  // NOTE: requires connection
        mActivity.startActivityForResult(i, mSelectActivityRequestCode);
    }

    /**
     * Opens the invitation inbox, using the same connect-and-retry pattern as invite. A chosen
     * invitation comes back through onActivityResult and is accepted there.
     */
    public final void openInvitationInbox() {
        LogX.d(TAG, "openInvitationInbox");
        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "openInvitationInbox: not connected, waiting for connect");
            mApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle pIgnored) {
                    LogX.d(TAG, "openInvitationInbox.onConnected: retrying");
                    mApiClient.unregisterConnectionCallbacks(this);
                    openInvitationInbox();
                }
                @Override
                public void onConnectionSuspended(int pIgnored) { /* do nothing */ }
            });
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
            return;
        }

        final Intent i = Games.Invitations.getInvitationInboxIntent(mApiClient);  // NOTE: requires connection
        mActivity.startActivityForResult(i, mInvitationInboxActivityRequestCode);
    }

    /**
     * Joins the room of the given invitation, with this object as room, status and message
     * listener. Three paths reach it: the Runnable given to the listener, onConnected when the
     * connection hint carries an invitation, and the inbox result.
     */
    private void acceptInvitation(final String pInvitationId) {
        LogX.d(TAG, "acceptInvitation");
        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "acceptInvitation: not connected, waiting for connect");
            mApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle pIgnored) {
                    LogX.d(TAG, "acceptInvitation.onConnected: retrying");
                    mApiClient.unregisterConnectionCallbacks(this);
                    acceptInvitation(pInvitationId);
                }
                @Override
                public void onConnectionSuspended(int pIgnored) { /* do nothing */ }
            });
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
            return;
        }

        // The invitation id decides the room, so no variant or auto-match criteria are set on this
        // path. The outcome arrives in onJoinedRoom.
        final RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
                .setRoomStatusUpdateListener(this)
                .setMessageReceivedListener(this)
                .setInvitationIdToAccept(pInvitationId);
        // Cleared before joining so this new game can be started, even if an earlier room already
        // started one.
        mCalledOnGameStarted = false;
        Games.RealTimeMultiplayer.join(mApiClient, roomConfigBuilder.build());  // NOTE: requires connection
        // The screen stays on until the join fails, the room is left or disconnected, the waiting
        // room is cancelled or onStop runs.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Creates a room that invites pPlayerIds and may auto-match extra players; the outcome arrives
     * in onRoomCreated. Criteria are added only when pMinAutoMatchPlayers is above 0, so a
     * selection result with only named invitees, which gives 0 and 0, adds none. A null or empty
     * id list invites nobody.
     */
    public final void createGame(final ArrayList<String> pPlayerIds, final int pMinAutoMatchPlayers, final int pMaxAutoMatchPlayers) {
        LogX.d(TAG, "createGame");
        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "createGame: not connected, waiting for connect");
            mApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle pIgnored) {
                    LogX.d(TAG, "createGame.onConnected: retrying");
                    mApiClient.unregisterConnectionCallbacks(this);
                    createGame(pPlayerIds, pMinAutoMatchPlayers, pMaxAutoMatchPlayers);
                }
                @Override
                public void onConnectionSuspended(int pIgnored) { /* do nothing */ }
            });
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
            return;
        }

        final RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
                .setRoomStatusUpdateListener(this)
                .setMessageReceivedListener(this)
                .setVariant(mVariant);
        if (pMinAutoMatchPlayers > 0) {
            roomConfigBuilder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(pMinAutoMatchPlayers, pMaxAutoMatchPlayers, 0L));
        }
        if (pPlayerIds != null && !pPlayerIds.isEmpty()) {
            roomConfigBuilder.addPlayersToInvite(pPlayerIds);
        }
        mCalledOnGameStarted = false;
        Games.RealTimeMultiplayer.create(mApiClient, roomConfigBuilder.build());  // NOTE: requires connection
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Saves mWaitStartTime under a TAG-prefixed key, so the wait delay can still be measured if
     * the activity is recreated while the waiting room is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        pOutState.putLong(TAG + ".mWaitStartTime", mWaitStartTime);
    }

    /**
     * Reads the start time back; getLong yields 0 when the key is missing.
     */
    @Override
    public void onRestoreInstanceState(Bundle pInState) {
        super.onRestoreInstanceState(pInState);
        mWaitStartTime = pInState.getLong(TAG + ".mWaitStartTime");
    }


    // RoomUpdateListener



    @Override
    public final void onRoomCreated(int pStatus, Room pRoom) {
        // Result of createGame. On success the room and its id are stored and the waiting room is
        // opened. On failure the keep-screen-on flag is cleared and the error counted; unless the
        // game already ended, the listener then gets ERROR_UNKNOWN.
        LogX.d(TAG, "onRoomCreated: status=" + GamesStatusCodes.getStatusString(pStatus));
        if (pStatus == GamesStatusCodes.STATUS_OK) {
            LogX.d(TAG, "onRoomCreated: roomId='" + pRoom.getRoomId() + "'");
            LogX.d(TAG, "onRoomCreated: creationTimestamp=" + pRoom.getCreationTimestamp());
            LogX.d(TAG, "onRoomCreated: creatorId='" + pRoom.getCreatorId() + "'");
            LogX.d(TAG, "onRoomCreated: description='" + pRoom.getDescription() + "'");
            LogX.d(TAG, "onRoomCreated: |p|=" + pRoom.getParticipantIds().size());
        }

        if (pStatus != GamesStatusCodes.STATUS_OK) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AnalyticsLib.trackCount(ANALYTICS.ERROR_ON_ROOM_CREATED);
            if (mMultiplayerListener != null && !mCalledOnGameEnded) {
                mCalledOnGameEnded = true;
                mMultiplayerListener.onGameEnded(STATUS.ERROR_UNKNOWN);
                AnalyticsLib.trackAverage(ANALYTICS.EXIT_SUCCESS_PCT, 0);
            }
        } else {
            mRoom = pRoom;
            mRoomId = mRoom.getRoomId();
            // mRoom must be set first, because gotoWaitingRoom passes it to the waiting room
            // intent.
            gotoWaitingRoom();
        }
    }

    /**
     * Result of acceptInvitation, handled exactly like onRoomCreated but counted under its own
     * error name.
     */
    @Override
    public final void onJoinedRoom(int pStatus, Room pRoom) {
        LogX.d(TAG, "onJoinedRoom: status=" + GamesStatusCodes.getStatusString(pStatus));
        if (pStatus == GamesStatusCodes.STATUS_OK) {
            LogX.d(TAG, "onJoinedRoom: roomId='" + pRoom.getRoomId() + "'");
            LogX.d(TAG, "onJoinedRoom: creationTimestamp=" + pRoom.getCreationTimestamp());
            LogX.d(TAG, "onJoinedRoom: creatorId='" + pRoom.getCreatorId() + "'");
            LogX.d(TAG, "onJoinedRoom: description='" + pRoom.getDescription() + "'");
            LogX.d(TAG, "onJoinedRoom: |p|=" + pRoom.getParticipantIds().size());
        }

        if (pStatus != GamesStatusCodes.STATUS_OK) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AnalyticsLib.trackCount(ANALYTICS.ERROR_ON_JOINED_ROOM);
            if (mMultiplayerListener != null && !mCalledOnGameEnded) {
                mCalledOnGameEnded = true;
                mMultiplayerListener.onGameEnded(STATUS.ERROR_UNKNOWN);
                AnalyticsLib.trackAverage(ANALYTICS.EXIT_SUCCESS_PCT, 0);
            }
        } else {
            mRoom = pRoom;
            mRoomId = mRoom.getRoomId();
            gotoWaitingRoom();
        }
    }

    /**
     * Follows a Games.RealTimeMultiplayer.leave call made by leaveGame, onStop or a cancelled
     * waiting room. It reports STATUS.OK only if no end was reported before. After a cancelled
     * waiting room the flag is already set, so the listener keeps ERROR_CANCELED.
     */
    @Override
    public final void onLeftRoom(int pStatus, String pRoomId) {
        LogX.d(TAG, "onLeftRoom: status=" + GamesStatusCodes.getStatusString(pStatus));
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mMultiplayerListener != null && !mCalledOnGameEnded) {
            mCalledOnGameEnded = true;
            mMultiplayerListener.onGameEnded(STATUS.OK);
            AnalyticsLib.trackAverage(ANALYTICS.EXIT_SUCCESS_PCT, 100);
        }
    }

    /**
     * On success, maps the signed-in player's id to this room's participant id, which
     * getDeterministicPeer needs. On failure it ends the game with ERROR_UNKNOWN, unless an end
     * was already reported.
     */
    @Override
    public final void onRoomConnected(int pStatus, Room pRoom) {
        LogX.d(TAG, "onRoomConnected: status=" + GamesStatusCodes.getStatusString(pStatus));

        if (pStatus != GamesStatusCodes.STATUS_OK) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AnalyticsLib.trackCount(ANALYTICS.ERROR_ON_ROOM_CONNECTED);
            if (mMultiplayerListener != null && !mCalledOnGameEnded) {
                mCalledOnGameEnded = true;
                mMultiplayerListener.onGameEnded(STATUS.ERROR_UNKNOWN);
                AnalyticsLib.trackAverage(ANALYTICS.EXIT_SUCCESS_PCT, 0);
            }
        } else {
            mMyParticipantId = pRoom.getParticipantId(Games.Players.getCurrentPlayerId(mApiClient));

            if (mMyParticipantId == null) { throw new IllegalStateException(); }  // this should *never* happen
            LogX.d(TAG, "onRoomConnected: myParticipantId='" + mMyParticipantId + "'");
        }
    }

    @Override
    public final void onRoomConnecting(Room pRoom) {
        LogX.d(TAG, "onRoomConnecting");
    }

    @Override
    public final void onRoomAutoMatching(Room pRoom) {
        LogX.d(TAG, "onRoomAutoMatching");
    }


    // RoomStatusUpdateListener



    @Override
    public final void onPeerInvitedToRoom(Room pRoom, List<String> pPeerParticipantIds) {
        LogX.d(TAG, "onPeerInvitedToRoom");
    }

    @Override
    public final void onPeerDeclined(Room pRoom, List<String> pPeerParticipantIds) {
        LogX.d(TAG, "onPeerDeclined");
    }

    @Override
    public final void onPeerJoined(Room pRoom, List<String> pPeerParticipantIds) {
        LogX.d(TAG, "onPeerJoined");
    }

    @Override
    public final void onPeerLeft(Room pRoom, List<String> pPeerParticipantIds) {
        LogX.d(TAG, "onPeerLeft");
    }

    @Override
    public final void onConnectedToRoom(Room pRoom) {
        LogX.d(TAG, "onConnectedToRoom");
    }

    /**
     * Clears the room and its id so send and broadcast return false from now on. It then reports
     * STATUS.OK, unless an end was already reported.
     */
    @Override
    public final void onDisconnectedFromRoom(Room pRoom) {
        LogX.d(TAG, "onDisconnectedFromRoom");
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRoom = null;
        mRoomId = null;
        if (mMultiplayerListener != null && !mCalledOnGameEnded) {
            mCalledOnGameEnded = true;
            mMultiplayerListener.onGameEnded(STATUS.OK);
            AnalyticsLib.trackAverage(ANALYTICS.EXIT_SUCCESS_PCT, 100);
        }
    }

    /**
     * Merges newly connected peers into the list and tells the listener. It shares its lock with
     * the disconnect handler, message receipt, send and broadcast.
     */
    @Override
    public final synchronized void onPeersConnected(Room pRoom, List<String> pPeerParticipantIds) {
        LogX.d(TAG, "onPeersConnected: |p|=" + pPeerParticipantIds.size());

        // The newly connected ids are added to the list, each id once.
        mPeerParticipantIds.removeAll(pPeerParticipantIds);
        // Removing before adding moves any repeated id to the end: with [a, b] and incoming [b,
        // c], removeAll leaves [a] and addAll gives [a, b, c].
        mPeerParticipantIds.addAll(pPeerParticipantIds);

        // start debugging, logging
        for (int i = 0; i < mPeerParticipantIds.size(); i++) {
            final String peerParticipantId = mPeerParticipantIds.get(i);
            // Logs every peer in the list, not only the new ones.
            final String peerName = pRoom.getParticipant(peerParticipantId).getDisplayName();
            LogX.d(TAG, "onPeersConnected: peer " + i + " participantId='" + peerParticipantId + "' displayName='" + peerName + "'");
        }
        // end debugging, logging

        if (mMultiplayerListener != null) {
            // The listener receives the read-only live view, not a snapshot.
            mMultiplayerListener.onPeersChanged(mImmutablePeerParticipantIds);
        }

        // With mMinPlayersToStart at Integer.MAX_VALUE, no realistic peer count meets this check,
        // so the start is signalled from the waiting room result instead.
        if (!mCalledOnGameStarted && mPeerParticipantIds.size() >= mMinPlayersToStart) {
            LogX.d(TAG, "onPeersConnected: calling onGameStarted");
            mCalledOnGameStarted = true;
            if (mMultiplayerListener != null) {
                mMultiplayerListener.onGameStarted();
            }
        }
    }

    /**
     * Removes the peers that left and passes the updated view to the listener; ids not in the list
     * are ignored.
     */
    @Override
    public final synchronized void onPeersDisconnected(Room pRoom, List<String> pPeerParticipantIds) {
        LogX.d(TAG, "onPeersDisconnected: |p|=" + pPeerParticipantIds.size());

        mPeerParticipantIds.removeAll(pPeerParticipantIds);
        if (mMultiplayerListener != null) {
            mMultiplayerListener.onPeersChanged(mImmutablePeerParticipantIds);
        }

        // don't touch mCalledOnGameStarted; this is supposed to be a one-time-only call, not contingent on peers
    }

    @Override
    public final void onP2PConnected(String pPeerParticipantId) {
        LogX.d(TAG, "onP2PConnected");
    }

    @Override
    public final void onP2PDisconnected(String pPeerParticipantId) {
        LogX.d(TAG, "onP2PDisconnected");
    }


    // OnInvitationReceivedListener



    @Override
    public final void onInvitationReceived(Invitation pInvitation) {
        // Handles invitations that arrive while connected; the listener gets a Runnable bound to
        // this invitation's id.
        LogX.d(TAG, "onInvitationReceived");

        // the listener decides when (and whether) to accept the invitation
        final String invitationId = pInvitation.getInvitationId();
        mMultiplayerListener.onInvitationReceived(new Runnable() {
            @Override
            public void run() {
                acceptInvitation(invitationId);
            }
        });
    }

    @Override
    public final void onInvitationRemoved(String pInvitationId) {
        LogX.d(TAG, "onInvitationRemoved");
    }


    // ConnectionCallbacks



    @Override
    public final void onConnected(Bundle pConnectionHint) {
        // Runs on each connect, including those started by the retry paths. It registers the
        // invitation listener again. Any invitation carried in the connection hint under
        // Multiplayer.EXTRA_INVITATION is accepted at once.
        LogX.d(TAG, "onConnected");

        Games.Invitations.registerInvitationListener(mApiClient, this);

        if (pConnectionHint != null) {
            final Invitation invitation = pConnectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
            if (invitation != null) {
                acceptInvitation(invitation.getInvitationId());
            }
        }
    }

    @Override
    public final void onConnectionSuspended(int pCause) {
        LogX.d(TAG, "onConnectionSuspended");
    }


    // everything else



    @Override
    public final void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        // The three request codes are checked in separate if statements, each on its own code.
        super.onActivityResult(pRequestCode, pResultCode, pData);

        // Select screen: RESULT_OK yields the invitee ids and auto-match bounds, and each bound
        // defaults to 0 when absent. Any other result ends the game with ERROR_CANCELED.
        if (pRequestCode == mSelectActivityRequestCode) {
            if (pResultCode == Activity.RESULT_OK) {
                LogX.d(TAG, "onActivityResult: select ok");

                // get the invitee list
                final ArrayList<String> invitees = pData.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

                // get the automatch criteria
                final int minAutoMatchPlayers = pData.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                final int maxAutoMatchPlayers = pData.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

                createGame(invitees, minAutoMatchPlayers, maxAutoMatchPlayers);
            } else {
                LogX.d(TAG, "onActivityResult: select canceled");
                if (mMultiplayerListener != null && !mCalledOnGameEnded) {
                    mCalledOnGameEnded = true;
                    mMultiplayerListener.onGameEnded(STATUS.ERROR_CANCELED);
                }
            }
        }

        // Waiting room: RESULT_OK records a successful wait and its delay, then starts the game
        // unless it was already started. Any other result records a failed wait and leaves the
        // room if its id is known and the client is connected. It then ends the game with
        // ERROR_CANCELED.
        if (pRequestCode == mWaitingActivityRequestCode) {
            if (pResultCode == Activity.RESULT_OK) {
                LogX.d(TAG, "onActivityResult: waiting ok");
                AnalyticsLib.trackAverage(ANALYTICS.WAIT_SUCCESS_PCT, 100);
                // Example: opened at uptime 120000 ms and accepted at 135500 ms gives a delay
                // sample of 15500.
                AnalyticsLib.trackAverage(ANALYTICS.WAIT_SUCCESS_DELAY, SystemClock.uptimeMillis() - mWaitStartTime);
                if (!mCalledOnGameStarted) {
                    LogX.d(TAG, "onActivityResult: calling onGameStarted");
                    mCalledOnGameStarted = true;
                    mMultiplayerListener.onGameStarted();
                }
            } else {
                LogX.d(TAG, "onActivityResult: waiting cancelled");
                AnalyticsLib.trackAverage(ANALYTICS.WAIT_SUCCESS_PCT, 0);
                if (mRoomId != null && mApiClient.isConnected()) {
                    Games.RealTimeMultiplayer.leave(mApiClient, this, mRoomId);
                }
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Setting the flag here, right after the leave request, stops the onLeftRoom that
                // follows from reporting STATUS.OK over this outcome.
                if (mMultiplayerListener != null && !mCalledOnGameEnded) {
                    mCalledOnGameEnded = true;
                    mMultiplayerListener.onGameEnded(STATUS.ERROR_CANCELED);
                }
            }
        }

        // Inbox: RESULT_OK accepts the chosen invitation if the result carries one. Any other
        // result ends the game with ERROR_CANCELED.
        if (pRequestCode == mInvitationInboxActivityRequestCode) {
            if (pResultCode == Activity.RESULT_OK) {
                LogX.d(TAG, "onActivityResult: invitation inbox ok");
                final Bundle extras = pData.getExtras();
                final Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
                if (invitation != null) {
                    acceptInvitation(invitation.getInvitationId());
                }
            } else {
                LogX.d(TAG, "onActivityResult: invitation inbox canceled");
                if (mMultiplayerListener != null && !mCalledOnGameEnded) {
                    mCalledOnGameEnded = true;
                    mMultiplayerListener.onGameEnded(STATUS.ERROR_CANCELED);
                }
            }
        }
    }

    /**
     * The room is left on every onStop while connected, and onLeftRoom then reports the end. The
     * keep-screen-on flag is cleared either way.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (mRoomId != null && mApiClient.isConnected()) {
            Games.RealTimeMultiplayer.leave(mApiClient, this, mRoomId);
        }
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Passes each payload and its sender straight to the listener, under the same lock as the peer
     * handlers, send and broadcast.
     */
    @Override
    public final synchronized void onRealTimeMessageReceived(RealTimeMessage pRealTimeMessage) {
        final String senderParticipantId = pRealTimeMessage.getSenderParticipantId();
        final byte[] message = pRealTimeMessage.getMessageData();
        mMultiplayerListener.onMessage(senderParticipantId, message);
    }

    /**
     * Sends pMessage unreliably to all other participants of the current room. It returns false
     * without sending when the client is disconnected or no room id is known. A null message
     * throws before either check.
     */
    public final synchronized boolean broadcast(byte[] pMessage) {
        if (pMessage == null) { throw new IllegalArgumentException(); }
        if (!mApiClient.isConnected()) {
            LogX.w(TAG, "broadcast: not connected");
            return false;
        }
        if (mRoomId == null) {
            LogX.w(TAG, "broadcast: not in a room");
            return false;
        }
        Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(mApiClient, pMessage, mRoomId);
        return true;
    }

    /**
     * Has the same null checks and false returns as broadcast. The reliable send passes no
     * callback, so delivery is not reported back to this class.
     */
    public final synchronized boolean send(String pRecipientParticipantId, byte[] pMessage, boolean pReliable) {
        if (pRecipientParticipantId == null || pMessage == null) { throw new IllegalArgumentException(); }
        if (!mApiClient.isConnected()) {
            LogX.w(TAG, "send: not connected");
            return false;
        }
        if (mRoomId == null) {
            LogX.w(TAG, "send: not in a room");
            return false;
        }
        if (pReliable) {
            Games.RealTimeMultiplayer.sendReliableMessage(mApiClient, null, pMessage, mRoomId, pRecipientParticipantId);
        } else {
            Games.RealTimeMultiplayer.sendUnreliableMessage(mApiClient, pMessage, mRoomId, pRecipientParticipantId);
        }
        return true;
    }

    /** Start a waiting room. */
    private void gotoWaitingRoom() {
        // Reached after a successful create or join, and retries after connecting in the same way
        // as invite. The start time is taken just before the screen opens, so WAIT_SUCCESS_DELAY
        // covers only time spent in the waiting room.
        LogX.d(TAG, "gotoWaitingRoom");

        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "gotoWaitingRoom: not connected, waiting for connect");
            mApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle pIgnored) {
                    LogX.d(TAG, "gotoWaitingRoom.onConnected: trying again");
                    mApiClient.unregisterConnectionCallbacks(this);
                    gotoWaitingRoom();
                }
                @Override
                public void onConnectionSuspended(int pIgnored) { /* do nothing */ }
            });
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
            return;
        }

        mWaitStartTime = SystemClock.uptimeMillis();

        // get waiting room intent
        final Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mApiClient, mRoom, mMinPlayersToStart);  // NOTE: requires connection
        // The result comes back to onActivityResult under mWaitingActivityRequestCode.
        mActivity.startActivityForResult(i, mWaitingActivityRequestCode);
    }

    /**
     * With a known room and a connected client, it asks to leave and lets onLeftRoom report
     * STATUS.OK; otherwise it reports STATUS.OK at once. Either way the listener hears of the end
     * only if it has not already.
     */
    public final void leaveGame() {
        LogX.d(TAG, "leaveGame");
        if (mRoomId != null && mApiClient.isConnected()) {
            Games.RealTimeMultiplayer.leave(mApiClient, this, mRoomId);
        } else if (mMultiplayerListener != null && !mCalledOnGameEnded) {
            mCalledOnGameEnded = true;
            mMultiplayerListener.onGameEnded(STATUS.OK);
            AnalyticsLib.trackAverage(ANALYTICS.EXIT_SUCCESS_PCT, 100);
        }
    }

    /**
     * Return the "smallest" participant id, by arbitrary lexicographic ordering on participant ids.
     * Useful when you want the same room participant to determinstically make the same choice.
     */
    public final String getDeterministicPeer() {
        // Throws until onRoomConnected has set this player's participant id.
        if (mMyParticipantId == null) { throw new IllegalStateException(); }

        // Starts from this player's own id, so the result can be this player. With own id "p_2"
        // and peers "p_10" and "p_3" the result is "p_10", since compareTo compares character by
        // character and '1' sorts before '2'. Participants that see the same set of ids get the
        // same answer.
        String choice = mMyParticipantId;
        for (int i = 0; i < mPeerParticipantIds.size(); i++) {
            final String current = mPeerParticipantIds.get(i);
            if (current.compareTo(choice) < 0) {
                choice = current;
            }
        }
        LogX.d(TAG, "getDeterministicPeer: |p|+1=" + (mPeerParticipantIds.size() + 1) + " choice='" + choice + "'");
        return choice;
    }
}

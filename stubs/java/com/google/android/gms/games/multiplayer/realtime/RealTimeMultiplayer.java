// Stand-in for Play Games' real-time multiplayer (a game's server cannot be had here): rooms kept
// in memory in this process. Creating a room seats the signed-in player, the invited players and
// any auto-matched ones; accepting an invitation seats the signed-in player with the inviter.
// Everyone else joins at once, each peer's connection reported in its own callback. Callbacks
// come on the main looper; messages are kept per room.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayer {
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_MIN_PARTICIPANTS = "min_participants";

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Invitation> mInvitations = new HashMap<>();
    private final Map<String, List<RealTimeMessage>> mMessages = new HashMap<>();
    private int mNextRoom = 1;

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        client.checkConnectedPlayer();
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers)
                .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers)
                .putExtra("allow_automatch", allowAutomatch);
    }

    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        client.checkConnectedPlayer();
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
                .putExtra(EXTRA_ROOM_ID, room.getRoomId())
                .putExtra(EXTRA_MIN_PARTICIPANTS, minParticipantsToStart);
    }

    public synchronized void addInvitation(Invitation invitation) {
        mInvitations.put(invitation.getInvitationId(), invitation);
    }

    public void create(GoogleApiClient client, RoomConfig config) {
        String me = client.checkConnectedPlayer();
        List<String> players = new ArrayList<>();
        players.add(me);
        players.addAll(config.mInvitedPlayerIds);
        int autoMatched = config.mAutoMatchCriteria == null ? 0
                : config.mAutoMatchCriteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
        for (int i = 1; i <= autoMatched; i++) {
            players.add("auto-" + i);
        }
        open(config, me, me, players, false);
    }

    public void join(GoogleApiClient client, RoomConfig config) {
        String me = client.checkConnectedPlayer();
        Invitation invitation;
        synchronized (this) {
            invitation = mInvitations.remove(config.mInvitationId);
        }
        if (invitation == null) {
            post(config, true, GamesStatusCodes.STATUS_INTERNAL_ERROR, null);
            return;
        }
        List<String> players = new ArrayList<>();
        players.add(invitation.getInviterPlayerId());
        players.add(me);
        open(config, me, invitation.getInviterPlayerId(), players, true);
    }

    private void open(final RoomConfig config, String me, String creator, List<String> players, boolean joined) {
        List<Participant> participants = new ArrayList<>();
        for (String player : players) {
            participants.add(new Participant("p-" + player, new Player(player)));
        }
        final Room room;
        synchronized (this) {
            room = new Room("room-" + mNextRoom++, "p-" + creator, config.mVariant, participants);
            mMessages.put(room.getRoomId(), new ArrayList<RealTimeMessage>());
        }
        final List<String> peers = room.getParticipantIds();
        peers.remove("p-" + me);
        post(config, joined, GamesStatusCodes.STATUS_OK, room);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                config.mRoomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                if (config.mRoomStatusUpdateListener != null) {
                    config.mRoomStatusUpdateListener.onConnectedToRoom(room);
                    for (String peer : peers) {
                        config.mRoomStatusUpdateListener.onPeersConnected(room, Collections.singletonList(peer));
                    }
                }
            }
        });
    }

    private void post(final RoomConfig config, final boolean joined, final int statusCode, final Room room) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (joined) {
                    config.mRoomUpdateListener.onJoinedRoom(statusCode, room);
                } else {
                    config.mRoomUpdateListener.onRoomCreated(statusCode, room);
                }
            }
        });
    }

    public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        client.checkConnectedPlayer();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
    }

    /**
     * The callback is never called in this stub, whereas Play Games reports each reliable
     * message's delivery status through it. The token returned here is the message's position in
     * its room, counting from 1.
     */
    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
            String roomId, String recipientParticipantId) {
        return keep(client, roomId, recipientParticipantId, messageData, true);
    }

    public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
        return keep(client, roomId, recipientParticipantId, messageData, false);
    }

    public int sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
        return keep(client, roomId, null, messageData, false);
    }

    /**
     * Messages are only stored in this stub, and no RealTimeMessageReceivedListener is ever
     * called. Play Games delivers each message to its recipient, or to every other participant
     * when no recipient is named. An unknown room gives -1.
     */
    private synchronized int keep(GoogleApiClient client, String roomId, String recipient, byte[] data, boolean reliable) {
        String me = client.checkConnectedPlayer();
        List<RealTimeMessage> messages = mMessages.get(roomId);
        if (messages == null) {
            return -1;
        }
        messages.add(new RealTimeMessage("p-" + me, recipient, data, reliable));
        return messages.size();
    }

    /** The messages sent in a room, in order. */
    public synchronized List<RealTimeMessage> getMessages(String roomId) {
        return new ArrayList<>(mMessages.get(roomId));
    }
}

// Stand-in for a Play Games real-time room (Play Games cannot be had here): its creator, when it
// was made, and its participants in joining order.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public final class Room {
    private final String mRoomId;
    private final String mCreatorId;
    private final long mCreationTimestamp;
    private final int mVariant;
    private final List<Participant> mParticipants;

    Room(String roomId, String creatorId, int variant, List<Participant> participants) {
        mRoomId = roomId;
        mCreatorId = creatorId;
        mCreationTimestamp = System.currentTimeMillis();
        mVariant = variant;
        mParticipants = participants;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public long getCreationTimestamp() {
        return mCreationTimestamp;
    }

    public String getDescription() {
        return "room " + mRoomId + " variant " + mVariant + " of " + mParticipants.size();
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : mParticipants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    /** Throws IllegalStateException for an id that is not in this room. */
    public Participant getParticipant(String participantId) {
        for (Participant participant : mParticipants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        throw new IllegalStateException("no participant " + participantId);
    }

    /** null when the player is not in this room. */
    public String getParticipantId(String playerId) {
        for (Participant participant : mParticipants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }
}

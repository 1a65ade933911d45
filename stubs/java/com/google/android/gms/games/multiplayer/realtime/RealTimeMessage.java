// Stand-in for a Play Games real-time message (Play Games cannot be had here): sender,
// recipient (null for everyone else), bytes and whether it was sent reliably.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final String mSenderParticipantId;
    private final String mRecipientParticipantId;
    private final byte[] mMessageData;
    private final boolean mReliable;

    public RealTimeMessage(String senderParticipantId, String recipientParticipantId, byte[] messageData, boolean reliable) {
        mSenderParticipantId = senderParticipantId;
        mRecipientParticipantId = recipientParticipantId;
        mMessageData = messageData.clone();
        mReliable = reliable;
    }

    public String getSenderParticipantId() {
        return mSenderParticipantId;
    }

    public String getRecipientParticipantId() {
        return mRecipientParticipantId;
    }

    public byte[] getMessageData() {
        return mMessageData.clone();
    }

    public boolean isReliable() {
        return mReliable;
    }
}

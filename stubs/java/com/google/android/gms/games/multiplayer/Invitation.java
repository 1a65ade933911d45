// Stand-in for a Play Games invitation (Play Games cannot be had here): who invited, to which
// room. Parcelable, since it travels in bundles and intents.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public final class Invitation implements Parcelable {
    private final String mInvitationId;
    private final String mInviterPlayerId;

    public Invitation(String invitationId, String inviterPlayerId) {
        mInvitationId = invitationId;
        mInviterPlayerId = inviterPlayerId;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public String getInviterPlayerId() {
        return mInviterPlayerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mInvitationId);
        out.writeString(mInviterPlayerId);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in.readString(), in.readString());
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}

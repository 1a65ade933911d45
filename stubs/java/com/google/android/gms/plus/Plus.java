// Stand-in for the Plus sign-in API (a sign-in service cannot be had here): revoking access
// disconnects the client and reports success.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Plus {
    public static final Account AccountApi = new Account();

    public static final class Account {
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<>(new Status(0, "access revoked"));
        }
    }
}

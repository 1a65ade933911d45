// Stand-in for Play Games' status codes (Play Games cannot be had here).
package com.google.android.gms.games;

/**
 * Only four status codes exist in this stub, where Play Games defines many more.
 */
public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INTERNAL_ERROR = 1;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    public static String getStatusString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK:
                return "STATUS_OK";
            case STATUS_INTERNAL_ERROR:
                return "STATUS_INTERNAL_ERROR";
            case STATUS_SNAPSHOT_NOT_FOUND:
                return "STATUS_SNAPSHOT_NOT_FOUND";
            case STATUS_SNAPSHOT_CONFLICT:
                return "STATUS_SNAPSHOT_CONFLICT";
            default:
                return "unknown status " + statusCode;
        }
    }
}

/*
 * Stand-in for Google Play Games services (play-services-games): the status codes that the
 * stand-in answers with.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {

    public static final int STATUS_OK = 0;

    /** No network connection and no cached data to answer from. */
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;

    private GamesStatusCodes() {
    }
}

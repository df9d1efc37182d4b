/*
 * Stand-in for Google Play Games services (play-services-games), which no reachable registry
 * serves. It keeps the library's names on top of the real play-services-base types; the player's
 * achievements live in memory in Games.Achievements. No sign-in and no connection to Google.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {

    private static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<GamesClient>();

    /** The Games API, to add to a GoogleApiClient.Builder. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Games.API", new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>() {
        @Override
        public GamesClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
            return new GamesClient(context, looper, settings, connectionCallbacks, connectionFailedListener);
        }
    }, CLIENT_KEY);

    /** The achievements client. */
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    /** The client that the GoogleApiClient holds for the Games API; it binds no service. */
    static final class GamesClient extends GmsClient<IInterface> {

        GamesClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener connectionFailedListener) {
            super(context, looper, 1, settings, connectionCallbacks, connectionFailedListener);
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return binder.queryLocalInterface(getServiceDescriptor());
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.games.stub.IGamesService";
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.games.stub.START";
        }
    }
}

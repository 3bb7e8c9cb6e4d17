package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Services' GoogleApiClient, an outside SDK not served by any registry.
 * There is no sign-in service: connect() fails, through onConnectionFailed with a result that has
 * no resolution, unless a test has set signedInPlayerForTests, in which case it connects as that
 * player. As in the SDK, the outcome is reported later on the main thread.
 */
public class GoogleApiClient {
    /** Set only by tests: the player that connect() signs in; null makes connect() fail. */
    public static Player signedInPlayerForTests = null;

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting = false;
    private Player player = null;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        if (connecting || player != null) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;    // disconnected before the outcome arrived
                }
                connecting = false;
                player = signedInPlayerForTests;
                if (player != null) {
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_FAILED);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        player = null;
    }

    public boolean isConnected() {
        return player != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Throws IllegalStateException, as the SDK's Games calls do, when the client is not connected. */
    public void checkConnected() {
        if (player == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public Player getSignedInPlayer() {
        checkConnected();
        return player;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        // The stand-in serves only the Games calls and shows no popups, so the API, scope and
        // popup gravity are accepted without changing anything.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setGravityForPopups(int gravity) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

/*
 * Stand-in for Google Play services, which no reachable registry serves. It signs nobody in and
 * stores nothing: connect() reports onConnected when the device holds a Google account (type
 * "com.google"), else onConnectionFailed with a sign-in-required result whose resolution opens
 * the system's add-account screen. Callbacks arrive on the main thread, after connect() returns.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasAccount = AccountManager.get(builder.context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).length > 0;
                if (hasAccount) {
                    connected = true;
                    for (ConnectionCallbacks callback : builder.callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    addAccount.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { GOOGLE_ACCOUNT_TYPE });
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount);
                    for (OnConnectionFailedListener listener : builder.failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        // a connect() whose answer has not arrived yet ends here too
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}

/*
 * Receives broadcasts and only logs each arrival under the "daemon" tag, without reading the
 * intent or context.
 */
package com.renrifen.daqingapp.daemonprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class DaemonReceiver extends BroadcastReceiver {

    private static final String TAG = "daemon";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: ");
    }
}

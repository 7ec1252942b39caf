/*
 * Starts the pedometer service whenever a broadcast it is registered for arrives, logging the
 * action first.
 */
package com.renrifen.daqingapp.common.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PedometerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("log","onReceive: "+intent.getAction());
        Pedometer.start(context);
    }
}

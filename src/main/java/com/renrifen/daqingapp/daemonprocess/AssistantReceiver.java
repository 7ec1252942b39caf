/*
 * Receives broadcasts and takes no action on them; onReceive returns at once.
 */
package com.renrifen.daqingapp.daemonprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AssistantReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}

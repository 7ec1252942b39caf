/*
 * Stand-in for Pgyer's crash-report SDK, which no registry we reach serves. The report service
 * itself can't be had, so each report is recorded in the Android log instead.
 */
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {
    private static final String TAG = "PgyCrashManager";

    public static void reportCaughtException(Context context, Exception e) {
        Log.e(TAG, "reportCaughtException", e);
    }
}

/*
 * Runs submitted tasks one at a time, in submission order, on one shared background thread created
 * when the class loads.
 */
package com.renrifen.daqingapp.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private static ExecutorService executor;

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    public static void execute(Runnable r){
        executor.execute(r);
    }
}

package com.renrifen.daqingapp;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.renrifen.daqingapp.common.CommonPackage;
import com.renrifen.daqingapp.common.step.Pedometer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does React Native's part in the tests: makes the modules through CommonPackage, as the bridge
 * does, and collects what a Callback or a Promise gets.
 */
public final class TestBridge {

    public static NativeModule module(String name) {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        for (NativeModule module : new CommonPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** A new process has no Pedometer: clears the one that an earlier test left in the static. */
    public static void clearPedometer() throws Exception {
        java.lang.reflect.Field self = Pedometer.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
    }

    /** What JavaScript gets back: the first argument of a callback, a promise's value or its rejection. */
    public static final class Result implements Callback, Promise {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile Object value;
        public volatile boolean rejected;

        @Override
        public void invoke(Object... args) {
            value = args[0];
            done.countDown();
        }

        @Override
        public void resolve(Object value) {
            invoke(value);
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            rejected = true;
            invoke(message);
        }

        @Override public void reject(String code, String message) { reject(code, message, null); }
        @Override public void reject(String code, Throwable e) { reject(code, e.getMessage(), e); }
        @Override public void reject(String message) { reject(null, message, null); }
        @Override public void reject(Throwable e) { reject(null, e.getMessage(), e); }

        public boolean called() {
            return done.getCount() == 0;
        }

        public Object await() throws InterruptedException {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("never called back");
            }
            return value;
        }
    }
}

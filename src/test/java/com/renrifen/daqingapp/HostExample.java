/*
 * Drives the app's native side end to end and prints what each call hands back instead of
 * asserting it, so a person reads the output. The boot broadcast is delivered by idling the main
 * looper. The service Intent it produced is taken from the shadow application and turned into a
 * created and started Pedometer. Only then are the modules fetched through TestBridge, and each
 * call's Result is awaited and printed in turn.
 */
package com.renrifen.daqingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.renrifen.daqingapp.common.image.ImageUtilModule;
import com.renrifen.daqingapp.common.step.Pedometer;
import com.renrifen.daqingapp.common.step.PedometerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * Does the host's part, since React Native's bridge can't run on this JVM: as Android, it boots,
 * so that PedometerReceiver starts the Pedometer service, and creates that service; as React
 * Native, it makes the modules through CommonPackage and calls each @ReactMethod once.
 * Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Blocks until the module calls back; TestBridge.Result.await gives up after 20 seconds with
     * an AssertionError. It then prints the call, a "rejected: " prefix when the promise was
     * rejected, and the value.
     */
    private static void print(String call, TestBridge.Result result) throws InterruptedException {
        Object value = result.await();
        System.out.println(call + " -> " + (result.rejected ? "rejected: " : "") + value);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Holds null if no receiver started a service, and the next line would then throw a
        // NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("BOOT_COMPLETED started " + started.getComponent().getClassName());
        // Builds the service from that exact Intent. startCommand(0, 1) passes flags 0 and start
        // id 1, as a first start by Android would.
        Robolectric.buildService(Pedometer.class, started).create().startCommand(0, 1);

        // The modules are fetched after the service runs, so the pedometer reads see a running
        // Pedometer rather than the -100 that PedometerTest expects without one.
        ImageUtilModule images = (ImageUtilModule) TestBridge.module("XPJImageUtil");
        PedometerModule pedometer = (PedometerModule) TestBridge.module("XPJPedometerUtil");

        // A tiny real bitmap, PNG-encoded and then Base64-encoded, gives saveImage data that
        // actually decodes as an image.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestBridge.Result result = new TestBridge.Result();
        images.saveImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), result);
        print("saveImage(base64)", result);
        // Each call gets a fresh Result, because a Result's latch counts down only once and a
        // reused one would hand back the previous value at once.
        images.uploadError("an error from JavaScript", result = new TestBridge.Result());
        print("uploadError", result);

        pedometer.readSteps(result = new TestBridge.Result());
        print("readSteps", result);
        pedometer.readInstance(result = new TestBridge.Result());
        print("readInstance", result);
        pedometer.readHealthyKitData("step", 1, result = new TestBridge.Result());
        print("readHealthyKitData(step, 1)", result);
        pedometer.readHealthyKitDataAndSyn(1200, "2026-01-01 08:00:00", result = new TestBridge.Result());
        print("readHealthyKitDataAndSyn(1200, 2026-01-01 08:00:00)", result);
    }
}

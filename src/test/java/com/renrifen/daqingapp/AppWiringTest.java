/*
 * Checks how the app is wired into its hosts under Robolectric. CommonPackage must yield the two
 * native modules under their JavaScript names, in order. The manifest must declare the expected
 * services and receivers in order, plus a signature-level JPush permission that the app also uses.
 * A broadcast addressed explicitly to DaemonReceiver must reach it and leave one log entry under
 * the "daemon" tag.
 */
package com.renrifen.daqingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.renrifen.daqingapp.common.CommonPackage;
import com.renrifen.daqingapp.daemonprocess.DaemonReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.PackageItemData;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppWiringTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commonPackageRegistersBothModulesByTheirNames() {
        List<String> names = new ArrayList<>();
        // A ReactApplicationContext wrapped around the Robolectric application is all the modules
        // need to be built and named here.
        for (NativeModule module : new CommonPackage().createNativeModules(new ReactApplicationContext(app))) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("XPJImageUtil", "XPJPedometerUtil"), names);
    }

    @Test
    public void theManifestDeclaresTheServicesTheReceiversAndTheJPushPermission() {
        // Reads the source manifest by a relative path, so the test must run from the module's
        // root directory. The two nulls leave the resource and asset directories unset.
        AndroidManifest manifest = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null);
        List<String> components = new ArrayList<>();
        for (PackageItemData component : manifest.getServices()) {
            components.add(component.getName());
        }
        for (PackageItemData component : manifest.getBroadcastReceivers()) {
            components.add(component.getName());
        }
        // Services come first, then receivers, each in manifest order, so reordering entries in
        // the XML breaks this equality.
        assertEquals(Arrays.asList("com.renrifen.daqingapp.common.step.Pedometer",
                "com.renrifen.daqingapp.common.step.Pedometer$InnerService",
                "com.renrifen.daqingapp.common.step.PedometerReceiver",
                "com.renrifen.daqingapp.daemonprocess.DaemonReceiver",
                "com.renrifen.daqingapp.daemonprocess.AssistantReceiver"), components);
        // Signature protection lets only apps signed with the same key hold this permission.
        assertEquals("signature", manifest.getPermissions().get(Manifest.permission.JPUSH_MESSAGE).getProtectionLevel());
        assertTrue(manifest.getUsedPermissions().contains(Manifest.permission.JPUSH_MESSAGE));

        // Android routes a broadcast for DaemonReceiver to it, which logs it.
        app.sendBroadcast(new Intent("any").setClass(app, DaemonReceiver.class));
        // sendBroadcast only queues delivery on the main looper. Idling the looper runs the
        // receiver's onReceive before the log is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("daemon").size());
    }
}

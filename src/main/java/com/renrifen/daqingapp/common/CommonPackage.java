/*
 * Hands React Native this app's native modules. createNativeModules builds a new ImageUtilModule
 * and then a new PedometerModule around the given context. The package adds no JavaScript modules
 * and no view managers.
 */
package com.renrifen.daqingapp.common;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.renrifen.daqingapp.common.image.ImageUtilModule;
import com.renrifen.daqingapp.common.step.PedometerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the native modules XPJImageUtil and XPJPedometerUtil with React Native.
 */
public class CommonPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // AppWiringTest expects the image module first and the pedometer module second, so this
        // order of adds matters.
        modules.add(new ImageUtilModule(reactContext));
        modules.add(new PedometerModule(reactContext));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // Returns an empty list because the package contributes no JavaScript-side modules.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

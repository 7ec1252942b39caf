/*
 * Bridges step data to React Native under the name XPJPedometerUtil. Each read goes through the
 * static Pedometer.getSelf, and -100 is returned when the service is not running. Counts arrive as
 * floats from StepCount and are truncated to int. StepCount adds 0.5 to today's total, so the cast
 * rounds to the nearest whole step. Distance is estimated as 0.65 times the step count.
 */
package com.renrifen.daqingapp.common.step;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.pgyersdk.crash.PgyCrashManager;

public class PedometerModule extends ReactContextBaseJavaModule {

    public PedometerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "XPJPedometerUtil";
    }

    @ReactMethod
    public void readHealthyKitData(String type, int day, Callback callback){
        if("step".equals(type)){
            int steps = getSteps(day);
            callback.invoke(steps);
        }else if("distance".equals(type)){
            int steps = getSteps(day);
            // For example, 1000 steps gives 650. A -100 or -1 sentinel is scaled too, giving -65
            // or -0.65.
            callback.invoke(0.65f*steps);
        }
    }

    @ReactMethod
    public void readHealthyKitDataAndSyn(int step,String date,Callback callback){
        getSteps(step,date,callback);
    }



    @ReactMethod
    public void readSteps(Callback callback){
        int steps = getSteps();
        callback.invoke(steps);
    }

    @ReactMethod
    public void readInstance(Callback callback){
        int steps = getSteps();
        callback.invoke(0.65f*steps);
    }


    private void getSteps(int step,String date,Callback callback){
        if(Pedometer.getSelf() == null) {
            // -100 means the service is not running, as in the other reads.
            callback.invoke(-100);
            return;
        }
        // StepCount returns -1 when the date is not the same day as the last recorded step, or
        // cannot be parsed.
        int steps = (int) Pedometer.getSelf().getSteps(step,date);
        if(steps == -1){
            // The report carries the given date plus the last step time and the last save time, to
            // help diagnose the day mismatch.
            PgyCrashManager.reportCaughtException(getReactApplicationContext(), new Exception("serverDay:"+date+","+Pedometer.getSelf().getTime()));
        }
        callback.invoke(steps);
    }



    private int getSteps(){
        float steps;
        if(Pedometer.getSelf() == null) {
            steps = -100;
        }else{
            steps = Pedometer.getSelf().getSteps();
        }
        return (int)steps;
    }

    /**
     * For day 0 this may be -1 when no step was recorded today. Other days return stored history,
     * and a day outside 0–30 throws.
     */
    private int getSteps(int day){
        float steps;
        if(Pedometer.getSelf() == null) {
            steps = -100;
        }else{
            steps = Pedometer.getSelf().getSteps(day);
        }
        return (int)steps;
    }
}

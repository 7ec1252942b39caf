/*
 * Runs a long-lived service that counts steps and keeps one shared StepCount. In onCreate it
 * stores itself in the static self field, restores today's count from storage, and picks a sensor.
 * It uses the hardware step detector when the device has one and the API level is above
 * JELLY_BEAN_MR2; otherwise it uses the accelerometer. Detector events call StepCount.countStep
 * directly. Accelerometer events go to the StepCount's own StepDetector. PedometerModule reads
 * counts through getSelf and the getSteps overloads, and a null self means the service has not
 * been created.
 */
package com.renrifen.daqingapp.common.step;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.renrifen.daqingapp.common.util.DataUtil;

public class Pedometer extends Service implements SensorEventListener {

    /**
     * Set in onCreate and read from other threads by PedometerModule, hence volatile.
     */
    private static volatile Pedometer self;
    private StepCount mStepCount;
    private SensorManager mSensorManager;

    private static final int GRAY_NOTIFY_ID = 1928;

    public static Pedometer getSelf() {
        return self;
    }

    /**
     * Both values stay 0 unless the step-detector branch runs. No sensor type is 0, so in the
     * accelerometer path the two type checks in onSensorChanged never match.
     */
    private static int STEP_COUNTER = 0;
    private static int STEP_DETECTOR = 0;

    /**
     * Only a missing instance triggers startService; once the service exists, later calls do
     * nothing.
     */
    public static void start(Context context){
        if(self==null) {
            context.startService(new Intent(context, Pedometer.class));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self=this;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mStepCount = new StepCount();
        // Restores the total saved under STEP_TODAY so a restarted service resumes today's count
        // instead of zero.
        mStepCount.setSteps(DataUtil.readFloat(this, StepCount.STEP_TODAY));


        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
            // Greater than JELLY_BEAN_MR2 means API 19 or newer, where the step sensor types can
            // be used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                STEP_COUNTER = Sensor.TYPE_STEP_COUNTER;
                STEP_DETECTOR = Sensor.TYPE_STEP_DETECTOR;
                registerDetector();
            } else {
                registerAccelerometer();
            }
        } else {
            registerAccelerometer();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both branches make the service foreground with the same id; only the newer branch also
        // starts InnerService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(GRAY_NOTIFY_ID, new Notification());
        } else {
            startForeground(GRAY_NOTIFY_ID, new Notification());
            Intent innerIntent = new Intent(this, InnerService.class);
            startService(innerIntent);
            // START_STICKY asks the system to recreate the service after it is killed.
            return Service.START_STICKY;
        }

        return Service.START_STICKY;
    }

    /**
     * Posts a foreground notification with the same id as Pedometer, then stops itself right away.
     */
    public static class InnerService extends Service {

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_NOTIFY_ID, new Notification()); // 发送空的Notification

            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregister();
    }

    public void registerDetector() {
        Sensor sensor = mSensorManager
                .getDefaultSensor(STEP_DETECTOR);
        register(sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void registerAccelerometer() {
        Sensor sensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        register(sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void unregister() {
        mSensorManager.unregisterListener(this);
    }

    private boolean register(Sensor sensor, int rateUs) {
        return mSensorManager.registerListener(this, sensor, rateUs);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Step-counter events are received but ignored.
        if (event.sensor.getType() == STEP_COUNTER) {
        }
        if (event.sensor.getType() == STEP_DETECTOR) {
            // The step detector reports the value 1.0 once per detected step.
            if (event.values[0] == 1) { // 走一步
                mStepCount.countStep();
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The StepCount's detector, not this service, interprets raw acceleration samples.
            mStepCount.getStepDetector().onSensorChanged(event);
        }
    }

    public float getSteps() {
        return mStepCount.getSteps();
    }

    public float getSteps(int day) {
        return mStepCount.getSteps(day);
    }

    public float getSteps(int step,String date) {
        return mStepCount.getSteps(step,date);
    }

    public String getTime(){
        return mStepCount.getTime();
    }

}

package com.renrifen.daqingapp.common.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.renrifen.daqingapp.TestBridge;
import com.renrifen.daqingapp.common.util.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PedometerModule module = (PedometerModule) TestBridge.module("XPJPedometerUtil");
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private Sensor sensor;
    // Sensor timestamps count nanoseconds from the device's boot.
    private long timestamp = 60000000000L;

    @Before
    public void noPedometerYet() throws Exception {
        TestBridge.clearPedometer();
    }

    /** Saves what an earlier run of the service left: the day's count and the last step's time. */
    private void saved(float stepsToday, long timeOfLastStep) {
        DataUtil.saveFloat(app, StepCount.STEP_TODAY, stepsToday);
        DataUtil.saveLong(app, StepCount.SAVE_TIME, timeOfLastStep);
    }

    /** Starts the Pedometer as Android does on Pedometer.start(), with the given sensor added. */
    private Pedometer startPedometer(int sensorType) {
        sensor = ShadowSensor.newInstance(sensorType);
        shadowOf(sensorManager).addSensor(sensor);
        Pedometer.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(Pedometer.class, started).create().startCommand(0, 1).get();
    }

    private void sample(float... values) {
        timestamp += 20000000L; // 50 samples a second
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
    }

    /** Two steps a second: the magnitude swings 3 m/s² around gravity once a step. */
    private void walk(int steps) {
        for (int i = 0; i < steps * 25; i++) {
            sample(0.3f, 0.2f, (float) (9.81 + 3 * Math.sin(2 * Math.PI * i / 25)));
        }
    }

    private Object call(String method, Object... args) throws Exception {
        TestBridge.Result result = new TestBridge.Result();
        switch (method) {
            case "readSteps": module.readSteps(result); break;
            case "readInstance": module.readInstance(result); break;
            case "readHealthyKitData": module.readHealthyKitData((String) args[0], (Integer) args[1], result); break;
            default: module.readHealthyKitDataAndSyn((Integer) args[0], (String) args[1], result);
        }
        return result.called() ? result.value : "no callback";
    }

    @Test
    public void readStepsGivesMinus100WhileThePedometerIsNotRunning() throws Exception {
        assertEquals(-100, call("readSteps"));
    }

    @Test
    public void aPhoneLyingStillCountsNothing() throws Exception {
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        Random noise = new Random(1);
        for (int i = 0; i < 500; i++) {
            sample(0.05f * (float) noise.nextGaussian(), 0.05f * (float) noise.nextGaussian(),
                    9.81f + 0.1f * (float) noise.nextGaussian());
        }
        assertEquals(0, call("readSteps"));
    }

    @Test
    public void aWalkOfTwentyStepsReadsBackFromReadSteps() throws Exception {
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        walk(20);
        assertEquals(20, call("readSteps"));
    }

    @Test
    public void stepDetectorEventsCountSteps() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_STEP_DETECTOR);
        for (int i = 0; i < 6; i++) {
            sample(1f);
        }
        assertEquals(6, call("readSteps"));
    }

    @Test
    public void readInstanceGivesTheDistance() throws Exception {
        saved(100, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        assertEquals(65f, call("readInstance"));
    }

    @Test
    public void readHealthyKitDataReadsTheSavedHistory() throws Exception {
        DataUtil.saveFloat(app, StepCount.STEP_TODAY + ".3", 42);
        saved(100, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);

        assertEquals(100, call("readHealthyKitData", "step", 0));
        assertEquals(42, call("readHealthyKitData", "step", 3));
        assertEquals(0.65f * 42, call("readHealthyKitData", "distance", 3));
        assertEquals("no callback", call("readHealthyKitData", "floors", 3));
    }

    @Test
    public void readHealthyKitDataAndSynTakesOnlyALargerCountOfTheSameDay() throws Exception {
        long now = System.currentTimeMillis();
        saved(100, now - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        assertEquals(150, call("readHealthyKitDataAndSyn", 150, format.format(now)));
        assertEquals(150, call("readHealthyKitDataAndSyn", 120, format.format(now)));
        assertEquals(150, call("readSteps"));
        assertTrue(ShadowLog.getLogsForTag("PgyCrashManager").isEmpty());

        assertEquals(-1, call("readHealthyKitDataAndSyn", 500, format.format(now - DAY)));
        assertEquals(-1, call("readHealthyKitDataAndSyn", 500, ""));
        assertEquals(2, ShadowLog.getLogsForTag("PgyCrashManager").size());
        assertTrue(ShadowLog.getLogsForTag("PgyCrashManager").get(0).throwable.getMessage()
                .startsWith("serverDay:" + format.format(now - DAY) + ","));
        assertEquals(150, call("readSteps"));
    }

    @Test
    public void stepsCountInRunsOfQuickStepsAndARecreatedServiceRestoresTheCount() throws Exception {
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        walk(3);
        assertEquals(0, call("readSteps"));
        walk(1);
        assertEquals(4, call("readSteps"));
        walk(4);
        assertEquals(8, call("readSteps"));

        // After a pause over 3 s a new run starts: its first three steps add nothing yet.
        Thread.sleep(3100);
        walk(3);
        assertEquals(8, call("readSteps"));

        Robolectric.buildService(Pedometer.class).create();
        assertEquals(8, call("readSteps"));
    }

    @Test
    public void aNewDayMovesTheCountIntoTheHistory() throws Exception {
        DataUtil.saveFloat(app, StepCount.STEP_TODAY + ".0", 30);
        DataUtil.saveFloat(app, StepCount.STEP_TODAY + ".1", 20);
        saved(30, System.currentTimeMillis() - DAY);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        assertEquals(-1, call("readSteps"));

        walk(1);
        assertEquals(1, call("readSteps"));
        assertEquals(30, call("readHealthyKitData", "step", 1));
        assertEquals(20, call("readHealthyKitData", "step", 2));
        assertEquals(20f, DataUtil.readFloat(app, StepCount.STEP_TODAY + ".2"), 0f);
    }

    @Test
    public void startStartsTheServiceOnceWhichGoesForegroundAndIsSticky() {
        Pedometer service = startPedometer(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app).clearStartedServices();
        Pedometer.start(app);
        assertNull(shadowOf(app).getNextStartedService());

        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertEquals(1928, shadowOf(service).getLastForegroundNotificationId());
        Intent inner = shadowOf(service).getNextStartedService();
        assertEquals(Pedometer.InnerService.class.getName(), inner.getComponent().getClassName());
        Pedometer.InnerService innerService =
                Robolectric.buildService(Pedometer.InnerService.class, inner).create().startCommand(0, 1).get();
        assertEquals(1928, shadowOf(innerService).getLastForegroundNotificationId());
        assertTrue(shadowOf(innerService).isStoppedBySelf());
    }

    @Test
    public void bootCompletedAndUserPresentStartThePedometer() {
        ComponentName pedometer = new ComponentName(app, Pedometer.class);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pedometer, shadowOf(app).getNextStartedService().getComponent());
        }
    }
}

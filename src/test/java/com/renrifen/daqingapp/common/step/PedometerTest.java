/*
 * Tests step counting end to end. Each test seeds the saved day's count and last-step time through
 * DataUtil, starts the Pedometer service as Android would with a Robolectric sensor added, feeds
 * synthetic sensor events, and reads results back through the XPJPedometerUtil module. The tests
 * pin down runs of steps, day rollover, the history keys StepCount.STEP_TODAY + ".n", merging with
 * a server count, and service start-up.
 */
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
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {

    /**
     * One day in milliseconds, used to date a saved step time or a server date back by a day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PedometerModule module = (PedometerModule) TestBridge.module("XPJPedometerUtil");
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Set by startPedometer; sample addresses every event to this sensor.
     */
    private Sensor sensor;
    // Sensor timestamps count nanoseconds from the device's boot.
    private long timestamp = 60000000000L;

    @Before
    public void noPedometerYet() throws Exception {
        // Robolectric keeps statics between tests in the same JVM, so without this a Pedometer
        // from an earlier test would still answer reads and -100 could never be seen.
        TestBridge.clearPedometer();
    }

    /** Saves what an earlier run of the service left: the day's count and the last step's time. */
    private void saved(float stepsToday, long timeOfLastStep) {
        DataUtil.saveFloat(app, StepCount.STEP_TODAY, stepsToday);
        DataUtil.saveLong(app, StepCount.SAVE_TIME, timeOfLastStep);
    }

    /** Starts the Pedometer as Android does on Pedometer.start(), with the given sensor added. */
    private Pedometer startPedometer(int sensorType) {
        // Robolectric's SensorManager has only the sensors added to it, so this decides which kind
        // of events the service can listen to.
        sensor = ShadowSensor.newInstance(sensorType);
        shadowOf(sensorManager).addSensor(sensor);
        Pedometer.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        // Pedometer.start only records the Intent. Building the service from it and calling create
        // and then startCommand runs the real lifecycle, and the instance is returned for the
        // assertions.
        return Robolectric.buildService(Pedometer.class, started).create().startCommand(0, 1).get();
    }

    private void sample(float... values) {
        // Timestamps are in nanoseconds, so 20,000,000 ns per sample is 20 ms, or 50 samples a
        // second.
        timestamp += 20000000L; // 50 samples a second
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
    }

    /** Two steps a second: the magnitude swings 3 m/s² around gravity once a step. */
    private void walk(int steps) {
        // At 50 Hz, 25 samples make half a second, and i / 25 traces one full sine period per
        // step. The magnitude swings from about 6.8 to 12.8 m/s², a rise of about 6. That clears
        // StepDetector's 2 m/s² minimum, and peaks 500 ms apart clear its 250 ms minimum interval,
        // so each period counts exactly one step.
        for (int i = 0; i < steps * 25; i++) {
            sample(0.3f, 0.2f, (float) (9.81 + 3 * Math.sin(2 * Math.PI * i / 25)));
        }
    }

    /** What JavaScript gets from a call, or "no callback". */
    private static Object get(Consumer<TestBridge.Result> call) {
        TestBridge.Result result = new TestBridge.Result();
        call.accept(result);
        // called() checks the latch without waiting, so a method that never calls back yields "no
        // callback" at once. Any value relies on the module answering before accept returns.
        return result.called() ? result.value : "no callback";
    }

    private Object readSteps() {
        return get(module::readSteps);
    }

    private Object history(String type, int day) {
        return get(result -> module.readHealthyKitData(type, day, result));
    }

    private Object syn(int step, String date) {
        return get(result -> module.readHealthyKitDataAndSyn(step, date, result));
    }

    @Test
    public void readsGiveMinus100WhileThePedometerIsNotRunning() throws Exception {
        // -100 marks the absence of a running Pedometer for both readSteps and
        // readHealthyKitDataAndSyn.
        assertEquals(-100, readSteps());
        assertEquals(-100, syn(150, "2026-01-01 08:00:00"));
    }

    @Test
    public void aPhoneLyingStillCountsNothing() throws Exception {
        // A last step 4 s ago keeps the same day, so no rollover happens, and is older than the 3
        // s pause that ends a run.
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        Random noise = new Random(1);
        // Seeded noise with a z spread of 0.1 m/s² makes the run repeatable. Its rises stay far
        // below the 2 m/s² a step needs.
        for (int i = 0; i < 500; i++) {
            sample(0.05f * (float) noise.nextGaussian(), 0.05f * (float) noise.nextGaussian(),
                    9.81f + 0.1f * (float) noise.nextGaussian());
        }
        assertEquals(0, readSteps());
    }

    @Test
    public void aWalkOfTwentyStepsReadsBackFromReadSteps() throws Exception {
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        walk(20);
        assertEquals(20, readSteps());
    }

    @Test
    public void stepDetectorEventsCountSteps() throws Exception {
        // The step-detector feature is declared alongside adding the sensor. Six events then read
        // back as six steps.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_STEP_DETECTOR);
        for (int i = 0; i < 6; i++) {
            sample(1f);
        }
        assertEquals(6, readSteps());
    }

    @Test
    public void readInstanceGivesTheDistance() throws Exception {
        saved(100, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        // 100 steps give 65, that is 0.65 per step, returned as a float.
        assertEquals(65f, get(module::readInstance));
    }

    @Test
    public void readHealthyKitDataReadsTheSavedHistory() throws Exception {
        // The ".3" suffix holds the count from three days back.
        DataUtil.saveFloat(app, StepCount.STEP_TODAY + ".3", 42);
        saved(100, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);

        // Day 0 reads today's live count, 100, rather than a history key.
        assertEquals(100, history("step", 0));
        assertEquals(42, history("step", 3));
        // Distance is 0.65 per step: 0.65 × 42 ≈ 27.3, compared as a float.
        assertEquals(0.65f * 42, history("distance", 3));
        // An unknown type gets no callback at all, not a rejection.
        assertEquals("no callback", history("floors", 3));
    }

    @Test
    public void readHealthyKitDataAndSynTakesOnlyALargerCountOfTheSameDay() throws Exception {
        long now = System.currentTimeMillis();
        saved(100, now - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A server count of 150 for today is larger than the 100 held, so it replaces it. Then 120
        // is smaller and leaves 150 in place.
        assertEquals(150, syn(150, format.format(now)));
        assertEquals(150, syn(120, format.format(now)));
        assertEquals(150, readSteps());
        assertTrue(ShadowLog.getLogsForTag("PgyCrashManager").isEmpty());

        // A server date of yesterday, or one that does not parse, answers -1 and files one report
        // each. Only the first report is checked for the "serverDay:<date>," prefix.
        assertEquals(-1, syn(500, format.format(now - DAY)));
        assertEquals(-1, syn(500, ""));
        assertEquals(2, ShadowLog.getLogsForTag("PgyCrashManager").size());
        assertTrue(ShadowLog.getLogsForTag("PgyCrashManager").get(0).throwable.getMessage()
                .startsWith("serverDay:" + format.format(now - DAY) + ","));
        assertEquals(150, readSteps());
    }

    @Test
    public void stepsCountInRunsOfQuickStepsAndARecreatedServiceRestoresTheCount() throws Exception {
        // The walk(3) gives 0 because a run's first three steps are held back. The fourth step
        // adds all four, and four more make 8.
        saved(0, System.currentTimeMillis() - 4000);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        walk(3);
        assertEquals(0, readSteps());
        walk(1);
        assertEquals(4, readSteps());
        walk(4);
        assertEquals(8, readSteps());

        // After a pause over 3 s a new run starts: its first three steps add nothing yet.
        Thread.sleep(3100);
        walk(3);
        assertEquals(8, readSteps());

        // A new service instance, created without a start command, must restore the saved count of
        // 8.
        Robolectric.buildService(Pedometer.class).create();
        assertEquals(8, readSteps());
    }

    @Test
    public void aNewDayMovesTheCountIntoTheHistory() throws Exception {
        DataUtil.saveFloat(app, StepCount.STEP_TODAY + ".1", 20);
        // The saved step from a day ago marks 30 as yesterday's count. Before any step today,
        // readSteps answers -1.
        saved(30, System.currentTimeMillis() - DAY);
        startPedometer(Sensor.TYPE_ACCELEROMETER);
        assertEquals(-1, readSteps());

        // The first step of the new day moves 30 into ".1" and shifts the older 20 into ".2", and
        // today starts at 1.
        walk(1);
        assertEquals(1, readSteps());
        assertEquals(30, history("step", 1));
        assertEquals(20, history("step", 2));
        assertEquals(20f, DataUtil.readFloat(app, StepCount.STEP_TODAY + ".2"), 0f);
        assertEquals(30f, DataUtil.readFloat(app, StepCount.STEP_TODAY + ".1"), 0f);
    }

    @Test
    public void startStartsTheServiceOnceWhichGoesForegroundAndIsSticky() {
        Pedometer service = startPedometer(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app).clearStartedServices();
        // A second start while the service runs must not start it again.
        Pedometer.start(app);
        assertNull(shadowOf(app).getNextStartedService());

        // Besides returning START_STICKY, the command puts the service in the foreground under id
        // 1928 and starts InnerService.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertEquals(1928, shadowOf(service).getLastForegroundNotificationId());
        Intent inner = shadowOf(service).getNextStartedService();
        assertEquals(Pedometer.InnerService.class.getName(), inner.getComponent().getClassName());
        Pedometer.InnerService innerService =
                Robolectric.buildService(Pedometer.InnerService.class, inner).create().startCommand(0, 1).get();
        // InnerService goes foreground under the same id and then stops itself.
        assertEquals(1928, shadowOf(innerService).getLastForegroundNotificationId());
        assertTrue(shadowOf(innerService).isStoppedBySelf());
    }

    @Test
    public void bootCompletedAndUserPresentStartThePedometer() {
        ComponentName pedometer = new ComponentName(app, Pedometer.class);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
            // Each broadcast is delivered only when the main looper idles, and it must start the
            // Pedometer service each time.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pedometer, shadowOf(app).getNextStartedService().getComponent());
        }
    }
}

package com.renrifen.daqingapp.common.step;

import android.hardware.SensorEvent;

/**
 * Finds steps in accelerometer samples. A step is a peak of the acceleration's magnitude that
 * stands clearly above the valley before it and comes at least a short time after the previous
 * step; each one is handed to StepCount.countStep().
 */
public class StepDetector {
    /**
     * How far, in m/s², a peak must rise above the valley before it to be a step.
     */
    private static final float MIN_RISE = 2f;
    /**
     * The least time between two steps, in nanoseconds like the events' timestamps.
     */
    private static final long MIN_STEP_INTERVAL = 250000000L;

    private StepCount stepCount;
    // NaN until the first sample, so that the first sample is neither a rise nor a fall.
    private float lastValue = Float.NaN;
    private float valley;
    private boolean rising = false;
    private long timeOfLastStep = 0;

    public void init(StepCount stepCount) {
        this.stepCount = stepCount;
    }

    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float value = (float) Math.sqrt(x * x + y * y + z * z);
        if (value > lastValue && !rising) {
            rising = true;
            valley = lastValue;
        } else if (value < lastValue && rising) {
            // The last sample was a peak.
            rising = false;
            if (lastValue - valley >= MIN_RISE && event.timestamp - timeOfLastStep >= MIN_STEP_INTERVAL) {
                timeOfLastStep = event.timestamp;
                stepCount.countStep();
            }
        }
        lastValue = value;
    }
}

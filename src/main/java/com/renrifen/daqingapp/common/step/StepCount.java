/*
 * Keeps today's step total and a 31-day history, and persists both through DataUtil in Pedometer's
 * context. countStep accepts detector events and only counts a run of at least four events, each
 * within 3 s of the previous one. It also shifts the history when the saved time falls on another
 * day. setSteps restores state after a restart. The getSteps overloads read the count, returning
 * -1 when the last step is not from today. One overload merges in an external count. countStep and
 * the merging getSteps synchronize on the instance.
 */
package com.renrifen.daqingapp.common.step;

import com.renrifen.daqingapp.common.util.DataUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class StepCount {
	public static final String STEP_TODAY = "step.today";
    public static final String SAVE_TIME = "save.time";
    /**
     * Dates given to isSameDay must match this exact pattern or they are rejected.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Index 0 is today and index i is i days ago, so the array covers today plus 30 past days.
     */
    private float dayCounts[] = new float[31];
    /**
     * Length of the current run of quick events; it resets when the gap between events exceeds 3
     * s.
     */
    private int count = 1;
    /**
     * Today's counted total, also mirrored into dayCounts[0].
     */
    private float mCount = 0;
    private long timeOfLastPeak = 0;
    private long timeOfThisPeak = 0;

    private StepDetector stepDetector;

    public StepCount() {
        stepDetector = new StepDetector();
        stepDetector.init(this);
    }

    public StepDetector getStepDetector() {
        return stepDetector;
    }

    public String getTime(){
        return ""+timeOfThisPeak+","+DataUtil.readLong(Pedometer.getSelf(), SAVE_TIME);
    }

    public void countStep() {
        // The read of the last save time, the count update and the new save time happen under the
        // lock, so overlapping calls cannot interleave them.
        synchronized (this) {
            long lastSaveTime = DataUtil.readLong(Pedometer.getSelf(), SAVE_TIME);
            this.timeOfLastPeak = this.timeOfThisPeak;
            this.timeOfThisPeak = System.currentTimeMillis();

            // Trace from count 1 with events 1 s apart: 1→2→3, then the next event sets count 4
            // and adds 4 to mCount, and each later event adds 1. A gap over 3 s resets count to 1
            // and adds nothing.
            if (this.timeOfThisPeak - this.timeOfLastPeak <= 3000) {
                if (this.count < 3) {
                    this.count += 1;
                } else if (this.count == 3) {
                    this.count += 1;
                    this.mCount += this.count;
                    this.dayCounts[0] = mCount;
                } else {
                    this.mCount += 1;
                    this.dayCounts[0] = mCount;
                }
            } else {
                this.count = 1;
            }

            // SAVE_TIME is rewritten on every event, so during a quick run this rarely passes.
            // STEP_TODAY is saved mainly when an event follows a pause of more than 3 s.
            if(timeOfThisPeak - lastSaveTime > 3000){
                DataUtil.saveFloat(Pedometer.getSelf(), STEP_TODAY, mCount);
            }

            // A last save on another day (including 0 when nothing was saved) marks this as the
            // day's first event, so the history rolls before counting.
            if (!isToday(lastSaveTime)) {

                // 历史记录整体后移一天
                for (int i = dayCounts.length - 1; i > 0; i--) {
                    dayCounts[i] = dayCounts[i - 1];
                }

                dayCounts[1] = mCount;
                dayCounts[0] = 0;
                for (int i = 0; i < dayCounts.length; i++) {
                    DataUtil.saveFloat(Pedometer.getSelf(), STEP_TODAY + "."
                            + i, dayCounts[i]);
                }

                // The current event starts the new day at 1.
                this.mCount = 1;

                DataUtil.saveFloat(Pedometer.getSelf(), STEP_TODAY, 1);
            }
            DataUtil.saveLong(Pedometer.getSelf(), SAVE_TIME,this.timeOfThisPeak);
        }
    }

    public void setSteps(float step) {
        this.mCount = step;
        for (int i = 0; i < dayCounts.length; i++) {
            dayCounts[i] = DataUtil.readFloat(Pedometer.getSelf(), STEP_TODAY + "."
                    + i);
        }
        // With count 0, five quick events are needed before the first increment after a restore.
        this.count = 0;
        this.timeOfLastPeak = 0;
        // Loading the last save time makes getSteps report -1 when that time is not from today.
        this.timeOfThisPeak = DataUtil.readLong(Pedometer.getSelf(),SAVE_TIME);
    }

    public float getSteps() {
        if(!isToday(System.currentTimeMillis(),this.timeOfThisPeak)) {
            return -1;
        }
        // mCount holds whole numbers, so for example 12 becomes 12.5, which callers truncate back
        // to 12.
        return mCount + 0.5f;
    }

    public float getSteps(int day) {
        if (day == 0) {
            if(!isToday(System.currentTimeMillis(),this.timeOfThisPeak)) {
                return -1;
            }
            return mCount + 0.5f;
        }
        return dayCounts[day];
    }

    /**
     * Raises today's count to an external value but never lowers it. For example, mCount 120 and
     * step 150 give mCount 150 and return 150.5, while step 100 leaves 120.
     */
    public float getSteps(int step,String date){
        synchronized (this){
            if(!isSameDay(date,this.timeOfThisPeak)) return -1f;
            if(this.mCount >= step){
                return getSteps();
            }
            this.mCount = step;
            this.dayCounts[0] = step;
            return getSteps();
        }
    }

    /**
     * Compares year and day of year in the default time zone against the current time.
     */
    public static boolean isToday(final long millis) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return now.get(Calendar.DAY_OF_YEAR) == day
                .get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == day.get(Calendar.YEAR);
    }

    public static boolean isToday(final long millis,final long save) {
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(save);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return saved.get(Calendar.DAY_OF_YEAR) == day
                .get(Calendar.DAY_OF_YEAR) && saved.get(Calendar.YEAR) == day.get(Calendar.YEAR);
    }

    public static boolean isSameDay(String date_str,long save){
        // Null, empty or unparseable dates count as a different day, so the caller gets -1.
        if (date_str == null || date_str.isEmpty()) {
            return false;
        }
        Date date = null;
        try {
            date = sdf.parse(date_str);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return isToday(date.getTime(),save);
    }
}

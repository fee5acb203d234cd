package com.dalvomex;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Delays upload until the interval has passed.
 */
public class CollectWithIntervalStrategy extends AnalyticsCollectionStrategy{

    /**
     * In milliseconds; 10*1000 is ten seconds.
     */
    private long interval = 10*1000;

    /**
     * True while a delayed run is pending. The run's own execute() calls collect() again, so without
     * this every call started a chain that rescheduled itself forever, one more chain per call.
     */
    private boolean scheduled = false;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public boolean collect() {
        synchronized (this) {
            if (scheduled) {
                return true;
            }
            scheduled = true;
        }
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DalvoMex.analyticsService.execute();
                synchronized (CollectWithIntervalStrategy.this) {
                    scheduled = false;
                }
                timer.cancel();
            }
        };

        // Each call with no delayed run pending starts a new Timer thread with a one-shot task,
        // and the run cancels its Timer so the thread ends; calls made while one is pending (and
        // the run's own execute()) schedule nothing more.
        timer.schedule(task,interval);
        return true;
    }
}

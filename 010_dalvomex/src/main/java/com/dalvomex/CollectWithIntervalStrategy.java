package com.dalvomex;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Delays upload until the interval has passed.
 */
class CollectWithIntervalStrategy extends AnalyticsCollectionStrategy{

    /**
     * In milliseconds; 10*1000 is ten seconds.
     */
    private long interval = 10*1000;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public boolean collect() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DalvoMex.analyticsService.execute();
            }
        };

        // Each call starts a new Timer thread with a one-shot task, so repeated calls stack
        // delayed uploads.
        Timer timer = new Timer();
        timer.schedule(task,interval);
        return true;
    }
}

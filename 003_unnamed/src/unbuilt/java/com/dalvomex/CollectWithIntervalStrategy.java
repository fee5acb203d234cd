/*
 * Runs one analytics dispatch after a delay of interval milliseconds, which is 10 seconds unless
 * setInterval was called before collect. Each collect call gets its own Timer, which the task
 * cancels after dispatching even if dispatch throws, and collect returns true without waiting.
 */
package com.dalvomex;

import java.util.Timer;
import java.util.TimerTask;

public class CollectWithIntervalStrategy extends AnalyticsCollectionStrategy {
    private long interval = 10 * 1000; // Update per 10 second.

    public CollectWithIntervalStrategy() {
        super();
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public boolean collect() {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    DalvoMex.analyticsDispatcher.dispatch();
                } finally {
                    timer.cancel();
                }
            }
        };
        timer.schedule(task, interval);
        return true;
    }
}

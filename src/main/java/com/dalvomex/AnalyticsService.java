/*
 * Runs the registered event listeners off the calling thread whenever the collection strategy
 * allows it. setStrategy must run before execute, since execute reads the strategy without a null
 * check. Listeners may be registered at any time, and each execute queues one pass over them on a
 * single background thread, so passes never overlap.
 */
package com.dalvomex;

import com.dalvomex.AnalyticsCollectionStrategy;
import com.dalvomex.AnalyticsEvent;
import com.dalvomex.internal.EventListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DalvoMex.analyticsService: holds the collection strategy and the registered event listeners;
 * execute() runs every listener on one background thread when the strategy says to collect.
 */
public class AnalyticsService {

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private AnalyticsCollectionStrategy collectionStrategy;

    public void setStrategy(AnalyticsCollectionStrategy collectionStrategy) {
        this.collectionStrategy = collectionStrategy;
    }

    /**
     * A copy-on-write set: a listener equal to one already present is not added again, and a
     * running pass iterates a snapshot, so registering during a pass does not disturb it.
     */
    private Set<EventListener> listeners = new CopyOnWriteArraySet<>();

    public void registerDefaultEvent() {
        register(new AnalyticsEvent());
    }

    public void register(EventListener listener) {
        listeners.add(listener);
    }

    public void execute() {
        if (collectionStrategy.collect()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<EventListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                        EventListener listener = iterator.next();
                        // Each listener gets null as its event, in registration order; an
                        // exception from one listener ends the pass and skips the rest.
                        listener.onEvent(null);
                    }
                }
            });
        }
    }
}

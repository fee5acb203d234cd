package com.dalvomex.sdk;

import com.dalvomex.AnalyticsCollectionStrategy;
import com.dalvomex.AnalyticsEvent;
import com.dalvomex.internal.EventListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsEventDispatcher {

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private AnalyticsCollectionStrategy collectionStrategy;

    public void setCollectionStrategy(AnalyticsCollectionStrategy collectionStrategy) {
        this.collectionStrategy = collectionStrategy;
    }

    private Set<EventListener> listeners = new CopyOnWriteArraySet<>();

    public void trackEvent() {
        addListener(new AnalyticsEvent());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void dispatchEvents() {
        if (collectionStrategy.collect()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<EventListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                        EventListener listener = iterator.next();
                        listener.onEvent(null);
                    }
                }
            });
        }
    }
}

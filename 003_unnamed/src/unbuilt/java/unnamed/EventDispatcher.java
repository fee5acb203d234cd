/*
 * Gathers listeners and, when the collection strategy agrees, notifies each one on a background
 * thread, passing null as the event. sendEvent registers a fresh AnalyticsEvent as a listener.
 * setCollectionStrategy must run before dispatchEvents, which calls collect() on that field.
 */
package unnamed;

import com.dalvomex.AnalyticsCollectionStrategy;
import com.dalvomex.AnalyticsEvent;
import com.dalvomex.internal.EventListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private AnalyticsCollectionStrategy collectionStrategy;
    public void setCollectionStrategy(AnalyticsCollectionStrategy collectionStrategy) {
        this.collectionStrategy = collectionStrategy;
    }
    /**
     * Copy-on-write set drops duplicates and lets the dispatch loop iterate a snapshot while
     * listeners are added.
     */
    private Set<EventListener> listeners = new CopyOnWriteArraySet<>();

    public void sendEvent() {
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
                    for (EventListener listener : listeners) {
                        listener.onEvent(null);
                    }
                }
            });

        }
    }
}

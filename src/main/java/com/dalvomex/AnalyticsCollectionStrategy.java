/*
 * Subclasses supply the rule in collect; the class holds no state.
 */
package com.dalvomex;

/**
 * Decides whether the cached analytics records are sent now.
 */
public abstract class AnalyticsCollectionStrategy {
    public abstract boolean collect();
}

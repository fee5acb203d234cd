/*
 * Collection strategy whose collect() just returns true on every call.
 */
package com.dalvomex;

public class CollectAtOnceStrategy extends AnalyticsCollectionStrategy{

    @Override
    public boolean collect() {
        return true;
    }
}

package com.dalvomex;

/**
 * Reports every collection as ready at once.
 */
class CollectAtOnceStrategy extends AnalyticsCollectionStrategy{

    @Override
    public boolean collect() {
        return true;
    }
}

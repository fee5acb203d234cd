/*
 * One callback method whose payload arrives as a plain Object.
 */
package com.dalvomex.internal;

/**
 * Receives the analytics service's call to send what it has collected.
 */
public interface EventListener {
    void onEvent(Object data);
}

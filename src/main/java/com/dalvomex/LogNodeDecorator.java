/*
 * Passes each log line, unchanged, to the wrapped ConsoleLogNode.
 */
package com.dalvomex;

/**
 * Wraps a log node; subclasses may change or add to what reaches it.
 */
public class LogNodeDecorator {
    private final ConsoleLogNode next;

    public LogNodeDecorator(ConsoleLogNode next) {
        this.next = next;
    }

    public void println(int priority, String tag, String msg, Throwable tr) {
        // With no wrapped node, lines are dropped silently.
        if (next != null) {
            next.println(priority, tag, msg, tr);
        }
    }
}

package com.dalvomex.internal.push;

/**
 * The interface Push type.
 */
public interface PushType {
    /**
     * The constant Google Cloud Messaging
     */
    String GCM = "gcm";
    /**
     * The constant Microsoft Push Notification Service
     */
    String MPNS = "mpns";
}

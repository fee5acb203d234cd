/*
 * Abstract base for request executors: each instance copies the timeout and retry count from the
 * global options when built, and newClient hands creation to one shared static factory.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.sdk.ClientFactory;

public abstract class MLClient<ExternalRequest, ExternalResponse> {



    protected int timeout = -1;

    protected int retries;

    static ClientFactory factory = new ClientFactory();

    public MLClient() {
        // Both values are read once per instance, so later option changes do not reach clients
        // already created.
        this.timeout = DalvoMex.options
                .apiTimeout;
        this.retries = DalvoMex.options
                .retryTimes;
    }

    public abstract MLResponse execute(MLRequest request) throws MLException;


    /**
     * @return await timeout
     */
    public int awaitTimeout() {
        return timeout;
    }

    /**
     * @return the number of times retry
     */
    public int retryTimes() {
        return retries;
    }

    public static MLClient newClient() {
        return factory.newClient();
    }

}

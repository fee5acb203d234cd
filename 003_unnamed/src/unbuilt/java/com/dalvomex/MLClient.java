package com.dalvomex;

import com.dalvomex.exception.MLException;

import unnamed.ClientFactory;

public abstract class MLClient<ExternalRequest, ExternalResponse> {
    protected int timeout = -1;
    protected int retries = 0;
    static ClientFactory clientFactory = new ClientFactory();

    /**
     * Options are read once here; later changes to apiTimeout or retryTimes don't affect existing
     * clients.
     */
    public MLClient() {
        this.timeout = DalvoMex.options.apiTimeout;
        this.retries = DalvoMex.options.retryTimes;
    }

    /**
     * Execute a MLRequest on this client.
     *
     * @param request is a specific request.
     */
    public abstract MLResponse execute(MLRequest request) throws MLException;

    /**
     * The default netWork client await timeout.
     */
    public int awaitTimeout() {
        return this.timeout;
    }

    public int retryTimes() {
        return this.retries;
    }

    /**
     * Every client comes from one shared static factory.
     */
    public static MLClient newClient() {
        return clientFactory.create();
    }
}

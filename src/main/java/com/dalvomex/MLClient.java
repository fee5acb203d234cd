package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * The base class of MLClient implementations.
 */
abstract class MLClient<ExternalRequest, ExternalResponse> {


    /**
     * Shared strategy deciding which client implementation newClient returns.
     */
    static SelectClientStrategy selectClientStrategy  = new SelectClientStrategy();


    /**
     * Overwritten in the constructor with the apiTimeout option.
     */
    protected int awaitTimeout = -1;

    protected int retryTimes;

    /**
     * Converts the {@link MLRequest} object to ExternalRequest object which used real client implementation.
     *
     * @param request The MLRequest object.
     */
    abstract ExternalRequest getRequest(MLRequest request);

    /**
     * Converts the ExternalResponse object to {@link MLResponse} object.
     */
    abstract MLResponse getResponse(ExternalResponse response) throws MLException;

    /**
     * Reads the options, so the options must be set before a client is built.
     */
    public MLClient(){
        awaitTimeout = DalvoMex.sOptions.apiTimeout;
        retryTimes   = DalvoMex.sOptions.retryTimes;
    }
    /**
     * Executes the specified request and returns the network response.
     *
     * @param request The MLRequest object.
     */
    public abstract MLResponse execute(MLRequest request) throws MLException;

    /**
     * Returns the await timeout.
     */
    public int awaitTimeout() {
        return awaitTimeout;
    }

    /**
     * Returns the retryTimes.
     */
    public int retryTimes() {
        return retryTimes;
    }

    public static MLClient newClient(){
        return selectClientStrategy.newClient();
    }


    /**
     * Does nothing.
     */
    public static void initialize(){

    }

}

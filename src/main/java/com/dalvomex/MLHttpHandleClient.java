/*
 * Sends an MLRequest through an HttpHandle. getRequest builds the handle from the request's
 * method, headers and body type, with the options timeout. internalExecute sends it and retries on
 * failure, and getResponse reads the handle's bytes into an MLResponse.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.HttpHandle;

import java.io.IOException;

class MLHttpHandleClient extends MLClient<HttpHandle, HttpHandle> {

    private static final String TAG = "ML[MLHttpHandleClient]";


    /**
     * getRequest must run first because the other two steps work on the handle it builds. The
     * string internalExecute returns is not kept.
     */
    @Override
    public MLResponse execute(MLRequest request) throws MLException {
        //Converts the MLRequest object to HttpHandle object.
        HttpHandle httpHandle = getRequest(request);

        //execute;
        internalExecute(request,httpHandle,0);


        //Converts the HttpHandle object to MLResponse object.
        return getResponse(httpHandle);
    }

    /**
     * Only the four MLRequest codes map to a verb; any other code throws IllegalArgumentException
     * before a connection is made.
     */
    private String getMethod(int method) {
        switch (method) {
            case MLRequest.GET: {
                return "GET";
            }
            case MLRequest.POST: {
                return "POST";
            }
            case MLRequest.PUT: {
                return "PUT";
            }
            case MLRequest.DELETE: {
                return "DELETE";
            }
        }

        throw new IllegalArgumentException("Method is not allowed.");
    }

    @Override
    HttpHandle getRequest(MLRequest request) {
        HttpHandle httpHandle = new HttpHandle(request.getUrl().toString(),getMethod(request.getMethod()));

        httpHandle.connectTimeout(awaitTimeout)
                  .readTimeout(awaitTimeout)
                  .headers(request.getHeaders());

        // A request with no body still gets the JSON content type.
        if(request.getBody() != null){
            httpHandle.contentType(request.getBody().getContentType());
        }else{
            httpHandle.jsonContentType();
        }

        return httpHandle;
    }

    @Override
    MLResponse getResponse(HttpHandle httpHandle) throws MLException{
        byte[] result;
        try {
            result = httpHandle.readBytes();
        }catch (MLException e){
            throw e;
        }catch (IOException e){
             throw new MLServerException(e);
        }

        return new MLResponse(result,-1,null);
    }

    // Retries the request up to retryTimes times before rethrowing.
    private String internalExecute(MLRequest request,HttpHandle handle,int times) throws MLException{

        try {
            if(request.getBody() != null){
                handle.upload(request.getBodyStream(),null);
            }
            return handle.readString();
        }catch (MLException e){
            // The count starts at 0, so retryTimes 2 gives attempts at 0, 1 and 2 on the same
            // handle, re-uploading the body each time.
            if(times < retryTimes){
               return internalExecute(request,handle,times+1);
            }
            throw e;
        }catch (IOException e){
            if(times < retryTimes){
                return internalExecute(request,handle,times+1);
            }

            throw new MLServerException(e);
        }
    }

}

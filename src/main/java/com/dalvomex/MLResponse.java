/*
 * Holds the result of one request: either an exception, or status, reason, size, content type and
 * headers together with a body given as an open stream, as bytes, or not given at all.
 * parseResponse turns the byte body into a value of the type the caller asks for. Each constructor
 * fills only its own fields, so the rest keep their defaults: null references and zero numbers.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MLResponse {
	private InputStream inputStream;
	private String reason;
	private int statusCode;
	private int totalSize;
	private String contentType;
	private Map<String,String> headers;
	private byte[] data;
	private MLException exception;
	
	/**
	 * Only the exception is set here; getStatusCode returns 0, and the other getters return null
	 * or 0.
	 */
	public MLResponse(MLException e){
		this.exception = e;
	}
	
	public MLResponse(InputStream inputStream,int statusCode,String reason,int totalSize,String contentType,Map<String,String> headers){
		this.inputStream = inputStream;
		this.statusCode = statusCode;
		this.reason = reason;
		this.totalSize = totalSize;
		this.contentType = contentType;
		this.headers = headers;
	}
	
	public MLResponse(byte[] data,int statusCode,String reason,int totalSize,String contentType,Map<String,String> headers){
		this.data = data;
		this.statusCode = statusCode;
		this.reason = reason;
		this.totalSize = totalSize;
		this.contentType = contentType;
		this.headers = headers;
	}
	
	public MLResponse(byte[] data,int statusCode,Map<String,String> headers){
		this.data = data;
		this.statusCode = statusCode;
		this.headers = headers;
	}
	
	public MLResponse(int statusCode,String reason,int totalSize,String contentType,Map<String,String> headers){
		this.statusCode = statusCode;
		this.reason = reason;
		this.totalSize = totalSize;
		this.contentType = contentType;
		this.headers = headers;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}
	
	public String getReason() {
		return reason;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public int getTotalSize() {
		return totalSize;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}

	public MLException getException() {
        return exception;
    }
	
	/**
	 * Decodes data to text first, then picks the result by exact Class identity, so a subclass of
	 * JSONObject matches no branch. For example, the body bytes of {"a":1} with JSONObject.class
	 * give a parsed object, and with String.class they give the raw text.
	 */
	public <T> T parseResponse(Class<T> clazz) throws JSONException{
		String response = null;
        try {
            response = new String(this.data,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            response = new String(this.data);
        }
        
        if(clazz == JSONObject.class){
            return (T)new JSONObject(response);
        }else if(clazz == JSONArray.class){
            return (T)new JSONArray(response);
        }else if(clazz == String.class){
            return (T)response;
        }
        else if(clazz == Void.class){
            // Void.class returns null without looking at the body.
            return null;
        }
       
        // Any class other than the four above ends in an unchecked exception.
        throw new RuntimeException("Unable to parse response with the specified Class.");
	}
	
}

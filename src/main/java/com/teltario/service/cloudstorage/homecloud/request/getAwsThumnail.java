/*
 * Fetches a thumbnail with a plain GET to the given URL and passes the raw response back, leaving
 * status checks and body reading to the caller.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class getAwsThumnail extends HcRequest<HttpResponse>{
	
	public getAwsThumnail(UserContext userContext,String url) throws HcOperationException{
		super(userContext, url);		
	}
    @Override
    protected HttpUriRequest createHttpRequest() throws HcOperationException {
    	HttpGet get = new HttpGet(getURL());
    	return get;    	
    }
    
    @Override 
	public HttpResponse onReceiveResponse(HttpResponse response) {
    	return response;
    }
	
    
}

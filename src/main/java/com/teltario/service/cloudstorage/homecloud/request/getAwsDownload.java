/*
 * Sends a ranged GET so that a download resumes from a byte offset, and keeps the HTTP status code
 * of the reply while handing the raw response back for the caller to read.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class getAwsDownload extends HcRequest<HttpResponse>{
	private static final boolean DBG = HcConstants.DBG;
	private long offset=0;
	private int statusCode=0;

	public getAwsDownload(UserContext userContext,HttpClient client,String url,final long downloadOffset) throws HcOperationException {
		super(client,userContext,url);
		offset=downloadOffset;
	 }
	
	@Override
	protected HttpUriRequest createHttpRequest() throws HcOperationException {
		HttpGet get = new HttpGet(getURL());
		if(DBG) Log.d("getAwsDownload.java", "Range bytes="+offset+"-");
		// Asks for an open-ended range from the offset to the end: offset 1048576 sends
		// "bytes=1048576-", and offset 0 asks for the whole file.
		get.setHeader("Range", "bytes="+offset+"-");
		return get;
	}


	@Override
	public HttpResponse onReceiveResponse(HttpResponse response) {
		// Recorded for getStatusCode, which reads 0 until a response has arrived.
		statusCode = response.getStatusLine().getStatusCode();
		return response;
	}


	public int getStatusCode(){
		return statusCode;
	}
	


	
}

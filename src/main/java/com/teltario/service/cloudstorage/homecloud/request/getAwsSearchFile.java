/*
 * Builds a full-text search request whose URL carries the token in its path and whose body is an
 * XML sqlquery document. The body is filled from a JSON query string plus the user, page and
 * parent ids. The response is returned unchanged for the caller to parse.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class getAwsSearchFile extends HcAwsRequest<HttpResponse>{
	private static final boolean DBG = HcConstants.DBG;

	public getAwsSearchFile(UserContext userContext,String url,String token,String userid,String query,String pageNumber,String sinceId) throws HcOperationException{
		super(userContext, createUrl(url,token), createRequestbody(userid, query,pageNumber,sinceId) );

	}

	@Override
	public HttpResponse onReceiveResponse(HttpResponse response) {
		return response;
	}

    private static String createUrl(String host,String token){
		return "https://" + host + "/fulltext/sqlquery/" + token;
	}
	    private static HttpEntity createRequestbody(String userid,String query,String pageNumber,String sinceId)  throws HcOperationException{
	        String keyword="";
			String exclause="";
	        try {
				try {
					// Keyword and ext are optional keys. A missing key, or a query that fails to
					// parse as JSON, leaves that value empty, and the body is still built.
					JSONObject jsonObj = new JSONObject(query);

					if (jsonObj.has("keyword")) {
						keyword = (String) jsonObj.get("keyword");
					}else{
						keyword="";
					}

					if (jsonObj.has("ext")) {
						exclause = (String) jsonObj.get("ext");
					}else{
						exclause="";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(DBG) Log.d("getAwsSearchFile.java","keyword="+keyword+",ext="+exclause);

	            // user-entered text is escaped so it cannot break the XML body
	            String reqBody = String.format(  "<?xml version=\"1.0\" encoding=\"utf-8\" ?><sqlquery>\n" +
	            									"  <userid>%s</userid>\n"+
	            									"  <keyword>%s</keyword>\n"+
													"  <kind>2</kind>"+
													"  <ancestorid>%s</ancestorid>"+
													"  <pagesize>200</pagesize>"+
													"  <offset>%s</offset>"+
													"  <ext>%s</ext>"+
	            								  "</sqlquery>\n",userid,TextUtils.htmlEncode(keyword),sinceId,pageNumber,TextUtils.htmlEncode(exclause));

	            return new StringEntity(reqBody,"UTF-8");

	        } catch ( UnsupportedCharsetException e ) {
	            // A charset failure is reported as operation error 6002.
	            throw new HcOperationException(6002,
	                                           "function is unsupported on the device.");
	        }
	    }

}

/*
 * Sends a registration request built from a RegisterRequestInfo as a SOAP POST on a background
 * thread and reports the outcome only as a RegisterCallBack event, posted to the main-thread bus
 * through InnerCNN. The request body is the text produced by RegisterXmlInfoStore. The response is
 * scanned for a brace-delimited JSON fragment whose StatusCode and Message become the event. Every
 * HTTP, read or parse failure is reported with NETWORK_ERROR and a null message.
 */
package com.teltario.service.asuscloud.registerhelper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ASUSRegisterTask extends AsyncTask<Void, Void, Bundle>{
	private RegisterRequestInfo mRegisterRequestInfo;
	/**
	 * The endpoint host can be replaced through the "host.register.example" system property; the
	 * service path is always appended.
	 */
	private final String URL = System.getProperty("host.register.example", "http://register.example")
			+ "/WSC/VIPService/ProductInfo.asmx";
	private final String TAG = "ASUSRegisterTask";
	/**
	 * Status code used for every failure event, so subscribers cannot tell a transport error from
	 * a parse error.
	 */
	private final String NETWORK_ERROR = "21";
	/**
	 * Constructor
	 * @param request
	 */
	public ASUSRegisterTask(RegisterRequestInfo request){
		mRegisterRequestInfo = request;
	}
	
	@Override
	protected Bundle doInBackground(Void... arg0) {
		try{
			HttpPost httppost = new HttpPost(URL);
			RegisterXmlInfoStore xmlFileInfoStore = new RegisterXmlInfoStore(mRegisterRequestInfo);
			String xmlFile = xmlFileInfoStore.ToString();
			StringEntity se = new StringEntity(xmlFile, HTTP.UTF_8);
			httppost.addHeader("Content-Type", "text/xml; charset=utf-8");
			httppost.addHeader("SOAPAction", "http://tempuri.org/WithCustomePurchaseDate");
			httppost.setEntity(se);
			
			HttpResponse httpResponse = CustomHttpClient.getHttpClient().execute(httppost);
			// Any status other than 200 skips reading the body and reports NETWORK_ERROR.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream inputStream = httpResponse.getEntity().getContent();
				String readLine = "";
                String targetString = "";
                
                try {
                    BufferedReader mBufferedReader = new BufferedReader( new InputStreamReader(inputStream), 1024 * 64);
                    while( (readLine = mBufferedReader.readLine()) != null ) {
                    	// Only lines containing the namespace are inspected, and a later matching
                    	// line overwrites an earlier result. For a line ending in
                    	// {"StatusCode":"0","Message":"ok"}</r> the slice runs from the last "{"
                    	// to just past the last "}", giving that JSON text.
                    	if(readLine.contains("http://tempuri.org/")){
                    		int startTmpStr = readLine.lastIndexOf("{");
                    		int endTmpStr = readLine.lastIndexOf("}") +1;
                    		// endTmpStr can never exceed the length, so in practice only a found
                    		// "{" is required. If the last "}" comes before the last "{",
                    		// subSequence throws and the outer catch reports NETWORK_ERROR.
                    		if((startTmpStr > -1) && (endTmpStr <= readLine.length())){
                    			targetString = (String) readLine.subSequence(startTmpStr, endTmpStr);
                    		}
                    	}
                    	Log.d(TAG, readLine);
                    }
                } catch (Exception e) {
                	InnerCNN.postToMain(new RegisterCallBack(NETWORK_ERROR, null));
                }
                inputStream.close();
                
                JSONObject jObj;
                try {
					// If no line matched, targetString is still empty and the constructor throws,
					// as does a missing StatusCode or Message key; both end in NETWORK_ERROR.
					jObj = new JSONObject(targetString);
					String statusCode = jObj.getString("StatusCode");
					String message = jObj.getString("Message");
					InnerCNN.postToMain(new RegisterCallBack(statusCode, message));
                } catch (JSONException e) {
                	// JSON Parsing error
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                    InnerCNN.postToMain(new RegisterCallBack(NETWORK_ERROR, null));
                }
			}
			else{
				InnerCNN.postToMain(new RegisterCallBack(NETWORK_ERROR, null));
			}
			
		}catch (Exception e){
			InnerCNN.postToMain(new RegisterCallBack(NETWORK_ERROR, null));
		}
		// The result always comes back through the bus, never through onPostExecute.
		return null;
	}

}

/*
 * Immutable event carrying the service's status code and message; ASUSRegisterTask uses a null
 * message for failures.
 */
package com.teltario.service.asuscloud.registerhelper;

public class RegisterCallBack {
	private String mStatusCode;
	private String mMessage;
	
	/**
	 * Constructor
	 */
	public RegisterCallBack(String statusCode, String message){
		mStatusCode = statusCode;
		mMessage = message;
	}
	/**
	 * Get statusCode
	 * @return
	 */
	public String getStatusCode(){
		return mStatusCode;
	}
	
	/**
	 * Get message
	 * @return
	 */
	public String getMessage(){
		return mMessage;
	}
}

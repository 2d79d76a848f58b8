/*
 * Mutable holder for the caller ID, caller password, customer ID, serial number, ticket and
 * purchase date. ASUSRegisterTask passes it to RegisterXmlInfoStore to build the request body.
 * Every field starts as null, and no setter checks its value, so callers must fill what the
 * request needs before starting the task.
 */
package com.teltario.service.asuscloud.registerhelper;

public class RegisterRequestInfo {
	
	private String mCallerID;
	private String mCallerPW;
	private String mCusID;
	private String mSN;
	private String mTicket;
	private String mPurchaseDate;
	
	/**
	 * Constructor
	 */
	public RegisterRequestInfo(){
		
	}
	
	/**
	 * Set callerID
	 * @param callerID
	 */
	public void setCallerID(String callerID){
		mCallerID = callerID;
	}
	/**
	 * Get callerID
	 * @return
	 */
	public String getCallerID(){
		return mCallerID;
	}
	
	/**
	 * Set callerPW
	 * @param callerPW
	 */
	public void setCallerPW(String callerPW){
		mCallerPW = callerPW;
	}
	
	/**
	 * Get callerPW
	 * @return
	 */
	public String getCallerPW(){
		return mCallerPW;
	}
	
	/**
	 * Set cusID
	 * @param cusID
	 */
	public void setCUSID(String cusID){
		mCusID = cusID;
	}
	
	/**
	 * Get cusID
	 * @return
	 */
	public String getCUSID(){
		return mCusID;
	}
	
	/**
	 * Set SN
	 * @param SN
	 */
	public void setSN(String SN){
		mSN = SN;
	}
	
	/**
	 * Get SN
	 * @return S/N
	 */
	public String getSN(){
		return mSN;
	}
	
	/**
	 * Set ticket
	 * @param ticket
	 */
	public void setTicket(String ticket){
		mTicket = ticket;
	}
	
	/**
	 * Get ticket
	 * @return Ticket
	 */
	public String getTicket(){
		return mTicket;
	}
	
	/**
	 * Get mPurchaseDate
	 * @return
	 */
	public String getPurchaseDate(){
		return mPurchaseDate;
	}
}

/*
 * Sends a login request to "/aae/login" on a given server and keeps the parsed reply in static
 * fields. fnStart clears all state, builds an XML body, sends it through the inherited
 * getHttpClient and tryConnect, and parses the children of the first login element of the reply.
 * Callers run fnStart first, then fnIsSuccess and the getters. The state is static, so each
 * fnStart replaces what the previous call left.
 */
package com.teltario.service.asuscloud.client;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoginAAE extends AAEHttp {
	private static String mServerStatus=null;
	private static String mCUSID=null;
	private static String mUserTicket=null;
	private static String mDeviceID=null;
	private static String mDeviceTicket=null;
	/**
	 * Each array is allocated with 8 slots by fnStart; the matching count tells how many leading
	 * slots the reply filled.
	 */
	private static String[] mRelayInfo=null;
	private static String[] mStunInfo=null;
	private static String[] mTurnInfo=null;
	private static String mSSOFlag=null;
	
	private static int mRelayCount=0;
	private static int mStunCount=0;
	private static int mTurnCount=0;	
	
	/**
	 * Resets every field to null or 0, so a failed request leaves no values from an earlier login.
	 */
	private static void clearData()
	{
		mServerStatus=null;
        mCUSID=null;
        mUserTicket=null;
        mDeviceID=null;
        mDeviceTicket=null;
        mRelayInfo=null;
        mStunInfo=null;
        mTurnInfo=null;
        mSSOFlag=null;
        mRelayCount=0;
        mStunCount=0;
        mTurnCount=0;
    }
	
	public static void fnStart(
			String strServerAreaURL,
			String strMACAddress_MD5,
            String strName, //strAccountName
			String strPWD){
		// Clearing first means an early return on connection failure leaves mServerStatus null,
		// which is what fnIsSuccess then checks.
		clearData();
		
		// Fresh arrays on each call, so arrays returned by the getters for an earlier call are not
		// written into.
		mRelayInfo = new String[8];
	    mStunInfo = new String[8];     
	    mTurnInfo = new String[8];  
		
		String strXMLBody;       
		String strResponseXML;
		HttpURLConnection urlConnection = null;
		
		// get HttpClient
		urlConnection = (HttpURLConnection) getHttpClient(
				strServerAreaURL, "/aae/login");
		if(urlConnection==null)
		{
			Log.e("LoginAAE", "start(), Error!! failed to getHttpClient()...");
			return;
		}
	
		// send request
		strXMLBody=generateXMLBody(strName, strPWD, strMACAddress_MD5);
		strResponseXML = tryConnect(urlConnection, strXMLBody);
		if(strResponseXML==null)
		{
			Log.e("LoginAAE", "start(), Error!! failed to tryConnect()...");
			return;
		}		
		// parse XML response
		parseResponseXML(strResponseXML);
	}
	
	/**
	 * Passes the stored status, which is null after any failure before parsing, to the inherited
	 * IsResultSuccess.
	 */
	public static int fnIsSuccess(){
		return IsResultSuccess(
				mServerStatus);
	}

	public static String fnGetCUSID(){
		return mCUSID;
	}
	public static String fnGetUserTicket(){
		return mUserTicket;
	}
	public static String fnGetDeviceID(){
		return mDeviceID;
	}
	public static String fnGetDeviceTicket(){
		return mDeviceTicket;
	}
	/**
	 * Returns the whole 8-slot array; only the first fnGetSIPCount entries are set and the rest
	 * stay null.
	 */
	public static String[] fnGetSIPServer(){
		return mRelayInfo;
	}
	public static String[] fnGetSTUNServer(){
		return mStunInfo;
	}
	public static String[] fnGetTURNServer(){
		return mTurnInfo;
	}
	public static String fnGetSSOFlag(){
		return mSSOFlag;
	}
	public static int fnGetSIPCount(){
		return mRelayCount;
	}
	public static int fnGetSTUNCount(){
		return mStunCount;
	}
	public static int fnGetTURNCount(){
		return mTurnCount;
	}
	
	
	
	private static String generateXMLBody(String strUserID, String strPasswd,
			String strMACAddress_MD5){
		// Device type "13" and permission "0" are fixed and inserted without escaping; the device
		// name comes from Build.MODEL.
		String strDeviceType="13";
		String strPermission="0";
		String strDeviceName=Build.MODEL; 
		
		String strXMLFormat =
				"<?xml version=\"1.0\" encoding=\"utf-8\" ?><login>\n"
				+ "  <userid>%s</userid>\n"
				+ "  <passwd>%s</passwd>\n"
				+ "  <devicemd5mac>%s</devicemd5mac>\n"
				+ "  <devicename>%s</devicename>\n"
				+ "  <deviceservice></deviceservice>\n"
				+ "  <devicetype>%s</devicetype>\n"
				+ "  <permission>%s</permission>\n"
				+ "</login>\n";		
			String strXML=null;
			// The arguments follow the order of the %s markers: user id, password, MD5 MAC, device
			// name, device type, permission.
			strXML=String.format(
				    strXMLFormat,
				    escapeXml(strUserID),
				    escapeXml(strPasswd), 
				    escapeXml(strMACAddress_MD5),
				    escapeXml(strDeviceName),
				    strDeviceType,
				    strPermission);
			return strXML;
	}
	
	// escapes text placed inside XML elements of the request body
	private static String escapeXml(String value){
		// null passes through, and String.format then writes it as the text "null". '&' is
		// replaced first so the entities added later are not escaped again; for example "a<b"
		// becomes "a&lt;b".
		if(value==null)
			return null;
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	/**
	 * Parses the reply as UTF-8 and reads only the first login element; a parse or I/O failure is
	 * printed and leaves the fields as clearData set them.
	 */
	private static void parseResponseXML(String inputXML){
		NodeList nodeList;
		int iElementLength=0;
		DocumentBuilderFactory documentBuilderFactory;
		DocumentBuilder documentBuilder;
		Document document;
		
		try {
			documentBuilderFactory=DocumentBuilderFactory
				.newInstance();
			// refuse DTDs so the response cannot pull in external entities
			try {
				documentBuilderFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			// Entity references are kept as nodes instead of being replaced by their expansions.
			documentBuilderFactory.setExpandEntityReferences(false);
			documentBuilder=documentBuilderFactory
                .newDocumentBuilder();
			
			InputStream in=new ByteArrayInputStream(
					inputXML.getBytes("UTF-8"));
			
			document=documentBuilder.parse(in);
			// normalize merges adjacent text nodes, so getFirstChild in getProperties returns the
			// whole text of an element.
			document.getDocumentElement().normalize();
			nodeList = getElementsByTag(
					document,
					RESPONSE_ELEMENT_TAG_LOGIN);
					
			iElementLength=nodeList.getLength();
			if(iElementLength!=0)
			{
				getProperties(
						nodeList.item(0));
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Matches each child element's name, ignoring case, against the response tag constants and
	 * stores the text of its first child. A repeated single-value tag keeps its last value, while
	 * relay, STUN and TURN entries are appended in order.
	 */
	private static void getProperties(
            Node nodeElement){
		String strKey = null;
		String strValue = null;
		
		NodeList nodeList = nodeElement.getChildNodes();
		for(int i=0;i<nodeList.getLength(); i++){
			Node node = nodeList.item(i);
			// An empty element such as "<status></status>" has no child and is skipped, leaving
			// its field at its cleared value.
			if( node.getFirstChild()==null)
				continue;
	
			strKey=node.getNodeName();
			// When the first child is an element rather than text, getNodeValue yields null and
			// null is stored.
			strValue=node.getFirstChild().getNodeValue();
			if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STATUS))
			{
				mServerStatus=strValue;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL))
			{
				// not stored
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_UCSID))
			{
				mCUSID=strValue;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_USERTICKET))
			{
				mUserTicket=strValue;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_DEVICEID))
			{
				mDeviceID=strValue;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_DEVICETICKET))
			{
				mDeviceTicket=strValue;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_RELAYINFO))
			{
				// A ninth entry of one kind indexes past the 8-slot array and throws
				// ArrayIndexOutOfBoundsException, which parseResponseXML does not catch.
				mRelayInfo[mRelayCount]=strValue;
				++mRelayCount;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STUNINFO))
			{
				mStunInfo[mStunCount]=strValue;
				++mStunCount;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TURNINFO))
			{
				mTurnInfo[mTurnCount]=strValue;
				++mTurnCount;
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TIME))
			{
				// not stored
			}
			else if(strKey.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SSOFLAG))
			{
				mSSOFlag=strValue;
			}
		}//for
	}
}

/*
 * Holds one static Jackson JsonFactory and a log tag; it declares no methods.
 */
package com.teltario.socialnetwork.facebook.paser;

import org.codehaus.jackson.JsonFactory;

public class JacksonParser {
	final static String TAG = JacksonParser.class.getSimpleName();
	static JsonFactory jf = new JsonFactory();
	

}

/*
 * Maps account type strings to the fully qualified class names of their authenticator activities,
 * filled once by the static initializer when the class loads.
 */
package com.teltario.service.AccountAuthenticator.helper;

import java.util.HashMap;

public class AsusAccountHelper {
	/**
	 * Lookups use the account type as key; HashMap.get returns null for any type not among the
	 * five entries.
	 */
	public static HashMap<String, String> sAccountTypeAuthenticator = new HashMap<String, String>();   
	static {
		sAccountTypeAuthenticator.put("com.teltario.account.asusservice", "com.teltario.service.asuscloud.ASUSAccountLoginActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.skydriver", "com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.baidupcs", "com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.aucloud", "com.teltario.service.AuCloud.AucAuthenticatorActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.ydcloud", "com.teltario.service.yandex.YandexAuthenticatorActivity");
	}
}

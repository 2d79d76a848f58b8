/*
 * Stores keys and values in two lists at matching indexes, so repeated keys are kept and
 * Utility.encodeUrl writes them in the order they were added.
 */
package com.teltario.socialnetwork.weibo.sdk.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters in the order they are added.
 */
public class WeiboParameters {
	private final List<String> mKeys = new ArrayList<String>();
	private final List<String> mValues = new ArrayList<String>();

	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}

	public void add(String key, long value) {
		// Numbers are stored as decimal text; for example, 20 becomes "20".
		add(key, String.valueOf(value));
	}

	public int size() {
		return mKeys.size();
	}

	public String getKey(int i) {
		return mKeys.get(i);
	}

	public String getValue(int i) {
		return mValues.get(i);
	}
}

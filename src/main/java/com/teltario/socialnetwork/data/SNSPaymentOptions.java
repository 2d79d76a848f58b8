/*
 * Payment flags for one page, as public booleans that start false, plus the id of the page they
 * belong to.
 */
package com.teltario.socialnetwork.data;

/**
 * Flags of a page, as the network reports them.
 */
public class SNSPaymentOptions {

	private String mPageId;
	public boolean cash_only, visa, amex, mastercard, discover;

	public void setPageId(String pid) {
		mPageId = pid;
	}

	public String getPageId() {
		return mPageId;
	}
}

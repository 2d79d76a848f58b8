/*
 * Meal and drink flags for one page, as public booleans that start false, plus the page id they
 * belong to.
 */
package com.teltario.socialnetwork.data;

/**
 * Flags of a page, as the network reports them.
 */
public class SNSRestaurantSpecialties {

	private String mPageId;
	public boolean breakfast, lunch, dinner, coffee, drinks;

	public void setPageId(String pid) {
		mPageId = pid;
	}

	public String getPageId() {
		return mPageId;
	}
}

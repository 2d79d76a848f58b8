/*
 * Service flags for one page, such as takeout or delivery, as public booleans that start false,
 * plus their page id.
 */
package com.teltario.socialnetwork.data;

/**
 * Flags of a page, as the network reports them.
 */
public class SNSRestaurantServices {

	private String mPageId;
	public boolean walkins, groups, kids, takeout, delivery, catering, waiter, outdoor, reserve;

	public void setPageId(String pid) {
		mPageId = pid;
	}

	public String getPageId() {
		return mPageId;
	}
}

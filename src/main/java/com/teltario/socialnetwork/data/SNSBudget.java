/*
 * Holds a page's budget and reach figures as public strings that callers set directly, plus a page
 * id and a lower/upper reach interval.
 */
package com.teltario.socialnetwork.data;

/**
 * Values are kept as unparsed strings.
 */
public class SNSBudget {

	private String mPageId;
	public String currency;
	public String value;
	public String fans_reach;
	public String reach;
	public String sponsored_stories_reach;
	
	public void setPageId(String pid) {
		mPageId = pid;
	}
	
	public class ReachInterval {
		public String lower;
		public String upper;
	}
	
	public ReachInterval mReachInterval = new ReachInterval();
}

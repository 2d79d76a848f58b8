/*
 * Holds a page's opening hours as public strings, with two open/close slots per weekday from
 * Monday to Sunday that callers set directly, plus a page id.
 */
package com.teltario.socialnetwork.data;

public class SNSHour {
	private String mPageId;
	/**
	 * Fields sharing a day and slot number pair up as that slot's open and close values.
	 */
	public String mon_1_open;
	public String mon_1_close;
	public String mon_2_open;
	public String mon_2_close;
	public String tue_1_open;
	public String tue_1_close;
	public String tue_2_open;
	public String tue_2_close;
	public String wed_1_open;
	public String wed_1_close;
	public String wed_2_open;
	public String wed_2_close;
	public String thu_1_open;
	public String thu_1_close;
	public String thu_2_open;
	public String thu_2_close;
	public String fri_1_open;
	public String fri_1_close;
	public String fri_2_open;
	public String fri_2_close;
	public String sat_1_open;
	public String sat_1_close;
	public String sat_2_open;
	public String sat_2_close;
	public String sun_1_open;
	public String sun_1_close;
	public String sun_2_open;
	public String sun_2_close;
	
	public void setPageId(String pid) {
		mPageId = pid;
	}
	
}

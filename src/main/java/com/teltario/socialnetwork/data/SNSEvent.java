/*
 * Holds one event's name, time span, location, id, creator and reply status; times arrive as epoch
 * milliseconds and are stored as `Date` objects.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

public class SNSEvent {

	public static enum RSVP_STATUS {
		ATTENDING, UNSURE, DECLINED, NOT_REPLIED;
	};

	private String mName;
	private Date mStartTime;
	private Date mEndTime;
	private String mLocation;
	private String mEventId;
	/**
	 * Starts as `NOT_REPLIED`, so `getRsvpStatus` returns null only if `setRsvpStatus` was given
	 * null.
	 */
	private RSVP_STATUS mRsvpStatus = RSVP_STATUS.NOT_REPLIED;
	private SNSUser mCreator;

	public void setName(String ename) {
		mName = ename;
	}

	public String getName() {
		return mName;
	}

	public void setStartTime(long time) {
		mStartTime = new Date(time);
	}

	public Date getStartTime() {
		return mStartTime;
	}

	public void setEndTime(long time) {
		mEndTime = new Date(time);
	}

	public Date getEndTime() {
		return mEndTime;
	}

	public void setLocation(String loc) {
		mLocation = loc;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setId(String eid) {
		mEventId = eid;
	}

	public String getId() {
		return mEventId;
	}

	public void setRsvpStatus(RSVP_STATUS s) {
		mRsvpStatus = s;
	}

	public RSVP_STATUS getRsvpStatus() {
		return mRsvpStatus;
	}

	public void setCreator(SNSUser u) {
		mCreator = u;
	}

	public SNSUser getCreator() {
		return mCreator;
	}

}

package com.teltario.socialnetwork.data;

import java.util.Date;

/**
 * This is the class that holds all the Checkin data.
 *
 */
public class SNSCheckin {

	/** The Checkin source platform. */
	protected int mSource;

	/** The checkin's SNSID. */
	protected String mCheckinId;

	/** the checkin's text message */
	protected String mMessage;

	/** The creation timestamp of the checkin. */
	protected Date mCreatedTime;

	/** The creator of the checkin. */
	protected SNSUser mAuthor = new SNSUser();

	/** The location of the checkin. */
	protected SNSPlace mPlace = new SNSPlace();

	/** Set the source platform */
	public void setSource(int source) {
		mSource = source;
	}

	/** Sets the checkin's SNSID. */
	public void setId(String checkinId) {
		mCheckinId = checkinId;
	}

	/** Set the checkin location **/
	public void setPlace(SNSPlace place) {
		// Replaces the default empty place. Passing null makes getPlace return null.
		mPlace = place;
	}

	public SNSPlace getPlace() {
		return mPlace;
	}

	/** Sets the checkin's creator. */
	public void setAuthor(SNSUser author) {
		mAuthor = author;
	}

	/** Sets the checkin text message. */
	public void setMessage(String msg) {
		mMessage = msg;
	}

	/** Set checkin's timestamp. */
	public void setCreateTime(Date createdTime) {
		mCreatedTime = createdTime;
	}
}

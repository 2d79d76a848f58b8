/*
 * Holds one check-in: the user, the check-in's own id, the page checked in at, and when it
 * happened, each behind a plain getter and setter with no checks.
 */
package com.teltario.socialnetwork.data;

/**
 * A check-in of a user at a page.
 */
public class SNSCheckinPage {
	protected String mUid;
	protected String mCheckinId;
	protected SNSPage mPage;
	/**
	 * The created time stays a raw long here, unlike SNSComment, which wraps its time in a Date.
	 */
	protected long mCreatedTime;

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public String getCheckinId() {
		return mCheckinId;
	}

	public void setCheckinId(String checkinId) {
		mCheckinId = checkinId;
	}

	public SNSPage getPage() {
		return mPage;
	}

	public void setPage(SNSPage page) {
		mPage = page;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setCreatedTime(long createdTime) {
		mCreatedTime = createdTime;
	}
}

package com.teltario.socialnetwork.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SNSNotification {

    /** Data getting from SNS service */
	
	/** Every notification has a sender */
	protected SNSUser mSender = new SNSUser();
	
	/** SNS notification id **/
	protected String mNotificationId;

	/** 
	 * It's used to find what is this notification talking about
	 * */
	protected String mObjectId;
	
	/** The updated time */
	protected Date mUpdatedTime;
	
	/** HTML Message with tag Content */
	protected String mTitleHtml;
	/** Text Message Content */
	protected String mBodyText;
	
	/** The source platform. */
	protected int mSource;
	
	/** The tags list in this notification */
	protected List<String> mTags = null;

	/** This notification is unread or not */
	protected boolean mIsUnread = false;
	
	/** Set the source platform */
	public void setSource(int source) {
		mSource = source;
	}
	
    /** Set the notification's SNSID. */
    public void setNotificationId(String notificationId) {
    	this.mNotificationId = notificationId;
    }

    /** get the notification's SNSID. */
    public String getNotificationId() {
    	return mNotificationId;
    }
    
	/** Set the sender **/
	public void setSender(SNSUser user) {
		mSender = user;
	}
	
	/** Get the sender **/
	public SNSUser getSender() {
		return mSender;
	}
	
	/** Set the SNSNotification updated time **/
	public void setUpdatedTime(long millisecond) {
		mUpdatedTime = new Date(millisecond);
	}
	
	/** Get the SNSNotification updated time **/
	public Date getUpdatedTime() {
		return mUpdatedTime;
	}
	
	/** Set SNSNotification Title Html Message, collecting the text of each link as a tag */
	public void setTitleHtml(String html) {
	    if (!TextUtils.isEmpty(html)){
            // Lazy matching pairs each <a> with its nearest </a>. Without DOTALL, links spanning a
            // line break are skipped. For example, '<a href="x">Ann</a> liked <a>photo</a>' adds
            // "Ann" and "photo".
            Pattern p = Pattern.compile("<a(.*?)>(.*?)</a>");
            Matcher matcher = p.matcher(html);
            while(matcher.find()) {
                // Group 2 is the raw inner text, so any nested markup stays in the tag.
                String tag = matcher.group(2);
                if (mTags == null) {
                    mTags = new ArrayList<String>();
                }
                mTags.add(tag);
            }
            this.mTitleHtml =  html;
        }
	}
	
	/** Set SNSNotification Plain Text Message */
	public void setBodyText(String bodyText) {
		mBodyText = bodyText;
	}
	
	/** Get SNSNotification Plain Text Message */
	public String getBodyText() {
		return mBodyText;
	}

	/** Set SNSNotification Object Id */
	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}

	/** Set if SNSNotification is unread */
	public void setIsUnread(boolean b) {
		mIsUnread = b;
	}
}

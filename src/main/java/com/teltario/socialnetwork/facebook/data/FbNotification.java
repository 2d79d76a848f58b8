/*
 * Facebook notification model that keeps a recipient, an object id and a styled title.
 * setTitleText turns plain title text into a SpannableStringBuilder and highlights the tag names
 * held in the inherited mTags.
 */
package com.teltario.socialnetwork.facebook.data;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSUser;

import java.util.Iterator;

public class FbNotification extends SNSNotification {
	private SNSUser mRecipient = new User();	
	private SpannableStringBuilder mTitleText = new SpannableStringBuilder();
	private String mObjectId;

	public void setRecipient(User r) {
		mRecipient  = r;
	}
	
	/**
	 * The cast holds because mRecipient is private and only ever receives a User: from its
	 * initializer or from setRecipient, which takes a User.
	 */
	public User getRecipient() {
		return (User)mRecipient;
	}
	/**
	 * Appends to the existing builder rather than replacing it; null or empty input appends
	 * nothing. For each tag, only its first occurrence in the new text gets a color span and a
	 * bold span.
	 */
	public void setTitleText(String text) {
		if (TextUtils.isEmpty(text)) {
			text =  "";
		}
		if (mTitleText == null)
			mTitleText = new SpannableStringBuilder(); 
		mTitleText.append(text);
		if (mTags != null) {
			StyleSpan bss;
			Iterator<String> iter = mTags.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				int index = text.indexOf(name);
				if (index != -1 && name.length()+index < text.length()) {
					mTitleText.setSpan( 
							new ForegroundColorSpan(0xFF0068B7), index,
							name.length() + index,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					bss = new StyleSpan(Typeface.BOLD);
					mTitleText.setSpan(bss, index, name.length() + index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}
	}
	public SpannableStringBuilder getTitleText() {
		return mTitleText;
	}
	
	@Override
	public void setObjectId(String id) {
		mObjectId = id;
	}
	
}

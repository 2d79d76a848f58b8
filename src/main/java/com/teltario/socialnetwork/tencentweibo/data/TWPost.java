/*
 * Holds one post and derives its type from what it is given. setMessage pads short links in the
 * text and, when the raw text holds an http or https address, marks the type "link" and keeps the
 * extracted link. setPictureURL marks the type "photo" when the list is non-empty, so calling it
 * after setMessage lets a photo override a link. setPostFrom keeps the author and copies its id,
 * name and image into the base fields.
 */
package com.teltario.socialnetwork.tencentweibo.data;

import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.util.MsgUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TWPost extends SNSPost {

	/**
	 * Starts as an empty user so getPosterId has an object to read before setPostFrom is called.
	 */
	private TWUser mPostFrom = new TWUser();
	private List<String> mPictureURL = new ArrayList<String>();
	private int mCommentsCount;
	private int mRepostCount;
	private String mRepostId;
	private String mLink;
	private String mMessage;
    
	public String getRepostId(){
		return mRepostId;
	}
	
	public void setRepostId(String repostId){
		mRepostId=repostId;
	}
	
	public TWUser getPostFrom(){
		return mPostFrom;
	}
	
	public void setPostFrom(TWUser post_from){
		this.mPostFrom=post_from;
		// These base fields are copied once; getPosterId reads the id from mPostFrom, so a later
		// change to that user shows there but not in mPosterId.
		this.mPosterId=mPostFrom.getUserId();
		this.mPosterName=mPostFrom.getUserName();
		this.mProfileImageUrl=mPostFrom.getUserImageUrl();
	}
	
	public void setMessage(String msg){
		mMessage=findHyperLink(msg);
		// The check runs on the raw msg, while mMessage holds the padded copy.
		if(msg.contains("http://") || msg.contains("https://")) {
			mType = "link";
			mLink = MsgUtils.extractHyperLink(msg);
		}
	}
	
	// Pads short links found in the message with spaces so they stand apart from surrounding text
	private String findHyperLink(String msg){
        // The three alternatives match @mentions ending in a colon or space, #topic# tags and t.cn
        // short links; all matches are collected, but only links are used below.
        String regex = "@[^\\s:：]+[:：\\s]|#([^\\#|.]+)#|http://t\\.cn/[a-zA-Z0-9_]+";
        Pattern pattern = Pattern.compile(regex);  
        Matcher matcher = pattern.matcher(msg); 
        List<String> sl = new ArrayList<String>();
        while(matcher.find()){  
            String s = matcher.group();  
            sl.add(s);  
        }   
        for(int i=0; i<sl.size(); i++){
            String url = sl.get(i);
            if (url.toLowerCase().startsWith("http"))
            	msg = msg.replaceAll(url, " "+url+" ");
        }
        return msg;                                   
	}
	
	public String getMessage(){
		return mMessage;
	}
	
	public List<String> getPictureURL(){
		return mPictureURL;
	}
	
	public void setPictureURL(List<String> pictureUrl){
		mPictureURL=pictureUrl;
		if(pictureUrl.size()>0){
			mType = "photo";
		}
	}
	
	public void setCommentsCount(int count){
		this.mCommentsCount=count;
	}
	
	public int getCommentsCount(){
		return mCommentsCount;
	}
	
	public void setRepostCount(int count){
		this.mRepostCount=count;
	}
	
	public int getRepostCount(){
		return mRepostCount;
	}
	
	public String getPostLink() {
		return mLink;
	}
	
	@Override
	public String getPosterId() {
		return mPostFrom.getUserId();
	}
	
}

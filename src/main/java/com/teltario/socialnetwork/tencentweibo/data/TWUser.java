/*
 * Adds idol, favourite and fan counts and a numeric gender to the base user, each kept as a plain
 * field; gender starts at 0.
 */
package com.teltario.socialnetwork.tencentweibo.data;

import com.teltario.socialnetwork.data.SNSUser;

public class TWUser extends SNSUser{
		
	private int mIdol;
	private int mFav;
	private int mFan;
	private int mGender = 0;
	
	public void setGender(int gender){
		this.mGender = gender;
	}
	
	public int getGender(){
		return mGender;
	}
	
	public void setIdolCount(int idol){
		mIdol=idol;
	}
	
	public int getIdolCount(){
		return mIdol;
	}
	
	public void setFavCount(int fav){
		mFav=fav;
	}
	
	public int getFavCount(){
		return mFav;
	}
	
	public void setFanCount(int fan){
		mFan=fan;
	}
	
	public int getFanCount(){
		return mFan;
	}
}

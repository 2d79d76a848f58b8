/*
 * Extends the page record with restaurant details: culinary team, manager, price range and three
 * int-valued option fields. Its parcel methods only call the page versions, so the parcel layout
 * is exactly the page layout, and the restaurant fields below are not part of it.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkRestaurant extends SocialNetworkPage {
	
	public static final Parcelable.Creator<SocialNetworkRestaurant> CREATOR = new Creator<SocialNetworkRestaurant>() {
		
		@Override
		public SocialNetworkRestaurant[] newArray(int size) {
			
			return new SocialNetworkRestaurant[size];
		}
		
		@Override
		public SocialNetworkRestaurant createFromParcel(Parcel source) {
			
			return new SocialNetworkRestaurant(source);
		}
	};
	
	// @formatter:off
	private String mCulinaryTeam;
	private String mFoodStyles;
	private String mGeneralManager;
	private String mPriceRange;
	
	private int mSpecialties;
	private int mServices;
	private int mPaymentOptions;
	// @formatter:on
	
	public SocialNetworkRestaurant() {
		
		// Tags the record with this class's name. The opening-hours table is not allocated on this
		// path, because it goes through the page's String constructor.
		super(SocialNetworkRestaurant.class.getSimpleName());
		mSource = 1;
		mSpecialties = 0;
		mServices = 0;
		mPaymentOptions = 0;
		
	}
	
	public SocialNetworkRestaurant(Parcel source) {
		
		// Goes through readFromParcel, which reads only the page and base fields.
		readFromParcel(source);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		
		super.readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
	}
	
	public void setCulinaryTeam(String team) {
		mCulinaryTeam = team;
	}
	
	public String getCulinaryTeam() {
		return mCulinaryTeam;
	}
	
	public String getFoodStyles() {
		return mFoodStyles;
	}
	
	public void setGeneralManager(String manager) {
		mGeneralManager = manager;
	}
	
	public String getGeneralManager() {
		return mGeneralManager;
	}
	
	public void setPriceRange(String range) {
		mPriceRange = range;
	}
	
	public String getPriceRange() {
		return mPriceRange;
	}
	
	public void setServices(int services) {
		mServices = services;
	}
	
	public int getServices() {
		return mServices;
	}
	
	public void setSpecialties(int specialties) {
		mSpecialties = specialties;
	}
	
	public int getSpecialties() {
		return mSpecialties;
	}
	
	public void setPaymentOptions(int options) {
		mPaymentOptions = options;
	}
	
	public int getPaymentOptions() {
		return mPaymentOptions;
	}
	
	
}

/*
 * Holds everything a page record can carry: text such as about, bio, phone and price range, counts
 * of check-ins and fans, a category list, a structured location, hours, budgets and three flag
 * objects for services, specialties and payment. Every field has a plain getter and setter that
 * store and return the value unchanged, with no checks or copying. The field set lines up with
 * names GRAPH_METHOD.PAGE asks for, such as fan_count, price_range and payment_options.
 */
package com.teltario.socialnetwork.data;

import java.util.List;

/**
 * A page (place, business or restaurant) as the network reports it.
 */
public class SNSPage {
	/**
	 * The page id. The service, specialty and payment flag objects each carry their own page id,
	 * and nothing here keeps those in step with this one.
	 */
	protected String mId;
	protected String mName;
	protected String mAbout;
	protected String mBio;
	protected String mBookingAgent;
	/**
	 * A plain string, unlike the structured SNSPlace kept in mLocation below.
	 */
	protected String mCurrentLocation;
	protected String mPageUrl;
	protected String mFeatures;
	protected String mFoodStyles;
	protected String mGeneralInfo;
	protected String mPhone;
	protected String mCoverUrl;
	protected String mPicUrl;
	protected String mType;
	protected String mWebsite;
	protected String mDescription;
	protected String mGeneralManager;
	protected String mCulinaryTeam;
	protected String mPriceRange;
	/**
	 * The check-in count is a long, but the fan count is an int and can hold at most
	 * 2,147,483,647.
	 */
	protected long mCheckinCount;
	protected int mFanCount;
	/**
	 * Category and budget lists are stored by reference. The setter keeps the caller's list and
	 * the getter hands that same list back, so a change made through either side shows in the
	 * page.
	 */
	protected List<SNSCategory> mCategory;
	/**
	 * The full location, with coordinates and address parts, as an SNSPlace.
	 */
	protected SNSPlace mLocation;
	protected SNSHour mHour;
	protected List<SNSBudget> mBudget;
	/**
	 * These objects hold public booleans that start false, so an unset flag reads the same as a
	 * reported false. The object itself may be null when no flags were stored.
	 */
	protected SNSRestaurantServices mRestaurantServices;
	protected SNSRestaurantSpecialties mRestaurantSpecialties;
	protected SNSPaymentOptions mPaymentOptions;

	public String getId() {
		return mId;
	}

	public void setId(String value) {
		mId = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public String getAbout() {
		return mAbout;
	}

	public void setAbout(String value) {
		mAbout = value;
	}

	public String getBio() {
		return mBio;
	}

	public void setBio(String value) {
		mBio = value;
	}

	public String getBookingAgent() {
		return mBookingAgent;
	}

	public void setBookingAgent(String value) {
		mBookingAgent = value;
	}

	public String getCurrentLocation() {
		return mCurrentLocation;
	}

	public void setCurrentLocation(String value) {
		mCurrentLocation = value;
	}

	public String getPageUrl() {
		return mPageUrl;
	}

	public void setPageUrl(String value) {
		mPageUrl = value;
	}

	public String getFeatures() {
		return mFeatures;
	}

	public void setFeatures(String value) {
		mFeatures = value;
	}

	public String getFoodStyles() {
		return mFoodStyles;
	}

	public void setFoodStyles(String value) {
		mFoodStyles = value;
	}

	public String getGeneralInfo() {
		return mGeneralInfo;
	}

	public void setGeneralInfo(String value) {
		mGeneralInfo = value;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String value) {
		mPhone = value;
	}

	public String getCoverUrl() {
		return mCoverUrl;
	}

	public void setCoverUrl(String value) {
		mCoverUrl = value;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	public void setPicUrl(String value) {
		mPicUrl = value;
	}

	public String getType() {
		return mType;
	}

	public void setType(String value) {
		mType = value;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String value) {
		mWebsite = value;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	public String getGeneralManager() {
		return mGeneralManager;
	}

	public void setGeneralManager(String value) {
		mGeneralManager = value;
	}

	public String getCulinaryTeam() {
		return mCulinaryTeam;
	}

	public void setCulinaryTeam(String value) {
		mCulinaryTeam = value;
	}

	public String getPriceRange() {
		return mPriceRange;
	}

	public void setPriceRange(String value) {
		mPriceRange = value;
	}

	public long getCheckinCount() {
		return mCheckinCount;
	}

	public void setCheckinCount(long value) {
		mCheckinCount = value;
	}

	public int getFanCount() {
		return mFanCount;
	}

	public void setFanCount(int value) {
		mFanCount = value;
	}

	/**
	 * May return null; nothing here swaps a missing list for an empty one.
	 */
	public List<SNSCategory> getCategory() {
		return mCategory;
	}

	public void setCategory(List<SNSCategory> value) {
		mCategory = value;
	}

	public SNSPlace getLocation() {
		return mLocation;
	}

	public void setLocation(SNSPlace value) {
		mLocation = value;
	}

	public SNSHour getHour() {
		return mHour;
	}

	public void setHour(SNSHour value) {
		mHour = value;
	}

	public List<SNSBudget> getBudget() {
		return mBudget;
	}

	public void setBudget(List<SNSBudget> value) {
		mBudget = value;
	}

	public SNSRestaurantServices getRestaurantServices() {
		return mRestaurantServices;
	}

	public void setRestaurantServices(SNSRestaurantServices value) {
		mRestaurantServices = value;
	}

	public SNSRestaurantSpecialties getRestaurantSpecialties() {
		return mRestaurantSpecialties;
	}

	public void setRestaurantSpecialties(SNSRestaurantSpecialties value) {
		mRestaurantSpecialties = value;
	}

	public SNSPaymentOptions getPaymentOptions() {
		return mPaymentOptions;
	}

	public void setPaymentOptions(SNSPaymentOptions value) {
		mPaymentOptions = value;
	}
}

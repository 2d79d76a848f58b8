/*
 * Holds a place's id, name, category, coordinates and postal address. It serves as a page's
 * location and as a user's current and hometown locations.
 */
package com.teltario.socialnetwork.data;

/**
 * A place: id, name, category, coordinates and address.
 */
public class SNSPlace {
	protected String mPlaceId;
	protected String mName;
	/**
	 * The category is a single string here, whereas SNSPage keeps a list of SNSCategory.
	 */
	protected String mCategory;
	/**
	 * Latitude and longitude are doubles that default to 0, so an unset place reads as 0,0 rather
	 * than as missing. The address parts are strings that stay null until set.
	 */
	protected double mLat;
	protected double mLong;
	protected String mZip;
	protected String mCountry;
	protected String mCity;
	protected String mState;
	protected String mStreet;

	public String getPlaceId() {
		return mPlaceId;
	}

	public void setPlaceId(String value) {
		mPlaceId = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String value) {
		mCategory = value;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double value) {
		mLat = value;
	}

	public double getLong() {
		return mLong;
	}

	public void setLong(double value) {
		mLong = value;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String value) {
		mZip = value;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String value) {
		mCountry = value;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String value) {
		mCity = value;
	}

	public String getState() {
		return mState;
	}

	public void setState(String value) {
		mState = value;
	}

	public String getStreet() {
		return mStreet;
	}

	public void setStreet(String value) {
		mStreet = value;
	}
}

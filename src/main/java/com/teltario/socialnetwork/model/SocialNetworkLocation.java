/*
 * Models a place with coordinates, address parts, a category and a check-in count on top of the
 * shared base record, and can be filled from a database Cursor or moved through an Android Parcel.
 * Its fields are parceled after the base fields in a fixed order that readFromParcel must mirror.
 * Empty strings are written as the marker "NONE", and reading turns that marker back into null.
 * The parceled class type decides whether one extra id string follows.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SocialNetworkLocation extends SocialNetworkObject {

	public static final Parcelable.Creator<SocialNetworkLocation> CREATOR = new Creator<SocialNetworkLocation>() {

		@Override
		public SocialNetworkLocation[] newArray(int size) {

			return new SocialNetworkLocation[size];
		}

		@Override
		public SocialNetworkLocation createFromParcel(Parcel source) {

			return new SocialNetworkLocation(source);
		}
	};
	// @formatter:off
	protected double mLatitude;
	protected double mLongitude;
	
	protected String mCategory;
	protected String mCity;
	
	protected String mId;
	protected String mCountry;
	protected String mName;
	protected String mStreet;
	protected String mZipCode;
	// @formatter:on
	
	protected int mCheckinCount;
	
	public SocialNetworkLocation() {

		super(SocialNetworkLocation.class.getSimpleName());

	}

	/**
	 * Lets subclasses record their own class name as the type tag that is written into the parcel.
	 */
	public SocialNetworkLocation(String className) {

		super(className);
	}
	
	/**
	 * Each column is optional: getColumnIndex returns -1 when a column is absent, and that field
	 * keeps its default, so a query that returns only some columns still works. The superclass
	 * constructor reads the base columns first.
	 */
	public SocialNetworkLocation(Cursor cursor) {
		super(cursor);
		int index;
		if ((index = cursor.getColumnIndex("latitude")) > -1) {
			mLatitude = cursor.getDouble(index);
		}
		if ((index = cursor.getColumnIndex("longitude")) > -1) {
			mLongitude = cursor.getDouble(index);
		}
		if ((index = cursor.getColumnIndex("location_category")) > -1) {
			mCategory = cursor.getString(index);
		}
		if ((index = cursor.getColumnIndex("city")) > -1) {
			mCity = cursor.getString(index);
		}
		if ((index = cursor.getColumnIndex("country")) > -1) {
			mCountry = cursor.getString(index);
		}
		if ((index = cursor.getColumnIndex("location_id")) > -1) {
			mId = cursor.getString(index);
		}
		if ((index = cursor.getColumnIndex("location_name")) > -1) {
			mName = cursor.getString(index);
		}
		if ((index = cursor.getColumnIndex("street")) > -1) {
			mStreet = cursor.getString(index);
		}
		if ((index = cursor.getColumnIndex("zip_code")) > -1) {
			mZipCode = cursor.getString(index);
		}
	}

	/**
	 * The implicit no-argument base constructor runs first, then readFromParcel overwrites every
	 * base field, including the class type tag, with the parceled values.
	 */
	public SocialNetworkLocation(Parcel source) {

		readFromParcel(source);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; moving one read shifts every later field
	 * onto the wrong data.
	 */
	@Override
	public void readFromParcel(Parcel in) {

		super.readFromParcel(in);
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mCategory = in.readString();
		// A field that was null or empty when written comes back as null, not as an empty string;
		// for example "" goes out as "NONE" and returns as null.
		if (mCategory.equals("NONE")) {
			mCategory = null;
		}
		mCity = in.readString();
		if (mCity.equals("NONE")) {
			mCity = null;
		}
		mCountry = in.readString();
		if (mCountry.equals("NONE")) {
			mCountry = null;
		}
		mName = in.readString();
		if (mName.equals("NONE")) {
			mName = null;
		}
		mStreet = in.readString();
		if (mStreet.equals("NONE")) {
			mStreet = null;
		}
		mZipCode = in.readString();
		if (mZipCode.equals("NONE")) {
			mZipCode = null;
		}
		mCheckinCount = in.readInt();
		// mClassType has just been read from the parcel, so a record tagged as
		// DetailSocialNetworkLocation carries one more string, the id, after the check-in count.
		if (mClassType.equals(DetailSocialNetworkLocation.class.getSimpleName())) {
			mId = in.readString();
		}
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		// The marker is stored into the field itself, so after a write the getters return "NONE"
		// where they returned null or empty before.
		if(TextUtils.isEmpty(mCategory)){
			mCategory = "NONE";
		}
		dest.writeString(mCategory);
		if(TextUtils.isEmpty(mCity)){
			mCity = "NONE";
		}
		dest.writeString(mCity);
		if(TextUtils.isEmpty(mCountry)){
			mCountry = "NONE";
		}
		dest.writeString(mCountry);
		if(TextUtils.isEmpty(mName)){
			mName = "NONE";
		}
		dest.writeString(mName);
		if(TextUtils.isEmpty(mStreet)){
			mStreet = "NONE";
		}
		dest.writeString(mStreet);
		if(TextUtils.isEmpty(mZipCode)){
			mZipCode = "NONE";
		}
		dest.writeString(mZipCode);
		dest.writeInt(mCheckinCount);
	}

	public void setLatitude(double latitude) {

		mLatitude = latitude;
	}

	public double getLatitude() {

		return mLatitude;
	}

	public void setLongitude(double longitude) {

		mLongitude = longitude;
	}

	public double getLongitude() {

		return mLongitude;
	}

	
	public void setCategory(final String category) {

		mCategory = category;
	}

	public String getCategory() {

		return mCategory;
	}

	
	public void setCity(final String city) {

		mCity = city;
	}

	public String getCity() {

		return mCity;
	}
	
	public String getId(){
		return mId;
	}
	
	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}
	
	/**
	  * @return the mCountry
	  */
	public String getCountry() {
		return mCountry;
	}

	/**
	 * @param mName the mName to set
	 */
	public void setName(String mName) {
		this.mName = mName;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param mStreet the mStreet to set
	 */
	public void setStreet(String mStreet) {
		this.mStreet = mStreet;
	}

	/**
	 * @return the mStreet
	 */
	public String getStreet() {
		return mStreet;
	}

	/**
	 * @param mZipCode the mZipCode to set
	 */
	public void setZipCode(String mZipCode) {
		this.mZipCode = mZipCode;
	}

	/**
	 * @return the mZipCode
	 */
	public String getZipCode() {
		return mZipCode;
	}
	/**
	 * @param count the mCheckinCount to set
	 */
	public void setCheckinCount(int count) {
		mCheckinCount = count;
	}
}

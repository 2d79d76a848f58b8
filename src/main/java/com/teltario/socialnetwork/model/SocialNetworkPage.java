/*
 * Models a page or venue with a location, descriptive texts, counts and a weekly opening-hours
 * table; it moves these through a Parcel after the base fields and can format the hours as one
 * line of text. The nested location is written with writeValue, so it may be null. The hours table
 * is prefixed by its row count, with -1 marking a null table. getDBOpeningHours reads the table by
 * row index, mapping rows 0 to 6 to seven day labels that start with Monday.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SocialNetworkPage extends SocialNetworkObject {
	
	public static final Parcelable.Creator<SocialNetworkPage> CREATOR = new Creator<SocialNetworkPage>() {
		
		@Override
		public SocialNetworkPage[] newArray(int size) {
			
			return new SocialNetworkPage[size];
		}
		
		@Override
		public SocialNetworkPage createFromParcel(Parcel source) {
			
			return new SocialNetworkPage(source);
		}
	};
	
	// @formatter:off
	private String mId;
	private SocialNetworkLocation mLocation;
	private String mName;
	private String mWebsite;
	private int mFansCount;
	private String mFeatures;
	private String mBudgets;
	private String mCategories;
	private String mAbout;
	private String mCoverUrl;
	private String mCoverThumbnailUrl;
	private String mDescription;
	private String mGeneralInfo;
	private String mPageUrl;
	private String mPhone;
	private String mType;
	private int mCheckinsCount;
	/**
	 * Rows are days and each row holds time strings. The default constructor sizes the table 7 by
	 * 2, while the String and Cursor constructors leave it null.
	 */
	private String [][] mOpeningHours;
	// @formatter:on
	
	public SocialNetworkPage() {
		
		super(SocialNetworkPage.class.getSimpleName());
		mOpeningHours = new String[7][2];
		
	}
	
	public SocialNetworkPage(String className) {
		
		super(className);
	}
	
	/**
	 * Only the base source and account columns are read; every page field stays at its default.
	 */
	public SocialNetworkPage(Cursor cursor) {
		super(cursor);
	}
	
	public SocialNetworkPage(Parcel source) {
		
		readFromParcel(source);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		
		super.readFromParcel(in);
		mId = in.readString();
		// readValue rebuilds the location through its own CREATOR, or returns null if null was
		// written; this class's loader is used to find that class.
		mLocation = (SocialNetworkLocation) in.readValue(SocialNetworkLocation.class.getClassLoader());
		mName = in.readString();
		mWebsite = in.readString();
		mFansCount = in.readInt();
		mFeatures = in.readString();
		mBudgets = in.readString();
		mCategories = in.readString();
		mAbout = in.readString();
		mCoverUrl = in.readString();
		mCoverThumbnailUrl = in.readString();
		mDescription = in.readString();
		mGeneralInfo = in.readString();
		mPageUrl = in.readString();
		mPhone = in.readString();
		mType = in.readString();
		mCheckinsCount = in.readInt();
		// A count of -1 stands for a null table. Otherwise each row is rebuilt with
		// createStringArray to match writeStringArray on the write side, so each row keeps the
		// length it had.
		int days = in.readInt();
		if (days < 0) {
			mOpeningHours = null;
		} else {
			mOpeningHours = new String[days][];
			for (int i = 0; i < days; i++) {
				mOpeningHours[i] = in.createStringArray();
			}
		}
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		dest.writeString(mId);
		dest.writeValue(mLocation);
		dest.writeString(mName);
		dest.writeString(mWebsite);
		dest.writeInt(mFansCount);
		dest.writeString(mFeatures);
		dest.writeString(mBudgets);
		dest.writeString(mCategories);
		dest.writeString(mAbout);
		dest.writeString(mCoverUrl);
		dest.writeString(mCoverThumbnailUrl);
		dest.writeString(mDescription);
		dest.writeString(mGeneralInfo);
		dest.writeString(mPageUrl);
		dest.writeString(mPhone);
		dest.writeString(mType);
		dest.writeInt(mCheckinsCount);
		// Must stay symmetric with the read: first the row count or -1, then one string array per
		// row.
		if (mOpeningHours == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(mOpeningHours.length);
			for (String[] row : mOpeningHours) {
				dest.writeStringArray(row);
			}
		}
	}
	
	public void setLocation(SocialNetworkLocation lt) {
		
		mLocation = lt;
	}
	
	public SocialNetworkLocation getLocation() {
		
		return mLocation;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setCheckinsCount(int count) {
		mCheckinsCount = count;
	}
	
	public int getCheckinsCount() {
		return mCheckinsCount;
	}
	
	public void setFansCount(int count) {
		mFansCount = count;
	}
	
	public int getFansCount() {
		return mFansCount;
	}
	
	public void setAbout(String about) {
		mAbout = about;
	}
	
	public String getAbout() {
		return mAbout;
	}
	
	public void setBudgets(String budgets) {
		mBudgets = budgets;
	}
	
	public String getBudgets() {
		return mBudgets;
	}
	
	public void setCategories(String categories) {
		mCategories = categories;
	}
	
	public String getCategories() {
		return mCategories;
	}
	
	public void setCoverThumbnailUrl(String url) {
		mCoverThumbnailUrl = url;
	}
	
	public String getCoverThumbnailUrl() {
		return mCoverThumbnailUrl;
	}
	
	public void setCoverUrl(String url) {
		mCoverUrl = url;
	}
	
	public String getCoverUrl() {
		return mCoverUrl;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setFeatures(String features) {
		mFeatures = features;
	}
	
	public String getFeatures() {
		return mFeatures;
	}
	
	public void setGeneralInfo(String indo) {
		mGeneralInfo = indo;
	}
	
	public String getGeneralInfo() {
		return mGeneralInfo;
	}
	
	public void setPageUrl(String url) {
		mPageUrl = url;
	}
	
	public String getPageUrl() {
		return mPageUrl;
	}
	
	public void setPhone(String phone) {
		mPhone = phone;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setWebsite(String website) {
		mWebsite = website;
	}
	
	public String getWebsite() {
		return mWebsite;
	}
	
	public void setOpeningHours(String [][] openinghours) {
		mOpeningHours = openinghours;
	}
	
	/**
	 * Builds a display line of the open days. Days are joined with ", ", and the non-empty times
	 * of a row are joined with "/", each preceded by a space. For example, row 0 = {"09:00",
	 * "18:00"} and row 3 = {"10:00", null}, with the other rows empty, give "Mon 09:00/ 18:00, Thu
	 * 10:00". A null table gives an empty string.
	 */
	public String getDBOpeningHours() {
		StringBuilder sb = new StringBuilder();
		String[] dayOfWeek = {"Mon", "Tue", "Wen", "Thu", "Fri", "Sat", "Sun"};
		if (mOpeningHours != null) {
			for (int i = 0; i < mOpeningHours.length; i++) {
				String[] hours = mOpeningHours[i];
				// A row whose first slot is empty is dropped, even if its second slot holds a
				// time.
				if (!TextUtils.isEmpty(hours[0])) {
					if (!TextUtils.isEmpty(sb.toString())) {
						sb.append(", ");
					}
					sb.append(dayOfWeek[i]);
					String tmp = "";
					for (int j = 0; j < hours.length; j++) {
						if (!TextUtils.isEmpty(hours[j])) {
							if (!TextUtils.isEmpty(tmp)) {
								tmp = tmp + "/";
							}
							tmp = tmp + " " + hours[j];
						}
					}
					sb.append(tmp);
				}
			}
		}
		
		return sb.toString();
	}
	
}

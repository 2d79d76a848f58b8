/*
 * Links a tagged user and a coordinate to a photo and carries both through a Parcel after the base
 * fields.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.constants.Coordinate;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkPhotoTag extends SocialNetworkObject {
	
	public static final Parcelable.Creator<SocialNetworkPhotoTag> CREATOR = new Creator<SocialNetworkPhotoTag>() {
		
		@Override
		public SocialNetworkPhotoTag[] newArray(int size) {
			
			return new SocialNetworkPhotoTag[size];
		}
		
		@Override
		public SocialNetworkPhotoTag createFromParcel(Parcel source) {
			
			return new SocialNetworkPhotoTag(source);
		}
	};
	
	protected Coordinate mCoordinate;
	protected SocialNetworkUser mTaggedUser;
	protected String mPhotoId;
	
	/**
	 * Runs the base no-argument constructor, so the type tag is this class's simple name and the
	 * source is 0.
	 */
	public SocialNetworkPhotoTag() {
	}
	
	/**
	 * super(source) consumes the base fields first, which leaves the parcel at the coordinate and
	 * the user; they are read in the order writeToParcel writes them.
	 */
	public SocialNetworkPhotoTag(Parcel source) {
		super(source);
		mCoordinate = source.readParcelable(getClass().getClassLoader());
		mTaggedUser = source.readParcelable(getClass().getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mCoordinate, 0);
		dest.writeParcelable(mTaggedUser, 0);
	}
	
	public SocialNetworkUser getTaggedUser() {
		
		return mTaggedUser;
	}
}

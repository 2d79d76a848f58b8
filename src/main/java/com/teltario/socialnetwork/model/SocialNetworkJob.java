/*
 * Models a job posting and carries it through a Parcel. writeToParcel writes the superclass part,
 * then the location, company and poster parcelables, the category name, the expiration and posted
 * times, and eight strings, with "NONE" in place of any null or empty one. readFromParcel reads
 * the same sequence and turns "NONE" back into null. Parcel construction goes through
 * readFromParcel, and the object's class type decides whether one more id string follows, which is
 * how DetailSocialNetworkJob's appended id is read back.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * A model class represent the job in social network.
 */
public class SocialNetworkJob extends SocialNetworkObject {

    /**
     * Values travel through the parcel as name() and come back through valueOf, so writer and
     * reader need the same constant names.
     */
    public enum JobCategory {
        UNKNOWN, FULLTIME, PARTTIME, CONTRACT, TEMPORARY, OTHER
    }

    public static final Parcelable.Creator<SocialNetworkJob> CREATOR
            = new Parcelable.Creator<SocialNetworkJob>() {
        public SocialNetworkJob[] newArray(int size) {
            return new SocialNetworkJob[size];
        }

        public SocialNetworkJob createFromParcel(Parcel in) {
            return new SocialNetworkJob(in);
        }
    };

    protected SocialNetworkLocation mLocation;

    protected SocialNetworkUser mCompany;

    protected SocialNetworkUser mPoster;

    protected JobCategory mCategory;

    protected long mExpirationTime;

    protected long mPostedTime;

    protected String mCustomerJobCode;

    protected String mDescription;

    protected String mId;

    protected String mLocationDescription;

    protected String mReferralBonus;

    protected String mRequirement;

    protected String mSalary;

    protected String mLink;

    /**
     * Records "SocialNetworkJob" as the class type; readFromParcel compares the class type to
     * decide whether a trailing id follows.
     */
    public SocialNetworkJob() {
        super(SocialNetworkJob.class.getSimpleName());
    }

    public SocialNetworkJob(String classType) {
        super(classType);
    }

    /**
     * Delegates to the overridden readFromParcel, so the read order lives in one place that
     * subclasses share.
     */
    public SocialNetworkJob(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The nested objects are read with this class's loader, in the order writeToParcel wrote
        // them: location, company, poster.
        mLocation = in.readParcelable(getClass().getClassLoader());
        mCompany = in.readParcelable(getClass().getClassLoader());
        mPoster = in.readParcelable(getClass().getClassLoader());
        // Reads back the name() written by writeToParcel.
        mCategory = JobCategory.valueOf(in.readString());
        if (mCategory.equals("NONE")) {
            mCategory = null;
        }
        mExpirationTime = in.readLong();
        mPostedTime = in.readLong();
        mCustomerJobCode = in.readString();
        // writeToParcel turns null or empty strings into "NONE", so each such field reads back as
        // null; a real value of "NONE" also reads back as null.
        if (mCustomerJobCode.equals("NONE")) {
            mCustomerJobCode = null;
        }
        mDescription = in.readString();
        if (mDescription.equals("NONE")) {
            mDescription = null;
        }
        mId = in.readString();
        if (mId.equals("NONE")) {
            mId = null;
        }
        mLocationDescription = in.readString();
        if (mLocationDescription.equals("NONE")) {
            mLocationDescription = null;
        }
        mReferralBonus = in.readString();
        if (mReferralBonus.equals("NONE")) {
            mReferralBonus = null;
        }
        mRequirement = in.readString();
        if (mRequirement.equals("NONE")) {
            mRequirement = null;
        }
        mSalary = in.readString();
        if (mSalary.equals("NONE")) {
            mSalary = null;
        }
        mLink = in.readString();
        if (mLink.equals("NONE")) {
            mLink = null;
        }
        // DetailSocialNetworkJob.writeToParcel appends mId after this class's fields, so that
        // extra string is read here and replaces the mId read above.
        if (mClassType.equals(DetailSocialNetworkJob.class.getSimpleName())) {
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
        dest.writeParcelable(mLocation, 0);
        dest.writeParcelable(mCompany, 0);
        dest.writeParcelable(mPoster, 0);
        // mCategory has no default value, so it must be set before writing.
        dest.writeString(mCategory.name());
        dest.writeLong(mExpirationTime);
        dest.writeLong(mPostedTime);
        // Every string is written non-null, with "NONE" standing for null or empty. readFromParcel
        // relies on this because it calls equals on each string it reads.
        if (TextUtils.isEmpty(mCustomerJobCode)) {
            mCustomerJobCode = "NONE";
        }
        dest.writeString(mCustomerJobCode);
        if (TextUtils.isEmpty(mDescription)) {
            mDescription = "NONE";
        }
        dest.writeString(mDescription);
        if (TextUtils.isEmpty(mId)) {
            mId = "NONE";
        }
        dest.writeString(mId);
        if (TextUtils.isEmpty(mLocationDescription)) {
            mLocationDescription = "NONE";
        }
        dest.writeString(mLocationDescription);
        if (TextUtils.isEmpty(mReferralBonus)) {
            mReferralBonus = "NONE";
        }
        dest.writeString(mReferralBonus);
        if (TextUtils.isEmpty(mRequirement)) {
            mRequirement = "NONE";
        }
        dest.writeString(mRequirement);
        if (TextUtils.isEmpty(mSalary)) {
            mSalary = "NONE";
        }
        dest.writeString(mSalary);
        if (TextUtils.isEmpty(mLink)) {
            mLink = "NONE";
        }
        dest.writeString(mLink);
    }

    public void setExpirationTime(long time) {
        mExpirationTime = time;
    }

    public void setPostedTime(long time) {
        mPostedTime = time;
    }

    public SocialNetworkLocation getLocation() {
        return mLocation;
    }

    public void setCompany(SocialNetworkUser company) {
        mCompany = company;
    }

    public SocialNetworkUser getCompany() {
        return mCompany;
    }

    public void setPoster(SocialNetworkUser poster) {
        mPoster = poster;
    }

    public SocialNetworkUser getPoster() {
        return mPoster;
    }

    public void setCategory(JobCategory category) {
        this.mCategory = category;
    }

    public void setCustomerJobCode(String code) {
        this.mCustomerJobCode = code;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setLocationDescription(String description) {
        this.mLocationDescription = description;
    }

    public void setReferralBonus(String bonus) {
        this.mReferralBonus = bonus;
    }

    public void setRequirement(String requirement) {
        this.mRequirement = requirement;
    }

    public void setSalary(String salary) {
        this.mSalary = salary;
    }

    /**
     * As with the other string fields, a null or empty link is written as "NONE" and read back as
     * null.
     */
    public void setLink(String link) {
        this.mLink = link;
    }


}

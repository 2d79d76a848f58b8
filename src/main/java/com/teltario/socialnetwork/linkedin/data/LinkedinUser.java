/*
 * Converts LinkedIn API schema objects (a Person profile, a Company, a Creator or a Group) into
 * the app's SNSUser model, and the instance initializer gives every instance source 5. Each
 * constructor copies only the fields its input offers and leaves the rest at Java defaults, so the
 * follower count is filled only for companies and the member count only for groups. Birthdays
 * become MM/DD/YYYY, year-only or MM/DD strings. Locations become SNSPlace objects whose id is
 * built from the place text. Skill, school, phone and Twitter lists are reduced to a first entry,
 * a list or a comma-joined string.
 */
package com.teltario.socialnetwork.linkedin.data;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.google.code.linkedinapi.schema.Address;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.Creator;
import com.google.code.linkedinapi.schema.DateOfBirth;
import com.google.code.linkedinapi.schema.Education;
import com.google.code.linkedinapi.schema.Group;
import com.google.code.linkedinapi.schema.Location;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.PhoneNumber;
import com.google.code.linkedinapi.schema.Skill;
import com.google.code.linkedinapi.schema.TwitterAccount;

import java.util.ArrayList;
import java.util.List;

public class LinkedinUser extends SNSUser {

    private String mIndustry;
    private String mHeadline;
    private String mInterests;
    private String mSkills;
    private String mEducations;
    private long mNumConnections;
    private List<String> mPhone;
    private String mTwitterAccount = "";
    private String mDescription;
    private long mNumfollowers;
    private long mNumMembers; // for group
    { mSource = 5; } // LinkedIn's engine code
    /**
     * The initializer that sets mSource to 5 runs before the body of each constructor, this empty
     * one included. LinkedinLoginActivity and LinkedinSyncSetActivity return the same number as
     * their type.
     */
    public LinkedinUser() {}
    public LinkedinUser(Person profile, String id) {

        // When the profile id reads "private", the id passed by the caller is stored in its place.
        if (profile.getId().equals("private")) {
            mUserId = id;
        } else {
            mUserId = profile.getId();
        }
        mName = profile.getFirstName() + " " + profile.getLastName();
        mUserImageUrl = profile.getPictureUrl();
        DateOfBirth dateOfBirth = profile.getDateOfBirth();

        if (dateOfBirth != null) {
            if (dateOfBirth.getYear() != null && dateOfBirth.getMonth() != null
                    && dateOfBirth.getDay() != null) {
                // With all three parts present the result is MM/DD/YYYY, e.g. month 3, day 7 and
                // year 1990 give "03/07/1990".
                mBirthday = getBirthdayFormat(dateOfBirth.getMonth())
                        + "/"
                        + getBirthdayFormat(dateOfBirth.getDay())
                        + "/"
                        + dateOfBirth.getYear();
            } else if (dateOfBirth.getYear() != null) {

                // With no month or no day, only the year is kept, e.g. "1990".
                mBirthday = String.valueOf(dateOfBirth.getYear());
            } else if (dateOfBirth.getMonth() != null && dateOfBirth.getYear() == null) {
                // With a month but no year only MM/DD is kept, e.g. "03/07".
                mBirthday = getBirthdayFormat(dateOfBirth.getMonth())
                        + "/"
                        + getBirthdayFormat(dateOfBirth.getDay());
            }
        }

        if (profile.getLocation() != null) {
            SNSPlace location = new SNSPlace();
            // The place id is the location name with a "linkedinloc-" prefix, e.g. a location
            // named X gives "linkedinloc-X", so users with the same location name share a place
            // id.
            location.setPlaceId("linkedinloc-" + profile.getLocation().getName());
            location.setName(profile.getLocation().getName());
            mCurrentLocation = location;
        }

        mIndustry = profile.getIndustry();
        mHeadline = profile.getHeadline();
        mInterests = profile.getInterests();

        // Without a connection count the field stays 0.
        if (profile.getNumConnections() != null) {
            mNumConnections = profile.getNumConnections();
        }

        if (profile.getSkills() != null && profile.getSkills().getSkillList().size() > 0) {
            // Only the first skill's name is kept, and only when the list is not empty.
            mSkills = profile.getSkills().getSkillList().get(0).getSkill().getName();
        }

        // As with skills, only the first school name is kept.
        if (profile.getEducations() != null && profile.getEducations().getEducationList().size() > 0) {
            mEducations = profile.getEducations().getEducationList().get(0).getSchoolName();
        }

        // All phone numbers are kept in list order; without a phone list mPhone stays null.
        if (profile.getPhoneNumbers() != null) {
            List<String> phone = new ArrayList<String>();
            for (PhoneNumber phoneNumber : profile.getPhoneNumbers().getPhoneNumberList()) {
                phone.add(phoneNumber.getPhoneNumber());
            }
            mPhone = phone;
        }

        if (profile.getTwitterAccounts() != null) {
            for (TwitterAccount taccount
                    : profile.getTwitterAccounts().getTwitterAccountList()) {

                // Each id is followed by ", ", e.g. ids x and y build "x, y, " and the trim below
                // turns this into "x, y"; an empty list leaves the initial "" unchanged.
                mTwitterAccount += (taccount.getProviderAccountId() + ", ");
            }
            // Drop the trailing ", " separator
            mTwitterAccount = mTwitterAccount.length() > 0 ? mTwitterAccount.substring(0, mTwitterAccount.length() - 2) : "";
        }
    }

    public LinkedinUser(Company company) {
        mUserId = company.getId();
        mName = company.getName();
        mUserImageUrl = company.getLogoUrl();

        if (company.getLocations() != null) {
            SNSPlace location = new SNSPlace();
            List<Location> allLocation = company.getLocations().getLocationList();
            if (allLocation.size() > 0) {
                Address address = allLocation.get(0).getAddress();
                // Only the first company location is used, and its name is "street1, city"; the
                // place id adds the same "linkedinloc-" prefix.
                location.setPlaceId("linkedinloc-" + address.getStreet1() + ", " + address.getCity());
                location.setName(address.getStreet1() + ", " + address.getCity());
                mCurrentLocation = location;
            }
        }

        mIndustry = company.getIndustry();
        // This replaces the empty initial value with the company's Twitter id as given.
        mTwitterAccount = company.getTwitterId();
        mDescription = company.getDescription();
        mNumfollowers = company.getNumFollowers();
    }

    public LinkedinUser(Creator Profile, String id) {

        // Same "private" id rule as the Person constructor; only id, name and picture are filled.
        if ("private".equals(Profile.getId())) {
            mUserId = id;
        } else {
            mUserId = Profile.getId();
        }
        mName = Profile.getFirstName() + " " + Profile.getLastName();
        mUserImageUrl = Profile.getPictureUrl();
    }

    public LinkedinUser(Group group) {
        mUserId = group.getId();
        mName = group.getName();
        mUserImageUrl = group.getLargeLogoUrl();
        mDescription = group.getDescription();
        // Only group instances get a member count; all others keep 0.
        mNumMembers = group.getNumberOfMembers();
    }

    /**
     * Zero-pads a number to at least two digits: 7 gives "07", and 12 stays "12".
     */
    private String getBirthdayFormat(long days) {
        return String.format("%02d", days);
    }

    public String getIndustry() {
        return mIndustry;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getInterests() {
        return mInterests;
    }

    public String getSkills() {
        return mSkills;
    }

    public String getEducations() {
        return mEducations;
    }

    public long getNumConnections() {
        return mNumConnections;
    }

    /**
     * Boxes the primitive field, so the result is never null and is 0 for users not built from a
     * Group.
     */
    public Long getNumMembers () {
        return mNumMembers;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Stays 0 unless the user was built from a Company.
     */
    public long getmNumfollowers() {
        return mNumfollowers;
    }
}

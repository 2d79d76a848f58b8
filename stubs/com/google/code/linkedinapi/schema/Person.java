// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Person: a member's profile, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A member's profile; each list holder starts with an empty list, and a holder left null means the
 * profile lacked that part. Unlike linkedin-j, where Person is an interface with a setter beside
 * each getter, this stub is a class with getters only, so its package-private fields can be set
 * only from code in this package.
 */
public class Person {
    String id;
    String firstName;
    String lastName;
    String headline;
    String industry;
    String currentStatus;
    String pictureUrl;
    String interests;
    String mainAddress;
    Location location;
    Long numConnections;
    CurrentShare currentShare;
    Connections connections;
    DateOfBirth dateOfBirth;
    Skills skills;
    Educations educations;
    PhoneNumbers phoneNumbers;
    TwitterAccounts twitterAccounts;
    ImAccounts imAccounts;
    Recommendations recommendationsGiven;
    Recommendations recommendationsReceived;
    PersonActivities personActivities;
    MemberGroups memberGroups;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getIndustry() {
        return industry;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getInterests() {
        return interests;
    }

    public String getMainAddress() {
        return mainAddress;
    }

    public Location getLocation() {
        return location;
    }

    public Long getNumConnections() {
        return numConnections;
    }

    public CurrentShare getCurrentShare() {
        return currentShare;
    }

    public Connections getConnections() {
        return connections;
    }

    public DateOfBirth getDateOfBirth() {
        return dateOfBirth;
    }

    public Skills getSkills() {
        return skills;
    }

    public Educations getEducations() {
        return educations;
    }

    public PhoneNumbers getPhoneNumbers() {
        return phoneNumbers;
    }

    public TwitterAccounts getTwitterAccounts() {
        return twitterAccounts;
    }

    public ImAccounts getImAccounts() {
        return imAccounts;
    }

    public Recommendations getRecommendationsGiven() {
        return recommendationsGiven;
    }

    public Recommendations getRecommendationsReceived() {
        return recommendationsReceived;
    }

    public PersonActivities getPersonActivities() {
        return personActivities;
    }

    public MemberGroups getMemberGroups() {
        return memberGroups;
    }

    public static class Skills {
        List<Skill> skillList = new ArrayList<Skill>();

        public List<Skill> getSkillList() {
            return skillList;
        }
    }

    public static class Educations {
        List<Education> educationList = new ArrayList<Education>();

        public List<Education> getEducationList() {
            return educationList;
        }
    }

    public static class PhoneNumbers {
        List<PhoneNumber> phoneNumberList = new ArrayList<PhoneNumber>();

        public List<PhoneNumber> getPhoneNumberList() {
            return phoneNumberList;
        }
    }

    public static class TwitterAccounts {
        List<TwitterAccount> twitterAccountList = new ArrayList<TwitterAccount>();

        public List<TwitterAccount> getTwitterAccountList() {
            return twitterAccountList;
        }
    }

    public static class ImAccounts {
        List<ImAccount> imAccountList = new ArrayList<ImAccount>();

        public List<ImAccount> getImAccountList() {
            return imAccountList;
        }
    }

    public static class ImAccount {
        String imAccountName;
        String imAccountType;

        public String getImAccountName() {
            return imAccountName;
        }

        public String getImAccountType() {
            return imAccountType;
        }
    }

    public static class Recommendations {
        List<Recommendation> recommendationList = new ArrayList<Recommendation>();

        public List<Recommendation> getRecommendationList() {
            return recommendationList;
        }
    }

    public static class PersonActivities {
        List<Activity> activityList = new ArrayList<Activity>();

        public List<Activity> getActivityList() {
            return activityList;
        }
    }

    public static class Activity {
        String body;

        public String getBody() {
            return body;
        }
    }

    public static class MemberGroups {
        List<MemberGroup> memberGroupList = new ArrayList<MemberGroup>();

        public List<MemberGroup> getMemberGroupList() {
            return memberGroupList;
        }
    }
}

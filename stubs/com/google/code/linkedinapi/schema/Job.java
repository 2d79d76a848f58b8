// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Job: a job, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

/**
 * A job posting with its company, position, poster and application link. Unlike linkedin-j, where
 * Job is an interface with a setter beside each getter, this stub is a class with getters only, so
 * its package-private fields can be set only from this package.
 */
public class Job {
    String id;
    String customerJobCode;
    String description;
    String descriptionSnippet;
    String skillsAndExperience;
    String locationDescription;
    String salary;
    String siteJobUrl;
    String referralBonus;
    Long postingTimestamp;
    Long expirationTimestamp;
    Company company;
    Position position;
    JobPoster jobPoster;
    SiteJobRequest siteJobRequest;

    public String getId() {
        return id;
    }

    public String getCustomerJobCode() {
        return customerJobCode;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionSnippet() {
        return descriptionSnippet;
    }

    public String getSkillsAndExperience() {
        return skillsAndExperience;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public String getSalary() {
        return salary;
    }

    public String getSiteJobUrl() {
        return siteJobUrl;
    }

    public String getReferralBonus() {
        return referralBonus;
    }

    public Long getPostingTimestamp() {
        return postingTimestamp;
    }

    public Long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public Company getCompany() {
        return company;
    }

    public Position getPosition() {
        return position;
    }

    public JobPoster getJobPoster() {
        return jobPoster;
    }

    public SiteJobRequest getSiteJobRequest() {
        return siteJobRequest;
    }

    public static class Position {
        String title;
        Location location;
        JobType jobType;

        public String getTitle() {
            return title;
        }

        public Location getLocation() {
            return location;
        }

        public JobType getJobType() {
            return jobType;
        }
    }

    public static class JobType {
        String name;

        public String getName() {
            return name;
        }
    }

    public static class SiteJobRequest {
        String url;

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Copies a linkedin-j Job into the shared SNSJob fields. Location, company and poster are rebuilt
 * as SNSPlace and LinkedinUser objects, and the text, timestamp and link fields are copied across
 * unchanged.
 */
package com.teltario.socialnetwork.linkedin.data;

import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.data.SNSPlace;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.Job;
import com.google.code.linkedinapi.schema.JobPoster;

public class LinkedinJob extends SNSJob {
    public LinkedinJob (Job job) {
        this.id = job.getId();
        this.customerJobCode = job.getCustomerJobCode();
        this.description = job.getDescription();
        this.descriptionSnippet = job.getDescriptionSnippet();
        this.postingTimestamp = job.getPostingTimestamp();
        this.expirationTimestamp = job.getExpirationTimestamp();
        // location
        if (job.getPosition() != null && job.getPosition().getLocation() != null){
            // The place is built only when both the position and its location exist. The id is the
            // location name with a prefix, so a location named "Berlin" gives the id
            // "linkedinloc-Berlin".
            this.position = new SNSPlace();
            this.position.setPlaceId("linkedinloc-" + job.getPosition().getLocation().getName());
            this.position.setName(job.getPosition().getLocation().getName());
        }

        // company
        this.company = new LinkedinUser();
        Company com = job.getCompany();
        // A company without an id gets an id made from its name, so "Acme" becomes
        // "linCompany-Acme". The logo URL is copied only when a real id is present.
        if (com.getId() != null) {
            this.company.setUserId(com.getId());
            this.company.setUserImageUrl(com.getLogoUrl());
        } else {
            this.company.setUserId("linCompany-" + com.getName());
        }
        this.company.setUserName(com.getName());

        // jobPoster
        this.jobPoster = new LinkedinUser();
        JobPoster poster = job.getJobPoster();
        this.jobPoster.setUserId(poster.getId());
        // The display name is the first and last name joined by one space.
        this.jobPoster.setUserName(poster.getFirstName() + " " + poster.getLastName());
        this.jobPoster.setUserImageUrl(poster.getPictureUrl());

        this.referralBonus = job.getReferralBonus();
        this.salary = job.getSalary();
        this.siteJobUrl = job.getSiteJobUrl();

        this.skillsAndExperience = job.getSkillsAndExperience();
        this.locationDescription = job.getLocationDescription();

        // jobType stays unset when the position or its job type is missing.
        if (job.getPosition() != null && job.getPosition().getJobType() != null)
            this.jobType = job.getPosition().getJobType().getName();
    }

    public LinkedinJob() {
        super();
    }
}

/*
 * Holds a job posting behind getters only, so its protected fields can be assigned only by
 * subclasses or by classes in the same package.
 */
package com.teltario.socialnetwork.data;

public class SNSJob {
	
	protected String id;
	protected String customerJobCode;
	/**
	 * Both the company and the job poster are held as `SNSUser` values.
	 */
	protected SNSUser company;
	protected String description;
	protected String descriptionSnippet;
	protected String skillsAndExperience;
	/**
	 * These are boxed `Long` values, so they stay null until assigned, and a caller that unboxes
	 * an unset one gets a `NullPointerException`.
	 */
	protected Long postingTimestamp;
	protected Long expirationTimestamp;
	protected SNSUser jobPoster;
	protected String locationDescription;
	protected SNSPlace position;
	protected String salary;
	protected String siteJobUrl;
	protected String referralBonus;
	protected String jobType;
	
	public String getId() {
		return id;
	}
	
	public String getCustomerJobCode() {
		return customerJobCode;
	}
	
	public SNSUser getCompany() {
		return company;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getSkillsAndExperience() {
		return skillsAndExperience;
	}
	
	public Long getPostingTimestamp() {
		return postingTimestamp;
	}
	
	public Long getExpirationTimestamp() {
		return expirationTimestamp;
	}
	
	public SNSUser getJobPoster() {
		return jobPoster;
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
	
	public String getJobType() {
		return jobType;
	}
}

/*
 * Turns three linkedin-j shapes into one SNSPost: a network Update, a Person's current share, and
 * a group Post. Each constructor first sets the post id and creation time, then chooses the
 * display type mType ("status", "link", "photo" or "job") and the LinkedIn type code. Text, links
 * and attached people go into one LinkedinContent holder, and the private setPosterWith helpers
 * write the author into the single `from` user. The getters hand out these same instances and the
 * counters.
 */
package com.teltario.socialnetwork.linkedin.data;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.linkedin.R;
import com.google.code.linkedinapi.schema.Attachment;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.CompanyJobUpdate;
import com.google.code.linkedinapi.schema.CompanyPersonUpdate;
import com.google.code.linkedinapi.schema.CompanyProfileUpdate;
import com.google.code.linkedinapi.schema.CompanyStatusUpdate;
import com.google.code.linkedinapi.schema.Content;
import com.google.code.linkedinapi.schema.Creator;
import com.google.code.linkedinapi.schema.CurrentShare;
import com.google.code.linkedinapi.schema.DateOfBirth;
import com.google.code.linkedinapi.schema.Job;
import com.google.code.linkedinapi.schema.MemberGroup;
import com.google.code.linkedinapi.schema.NetworkUpdateReturnType;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Post;
import com.google.code.linkedinapi.schema.Recommendation;
import com.google.code.linkedinapi.schema.Share;
import com.google.code.linkedinapi.schema.Update;
import com.google.code.linkedinapi.schema.UpdateContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LinkedinPost extends SNSPost{
	
	/**
	 * Holds the raw update type code. Some paths rewrite it: a share with neither content nor
	 * comment is recorded as STATUS_UPDATED.
	 */
	protected String linkedinType;
	/**
	 * Created up front so every constructor and switch branch can call its setters directly.
	 * getUpdateContent returns this same object.
	 */
	protected LinkedinContent updateContent = new LinkedinContent();
	protected boolean isCommentable;
	protected boolean isLikable;
	protected boolean isLiked;
	protected boolean isFollowing;
	/**
	 * Boxed counters that stay null when the source has no count block, or when the update is not
	 * likable or commentable. Null therefore means "not reported" rather than zero.
	 */
	protected Long numLikes;
	protected Long numComments;
	/**
	 * Filled only through the setPosterWith helpers. JOB_POSTED and the default branch never touch
	 * it, so it stays an empty user in those cases.
	 */
	private LinkedinUser from = new LinkedinUser();
	public LinkedinPost(Context context, Update update){
		this.mPostId = String.valueOf(update.getUpdateKey());

		// The update timestamp is passed to Date(long), so it is read as epoch milliseconds.
		this.mCreatedTime = new Date(update.getTimestamp().longValue());
	
		this.isCommentable = update.isIsCommentable();
		// The comment total is read only when the update is commentable and carries a comments
		// block. Otherwise numComments stays null.
		if(isCommentable && update.getUpdateComments()!=null)
			this.numComments = update.getUpdateComments().getTotal();
		this.isLikable = update.isIsLikable();
		if(isLikable)
			this.numLikes = update.getNumLikes();
		this.isLiked = update.isIsLiked();

		this.linkedinType = update.getUpdateType().value();

		UpdateContent updatecontent = update.getUpdateContent();
		// Each branch fills the poster, a message and mType for one update type. Several branches
		// use a localized fixed message from resources instead of text taken from the update.
		switch (update.getUpdateType()) {
		case STATUS_UPDATED:
			setPosterWithUser(updatecontent);
			String stat_message = updatecontent.getPerson().getCurrentStatus();
			updateContent.setMessage(stat_message);	
			this.mType = "status";
			break;

		case CONNECTION_ADDED_CONNECTIONS:
			// This type replaces the id with key plus "-" plus timestamp, so key "K" at timestamp
			// 1700 gives "K-1700".
			this.mPostId = update.getUpdateKey()+"-"+update.getTimestamp();
			setPosterWithUser(updatecontent);	
			String conn_message = context.getResources().getString(R.string.update_conn_fixed_message);	
			List <LinkedinUser> connectedListPerson = new ArrayList <LinkedinUser>();
			// Each connected person's full name is appended after the fixed text with a space,
			// giving for example "<fixed> Ann Lee Bo Kim". The same people are also attached as
			// LinkedinUser objects.
			for(Person connectedPerson: updatecontent.getPerson().getConnections().getPersonList()){
				String connectedName = connectedPerson.getFirstName()+" "+connectedPerson.getLastName();
				conn_message += " "+ connectedName;
				connectedListPerson.add(new LinkedinUser(connectedPerson, ""));
			}
			updateContent.setMessage(conn_message);
			updateContent.setAttachedPerson(connectedListPerson);
			this.mType = "status";
			break;

		case SHARED_ITEM:
			setPosterWithUser(updatecontent);
			updateContent.setShareId(updatecontent.getPerson().getCurrentShare().getId());
			Content sharContent = updatecontent.getPerson().getCurrentShare().getContent();
			String sharComment = updatecontent.getPerson().getCurrentShare().getComment();
			String sharMessage;
			if (sharContent != null){
				// A submitted image URL containing the fixed image-store prefix makes the post a
				// photo; any other content becomes a link with title, description and URL. Both
				// cases set the thumbnail and picture, and take the message from the person's
				// current status rather than the share comment.
				if(sharContent.getSubmittedImageUrl() != null && sharContent.getSubmittedImageUrl().contains("http://image-store.slidesharecdn.com/")){
					this.mType = "photo";
				} else{			
					updateContent.setTitle(sharContent.getTitle());
					updateContent.setDescription(sharContent.getDescription());
					updateContent.setLinkSrc(sharContent.getSubmittedUrl());	
					this.mType = "link";
				}
				updateContent.setThumbnailUrl(sharContent.getSubmittedImageUrl());
				updateContent.setPictureUrl(sharContent.getSubmittedImageUrl());	
				sharMessage = updatecontent.getPerson().getCurrentStatus();		
				
			}
			else if(sharComment !=null ){
				this.mType = "status";
				sharMessage = sharComment;
			}
			else{
				// With neither content nor comment, the share is shown as a plain status and its
				// type code is rewritten to match.
				this.mType = "status";
				linkedinType = NetworkUpdateReturnType.STATUS_UPDATED.value();
				sharMessage = updatecontent.getPerson().getCurrentStatus();
			}
				
			updateContent.setMessage(sharMessage);
			break;

		case CONNECTION_UPDATED_PICTURE:
			setPosterWithUser(updatecontent);
			String picuMessage = context.getResources().getString(R.string.update_picu_fixed_message);
			updateContent.setMessage(picuMessage);	
			this.mType = "status";
			break;

		case CONNECTION_RECOMMENDED:
			setPosterWithUser(updatecontent);
			List <String> precRecomDiscri = new ArrayList <String>();
			List <LinkedinUser> precRecomUser = new ArrayList <LinkedinUser>();
			String precMessage;
			// Given recommendations win over received ones. If both are absent, no message is set
			// and both attached lists stay empty. attachedData and attachedPerson are parallel by
			// index: snippet i belongs to person i.
			if(updatecontent.getPerson().getRecommendationsGiven() != null){
				for(Recommendation recommendee:updatecontent.getPerson().getRecommendationsGiven().getRecommendationList()){
					LinkedinUser luser = new LinkedinUser();
					luser.setUserId(recommendee.getRecommendee().getId());
					luser.setUserName(recommendee.getRecommendee().getFirstName()+" "+recommendee.getRecommendee().getLastName());
					luser.setUserImageUrl(recommendee.getRecommendee().getPictureUrl());
					precRecomUser.add(luser);
					precRecomDiscri.add(recommendee.getRecommendationSnippet());

				}
				precMessage = context.getResources().getString(R.string.update_recu_er_fixed_message);
				updateContent.setMessage(precMessage);	
			}else if (updatecontent.getPerson().getRecommendationsReceived() != null){
				for(Recommendation recommender:updatecontent.getPerson().getRecommendationsReceived().getRecommendationList()){
					LinkedinUser luser = new LinkedinUser();
					luser.setUserId(recommender.getRecommender().getId());
					luser.setUserName(recommender.getRecommender().getFirstName()+" "+recommender.getRecommender().getLastName());
					luser.setUserImageUrl(recommender.getRecommender().getPictureUrl());
					precRecomUser.add(luser);
					precRecomDiscri.add(recommender.getRecommendationSnippet());
				}
				precMessage = context.getResources().getString(R.string.update_recu_ee_fixed_message);
				updateContent.setMessage(precMessage);

			}
			
			updateContent.setAttachedData(precRecomDiscri);
			updateContent.setAttachedPerson(precRecomUser);
			this.mType = "status";
			break;

		case APPLICATION_TO_MEMBER_UPDATE:
		case APPLICATION_CONNECTION_UPDATE:			
			setPosterWithUser(updatecontent);
			// The description is the body of the first listed activity.
			updateContent.setDescription(updatecontent.getPerson().getPersonActivities().getActivityList().get(0).getBody());
			this.mType = "status";
			break;

		case COMPANY_UPDATED:
			// The company is the poster here. The four optional sub-updates below are checked in
			// order (job, person, status, profile), and each one present overwrites the message
			// set before it. mType becomes "job" only when a job sub-update exists.
			setPosterWithCompany(updatecontent);
			this.mType = "status";
			CompanyJobUpdate comjob = updatecontent.getCompanyJobUpdate();
			if(comjob != null){
				Job  job =comjob.getJob();
				updateContent.setTitle(job.getPosition().getTitle());
				updateContent.setDescription(job.getDescription());
				updateContent.setLocation(job.getLocationDescription());							
				updateContent.setLinkSrc(job.getSiteJobRequest().getUrl());
				// The message is the action code, then the fixed resource text, then a literal
				// tail.
				String cmpy_message = comjob.getAction().getCode() + 
						context.getResources().getString(R.string.update_cmpy_fixed_message) +	" you might be interested in:";
				updateContent.setMessage(cmpy_message);
				this.mType = "job";
			}

			CompanyPersonUpdate comperson = updatecontent.getCompanyPersonUpdate();
			if(comperson != null){
				Person relationshipPerson = comperson.getPerson();		
				String action = comperson.getAction().getCode();
				// Hyphens in the action code become spaces, so "new-hire" yields "Ann Lee new hire
				// Acme.", ending with the company name and a period.
				action = action.replace("-", " ");
				String cmpy_message = 		getPersonName(relationshipPerson) + " " +
						action + " " +
						getCompanyName(updatecontent) + ".";
				updateContent.setMessage(cmpy_message);
				
				List <LinkedinUser> relationshipListPerson= new ArrayList <LinkedinUser>();
				relationshipListPerson.add(new LinkedinUser(relationshipPerson, ""));
				updateContent.setAttachedPerson(relationshipListPerson);
				
			}	
			
			CompanyStatusUpdate comstatus = updatecontent.getCompanyStatusUpdate();
			if(comstatus != null){
				Share share = comstatus.getShare();						
				// Share content is optional and only adds title, link and images. The share
				// comment always becomes the message.
				if(share.getContent() != null){
					updateContent.setTitle(share.getContent().getTitle());
					updateContent.setDescription(share.getContent().getDescription());
					updateContent.setLinkSrc(share.getContent().getSubmittedUrl());
					updateContent.setThumbnailUrl(share.getContent().getSubmittedImageUrl());
					updateContent.setPictureUrl(share.getContent().getSubmittedImageUrl());
				}
				updateContent.setMessage(share.getComment());
			}
			
			CompanyProfileUpdate comprofile = updatecontent.getCompanyProfileUpdate();
			if(comprofile != null){
				// The message is the editor's full name, the action code and the profile field
				// code, separated by spaces.
				String cmpy_editor_name = comprofile.getEditor().getFirstName()+" "+comprofile.getEditor().getLastName();				
				String cmpy_message = cmpy_editor_name + " " +
						comprofile.getAction().getCode() + " " +
						comprofile.getProfileField().getCode();
				updateContent.setMessage(cmpy_message);

			}				
			
			break;

		case CONNECTION_UPDATED_PROFILE:
			setPosterWithUser(updatecontent);
			String profMessage = context.getResources().getString(R.string.update_prfu_fixed_message);
			updateContent.setMessage(profMessage);	
			this.mType = "status";
			break;

		case CONNECTION_JOINED_GROUP:
			setPosterWithUser(updatecontent);
			String jgrpMessage = context.getResources().getString(R.string.update_jgrp_fixed_message);
			updateContent.setMessage(jgrpMessage);
			List <LinkedinUser> jgrpGroup = new ArrayList <LinkedinUser>();
			for(MemberGroup group: updatecontent.getPerson().getMemberGroups().getMemberGroupList()){
				LinkedinUser luser = new LinkedinUser();
				luser.setUserId(group.getId());
				luser.setUserName(group.getName());

				jgrpGroup.add(luser);
			}
			updateContent.setAttachedPerson(jgrpGroup);	
			this.mType = "status";
			break;

		case JOB_POSTED:
			Job job = updatecontent.getJob();
			// The poster goes into the superclass id and name setters, not into `from`, and no
			// picture is set. The title reads "<position title> at <company name>".
			this.setPosterId(job.getJobPoster().getId());
			this.setPosterName(job.getJobPoster().getFirstName()+" "+job.getJobPoster().getLastName());
			String jobpMessage = context.getResources().getString(R.string.update_jobs_fixed_message);
			updateContent.setMessage(jobpMessage);							
			String jobpTitle = job.getPosition().getTitle()+" at "+job.getCompany().getName();
			updateContent.setTitle(jobpTitle);							
			updateContent.setLinkSrc(job.getSiteJobRequest().getUrl());
			this.mType = "status";
			break;

		case NEW_CONNECTIONS:
			setPosterWithUser(updatecontent);
			String ncon_message = context.getResources().getString(R.string.update_ncon_fixed_message);
			updateContent.setMessage(ncon_message);
			this.mType = "status";
			break;

		case EXTENDED_PROFILE_UPDATED:
			setPosterWithUser(updatecontent);
			String prfxMessage = context.getResources().getString(R.string.update_prfx_fixed_message);
			updateContent.setMessage(prfxMessage);	
			Person prfxPerson = updatecontent.getPerson();
			// The description is built from the optional contact fields in a fixed order: phone,
			// IM, address, twitter, birthday. Only the first entry of each list is used. The
			// birthday is formatted month/day/year, e.g. 3/14/1990.
			String prfxDescri = "";
			if(prfxPerson.getPhoneNumbers()!=null){
				prfxDescri += context.getResources().getString(R.string.phone) + " - "+
						prfxPerson.getPhoneNumbers().getPhoneNumberList().get(0).getPhoneNumber()+
						" ("+prfxPerson.getPhoneNumbers().getPhoneNumberList().get(0).getPhoneType()+") \n";
			}
			if(prfxPerson.getImAccounts()!=null){
				prfxDescri += context.getResources().getString(R.string.im_account) + " - "+
						prfxPerson.getImAccounts().getImAccountList().get(0).getImAccountName()+
						" ("+prfxPerson.getImAccounts().getImAccountList().get(0).getImAccountType()+") \n";
			}
			if(prfxPerson.getMainAddress()!=null){
				prfxDescri += context.getResources().getString(R.string.address) + " - "+
						prfxPerson.getMainAddress() + "\n";
			}
			if(prfxPerson.getTwitterAccounts()!=null){
				prfxDescri += context.getResources().getString(R.string.twitter_account) + " - "+
						prfxPerson.getTwitterAccounts().getTwitterAccountList().get(0).getProviderAccountId() + "\n";
			}
			if(prfxPerson.getDateOfBirth()!=null){
				DateOfBirth birthday = prfxPerson.getDateOfBirth();
				prfxDescri += context.getResources().getString(R.string.birthday) + " - "+
						birthday.getMonth() +"/"+birthday.getDay() +"/"+birthday.getYear() + "\n";
			}
			// drop the trailing line break of the last entry
			if(!TextUtils.isEmpty(prfxDescri))
				prfxDescri = prfxDescri.trim();
			// An update with none of these fields gets an empty description.
			updateContent.setDescription(prfxDescri);
			this.mType = "status";
			break;	

		case CONTACT_JOINED:
			setPosterWithUser(updatecontent);
			String ccem_message = context.getResources().getString(R.string.update_ccem_fixed_message);
			updateContent.setMessage(ccem_message);
			this.mType = "status";
			break;

		default:
			// Unhandled update types become a status with no poster and no message.
			this.mType = "status";
			break;
		}
	}
	/**
	 * Builds a post from the person's current share. The share id is both the post id and the
	 * share id, and the share timestamp is read as milliseconds. The message is always the
	 * person's current status; any share comment is not used.
	 */
	public LinkedinPost(Person person){
		CurrentShare share = person.getCurrentShare();
		this.mPostId = share.getId();
		this.mCreatedTime = new Date(share.getTimestamp().longValue());
		setPosterWithUser(person);
		updateContent.setShareId(share.getId());
		Content sharContent = share.getContent();
		if (sharContent != null){
			// The photo-or-link choice matches the SHARED_ITEM branch above. The type code is
			// SHARED_ITEM when content exists and STATUS_UPDATED otherwise.
			if(sharContent.getSubmittedImageUrl() != null && sharContent.getSubmittedImageUrl().contains("http://image-store.slidesharecdn.com/")){
				this.mType = "photo";
			} else{			
				updateContent.setTitle(sharContent.getTitle());
				updateContent.setDescription(sharContent.getDescription());
				updateContent.setLinkSrc(sharContent.getSubmittedUrl());
				this.mType = "link";
			}
			updateContent.setThumbnailUrl(sharContent.getSubmittedImageUrl());
			updateContent.setPictureUrl(sharContent.getSubmittedImageUrl());
			linkedinType = NetworkUpdateReturnType.SHARED_ITEM.value();
		}else{
			this.mType = "status";
			linkedinType = NetworkUpdateReturnType.STATUS_UPDATED.value();
		}	
		String sharMessage =  person.getCurrentStatus();		
		updateContent.setMessage(sharMessage);
	}
	/**
	 * Builds a post from a group Post. The like and comment totals come from their blocks only
	 * when present. isCommentable and isLikable are not set here and stay false. The like and
	 * follow flags come from the viewer relation.
	 */
	public LinkedinPost(Post post){
		this.mPostId = post.getId();
		this.mCreatedTime = new Date(post.getCreationTimestamp().longValue());

		if(post.getComments() !=null)
			this.numComments = post.getComments().getTotal();
		if(post.getLikes() !=null)
			this.numLikes = post.getLikes().getTotal();
		this.isLiked = post.getRelationToViewer().isIsLiked();
		this.isFollowing = post.getRelationToViewer().isIsFollowing();

		this.linkedinType = post.getType().getCode().value();

		setPosterWithUser(post.getCreator());
		this.mType = "status";
		// An attachment turns the post into a link and supplies the URL, image, title and summary.
		// The same image URL serves as both picture and thumbnail.
		Attachment postcontent = post.getAttachment();
		if(postcontent !=null){
			updateContent.setLinkSrc(postcontent.getContentUrl());
			updateContent.setPictureUrl(postcontent.getImageUrl());
			updateContent.setThumbnailUrl(postcontent.getImageUrl());
			updateContent.setTitle(postcontent.getTitle());
			updateContent.setDescription(postcontent.getSummary());
			this.mType = "link";
		}
		// The post title is used as the message text.
		updateContent.setMessage(post.getTitle());	
	}

	private String getCompanyName(UpdateContent updatecontent){	
		// The name is read from the company on the update content. Only the COMPANY_UPDATED branch
		// uses it.
		Company company = updatecontent.getCompany();
		return company.getName();
	}
	private String getPersonName(Person person){
		return person.getFirstName()+" "+person.getLastName();
	}
	/**
	 * The three overloads write the same three fields into `from` from different source types. The
	 * full name is the first and last name joined by a space.
	 */
	private void setPosterWithUser(Person person){
		from.setUserId(person.getId());
		from.setUserName(person.getFirstName()+" "+person.getLastName());				
		from.setUserImageUrl(person.getPictureUrl());
	}
	private void setPosterWithUser(UpdateContent updatecontent){
		Person person = updatecontent.getPerson();
		from.setUserId(person.getId());
		from.setUserName(person.getFirstName()+" "+person.getLastName());				
		from.setUserImageUrl(person.getPictureUrl());
	}
	private void setPosterWithUser(Creator creator){
		from.setUserId(creator.getId());
		from.setUserName(creator.getFirstName()+" "+creator.getLastName());				
		from.setUserImageUrl(creator.getPictureUrl());
	}
	/**
	 * Company posters use the square logo as their image.
	 */
	private void setPosterWithCompany(UpdateContent updatecontent){
		Company company = updatecontent.getCompany();
		from.setUserId(company.getId());
		from.setUserName(company.getName());
		from.setUserImageUrl(company.getSquareLogoUrl());
	}

	/**
	 * Among the shown constructors, only the Update constructor sets this flag.
	 */
	public boolean isCommentable() {
		return isCommentable;
	}

	public boolean isLikable() {
		return isLikable;
	}

	public boolean isLiked() {
		return isLiked;
	}
	public boolean isFollowing() {
		return isFollowing;
	}

	public Long getNumLikes() {
		return numLikes;
	}

	public Long getNumComments() {
		return numComments;
	}
	public String getLinkedinType() {
		return linkedinType;
	}
	public LinkedinContent getUpdateContent() {
		return updateContent;
	}

	/**
	 * The no-argument constructor leaves the counters null and the flags false. `from` and
	 * updateContent still exist through their field initializers.
	 */
	public LinkedinPost(){
		super();
	}
	public LinkedinUser getFrom() {
		return from;
	}
}

/*
 * Turns JSON objects into TWUser, TWPost, TWComment and SNSPrivateMessage models. Each field is
 * read only when its key is present, JSON null becomes "" or 0, and avatar and image URLs are
 * given a trailing slash. The list methods walk the "info" array and pass each element to a
 * single-item parser. Private messages take their two users either once from an outer object or
 * from each item, and the "msgbox" value decides which user is sender and which is receiver.
 */
package com.teltario.socialnetwork.tencentweibo.paser;

import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPrivateMessage;
import com.teltario.socialnetwork.tencentweibo.data.TWComment;
import com.teltario.socialnetwork.tencentweibo.data.TWPost;
import com.teltario.socialnetwork.tencentweibo.data.TWUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	final static String TAG = "QQ" + JsonParser.class.getCanonicalName();
	
	/**
	 * Builds a user from the sender keys; https_head, nick, name and openid mirror the to-prefixed
	 * keys read by getReceiver.
	 */
	public TWUser getSender(JSONObject o) throws JSONException{
		TWUser u=new TWUser();
		if(o.has("https_head")){
			String v = o.isNull("https_head") ? "" : o.getString("https_head");
			if(!v.endsWith("/"))v+="/";
			u.setUserImageUrl(v);
		}
		if(o.has("nick")){
			String v = o.isNull("nick") ? "" : o.getString("nick");
			if(!v.isEmpty()){
				u.setUserName(v);
			}
			else if(o.has("name")){
				v = o.isNull("name") ? "" : o.getString("name");
				if(!v.isEmpty())
					u.setUserName(v);
			}
		}
		if(o.has("openid")){
			String s = o.isNull("openid") ? "" : o.getString("openid");
			if(!s.isEmpty()){
				u.setUserId(s);
			}
		}
		return u;
	}
	
	/**
	 * Same steps as getSender, but reads the to-prefixed keys for the other party.
	 */
	public TWUser getReceiver(JSONObject o) throws JSONException{
		TWUser u=new TWUser();
		if(o.has("https_tohead")){
			String v = o.isNull("https_tohead") ? "" : o.getString("https_tohead");
			if(!v.endsWith("/"))v+="/";
			u.setUserImageUrl(v);
		}
		if(o.has("tonick")){
			String v = o.isNull("tonick") ? "" : o.getString("tonick");
			if(!v.isEmpty()){
				u.setUserName(v);
			}
			else if(o.has("toname")){
				v = o.isNull("toname") ? "" : o.getString("toname");
				if(!v.isEmpty())
					u.setUserName(v);
			}
		}
		if(o.has("toopenid")){
			String s = o.isNull("toopenid") ? "" : o.getString("toopenid");
			if(!s.isEmpty()){
				u.setUserId(s);
			}
		}
		return u;
	}
	
	public TWUser getUser(JSONObject o) throws JSONException{
		TWUser u=new TWUser();
		String bdate = "";
		String bmonth = "";
		String byear = "";
		
		// Enters when any of the three birth keys exists, but reads only birth_day; since isNull
		// is true for a missing key, bdate stays "" when only month or year is given.
		if(o.has("birth_day")  || o.has("birth_month") || o.has("birth_year")){
			String v = o.isNull("birth_day") ? "":o.getString("birth_day");
			if(!v.isEmpty()) bdate = v;
		}
		if(o.has("birth_month")){
			String v = o.isNull("birth_month") ? "":o.getString("birth_month");
			if(!v.isEmpty()) bmonth = v;
		}
		if(o.has("birth_year")){
			String v = o.isNull("birth_year") ? "":o.getString("birth_year");
			if(!v.isEmpty()) byear = v;
		}
		if(o.has("https_head")){
			String v = o.isNull("https_head") ? "" : o.getString("https_head");
			if(!v.endsWith("/"))v+="/";
			u.setUserImageUrl(v);
		}
		if (o.has("location")) {
			String s = o.isNull("location") ? "" : o.getString("location");
			if (!TextUtils.isEmpty(s)) {
				SNSPlace hometown = new SNSPlace();
				// The place id is the name with a "qqloc-" prefix, so a location "X" gives the id
				// "qqloc-X".
				hometown.setPlaceId("qqloc-" + s);
				hometown.setName(s);
				u.setUserCurrentLocation(hometown);
			}
		}
		if(o.has("nick")){
			String v = o.isNull("nick") ? "" : o.getString("nick");
			if(!v.isEmpty()){
				u.setUserName(v);
			}
			else if(o.has("name")){
				v = o.isNull("name") ? "" : o.getString("name");
				if(!v.isEmpty())
					u.setUserName(v);
			}
		}
		if(o.has("sex")){
			// The raw number is stored as-is; a null value gives 0, the same as the field's
			// default.
			int v = o.isNull("sex") ? 0 : o.getInt("sex");
			u.setGender(v);
		}
		if(o.has("openid")){
			String s = o.isNull("openid") ? "" : o.getString("openid");
			if(!s.isEmpty()){
				u.setUserId(s);
			}
		}
		if(o.has("idolnum")){
			int v = o.isNull("idolnum") ? 0 : o.getInt("idolnum");
			u.setIdolCount(v);
		}
		if(o.has("fansnum")){
			int v = o.isNull("fansnum") ? 0 : o.getInt("fansnum");
			u.setFanCount(v);
		}
		if(o.has("favnum")){
			int v = o.isNull("favnum") ? 0 : o.getInt("favnum");
			u.setFavCount(v);
		}
		// Always set, even when no birth keys exist: year 1990 with no month or day gives
		// "1990--", and nothing at all gives "--".
		String birthday = String.format("%s-%s-%s", byear, bmonth, bdate);
		u.setUserBirthday(birthday);
		return u;
	}
	
	
	/**
	 * Returns the post last, after any reposted source posts, so callers get originals before the
	 * posts that repost them.
	 */
	public List<TWPost> getPost(JSONObject o) throws JSONException{
		List<TWPost> ret=new ArrayList<TWPost>();
		TWPost p=new TWPost();
		if (o.has("source") && !o.isNull("source")) {
			JSONObject uo = o.getJSONObject("source");
			// Recursion returns the whole source chain with its deepest post first; for A
			// reposting B reposting C, this gives [C, B], and get(0) makes C's id A's repost id.
			List<TWPost> repost = getPost(uo);
			p.setRepostId(repost.get(0).getPostId());
			ret.addAll(repost);
		}
		if(o.has("id")){
			p.setPostId(o.isNull("id") ? "" : o.getString("id"));
		}
		if(o.has("origtext")){
			String s = o.isNull("origtext") ? "" : o.getString("origtext");
			if(!s.isEmpty())
				p.setMessage(s);
		}
		if(o.has("image")){
			List<String> pics = new ArrayList<String>();
			JSONArray op = o.isNull("image") ? new JSONArray() : o.getJSONArray("image");
			for(int i=0;i<op.length();i++){
				String url = op.getString(i);
				if(!url.endsWith("/"))url+="/";
				pics.add(url);
			}
			p.setPictureURL(pics);
		}
		if(o.has("count")){
			// "count" holds the repost count and "mcount" the comment count.
			p.setRepostCount(o.isNull("count") ? 0 : o.getInt("count"));
		}
		if(o.has("mcount")){
			p.setCommentsCount(o.isNull("mcount") ? 0 : o.getInt("mcount"));
		}
		if(o.has("timestamp")){
			// Multiplies by 1000, turning a seconds value into milliseconds; a timestamp of 1
			// becomes 1000.
			p.setCreatedTime(1000L*(o.isNull("timestamp") ? 0 : o.getLong("timestamp")));
		}
		// The author is parsed from the same object as the post, so user keys such as nick and
		// openid are expected beside the post keys.
		TWUser from=getUser(o);
		p.setPostFrom(from);
		ret.add(p);
		return ret;
	}
	
	/**
	 * Reads the same id, text and timestamp keys as getPost, but without source, image or count
	 * handling.
	 */
	private TWComment getComment(JSONObject o) throws JSONException{
		TWComment p=new TWComment();
		if(o.has("id")){
			p.setCommentId(o.isNull("id") ? "" : o.getString("id"));
		}
		if(o.has("origtext")){
			String s = o.isNull("origtext") ? "" : o.getString("origtext");
			if(!s.isEmpty())
				p.setCommentMessage(s);
		}
		if(o.has("timestamp")){
			p.setCommentCreatedTime(1000L*(o.isNull("timestamp") ? 0 : o.getLong("timestamp")));
		}
		TWUser from=getUser(o);
		p.setCommentFrom(from);
		return p;
	}
	
	public SNSPrivateMessage getPrivateMessage(JSONObject o, TWUser user1, TWUser user2) throws JSONException{
		SNSPrivateMessage p=new SNSPrivateMessage();
		if(o.has("tweetid")){
			p.setId(o.isNull("tweetid") ? "" : o.getString("tweetid"));
		}
		if(o.has("origtext")){
			p.setMessage(o.isNull("origtext") ? "" : o.getString("origtext"));
		}
		if(o.has("pubtime")){
			p.setCreatedTime(1000L*(o.isNull("pubtime") ? 0 : o.getLong("pubtime")));
		}
		// A msgbox of 1 makes user2 the sender and user1 the receiver, 2 reverses them, and any
		// other value or a missing key leaves both unset.
		if(o.has("msgbox")){
			int v = o.isNull("msgbox") ? 0 : o.getInt("msgbox");
			if(v==1){
				p.setReceiver(user1);
				p.setSender(user2);
			}
			else if (v==2){
				p.setReceiver(user2);
				p.setSender(user1);
			}
		}
		return p;
	}

	/**
	 * Because getPost returns source posts too, the result can hold more posts than "info" has
	 * elements.
	 */
	public List<TWPost> getPosts(JSONObject o) throws JSONException{
		List<TWPost> ret=new ArrayList<TWPost>();
		if(o.has("info")){
			JSONArray array=o.isNull("info") ? new JSONArray(): o.getJSONArray("info");
			for(int i=0;i<array.length();i++){
				JSONObject tempo=array.getJSONObject(i);
				ret.addAll(getPost(tempo));
			}
		}
		return ret;	
	}
	
	public List<TWUser> getUsers(JSONObject o) throws JSONException{
		List<TWUser> ret=new ArrayList<TWUser>();
		if(o.has("info")){
			JSONArray array=o.isNull("info") ? new JSONArray(): o.getJSONArray("info");
			for(int i=0;i<array.length();i++){
				JSONObject tempo=array.getJSONObject(i);
				ret.add(getUser(tempo));
			}
		}
		return ret;		
	}
	
	/**
	 * Each comment is tagged with the given sourceId, because the comment JSON is not read for the
	 * post it belongs to.
	 */
	public List<TWComment> getComments(JSONObject o, String sourceId) throws JSONException{
		List<TWComment> ret=new ArrayList<TWComment>();
		if(o.has("info")){
			JSONArray array=o.isNull("info") ? new JSONArray(): o.getJSONArray("info");
			for(int i=0;i<array.length();i++){
				JSONObject tempo=array.getJSONObject(i);
				TWComment cmt = getComment(tempo);
				cmt.setSourceId(sourceId);
				ret.add(cmt);
			}
		}
		return ret;		
	}
	/**
	 * Both users are read once from oall and shared by every message; getPrivateMessage then picks
	 * which one sent each item.
	 */
	public List<SNSPrivateMessage> getPrivateMessagesUserTimeline(JSONObject odata, JSONObject oall) throws JSONException{
		List<SNSPrivateMessage> ret=new ArrayList<SNSPrivateMessage>();
		
		TWUser user1 = getSender(oall);
		TWUser user2 = getReceiver(oall);
		
		if(odata.has("info")){
			JSONArray array=odata.isNull("info") ? new JSONArray(): odata.getJSONArray("info");
			for(int i=0;i<array.length();i++){
				JSONObject tempo=array.getJSONObject(i);
				ret.add(getPrivateMessage(tempo, user1, user2));
			}
		}
		return ret;		
	}
	
	/**
	 * Unlike the user timeline, sender and receiver are read from each item, so every message can
	 * involve a different pair.
	 */
	public List<SNSPrivateMessage> getPrivateMessagesHomeTimeline(JSONObject odata) throws JSONException{
		List<SNSPrivateMessage> ret=new ArrayList<SNSPrivateMessage>();
		
		if(odata.has("info")){
			JSONArray array=odata.isNull("info") ? new JSONArray(): odata.getJSONArray("info");
			for(int i=0;i<array.length();i++){
				JSONObject tempo=array.getJSONObject(i);
				TWUser user1 = getSender(tempo);
				TWUser user2 = getReceiver(tempo);
				ret.add(getPrivateMessage(tempo, user1, user2));
			}
		}
		return ret;	
	}

	/**
	 * Returns null when the key is missing, holds JSON null or getString throws; the exception is
	 * printed, not passed on.
	 */
	public String getValue(JSONObject o, String key) {
		String s = null;
		try {
			if(o.has(key) && !o.isNull(key))
				s = o.getString(key);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}
}

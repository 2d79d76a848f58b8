/*
 * Converts JSON returned by the Graph API into the app's data objects: posts, comments,
 * notifications, users, photos, albums, videos, events, friend groups, pages, places and checkins.
 * Most list methods take a JSONArray, treat a null array as empty, and hand each element to a
 * single-object method, so the single-object methods define how fields are mapped. A field is
 * copied only when its key is present; a JSON null usually becomes an empty string, zero or false,
 * and many string fields are also skipped when empty or the literal text "null". Only getKeyValue
 * uses the shared streaming Jackson factory; the rest read org.json objects, and most methods pass
 * JSONException on to the caller.
 */
package com.teltario.socialnetwork.facebook.paser;

import android.net.ParseException;
import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSBudget;
import com.teltario.socialnetwork.data.SNSCategory;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSHour;
import com.teltario.socialnetwork.data.SNSPage;
import com.teltario.socialnetwork.data.SNSPaymentOptions;
import com.teltario.socialnetwork.data.SNSPhoto;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSRestaurantServices;
import com.teltario.socialnetwork.data.SNSRestaurantSpecialties;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Comment;
import com.teltario.socialnetwork.facebook.data.FbNotification;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.PhotoTag;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.util.TimeDataTransfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JacksonParserWithGraphApi {

	final static String TAG = JacksonParserWithGraphApi.class.getSimpleName();

	/**
	 * Shared factory for getKeyValue only; a new parser is created from it on each call, so no
	 * parser is shared between calls.
	 */
	static JsonFactory jf = new JsonFactory();
	
	
	/**
	 * Streams through the JSON text in document order and returns the text of the first value
	 * whose field name equals KeyString, at any nesting depth. Returns "" when the key is null or
	 * empty, when the text does not start with an object, when no field matches, or when Jackson
	 * reports a parse or I/O error. Example: for {"a":{"id":"5"},"id":"7"} and key "id", the
	 * nested "5" is met first and returned. If the matched value is an object or array, only the
	 * text of its opening token is returned, not its contents.
	 */
	public String getKeyValue(String JsonString, String KeyString) throws JSONException{
		String ret = "";
		if(KeyString==null || KeyString.isEmpty())
			return ret;
		try {
			JsonParser jp = jf.createJsonParser(JsonString);
			// A top-level array or scalar fails this test, so such input yields "".
			if (jp.nextToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != null) {
					if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
						// Tokens other than field names are skipped, including the opening and
						// closing of containers, so a key inside a nested object can also be matched.
						continue;
					}
					String fieldName = jp.getCurrentName();
					// Moves onto the value so getText below reads the value and not the name; when
					// the name does not match, the loop's next call steps past a scalar value or
					// into a container value.
					jp.nextToken();
					
					if (fieldName.equals(KeyString)) {
						// A JSON null value gives the text "null" here, not "", so {"k":null} with
						// key "k" returns "null".
						ret = jp.getText();
						break;
					}
				}
			}
		} catch (JsonParseException e1) {
			// The exception is only printed. Because ret is set just before the break, any error
			// leaves "" as the result.
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return ret;
	}
	
	

	/**
	 * Gets the sender of a post from its "from" object.
	 *
	 * @param o the post object
	 * @return the user, or null if there is no "from" object
	 */
	private User getSimpleUser(JSONObject o) throws JSONException{
		User user = null;
		// A User is returned whenever "from" exists, even if its id and name are JSON null, empty
		// or "null"; those values are simply left unset on the user.
		if(o.has("from")){
			// Throws JSONException if "from" is present but is not an object.
			JSONObject tempo = o.getJSONObject("from");
			user = new User();
			if(tempo.has("id")){
				String s = tempo.isNull("id")?"":tempo.getString("id");
				if(!s.isEmpty() && !s.equals("null")){
					user.setUserId(s);
				}
			}
			if(tempo.has("name")){
				String s = tempo.isNull("name")?"":tempo.getString("name");
				if(!s.isEmpty() && !s.equals("null")){
					user.setUserName(s);
				}
			}
		}
		return user;
	}

	
	/**
	 * Gets the notification list.
	 *
	 * @param jsonarr the notifications
	 * @return the notification list
	 */
	public List<FbNotification> getNotificationList(JSONArray jsonarr) throws JSONException {
		// Each array element becomes one FbNotification; keys missing from an element leave the
		// matching setter uncalled.
		List<FbNotification> ret = new ArrayList<FbNotification>();
		int l = 0;
		// A null array gives an empty list rather than an exception.
		if(jsonarr != null){
			l = jsonarr.length();
		}
		for(int i=0;i<l;i++){
			
			JSONObject o = jsonarr.getJSONObject(i);
			
			FbNotification p = new FbNotification();
			JSONObject tempo;
			User temp_User ; 
				if(o.has("id")){
					p.setNotificationId(o.isNull("id")?"":o.getString("id"));
				}
				// Sender and recipient follow the same rules as getSimpleUser: ids and names that
				// are JSON null, empty or the text "null" are not set.
				if(o.has("from")){
					tempo = o.getJSONObject("from");
					temp_User = new User();
					if(tempo.has("id")){
						String s = tempo.isNull("id")?"":tempo.getString("id");
						if(!s.isEmpty() && !s.equals("null")){
							temp_User.setUserId(s);
						}
					}
					if(tempo.has("name")){
						String s = tempo.isNull("name")?"":tempo.getString("name");
						if(!s.isEmpty() && !s.equals("null")){
							temp_User.setUserName(s);
						}
					}
					p.setSender(temp_User);
				}
				if(o.has("to")){
					tempo = o.getJSONObject("to");
					temp_User = new User();
					if(tempo.has("id")){
						String s = tempo.isNull("id")?"":tempo.getString("id");
						if(!s.isEmpty() && !s.equals("null")){
							temp_User.setUserId(s);
						}
					}
					if(tempo.has("name")){
						String s = tempo.isNull("name")?"":tempo.getString("name");
						if(!s.isEmpty() && !s.equals("null")){
							temp_User.setUserName(s);
						}
					}
					p.setRecipient(temp_User);
				}
				if(o.has("updated_time")){
					// A JSON null timestamp is passed to the time parser as ""; the result is
					// stored as epoch milliseconds.
					Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("updated_time")?"":o.getString("updated_time"));
					p.setUpdatedTime(t.getTime());
				}
				if(o.has("title")){
					// The same title string is stored as both the HTML and the plain-text title; a
					// JSON null title becomes "".
					String s = o.isNull("title")?"":o.getString("title");
					p.setTitleHtml(s);
					p.setTitleText(s);
				}
				if(o.has("object_id")){
					p.setObjectId(o.isNull("object_id")?"":o.getString("object_id"));
				}
				if(o.has("unread")){
					// A JSON null unread flag counts as unread (true).
					p.setIsUnread(o.isNull("unread")?true:o.getBoolean("unread"));
				}
			// Every notification parsed here gets source 0.
			p.setSource(0);
			ret.add(p);
		}
		return ret;
	}
	
	/**
	 * Gets the places of a place search.
	 *
	 * @param jsonarr the places
	 * @return the place list
	 */
	public List<SNSPlace> getPlaceListForSearch(JSONArray jsonarr) {
		// Unlike the other list parsers, this one catches JSONException itself: an element that
		// fails partway ends the loop, and the places parsed before it are returned without the
		// failing one.
		List<SNSPlace> ret = new ArrayList<SNSPlace>();
		try {
			int l = 0;
			if(jsonarr != null){
				l = jsonarr.length();
			}
			for(int i=0;i<l;i++){
				JSONObject o = jsonarr.getJSONObject(i);
				SNSPlace p = new SNSPlace();
				JSONObject tempo;
				JSONArray tempa;
				if(o.has("id")){
					p.setPlaceId(o.isNull("id")?"":o.getString("id"));
				}
				if(o.has("category")){
					p.setCategory(o.isNull("category")?"":o.getString("category"));
				}
				if(o.has("location")){
					// If "location" is not an object, getJSONObject throws and ends the whole
					// parse as described above.
					tempo = o.getJSONObject("location");
					if(tempo.has("longitude")){
						// Coordinates are read with getDouble, which accepts a number or a numeric
						// string; a JSON null here throws instead of defaulting.
						p.setLong(tempo.getDouble("longitude"));
					}
					if(tempo.has("latitude")){
						p.setLat(tempo.getDouble("latitude"));
					}
					if(tempo.has("zip")){
						p.setZip(tempo.isNull("zip")?"":tempo.getString("zip"));
					}
					if(tempo.has("country")){
						p.setCountry(tempo.isNull("country")?"":tempo.getString("country"));
					}
					if(tempo.has("city")){
						p.setCity(tempo.isNull("city")?"":tempo.getString("city"));
					}
					if(tempo.has("street")){
						p.setStreet(tempo.isNull("street")?"":tempo.getString("street"));
					}
				}
				// Each entry that has a name overwrites the category, so the last named entry
				// wins, also over the plain "category" value read above. Example: entries "Cafe"
				// then "Bakery" leave "Bakery".
				if(o.has("category_list")){
					tempa = o.getJSONArray("category_list");
					for(int k=0;k<tempa.length();k++){
						JSONObject _o_ = tempa.getJSONObject(k);
						if(_o_.has("name")){
							p.setCategory(_o_.isNull("name")?"":_o_.getString("name"));
						}
					}
				}
				if(o.has("name")){
					p.setName(o.isNull("name")?"":o.getString("name"));
				}
				
				ret.add(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Gets the comment.
	 *
	 * @param o the comment object
	 * @param sourceId the id of the commented object
	 * @return the comment
	 */
	public Comment getComment(JSONObject o, String sourceId) throws JSONException{
		// Builds a Comment from whichever keys are present; sourceId is set at the end in all
		// cases, even when o has none of the keys.
		Comment c = new Comment();
			if(o.has("id")){
				c.setCommentId(o.isNull("id")?"":o.getString("id"));
			}
			if(o.has("created_time")){
				Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("created_time")?"":o.getString("created_time"));
				c.setCommentCreatedTime(t.getTime());
			}
			if(o.has("message")){
				c.setCommentMessage(o.isNull("message")?"":o.getString("message"));
			}
			if(o.has("like_count")){
				// A JSON null like count becomes 0; below, a JSON null user_likes becomes false.
				c.setCommentLikeCount(o.isNull("like_count")?0:o.getInt("like_count"));

			}
			if(o.has("user_likes")){
				c.setCommentIsMyLike(o.isNull("user_likes")?false:o.getBoolean("user_likes"));
			}
			// The sender follows the same rules as getSimpleUser: JSON null, empty or "null" ids
			// and names are left unset.
			if(o.has("from")){
				JSONObject tempo = o.getJSONObject("from");
				User temp_User = new User();
				if(tempo.has("id")){
					String s = tempo.isNull("id")?"":tempo.getString("id");
					if(!s.isEmpty() && !s.equals("null")){
						temp_User.setUserId(s);
					}
				}
				if(tempo.has("name")){
					String s = tempo.isNull("name")?"":tempo.getString("name");
					if(!s.isEmpty() && !s.equals("null")){
						temp_User.setUserName(s);
					}
				}
				c.setCommentFrom(temp_User);
			}

		c.setSourceId(sourceId);
		return c;
	}
	
	/**
	 * Gets the comment list.
	 *
	 * @param input the comments
	 * @param sourceId the id of the commented object
	 * @return the comment list
	 */
	public List<Comment> getCommentList(JSONArray input, String sourceId) throws JSONException {
		// Each element goes through getComment with the same sourceId; a null array gives an empty
		// list, and a JSONException from any element aborts the whole list.
		List<Comment> cl = new ArrayList<Comment>();
		int l = 0;
		if(input != null){
			l = input.length();
		}
		for(int i=0;i<l;i++){
			Comment c = new Comment();
			
			JSONObject o = input.getJSONObject(i);
			c = getComment(o, sourceId);
			cl.add(c);
		}
		return cl;
	}
	
	/**
	 * Gets the single post.
	 *
	 * @param o the post object
	 * @return the single post
	 */
	public Post getPost(JSONObject o) throws JSONException{
		// Fills a Post from whichever keys are present; the sender comes from getSimpleUser at the
		// end and is null when there is no "from" key.
		Post p = new Post();
			if(o.has("id")){
				p.setPostId(o.isNull("id")?"":o.getString("id"));
			}
			if(o.has("message")){
				p.setPostMessage(o.isNull("message")?"":o.getString("message"));
			}
			if(o.has("name")){
				p.setPostTitle(o.isNull("name")?"":o.getString("name"));
			}
			if(o.has("description")){
				p.setPostDescription(o.isNull("description")?"":o.getString("description"));
			}
			if(o.has("object_id")){
				p.setObjectId(o.isNull("object_id")?"":o.getString("object_id"));
			}
			if(o.has("caption")){
				p.setPostCaption(o.isNull("caption")?"":o.getString("caption"));
			}
			// Created and updated times are parsed from the string form into epoch milliseconds; a
			// JSON null is passed to the parser as "".
			if(o.has("created_time")){
				String v = o.isNull("created_time")?"":o.getString("created_time");
				Date t = TimeDataTransfer.parserFacebookTimeStamp(v);
				p.setCreatedTime(t.getTime());
			}
			
			if(o.has("updated_time")){
				String v = o.isNull("updated_time")?"":o.getString("updated_time");
				Date t = TimeDataTransfer.parserFacebookTimeStamp(v);
				p.setUpdateTime(t.getTime());
			}
			// The type is matched without regard to case, so "VIDEO" or "Video" is stored as
			// "video"; any other type is stored exactly as received.
			if(o.has("type")){
				String v = o.isNull("type")?"":o.getString("type");
				if(v.toLowerCase().equals("video".toLowerCase())){
					p.setType("video");
					// Only video and link posts get a source URL: a video's comes from "source"
					// and a link's from "link". Photo and status posts get none.
					if(o.has("source")){
						String v0 = o.isNull("source")?"":o.getString("source");
						p.setPostSourceURL(v0);
					}
				}else if(v.toLowerCase().equals("link".toLowerCase())){
					p.setType("link");
					if(o.has("link")){
						p.setPostSourceURL(o.isNull("link")?"":o.getString("link"));
					}
				}else if(v.toLowerCase().equals("photo".toLowerCase())){
					p.setType("photo");
				}else if(v.toLowerCase().equals("status".toLowerCase())){
					p.setType("status");
				}else{
					p.setType(v);
				}
			}
			
			User u = getSimpleUser(o);
			p.setPostFrom(u);
		return p;
	}
	
	/**
	 * Gets the post list.
	 *
	 * @param jsonarr the posts
	 * @return the post list
	 * @throws JSONException 
	 * @throws ParseException 
	 */
	public List<Post> getPosts(JSONArray jsonarr) throws JSONException, ParseException {
		// A null array gives an empty list; a JSONException from any post aborts the whole list.
		List<Post> ret = new ArrayList<Post>();
		
		int l = 0;
		if(jsonarr != null){
			l = jsonarr.length();
		}
		for(int i=0;i<l;i++){
			JSONObject o = jsonarr.getJSONObject(i);
			Post p = getPost(o);
			ret.add(p);
		}
		
		return ret;
	}
	

	/**
	 * Gets the tags of one photo.
	 *
	 * @param tags the tags
	 * @param photoid the photo id
	 * @return the tag
	 * @throws JSONException 
	 */
	public List<PhotoTag> getTag(JSONArray tags, String photoid) throws JSONException {
		// Each tag gets the given photo id, whatever the tag object itself contains; a null array
		// gives an empty list.
		List<PhotoTag> ret = new ArrayList<PhotoTag>();
		

		int l = 0;
		if(tags != null){
			l = tags.length();
		}
		for(int i=0;i<l;i++){
			JSONObject o = tags.getJSONObject(i);
			PhotoTag t = new PhotoTag();
			t.setPhotoId(photoid);
				if(o.has("id")){
					t.setUserId(o.isNull("id")?"":o.getString("id"));
				}
				if(o.has("name")){
					t.setUserName(o.isNull("name")?"":o.getString("name"));
				}
				if(o.has("x")){
					// Coordinates are read as double and narrowed to float; a JSON null becomes 0.
					t.setXcoord((float) (o.isNull("x")?0:o.getDouble("x")));
				}
				if(o.has("y")){
					t.setYcoord((float)(o.isNull("y")?0:o.getDouble("y")));
				}
			ret.add(t);
		}
		return ret;
	}

	/**
	 * Gets the tags of several photos.
	 *
	 * @param a the photos
	 * @return the tags
	 */
	public List<PhotoTag> getTags(JSONArray a) throws JSONException {
		// Flattens the tags of all photos into one list in array order. Photos for which the
		// single-object overload returns null (no "id", no "tags" or no "tags.data") add nothing.
		List<PhotoTag> ts = new ArrayList<PhotoTag>();
		
		int l = 0;
		if(a != null){
			l = a.length();
		}
		for(int i=0;i<l;i++){
			JSONObject o = a.getJSONObject(i);
			List<PhotoTag> tags = getTags(o);
			if(tags != null){
				ts.addAll(tags);
			}
		}
		
		return ts;
	}
	
	/**
	 * Returns null rather than an empty list unless the object has "id" and a "tags" object
	 * holding a "data" array. The photo id is passed to getTag so every tag points back to this
	 * photo; a JSON null id still parses the tags, with "" as the photo id.
	 */
	public List<PhotoTag> getTags(JSONObject data) throws JSONException{
		List<PhotoTag> ts;
			if(data.has("id")){
				String s = data.isNull("id")?"":data.getString("id");
			
				if(data.has("tags")){
					JSONObject tagso = data.getJSONObject("tags");
					if(tagso.has("data")){
						JSONArray tagsJson = tagso.getJSONArray("data");
						List<PhotoTag> tempts = getTag(tagsJson, s);
						ts = new ArrayList<PhotoTag>();
						ts.addAll(tempts);
						return ts;
					}
				}
			}
		return null;
	}
	
	/**
	 * Gets the user.
	 *
	 * @param o the user object
	 * @return the user
	 */
	public User getUser(JSONObject o) throws JSONException{
		// Fills a User from whichever profile keys are present. Most string fields are skipped
		// when JSON null, empty or the text "null", so they keep their defaults.
		User u = new User();
			if(o.has("id")){
				String v = o.isNull("id")?"":o.getString("id");
				if(!v.isEmpty() && !v.equals("null")){
					u.setUserId(v);
				}
			}
			if(o.has("name")){
				String v = o.isNull("name")?"":o.getString("name");
				if(!v.isEmpty() && !v.equals("null")){
					u.setUserName(v);
				}
			}
			if(o.has("birthday")){
				String v = o.isNull("birthday")?"":o.getString("birthday");
				if(!v.isEmpty() && !v.equals("null")){
					u.setUserBirthday(v);
				}
			}
			if(o.has("cover")){
				// "cover" is read as text and then parsed again as an object; org.json's getString
				// returns the JSON text of a nested object, so this accepts both a nested object
				// and a JSON-encoded string.
				String v = o.isNull("cover")?"":o.getString("cover");
				if(!v.isEmpty() && !v.equals("null")){
					// Throws JSONException if that text is not a JSON object.
					JSONObject h = new JSONObject(v);
					if(h.has("source")){
						u.coverUrl = h.isNull("source")?"":h.getString("source");
					}
				}
			}
			
			if(o.has("relationship_status")){
				String v = o.isNull("relationship_status")?"":o.getString("relationship_status");
				if(!v.isEmpty() && !v.equals("null")){
					u.relationship_status = v;
				}
			}
			
			if(o.has("sex")){
				String v = o.isNull("sex")?"":o.getString("sex");
				if(!v.isEmpty() && !v.equals("null")){
					// 0 unknown, 1 female, 2 male
					int gender = 0;
					// Matching is exact: any other value, including "Male", keeps gender 0.
					if(v.equals("male")){
						gender = 2;
					}else if(v.equals("female")){
						gender = 1;
					}
					u.setGender(gender);
				}
			}
			
			if(o.has("email")){
				String v = o.isNull("email")?"":o.getString("email");
				if(!v.isEmpty() && !v.equals("null")){
					u.email = v;
				}
			}

			if(o.has("hometown")){
				// A JSON null hometown or location becomes an empty object, so the user still gets
				// a non-null SNSPlace with no fields set.
				JSONObject hometown = o.isNull("hometown")? new JSONObject(): o.getJSONObject("hometown");
				SNSPlace location = getPlaceForFql(hometown);
				u.setUserHometownLocation(location);
			}
			
			if(o.has("location")){
				JSONObject current = o.isNull("location")? new JSONObject(): o.getJSONObject("location");
				SNSPlace location = getPlaceForFql(current);
				u.setUserCurrentLocation(location);
			}
			
			if(o.has("about_me")){
				String v = o.isNull("about_me")?"":o.getString("about_me");
				if(!v.isEmpty() && !v.equals("null")){
					u.about_me = v;
				}
			}
			
			// Interest and activity names from "data" are joined, each followed by a newline.
			// Example: names "Chess" and "Golf" give "Chess\nGolf\n". Entries without a name are
			// skipped, and a JSON null name adds just "\n". "interests" must be an object or
			// getJSONObject throws.
			if(o.has("interests")){
				JSONObject act = o.getJSONObject("interests");
				if(act.has("data")){
					JSONArray data = act.getJSONArray("data");
					String v = "";
					for(int k=0;k<data.length();k++){
						JSONObject temp = data.getJSONObject(k);
						if(temp.has("name")){
							String tempv = temp.isNull("name")?"":temp.getString("name");
							v = v + tempv + "\n";
						}
					}
					u.interests = v;	
				}
			}
			
			if(o.has("activities")){
				JSONObject act = o.getJSONObject("activities");
				if(act.has("data")){
					JSONArray data = act.getJSONArray("data");
					String v = "";
					for(int k=0;k<data.length();k++){
						JSONObject temp = data.getJSONObject(k);
						if(temp.has("name")){
							String tempv = temp.isNull("name")?"":temp.getString("name");
							v = v + tempv + "\n";
						}
					}
					u.activities = v;	
				}
			}

			if(o.has("significant_other")){
				// The value is read as text and stored as the partner's user id; no other partner
				// field is set.
				String s = o.isNull("significant_other")?"":o.getString("significant_other");
				if(!s.isEmpty() && !s.equals("null")){
					User partner = new User();
					partner.setUserId(s);
					u.setSignificant(partner);
				}
			}
	
			// The picture URL sits under picture.data.url; a JSON null URL becomes "".
			if(o.has("picture")){
				JSONObject p = o.getJSONObject("picture");
				if(p.has("data")){
					JSONObject data = p.getJSONObject("data");
					if(data.has("url")){
						u.setUserImageUrl(data.isNull("url")?"":data.getString("url"));
					}
				}
			}

		return u;
	}
	
	/**
	 * Gets the user list.
	 *
	 * @param d the users
	 * @return the user list
	 * @throws JSONException 
	 */
	public List<User> getUserList(JSONArray d) throws JSONException {
		// d must be non-null, since its length is read directly. Each element goes through
		// getUser, and a JSONException from any element aborts the whole list.
		List<User> ret = new ArrayList<User>();
		for(int i=0;i<d.length();i++){
			
			JSONObject o = d.getJSONObject(i);
			User u = getUser(o);

			
			ret.add(u);
		}
		
		return ret;
	}
	
	/**
	 * Gets the place.
	 *
	 * @param o the place object
	 * @return the place
	 * @throws JSONException 
	 */
	public SNSPlace getPlaceForFql(JSONObject o) throws JSONException{
		// Reads flat keys straight off the given object: coordinates are not nested under
		// "location" and no street is read, unlike getPlaceListForSearch. JSON nulls become "" or
		// 0.0. Used for user hometown and current location and for a page's location.
		SNSPlace location = new SNSPlace();

			if(o.has("name")){
				location.setName(o.isNull("name")?"":o.getString("name"));
			}
			
			if(o.has("id")){
				location.setPlaceId(o.isNull("id")?"":o.getString("id"));
			}
			
			if(o.has("longitude")){
				location.setLong(o.isNull("longitude")?0.0:o.getDouble("longitude"));
			}
			
			if(o.has("latitude")){
				location.setLat(o.isNull("latitude")?0.0:o.getDouble("latitude"));
			}
			
			if(o.has("country")){
				location.setCountry(o.isNull("country")?"":o.getString("country"));
			}
			
			if(o.has("city")){
				location.setCity(o.isNull("city")?"":o.getString("city"));
			}
			
			if(o.has("zip")){
				location.setZip(o.isNull("zip")?"":o.getString("zip"));
			}
		return location;
	}
	
	/**
	 * Gets the photo detail.
	 *
	 * @param o the photo object
	 * @return the photo detail
	 */
	public Photo getPhotoDetail(JSONObject o) throws JSONException{
		Photo p = new Photo();

				if(o.has("id")){
					String s = o.isNull("id")?"":o.getString("id");
					// A usable id is stored as both the media id and the object id.
					if(!s.isEmpty() && !s.equals("null")){
						p.setMediaId(s);
						p.setObjectId(s);
					}
				}
				
				if(o.has("album")){
					JSONObject tempo = o.getJSONObject("album");
					if(tempo.has("id")){
						String s = tempo.isNull("id")?"":tempo.getString("id");
						if(!s.isEmpty() && !s.equals("null")){
							p.setAlbumId(s);
						}
					}
				}
				
				// One URL serves as source, thumbnail and screennail alike; a JSON null, empty or
				// "null" value leaves all three unset.
				if(o.has("source")){
					String s = o.isNull("source")?"":o.getString("source");
					if(!s.isEmpty() && !s.equals("null")){
						p.setSourceUrl(s);
						p.setThumbnailUrl(s);
						p.setScreennailUrl(s);
					}
				}
				
				// A JSON null width or height becomes 0.
				if(o.has("width")){
					p.setWidth(o.isNull("width")?0:o.getInt("width"));
				}
				
				if(o.has("height")){
					p.setHeight(o.isNull("height")?0:o.getInt("height"));
				}
				
				if(o.has("name")){
					p.setName(o.isNull("name")?"":o.getString("name"));
				}
				
				// Created and updated times are stored as epoch milliseconds; a JSON null is
				// passed to the parser as "".
				if(o.has("created_time")){
					Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("created_time")?"":o.getString("created_time"));
					p.setCreatedTime(t.getTime());
				}
				
				if(o.has("updated_time")){
					Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("updated_time")?"":o.getString("updated_time"));
					p.setModifiedTime(t.getTime());
				}
				
				// Only the sender's id is kept from "from".
				if(o.has("from")){
					JSONObject tempo = o.getJSONObject("from");
					if(tempo.has("id")){
						String s = tempo.isNull("id")?"":tempo.getString("id");
						if(!s.isEmpty() && !s.equals("null")){
							p.setPhotoFromId(s);
						}
					}
				}
		

		return p;
	}
	
	/**
	 * Gets the photo details.
	 *
	 * @param d the photos
	 * @param needIndex whether to store each photo's position
	 * @return the photo detail
	 */
	public List<Photo> getPhotoDetail(JSONArray d, boolean needIndex) throws JSONException{
		// A null array gives an empty list. With needIndex set, each photo stores its array index
		// as its position, so the third element gets 2; otherwise the position is left as the
		// photo's default.
		List<Photo> ret = new ArrayList<Photo>();
		int l = 0;
		if(d != null){
			l = d.length();
		}
		for(int i=0;i<l;i++){
			
			JSONObject o = d.getJSONObject(i);
			Photo p = getPhotoDetail(o);
			if(needIndex){
				p.setPosition(i);
			}
			ret.add(p);
		}

		return ret;
	}

	/**
	 * Gets the album.
	 *
	 * @param o the album object
	 * @return the album
	 * @throws JSONException 
	 */
	public Album getAlbum(JSONObject o) throws JSONException{
		// Fills an Album from whichever keys are present; ids, names, descriptions and links that
		// are JSON null, empty or "null" are skipped.
		Album a = new Album();
			if(o.has("id")){
				String s = o.isNull("id")?"":o.getString("id");
				if(!s.isEmpty() && !s.equals("null")){
					a.setAlbumId(s);
				}
			}
			// "cover_photo" holds only an id, so the cover is a Photo carrying just that media id;
			// no cover is set when the id is JSON null, empty or "null".
			if(o.has("cover_photo")){
				SNSPhoto cover = new Photo();
				String h_id = o.isNull("cover_photo")? "" : o.getString("cover_photo");
				if(!h_id.isEmpty() && !h_id.equals("null")){
					cover.setMediaId(h_id);
					a.setCover(cover);
				}
			}
			if(o.has("name")){
				String s = o.isNull("name")?"":o.getString("name");
				if(!s.isEmpty() && !s.equals("null")){
					a.setAlbumName(s);
				}
			}
			
			if(o.has("created_time")){
				Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("created_time")?"":o.getString("created_time"));
				a.setAlbumCreatedTime(t.getTime());
			}
			
			if(o.has("updated_time")){
				Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("updated_time")?"":o.getString("updated_time"));
				a.setAlbumUpdatedTime(t.getTime());
			}
			if(o.has("description")){
				String s = o.isNull("description")?"":o.getString("description");
				if(!s.isEmpty() && !s.equals("null")){
					a.setAlbumDescription(s);
				}
			}
			
			if(o.has("link")){
				String s = o.isNull("link")?"":o.getString("link");
				if(!s.isEmpty() && !s.equals("null")){
					a.setAlbumLink(s);
				}
			}
			if(o.has("count")){
				// A JSON null photo count becomes 0.
				a.setAlbumPhotoCount(o.isNull("count")?0:o.getInt("count"));
			}
			// Only the sender's id is kept from "from".
			if(o.has("from")){
				JSONObject tempo = o.getJSONObject("from");
				if(tempo.has("id")){
					String s = tempo.isNull("id")?"":tempo.getString("id");
					if(!s.isEmpty() && !s.equals("null")){
						a.setAlbumFromId(s);
					}
				}
			}
		return a;
	}

	/**
	 * Gets the albums.
	 *
	 * @param jsonarr the albums
	 * @return the albums
	 * @throws JSONException 
	 * @throws java.text.ParseException 
	 */
	public List<Album> getAlbums(JSONArray jsonarr) throws JSONException, java.text.ParseException {
		// A null array gives an empty list; each element goes through getAlbum, and a
		// JSONException from any element aborts the whole list.
		List<Album> ret = new ArrayList<Album>();

		int l = 0;
		if(jsonarr != null){
			l = jsonarr.length();
		}
		for(int i=0;i<l;i++){
			JSONObject o = jsonarr.getJSONObject(i);
			Album a = getAlbum(o);
			ret.add(a);
		}

		return ret;
	}

	
	/**
	 * Gets the events.
	 *
	 * @param eventJ the events
	 * @return the events
	 * @throws JSONException 
	 */
	public List<SNSEvent> getEvents(JSONArray eventJ) throws JSONException {
		// Each array element becomes one SNSEvent; a null array gives an empty list.
		List<SNSEvent> ret = new ArrayList<SNSEvent>();
		int l = 0;
		if(eventJ != null){
			l = eventJ.length();
		}
		for(int i=0;i<l;i++){
			JSONObject o = eventJ.getJSONObject(i);
			SNSEvent e = new SNSEvent();
				if(o.has("name")){
					String s = o.isNull("name")?"":o.getString("name");
					if(!s.isEmpty() && !s.equals("null")){
						e.setName(s);
					}
				}
				
				// The start time may be epoch seconds or a formatted string. "1400000000" parses
				// as a long and is multiplied by 1000, giving 1400000000000 ms. Anything
				// Long.parseLong rejects, including "" from a JSON null, goes to the event date
				// parser, and if that returns null the time is 0.
				if(o.has("start_time")){
					String tempv = o.isNull("start_time") ? "" : o.getString("start_time");
					try{
						long vl = Long.parseLong(tempv);
						e.setStartTime(vl*1000);
					} catch(Exception ee) {
						Date date = TimeDataTransfer.parserFacebookTimeStampForEvent(tempv);
						if (date != null) {
							e.setStartTime(date.getTime());
						} else {
							e.setStartTime(0);
						}
					}
				}
				
				// End time follows the same rules: seconds times 1000, otherwise the event date
				// parser, otherwise 0.
				if(o.has("end_time")){
					String tempv = o.isNull("end_time") ? "" : o.getString("end_time");
					try{
						long vl = Long.parseLong(tempv);
						e.setEndTime(vl*1000);
					} catch(Exception ee) {
						Date date = TimeDataTransfer.parserFacebookTimeStampForEvent(tempv);
						if (date != null) {
							e.setEndTime(date.getTime());
						} else {
							e.setEndTime(0);
						}
					}
				}

				if(o.has("location")){
					String s = o.isNull("location")?"":o.getString("location");
					if(!s.isEmpty() && !s.equals("null")){
						e.setLocation(s);
					}
				}

				if(o.has("id")){
					String s = o.isNull("id")?"":o.getString("id");
					if(!s.isEmpty() && !s.equals("null")){
						e.setId(s);
					}
				}
				
				// The owner's id and name are copied as received: a JSON null becomes "", and
				// empty or "null" values are not filtered as they are for other users in this
				// class.
				if(o.has("owner")){
					User creator = new User();
					
					JSONObject u = o.getJSONObject("owner");
					if(u.has("id")){
						creator.setUserId(u.isNull("id")?"":u.getString("id"));
					}
					if(u.has("name")){
						creator.setUserName(u.isNull("name")?"":u.getString("name"));
					}
					e.setCreator(creator);
				}
				
				if (o.has("rsvp_status")) {
					// The status stays NOT_REPLIED unless a later step finds a match.
					SNSEvent.RSVP_STATUS status = SNSEvent.RSVP_STATUS.NOT_REPLIED;
					String s = o.isNull("rsvp_status") ?
							SNSEvent.RSVP_STATUS.NOT_REPLIED.name() : o.getString("rsvp_status").toUpperCase();
					try {
						// valueOf throws IllegalArgumentException for any name without a constant.
						// The catch then tries the dotted-I spellings, and any other unknown value
						// keeps NOT_REPLIED.
						status = SNSEvent.RSVP_STATUS.valueOf(s);
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
						// upper-casing in a Turkish locale turns 'i' into a dotted capital I
						if (s.equals("ATTEND\u0130NG")) {
							status = SNSEvent.RSVP_STATUS.ATTENDING;
						} else if (s.equals("DECL\u0130NED")) {
							status = SNSEvent.RSVP_STATUS.DECLINED;
						} else if (s.equals("NOT_REPL\u0130ED")) {
							status = SNSEvent.RSVP_STATUS.NOT_REPLIED;
						}
					}

					e.setRsvpStatus(status);
				}
			ret.add(e);
		}
		
		return ret;
	}
	
	/**
	 * Gets a friend group with its members.
	 *
	 * @param o the group object
	 * @return the friend group
	 * @throws JSONException 
	 */
	public SNSFriendGroup getGroupAndMenbers(JSONObject o) throws JSONException{
		// Reads the group name and id, then adds the id of each entry in members.data that has
		// one; a JSON null id is added as "". "members" must be an object or getJSONObject throws.
		SNSFriendGroup fg = new SNSFriendGroup();
			if(o.has("name")){
				fg.setGroupName(o.isNull("name")?"":o.getString("name"));
			}
			
			if(o.has("id")){
				fg.setGroupId(o.isNull("id")?"":o.getString("id"));
			}
			
			if(o.has("members")){
				JSONObject temp = o.getJSONObject("members");
				if(temp.has("data")){
					JSONArray arr = temp.getJSONArray("data");
					for(int i=0;i<arr.length();i++){
						JSONObject oo = arr.getJSONObject(i);
						if(oo.has("id")){
							fg.addMember(oo.isNull("id")?"":oo.getString("id"));
						}
					}
				}
			}
		return fg;
	}
	
	/**
	 * Gets the friend groups with their members.
	 *
	 * @param jsonarr the groups
	 * @return the friend groups
	 * @throws JSONException 
	 */
	public List<SNSFriendGroup> getGroupsAndMembers(JSONArray jsonarr) throws JSONException {
		// A null array gives an empty list; each element goes through getGroupAndMenbers, and a
		// JSONException from any element aborts the whole list.
		List<SNSFriendGroup> fg = new ArrayList<SNSFriendGroup>();
		

		int l = 0;
		if(jsonarr != null){
			l = jsonarr.length();
		}
		for(int i=0;i<l;i++){
			
			JSONObject o = jsonarr.getJSONObject(i);
			SNSFriendGroup g = getGroupAndMenbers(o);
			fg.add(g);
		}
		
		return fg;
	}
	
	/**
	 * Gets the categories.
	 *
	 * @param arr the categories
	 * @return the categories
	 * @throws JSONException 
	 */
	private List<SNSCategory> getCategories(JSONArray arr) throws JSONException{
		// A null array gives an empty list; a JSON null id or name becomes "".
		List<SNSCategory> ret = new ArrayList<SNSCategory>();
		int l = 0;
		if(arr != null){
			l = arr.length();
		}
		for(int i=0;i<l;i++){
			JSONObject o = arr.getJSONObject(i);
			SNSCategory c = new SNSCategory();
				if(o.has("id")){
					c.id = o.isNull("id")?"":o.getString("id");
				}
				if(o.has("name")){
					c.name = o.isNull("name")?"":o.getString("name");
				}
			ret.add(c);
		}
		return ret;
	}
	
	/**
	 * Gets the page.
	 *
	 * @param o the page object
	 * @return the page
	 * @throws JSONException 
	 */
	public SNSPage getPage(JSONObject o) throws JSONException{
		// Fills an SNSPage from whichever keys are present. The order of steps matters: page_id
		// and name are read before location, hours, budget and the restaurant sections, so those
		// parts can use the page's id and name.
		SNSPage p = new SNSPage();
		
			if(o.has("about")){
				p.setAbout(o.isNull("about")?"":o.getString("about"));
			}
			
			if(o.has("bio")){
				p.setBio(o.isNull("bio")?"":o.getString("bio"));
			}
			
			if(o.has("booking_agent")){
				p.setBookingAgent(o.isNull("booking_agent")?"":o.getString("booking_agent"));
			}
			
			if(o.has("checkins")){
				// Check-in count is read as a long; a JSON null becomes 0.
				p.setCheckinCount(o.isNull("checkins")?0L:o.getLong("checkins"));
			}
			
			if(o.has("categories")){
				// A JSON null categories value becomes an empty array, so the page gets an empty
				// category list.
				List<SNSCategory> cl = getCategories(o.isNull("categories")?new JSONArray():o.getJSONArray("categories"));
				p.setCategory(cl);
			}
			
			if(o.has("current_location")){
				p.setCurrentLocation(o.isNull("current_location")?"":o.getString("current_location"));
			}
			
			if(o.has("name")){
				p.setName(o.isNull("name")?"":o.getString("name"));
			}
			
			// The page id comes from "page_id", not from "id".
			if(o.has("page_id")){
				p.setId(o.isNull("page_id")?"":o.getString("page_id"));
			}
			
			// A location without its own id or name takes the page's. Example: location
			// {"city":"X"} on page "12" named "Cafe" gives a place with id "12" and name "Cafe".
			if(o.has("location")){
				SNSPlace location;
				JSONObject h = o.isNull("location")?new JSONObject():o.getJSONObject("location");
				location = getPlaceForFql(h);
				String lid = location.getPlaceId();
				if (TextUtils.isEmpty(lid)) {
					location.setPlaceId(p.getId());
				}
				String name = location.getName();
				if (TextUtils.isEmpty(name)) {
					location.setName(p.getName());
				}
				p.setLocation(location);
			}
			
			if(o.has("page_url")){
				p.setPageUrl(o.isNull("page_url")?"":o.getString("page_url"));
			}
			
			if(o.has("fan_count")){
				p.setFanCount(o.isNull("fan_count")?0:o.getInt("fan_count"));
			}
			
			if(o.has("features")){
				p.setFeatures(o.isNull("features")?"":o.getString("features"));
			}
			
			if(o.has("food_styles")){
				p.setFoodStyles(o.isNull("food_styles")?"":o.getString("food_styles"));
			}
			
			if(o.has("general_info")){
				p.setGeneralInfo(o.isNull("general_info")?"":o.getString("general_info"));
			}
			
			if(o.has("phone")){
				p.setPhone(o.isNull("phone")?"":o.getString("phone"));
			}
			
			if(o.has("pic_cover")){
				// The cover URL is first reset to "", so a present pic_cover with no usable
				// "source" leaves "".
				p.setCoverUrl("");
				// Read as text and parsed again as an object, so both a nested object and a
				// JSON-encoded string are accepted; text that is not an object throws
				// JSONException.
				String v = o.isNull("pic_cover")?"":o.getString("pic_cover");
				if(!v.isEmpty() && !v.equals("null")){
					JSONObject h = new JSONObject(v);
					if(h.has("source")){
						p.setCoverUrl(h.isNull("source")?"":h.getString("source"));
					}
				}
				
			}
			
			if(o.has("pic_large")){
				p.setPicUrl(o.isNull("pic_large")?"":o.getString("pic_large"));
			}
			
			if(o.has("type")){
				p.setType(o.isNull("type")?"":o.getString("type"));
			}
			
			if(o.has("website")){
				p.setWebsite(o.isNull("website")?"":o.getString("website"));
			}
			
			if(o.has("description")){
				p.setDescription(o.isNull("description")?"":o.getString("description"));
			}
			
			if(o.has("general_manager")){
				p.setGeneralManager(o.isNull("general_manager")?"":o.getString("general_manager"));
			}
			
			if(o.has("culinary_team")){
				p.setCulinaryTeam(o.isNull("culinary_team")?"":o.getString("culinary_team"));
			}
			
			if(o.has("price_range")){
				p.setPriceRange(o.isNull("price_range")?"":o.getString("price_range"));
			}
			
			if(o.has("hours")){
				// Hours are parsed only when the value's text looks like an object, starting with
				// "{" and ending with "}"; a JSON null gives "" and is skipped.
				String temp = o.isNull("hours")? "" : o.getString("hours");
				if (temp.startsWith("{") && temp.endsWith("}")) {
					p.setHour(getHour(o.isNull("hours")?new JSONObject():o.getJSONObject("hours"), p.getId()));
				}
			}
			
			if(o.has("budget_recs")){
				// "budget_recs" must be an array or getJSONArray throws; a JSON null gives an
				// empty budget list.
				p.setBudget(getBudget(o.isNull("budget_recs")?new JSONArray():o.getJSONArray("budget_recs"), p.getId()));
			}

			if(o.has("restaurant_services")){
				// Restaurant services, specialties and payment options each get the page id; a
				// JSON null value becomes an empty object, giving a result with only the page id
				// set.
				p.setRestaurantServices(getRestaurantServices(o.isNull("restaurant_services")?new JSONObject():o.getJSONObject("restaurant_services"), p.getId()));
			}

			if(o.has("restaurant_specialties")){
				p.setRestaurantSpecialties(getRestaurantSpecialties(o.isNull("restaurant_specialties")?new JSONObject():o.getJSONObject("restaurant_specialties"), p.getId()));
			}

			if(o.has("payment_options")){
				p.setPaymentOptions(getPaymentOptions(o.isNull("payment_options")?new JSONObject():o.getJSONObject("payment_options"), p.getId()));
			}

		return p;
	}

	
	/**
	 * Gets the payment options.
	 *
	 * @param o the payment options object
	 * @param pageId the page id
	 * @return the payment options
	 */
	private SNSPaymentOptions getPaymentOptions(JSONObject o, String pageId) throws JSONException{
		// Each payment flag is set through getBoolean only when its key is present; missing keys
		// leave the field's default.
		SNSPaymentOptions p = new SNSPaymentOptions();
		p.setPageId(pageId);

				if(o.has("cash_only")){
					p.cash_only = getBoolean("cash_only", o);
				}
				
				if(o.has("visa")){
					p.visa = getBoolean("visa", o);
				}
				
				if(o.has("amex")){
					p.amex = getBoolean("amex", o);
				}
				
				if(o.has("mastercard")){
					p.mastercard = getBoolean("mastercard", o);
				}
				
				if(o.has("discover")){
					p.discover = getBoolean("discover", o);
				}

		return p;
	}

	
	/**
	 * Gets the restaurant specialties.
	 *
	 * @param o the restaurant specialties object
	 * @param pageId the page id
	 * @return the restaurant specialties
	 */
	private SNSRestaurantSpecialties getRestaurantSpecialties(JSONObject o, String pageId) throws JSONException{
		// Each specialty flag is set through getBoolean only when its key is present; missing keys
		// leave the field's default.
		SNSRestaurantSpecialties r = new SNSRestaurantSpecialties();
		r.setPageId(pageId);

				if(o.has("breakfast")){
					r.breakfast = getBoolean("breakfast", o);
				}
				
				if(o.has("lunch")){
					r.lunch = getBoolean("lunch", o);
				}
				
				if(o.has("dinner")){
					r.dinner = getBoolean("dinner", o);
				}
				
				if(o.has("coffee")){
					r.coffee = getBoolean("coffee", o);
				}
				
				if(o.has("drinks")){
					r.drinks = getBoolean("drinks", o);
				}

		return r;
	}

	
	/**
	 * Gets the restaurant services.
	 *
	 * @param o the restaurant services object
	 * @param pageId the page id
	 * @return the restaurant services
	 */
	private  SNSRestaurantServices getRestaurantServices(JSONObject o, String pageId) throws JSONException{
		// Each service flag is set through getBoolean only when its key is present; missing keys
		// leave the field's default.
		SNSRestaurantServices r = new SNSRestaurantServices();
		r.setPageId(pageId);

				if(o.has("reserve")){
					r.reserve = getBoolean("reserve", o);
				}
				
				if(o.has("walkins")){
					r.walkins = getBoolean("walkins", o);
				}
				
				if(o.has("groups")){
					r.groups = getBoolean("groups", o);
				}
				
				if(o.has("kids")){
					r.kids = getBoolean("kids", o);
				}
				
				if(o.has("takeout")){
					r.takeout = getBoolean("takeout", o);
				}
				
				if(o.has("delivery")){
					r.delivery = getBoolean("delivery", o);
				}
				
				if(o.has("catering")){
					r.catering = getBoolean("catering", o);
				}
				
				if(o.has("waiter")){
					r.waiter = getBoolean("waiter", o);
				}
				
				if(o.has("outdoor")){
					r.outdoor = getBoolean("outdoor", o);
				}

		return r;
	}
	
	/**
	 * Reads a flag stored as "0" or another value.
	 *
	 * @param key the key
	 * @param o the object
	 * @return false if the value is null or "0", else true
	 */
	private boolean getBoolean(String key, JSONObject o) throws JSONException{
		// The value is compared as text, so only JSON null and "0" (or the number 0) give false;
		// "false", "", "1" or "yes" all give true.
		String ret = o.isNull(key)?"0":o.getString(key);
		return !ret.equals("0");
	}
	
	/**
	 * Gets the budget.
	 *
	 * @param arr the budget recommendations
	 * @param pageId the page id
	 * @return the budget
	 */
	private List<SNSBudget> getBudget(JSONArray arr, String pageId)  throws JSONException{
		// Each entry becomes one SNSBudget tagged with the page id; all values are kept as
		// strings, and a JSON null becomes "".
		List<SNSBudget> ret = new ArrayList<SNSBudget>();

		int l = 0;
		if(arr != null){
			l = arr.length();
		}
		for(int i=0;i<l;i++){
			
			JSONObject o = arr.getJSONObject(i);
			SNSBudget b = new SNSBudget();
			b.setPageId(pageId);
				
				if(o.has("value")){
					b.value = o.isNull("value")?"":o.getString("value");
				}
				
				if(o.has("fans_reach")){
					b.fans_reach = o.isNull("fans_reach")?"":o.getString("fans_reach");
				}
				
				if(o.has("sponsored_stories_reach")){
					b.sponsored_stories_reach = o.isNull("sponsored_stories_reach")?"":o.getString("sponsored_stories_reach");
				}
				
				if(o.has("reach")){
					b.reach = o.isNull("reach")?"":o.getString("reach");
				}
				
				if(o.has("currency")){
					b.currency = o.isNull("currency")?"":o.getString("currency");
				}
				
				if(o.has("reach_interval")){
					
					// A JSON null interval becomes an empty object, so both bounds are left
					// untouched.
					JSONObject temp = o.isNull("reach_interval")?new JSONObject() : o.getJSONObject("reach_interval");
						
						if(temp.has("lower")){
							// Writes into the budget's existing mReachInterval object rather than
							// creating one.
							b.mReachInterval.lower = temp.isNull("lower")?"":temp.getString("lower");
						}
						
						if(temp.has("upper")){
							b.mReachInterval.upper = temp.isNull("upper")?"":temp.getString("upper");
						}

				}
			ret.add(b);
		}
		return ret;
	}
	
	/**
	 * Gets the opening hours.
	 *
	 * @param o the hours object
	 * @param pageId the page id
	 * @return the hours
	 */
	private SNSHour getHour(JSONObject o, String pageId) throws JSONException {
		// Copies 28 keys, an open and a close time for two slots on each of the seven weekdays,
		// into fields of the same name. Values are kept as received strings, a JSON null becomes
		// "", and missing keys leave fields unchanged.
		SNSHour h = new SNSHour();
		h.setPageId(pageId);
		
			if(o.has("mon_1_open")){
				h.mon_1_open = o.isNull("mon_1_open")?"":o.getString("mon_1_open");
			}
			
			if(o.has("mon_1_close")){
				h.mon_1_close = o.isNull("mon_1_close")?"":o.getString("mon_1_close");
			}
			
			if(o.has("tue_1_open")){
				h.tue_1_open = o.isNull("tue_1_open")?"":o.getString("tue_1_open");
			}
			
			if(o.has("tue_1_close")){
				h.tue_1_close = o.isNull("tue_1_close")?"":o.getString("tue_1_close");
			}
			
			if(o.has("wed_1_open")){
				h.wed_1_open = o.isNull("wed_1_open")?"":o.getString("wed_1_open");
			}
			
			if(o.has("wed_1_close")){
				h.wed_1_close = o.isNull("wed_1_close")?"":o.getString("wed_1_close");
			}
			
			if(o.has("thu_1_open")){
				h.thu_1_open = o.isNull("thu_1_open")?"":o.getString("thu_1_open");
			}
			
			if(o.has("thu_1_close")){
				h.thu_1_close = o.isNull("thu_1_close")?"":o.getString("thu_1_close");
			}
			
			if(o.has("fri_1_open")){
				h.fri_1_open = o.isNull("fri_1_open")?"":o.getString("fri_1_open");
			}
			
			if(o.has("fri_1_close")){
				h.fri_1_close = o.isNull("fri_1_close")?"":o.getString("fri_1_close");
			}
			
			if(o.has("sat_1_open")){
				h.sat_1_open = o.isNull("sat_1_open")?"":o.getString("sat_1_open");
			}
			
			if(o.has("sat_1_close")){
				h.sat_1_close = o.isNull("sat_1_close")?"":o.getString("sat_1_close");
			}
			
			if(o.has("sun_1_open")){
				h.sun_1_open = o.isNull("sun_1_open")?"":o.getString("sun_1_open");
			}
			
			if(o.has("sun_1_close")){
				h.sun_1_close = o.isNull("sun_1_close")?"":o.getString("sun_1_close");
			}
			
			if(o.has("mon_2_open")){
				h.mon_2_open = o.isNull("mon_2_open")?"":o.getString("mon_2_open");
			}
			
			if(o.has("mon_2_close")){
				h.mon_2_close = o.isNull("mon_2_close")?"":o.getString("mon_2_close");
			}
			
			if(o.has("tue_2_open")){
				h.tue_2_open = o.isNull("tue_2_open")?"":o.getString("tue_2_open");
			}
			
			if(o.has("tue_2_close")){
				h.tue_2_close = o.isNull("tue_2_close")?"":o.getString("tue_2_close");
			}
			
			if(o.has("wed_2_open")){
				h.wed_2_open = o.isNull("wed_2_open")?"":o.getString("wed_2_open");
			}
			
			if(o.has("wed_2_close")){
				h.wed_2_close = o.isNull("wed_2_close")?"":o.getString("wed_2_close");
			}
			
			if(o.has("thu_2_open")){
				h.thu_2_open = o.isNull("thu_2_open")?"":o.getString("thu_2_open");
			}
			
			if(o.has("thu_2_close")){
				h.thu_2_close = o.isNull("thu_2_close")?"":o.getString("thu_2_close");
			}
			
			if(o.has("fri_2_open")){
				h.fri_2_open = o.isNull("fri_2_open")?"":o.getString("fri_2_open");
			}
			
			if(o.has("fri_2_close")){
				h.fri_2_close = o.isNull("fri_2_close")?"":o.getString("fri_2_close");
			}
			
			if(o.has("sat_2_open")){
				h.sat_2_open = o.isNull("sat_2_open")?"":o.getString("sat_2_open");
			}
			
			if(o.has("sat_2_close")){
				h.sat_2_close = o.isNull("sat_2_close")?"":o.getString("sat_2_close");
			}
			
			if(o.has("sun_2_open")){
				h.sun_2_open = o.isNull("sun_2_open")?"":o.getString("sun_2_open");
			}
			
			if(o.has("sun_2_close")){
				h.sun_2_close = o.isNull("sun_2_close")?"":o.getString("sun_2_close");
			}
		return h;
	}

	/**
	 * Gets the checkins.
	 *
	 * @param json the checkins
	 * @param uid the uid
	 * @return the checkins that have a place
	 */
	public List<SNSCheckinPage> getCheckinPage(JSONArray json, String uid) throws JSONException{
		// Each checkin is tagged with the given uid. A JSONException from any element aborts the
		// whole list; a null array gives an empty list.
		List<SNSCheckinPage> ret = new ArrayList<SNSCheckinPage>();
		
		int l = 0;
		if(json != null){
			l = json.length();
		}
		for(int i=0;i<l;i++){
			
			JSONObject o = json.getJSONObject(i);
			SNSCheckinPage p = new SNSCheckinPage();
			p.setUid(uid);
				if(o.has("id")){
					p.setCheckinId(o.isNull("id")?"":o.getString("id"));
				}
				if(o.has("place")){
					JSONObject po = o.getJSONObject("place");
					// The page built here carries only the place id; a JSON null id becomes "".
					if(po.has("id")){
						SNSPage page = new SNSPage();
						page.setId(po.isNull("id")?"":po.getString("id"));
						p.setPage(page);
					}
				}
				if(o.has("created_time")){
					// Created time is stored as epoch milliseconds; a JSON null is passed to the
					// parser as "".
					Date d = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("created_time")?"":o.getString("created_time"));
					p.setCreatedTime(d.getTime());
				}
			// An entry is kept only when getPage() is non-null; above, setPage is called only for
			// a "place" object that has an "id", so checkins without one are dropped.
			if(p.getPage() != null){
				ret.add(p);
			}
		}

		return ret;
	}

	
	
	/**
	 * Gets the video.
	 *
	 * @param o the video object
	 * @return the video
	 */
	public Video getVideo(JSONObject o) throws JSONException{
		Video video = new Video();

			if(o.has("album_id")){
			}
			
			if(o.has("comment_info")){
			}
			
			// Created and updated times are stored as epoch milliseconds; a JSON null is passed to
			// the parser as "".
			if(o.has("created_time")){
				Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("created_time")?"":o.getString("created_time"));
				video.setCreatedTime(t.getTime());
			}
			
			if(o.has("description")){
				video.setDescription(o.isNull("description")?"":o.getString("description"));
			}
			
			if(o.has("length")){
			}
			
			if(o.has("like_info")){
			}
			
			// A usable sender id is stored and also forms the album id with a "video_" prefix, so
			// sender "42" gives album "video_42"; a JSON null, empty or "null" id sets neither.
			if(o.has("from")){
				JSONObject tempo = o.getJSONObject("from");
				
				if(tempo.has("id")){
					String s = tempo.isNull("id")?"":tempo.getString("id");
					if(!s.isEmpty() && !s.equals("null")){
						video.setPhotoFromId(s);
						video.setAlbumId("video_"+s);
					}
				}
			}
			
			if(o.has("source")){
				video.setSourceUrl(o.isNull("source")?"":o.getString("source"));
			}
			
			if(o.has("picture")){
				// The "picture" value is stored as the video's thumbnail URL.
				video.setThumbnailUrl(o.isNull("picture")?"":o.getString("picture"));
			}
			
			if(o.has("title")){
			}
			
			if(o.has("updated_time")){
				Date t = TimeDataTransfer.parserFacebookTimeStamp(o.isNull("updated_time")?"":o.getString("updated_time"));
				video.setModifiedTime(t.getTime());
			}
			if(o.has("id")){
				video.setMediaId(o.isNull("id")?"":o.getString("id"));
			}
		
		
		return video;
	}

	/**
	 * Gets the video list.
	 *
	 * @param json the videos
	 * @return the video list
	 */
	public List<Video> getVideos(JSONArray json) throws JSONException{
		// A null array gives an empty list. Each video gets its array index as its position, so
		// the first is 0.
		List<Video> ret = new ArrayList<Video>();
		int l = 0;
		if(json != null){
			l = json.length();
		}
		for(int i=0;i<l;i++){
			Video video = getVideo(json.optJSONObject(i));
			video.setPosition(i);
			ret.add(video);
		}

		return ret;
	}

	/**
	 * Gets the values of one key from each object.
	 *
	 * @param os the objects
	 * @param key the key
	 * @return the list of values
	 */
	public List<String> getStrings(JSONArray os, String key) throws JSONException{
		// os must be non-null, since its length is read directly. Objects without the key are
		// skipped, so the result can be shorter than the input; getString turns a numeric value
		// such as 123 into "123".
		List<String> ret = new ArrayList<String>();
		for(int i=0;i<os.length();i++){
			JSONObject o = os.getJSONObject(i);
			if (o.has(key)) {
				String uid = o.getString(key);
				ret.add(uid);
			}
		}
		return ret;
	}
}

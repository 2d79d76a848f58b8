/*
 * Builds a move or copy request for a remote entry, with createUrl picking the endpoint and
 * createRequestbody building the matching XML body from the same ismove flag. The response is
 * returned unparsed.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class getAwsUpdateRemote extends HcAwsRequest<HttpResponse>{
	private static final boolean DBG = HcConstants.DBG;

	public getAwsUpdateRemote(UserContext userContext,String url,String token,Boolean isfolder, Boolean ismove,String userid,String entryid,String parentid,String adminUserIDb,String copyBetweenRootFolder) throws HcOperationException{
		super(userContext, createUrl(url,isfolder,ismove), createRequestbody(token, userid, entryid, parentid, ismove,adminUserIDb,copyBetweenRootFolder) );
		if(DBG) Log.d("getAwsUpdateRemote.java", "run getAwsUpdateRemote.java");
	}
	@Override
	public HttpResponse onReceiveResponse(HttpResponse response) {
		return response;
	}

    /**
     * Only a move tells files from folders; a copy always goes to /file/copy/, whatever isfolder
     * says.
     */
    private static String createUrl(String host,boolean isfolder,boolean ismove){
    	
    	if(ismove){
    		if(isfolder){
    			if(DBG) Log.d("getAwsUpdateRemote.java", "https://" + host + "/folder/move/");
    			return "https://" + host + "/folder/move/";
    		}else{	
    			if(DBG) Log.d("getAwsUpdateRemote.java", "https://" + host + "/file/move/");
    			return "https://" + host + "/file/move/";
    		}
    	}else{
    		if(DBG) Log.d("getAwsUpdateRemote.java", "https://" + host + "/file/copy/");
    		return "https://" + host + "/file/copy/";
    	}
	}

   /**
    * Every body sets isgroupaware to 1, and token, user ids and parent id are inserted without
    * escaping.
    */
   private static HttpEntity createRequestbody(String token,String userid,String entryid,String parentid,boolean ismove,String adminUserid,String copyBetweenRootFolder)  throws HcOperationException{
	   Log.d("getAwsUpdateRemote.java","adminUserid="+adminUserid+",copyBetweenRootFolder="+copyBetweenRootFolder);
	   try {
           String reqBody = "";
           // A move wraps entryid in an id element, while every copy form inserts it directly.
           if(ismove){
        	    reqBody=String.format( "<?xml version=\"1.0\" encoding=\"utf-8\" ?><move>\n" +
  				  "  <token>%s</token>\n"+
				  "  <userid>%s</userid>\n"+
				  "  <id>%s</id>\n"+
				  "  <parent>%s</parent>\n"+
				  "  <isgroupaware>%s</isgroupaware>"+
				  "</move>\n", token,userid,entryid,parentid,"1");
           }else{
				// entryid is an already formed XML fragment and is inserted as is
				if(!TextUtils.equals(userid, adminUserid) && !copyBetweenRootFolder.equals("default")) {
					// Reached only when the user is not the admin and copyBetweenRootFolder is not
					// "default". Any value other than the two below leaves reqBody empty, so an
					// empty entity is returned.
					if(copyBetweenRootFolder.equals("familytosync"))
					{
						// Family to sync: the admin provides and the user receives. With userid u1
						// and adminUserid a1, provideruserid is a1 and receiveruserid is u1.
						reqBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><copy>\n" +
								"  <token>%s</token>\n" +
								"  <userid>%s</userid>\n" +
								"  <provideruserid>%s</provideruserid>\n" +
								"  <parent>%s</parent>\n" +
								"  %s" +
								"  <receiveruserid>%s</receiveruserid>\n" +
								"  <isgroupaware>%s</isgroupaware>" +
								"</copy>\n", token, userid, adminUserid, parentid, entryid, userid, "1");
					}
					else if(copyBetweenRootFolder.equals("synctofamily"))
					{
						// Sync to family reverses the roles, so the user provides and the admin
						// receives.
						reqBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><copy>\n" +
								"  <token>%s</token>\n" +
								"  <userid>%s</userid>\n" +
								"  <provideruserid>%s</provideruserid>\n" +
								"  <parent>%s</parent>\n" +
								"  %s" +
								"  <receiveruserid>%s</receiveruserid>\n" +
								"  <isgroupaware>%s</isgroupaware>" +
								"</copy>\n", token, userid, userid, parentid, entryid, adminUserid, "1");
					}
				}
				else {
					// Same-user or default copy: no provider or receiver ids are sent.
					reqBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><copy>\n" +
							"  <token>%s</token>\n" +
							"  <userid>%s</userid>\n" +
							"  <parent>%s</parent>\n" +
							"  %s" +
							"  <isgroupaware>%s</isgroupaware>" +
							"</copy>\n", token, userid, parentid, entryid, "1");
				}
           }
           if(DBG) Log.d("getAwsUpdateRemote.java", reqBody);

           // The body is encoded as UTF-8, and a charset failure becomes error 6002.
           return new StringEntity(reqBody,"UTF-8");
       } catch ( UnsupportedCharsetException e ) {
           throw new HcOperationException(6002,
                                          "function is unsupported on the device.");
       }
   }
   
}

// Stand-in for linkedin-j's com.google.code.linkedinapi.client.LinkedInApiClient: the REST (v1, XML)
// calls the project makes, signed with OAuth 1.0a by scribe and sent to LinkedInApiUrls.api().
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.CompanyField;
import com.google.code.linkedinapi.client.enumeration.GroupMembershipField;
import com.google.code.linkedinapi.client.enumeration.JobField;
import com.google.code.linkedinapi.client.enumeration.NetworkUpdateType;
import com.google.code.linkedinapi.client.enumeration.PostField;
import com.google.code.linkedinapi.client.enumeration.PostSortOrder;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.impl.LinkedInApiUrls;
import com.google.code.linkedinapi.client.impl.XmlBinding;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.schema.Comments;
import com.google.code.linkedinapi.schema.Companies;
import com.google.code.linkedinapi.schema.Connections;
import com.google.code.linkedinapi.schema.GroupMemberships;
import com.google.code.linkedinapi.schema.JobBookmarks;
import com.google.code.linkedinapi.schema.Jobs;
import com.google.code.linkedinapi.schema.Likes;
import com.google.code.linkedinapi.schema.Network;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.PostCategoryCode;
import com.google.code.linkedinapi.schema.Posts;
import com.google.code.linkedinapi.schema.Update;
import com.google.code.linkedinapi.schema.UpdateComments;
import com.google.code.linkedinapi.schema.VisibilityType;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.w3c.dom.Element;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Set;

import static com.google.code.linkedinapi.client.impl.XmlBinding.escape;

/**
 * A concrete class in this stub, made only through LinkedInApiClientFactory because its
 * constructor is package-private. In linkedin-j, LinkedInApiClient is an interface with many more
 * calls than the ones here, such as people search and messaging.
 */
public class LinkedInApiClient {
    private final OAuthService service;
    private final Token accessToken;

    LinkedInApiClient(String consumerKey, String consumerSecret, LinkedInAccessToken token) {
        service = LinkedInOAuthService.service(consumerKey, consumerSecret, null);
        accessToken = new Token(token.getToken(), token.getTokenSecret());
    }

    public Person getProfileForCurrentUser(Set<ProfileField> fields) {
        return get("/people/~" + selector(fields), Person.class, "person");
    }

    public Connections getConnectionsForCurrentUser(Set<ProfileField> fields, int start, int count) {
        return get("/people/~/connections" + selector(fields) + "?start=" + start + "&count=" + count,
                Connections.class, "connections");
    }

    public Network getNetworkUpdates(Set<NetworkUpdateType> types, int start, int count, Date startDate, Date endDate) {
        return get("/people/~/network" + updatesQuery(types, start, count, startDate, endDate),
                Network.class, "network");
    }

    public Network getUserUpdates(String id, Set<NetworkUpdateType> types, int start, int count, Date startDate, Date endDate) {
        return get("/people/id=" + enc(id) + "/network" + updatesQuery(types, start, count, startDate, endDate)
                + "&scope=self", Network.class, "network");
    }

    public Likes getNetworkUpdateLikes(String networkUpdateId) {
        return get(updatePath(networkUpdateId) + "/likes", Likes.class, "likes");
    }

    public UpdateComments getNetworkUpdateComments(String networkUpdateId) {
        return get(updatePath(networkUpdateId) + "/update-comments", UpdateComments.class, "update-comments");
    }

    public void postComment(String networkUpdateId, String commentText) {
        send(Verb.POST, updatePath(networkUpdateId) + "/update-comments",
                "<update-comment><comment>" + escape(commentText) + "</comment></update-comment>");
    }

    public void likePost(String networkUpdateId) {
        send(Verb.PUT, updatePath(networkUpdateId) + "/is-liked", "<is-liked>true</is-liked>");
    }

    public void unlikePost(String networkUpdateId) {
        send(Verb.PUT, updatePath(networkUpdateId) + "/is-liked", "<is-liked>false</is-liked>");
    }

    public void updateCurrentStatus(String status) {
        send(Verb.PUT, "/people/~/current-status", "<current-status>" + escape(status) + "</current-status>");
    }

    /** Posts a share; answers the new update (its update-key) as the API returns it. */
    public Update postShare(String commentText, String title, String url, String imageUrl, VisibilityType visibility) {
        String content = "<content>" + element("title", title) + element("submitted-url", url)
                + element("submitted-image-url", imageUrl) + "</content>";
        return share(commentText, content, visibility);
    }

    public Update reShare(String shareId, String commentText, VisibilityType visibility) {
        return share(commentText, "<attribution><share><id>" + escape(shareId) + "</id></share></attribution>", visibility);
    }

    public Companies getFollowedCompanies(Set<CompanyField> fields) {
        return get("/people/~/following/companies" + selector(fields), Companies.class, "companies");
    }

    public GroupMemberships getGroupMemberships(Set<GroupMembershipField> fields, int start, int count) {
        return get("/people/~/group-memberships" + selector(fields) + "?start=" + start + "&count=" + count,
                GroupMemberships.class, "group-memberships");
    }

    public Posts getPostsByGroup(String groupId, Set<PostField> fields, int start, int count, PostSortOrder order,
            PostCategoryCode category) {
        return get("/groups/" + enc(groupId) + "/posts" + selector(fields) + "?start=" + start + "&count=" + count
                + "&order=" + order.fieldName() + "&category=" + category.value(), Posts.class, "posts");
    }

    public Comments getPostComments(String postId) {
        return get("/posts/" + enc(postId) + "/comments", Comments.class, "comments");
    }

    public void addPostComment(String postId, String commentText) {
        send(Verb.POST, "/posts/" + enc(postId) + "/comments", "<comment><text>" + escape(commentText) + "</text></comment>");
    }

    public void likeGroupPost(String postId) {
        send(Verb.PUT, "/posts/" + enc(postId) + "/relation-to-viewer/is-liked", "<is-liked>true</is-liked>");
    }

    public void unlikeGroupPost(String postId) {
        send(Verb.PUT, "/posts/" + enc(postId) + "/relation-to-viewer/is-liked", "<is-liked>false</is-liked>");
    }

    public void followPost(String postId) {
        send(Verb.PUT, "/posts/" + enc(postId) + "/relation-to-viewer/is-following", "<is-following>true</is-following>");
    }

    public void unfollowPost(String postId) {
        send(Verb.PUT, "/posts/" + enc(postId) + "/relation-to-viewer/is-following", "<is-following>false</is-following>");
    }

    public void flagPost(String postId, PostCategoryCode code) {
        send(Verb.PUT, "/posts/" + enc(postId) + "/category/code", "<code>" + code.value() + "</code>");
    }

    public Jobs getJobSuggestions(Set<JobField> fields) {
        return get("/people/~/suggestions/job-suggestions:(jobs:" + selector(fields).substring(1) + ")", Jobs.class, "jobs");
    }

    public JobBookmarks getJobBookmarks(Set<JobField> fields) {
        return get("/people/~/job-bookmarks:(job" + selector(fields) + ")",
                JobBookmarks.class, "job-bookmarks");
    }

    public void bookmarkJob(String jobId) {
        send(Verb.POST, "/people/~/job-bookmarks", "<job-bookmark><job><id>" + escape(jobId) + "</id></job></job-bookmark>");
    }

    public void unbookmarkJob(String jobId) {
        send(Verb.DELETE, "/people/~/job-bookmarks/" + enc(jobId), null);
    }

    private Update share(String commentText, String inner, VisibilityType visibility) {
        String body = "<share>" + element("comment", commentText) + inner
                + "<visibility><code>" + visibility.value() + "</code></visibility></share>";
        Element e = parse(send(Verb.POST, "/people/~/shares", body));
        try {
            return e == null ? null : XmlBinding.bind(e, Update.class);
        } catch (Exception ex) {
            throw new LinkedInApiClientException(String.valueOf(ex), ex);
        }
    }

    private <T> T get(String path, Class<T> type, String element) {
        Element e = parse(send(Verb.GET, path, null));
        if (e == null || (e = XmlBinding.find(e, element)) == null) return null;
        try {
            return XmlBinding.bind(e, type);
        } catch (Exception ex) {
            throw new LinkedInApiClientException(String.valueOf(ex), ex);
        }
    }

    /** Sends a signed request; answers the body, or throws with the API's error message. */
    private String send(Verb verb, String path, String xml) {
        OAuthRequest request = new OAuthRequest(verb, LinkedInApiUrls.api() + "/v1" + path);
        if (xml != null) {
            request.addHeader("Content-Type", "text/xml;charset=UTF-8");
            request.addPayload("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
        }
        service.signRequest(accessToken, request);
        Response response;
        String body;
        try {
            response = request.send();
            body = response.getBody();
        } catch (RuntimeException ex) {
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            throw new LinkedInApiClientException(String.valueOf(cause.getMessage()), ex);
        }
        if (!response.isSuccessful()) {
            String message = "HTTP " + response.getCode();
            try {
                Element error = parse(body);
                Element m = error == null ? null : XmlBinding.find(error, "message");
                if (m != null) message = m.getTextContent();
            } catch (LinkedInApiClientException ignored) {
            }
            throw new LinkedInApiClientException(message);
        }
        return body;
    }

    private static Element parse(String body) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            return XmlBinding.parse(body.trim());
        } catch (Exception ex) {
            throw new LinkedInApiClientException(String.valueOf(ex), ex);
        }
    }

    private static String updatesQuery(Set<NetworkUpdateType> types, int start, int count, Date after, Date before) {
        StringBuilder q = new StringBuilder("?start=" + start + "&count=" + count);
        for (NetworkUpdateType t : types) q.append("&type=").append(t.fieldName());
        if (after != null) q.append("&after=").append(after.getTime());
        if (before != null) q.append("&before=").append(before.getTime());
        return q.toString();
    }

    private static String updatePath(String networkUpdateId) {
        return "/people/~/network/updates/key=" + enc(networkUpdateId);
    }

    private static String selector(Set<? extends Enum<?>> fields) {
        StringBuilder b = new StringBuilder();
        for (Enum<?> f : fields) {
            String name = f instanceof ProfileField ? ((ProfileField) f).fieldName()
                    : f instanceof CompanyField ? ((CompanyField) f).fieldName()
                    : f instanceof JobField ? ((JobField) f).fieldName()
                    : f instanceof PostField ? ((PostField) f).fieldName()
                    : ((GroupMembershipField) f).fieldName();
            b.append(b.length() == 0 ? ":(" : ",").append(name);
        }
        return b.length() == 0 ? "" : b.append(")").toString();
    }

    private static String element(String name, String value) {
        return value == null ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

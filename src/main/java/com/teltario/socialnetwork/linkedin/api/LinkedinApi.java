/*
 * Adapts the LinkedIn client library to the app's social-network interface. It signs in with
 * OAuth, keeps one authenticated client per process, and turns library schema objects into the
 * app's SNS post, user, comment and job types. Sign-in runs getAuthUrl, which stores an OAuth
 * service and request token, then getTokenAndVerifier, which trades the callback's verifier for an
 * access token and builds the client. The constructor can instead rebuild the client from a token
 * and secret saved in the account store. Every network method goes through mLinkedinClient and
 * passes library exceptions to handleErrorMessage, so expired or missing authorization becomes an
 * SNSException. Other failures end as partial data, null, false or a "false" string.
 */
package com.teltario.socialnetwork.linkedin.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.linkedin.data.LinkedinComment;
import com.teltario.socialnetwork.linkedin.data.LinkedinJob;
import com.teltario.socialnetwork.linkedin.data.LinkedinPost;
import com.teltario.socialnetwork.linkedin.data.LinkedinUser;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.parameters.PostCategoryFlag;
import com.teltario.socialnetwork.parameters.VisibilityFlag;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientException;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.CompanyField;
import com.google.code.linkedinapi.client.enumeration.GroupMembershipField;
import com.google.code.linkedinapi.client.enumeration.JobField;
import com.google.code.linkedinapi.client.enumeration.NetworkUpdateType;
import com.google.code.linkedinapi.client.enumeration.PostField;
import com.google.code.linkedinapi.client.enumeration.PostSortOrder;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Comment;
import com.google.code.linkedinapi.schema.Comments;
import com.google.code.linkedinapi.schema.Companies;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.Connections;
import com.google.code.linkedinapi.schema.GroupMembership;
import com.google.code.linkedinapi.schema.GroupMemberships;
import com.google.code.linkedinapi.schema.Job;
import com.google.code.linkedinapi.schema.JobBookmark;
import com.google.code.linkedinapi.schema.JobBookmarks;
import com.google.code.linkedinapi.schema.Jobs;
import com.google.code.linkedinapi.schema.Like;
import com.google.code.linkedinapi.schema.Likes;
import com.google.code.linkedinapi.schema.Network;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Post;
import com.google.code.linkedinapi.schema.PostCategoryCode;
import com.google.code.linkedinapi.schema.Posts;
import com.google.code.linkedinapi.schema.Update;
import com.google.code.linkedinapi.schema.UpdateComment;
import com.google.code.linkedinapi.schema.UpdateComments;
import com.google.code.linkedinapi.schema.VisibilityType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Process-wide singleton holding the OAuth state and the authenticated client that every other
 * method reads.
 */
public class LinkedinApi implements OAuthAPI {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile LinkedinApi instance = null;

    /**
     * Created by getAuthUrl and needed again by getTokenAndVerifier, so the two must run in that
     * order on this instance.
     */
    LinkedInOAuthService mLinkedinOauthService;
    LinkedInApiClientFactory mLinkedinFactory;
    /**
     * Request token from getAuthUrl; getTokenAndVerifier exchanges it, together with the verifier,
     * for an access token.
     */
    LinkedInRequestToken mRequestToken;
    /**
     * Null until sign-in or restore succeeds, and null again after logout. Calls made while it is
     * null throw a NullPointerException, which each method's generic catch turns into its failure
     * result.
     */
    LinkedInApiClient mLinkedinClient;

    /**
     * Application key and secret passed to both the OAuth service factory and the client factory.
     */
    final String API_KEY = "YOUR_LINKEDIN_API_KEY";
    final String SECRET_KEY = "YOUR_LINKEDIN_SECRET_KEY";
    final String OAUTH_USER_TOKEN = "YOUR_LINKEDIN_OAUTH_USER_TOKEN";
    final String OAUTH_USER_SECRET = "YOUR_LINKEDIN_OAUTH_USER_SECRET";

    /**
     * Type tags mixed into the synthetic ids built by getPrivateUserId, so like ids and comment
     * ids for the same key never collide.
     */
    final String LIKE = "like";
    final String COMMENT = "comment";

    /**
     * Restricts timeline and user-update queries to status updates and shared items only.
     */
    EnumSet<NetworkUpdateType> getTimeLineType = EnumSet.of(NetworkUpdateType.STATUS_UPDATE, NetworkUpdateType.SHARED_ITEM);
    /**
     * Every group membership field except POSTS, so group listings do not pull each group's posts.
     */
    EnumSet<GroupMembershipField> getGroupMemberShips = EnumSet.complementOf(EnumSet.of(GroupMembershipField.POSTS));

    Context mContext;

    /**
     * Only the first call's Context is kept. Later calls return the existing instance and ignore
     * their argument.
     */
    public static LinkedinApi getInstance(Context activity) {
        if (instance == null) {
            synchronized (LinkedinApi.class) {
                if (instance == null) {
                    instance = new LinkedinApi(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Tries to restore a previous session from the stored account. If the account holds no token,
     * or holds an empty token or secret, the client stays null until the user signs in.
     */
    private LinkedinApi(Context ctx) {
        this.mContext = ctx;
        String[] authData = AccountUtils.getTokenAndSecret(
                mContext, "com.teltario.zenui.account.linkedin");
        // Both the token and the secret must be present; restoreSignIn never runs with half a
        // credential.
        if (authData != null && !TextUtils.isEmpty(authData[0]) && !TextUtils.isEmpty(authData[1])) {
            restoreSignIn(authData[0], authData[1]);
        }
    }

    /**
     * Builds the client straight from a saved access token, with no network round trip. The token
     * is not checked here, so an expired one shows up later as TOKEN_EXPIRED from
     * handleErrorMessage.
     */
    private void restoreSignIn(String token, String tokenSecret) {
        LinkedInAccessToken newAccessToken = new LinkedInAccessToken(token, tokenSecret);
        mLinkedinFactory = LinkedInApiClientFactory.newInstance(API_KEY, SECRET_KEY);
        mLinkedinClient = mLinkedinFactory.createLinkedInApiClient(newAccessToken);
    }

    @Override
    public Bundle getAuthUrl() {
        String authUrl = "";
        mLinkedinOauthService
                = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(API_KEY, SECRET_KEY);

        try {
            // The callback URL given here is the one the browser is sent back to;
            // getTokenAndVerifier later reads oauth_verifier from that callback's Uri.
            mRequestToken = mLinkedinOauthService.getOAuthRequestToken("http://mylinkedin");
            authUrl = mRequestToken.getAuthorizationUrl();
        } catch (Exception e) {
            // A failed request leaves authUrl empty, so the check below reports LOGIN_FAIL instead
            // of throwing.
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(authUrl)) {
            bundle.putString("LOGIN_FAIL", "Url is null.");
        } else {
            bundle.putString("AUTH_URL", authUrl);
        }
        return bundle;
    }

    @Override
    public Bundle getTokenAndVerifier(Uri uri) {
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
        LinkedInAccessToken accessToken = null;
        try {
            // If getAuthUrl was not called first, mLinkedinOauthService is null. The resulting
            // exception is caught and ends in the "access token is null" failure below.
            accessToken = mLinkedinOauthService.getOAuthAccessToken(mRequestToken, oauthVerifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (accessToken == null) {
            Bundle failBundle = new Bundle();
            failBundle.putString("LOGIN_FAIL", "access token is null.");
            return failBundle;
        }

        // The client is replaced here, before the token and profile checks, so it stays assigned
        // even when the Bundle later reports LOGIN_FAIL.
        mLinkedinFactory = LinkedInApiClientFactory.newInstance(API_KEY, SECRET_KEY);
        mLinkedinClient = mLinkedinFactory.createLinkedInApiClient(accessToken);

        String linkedinToken = accessToken.getToken();
        String linkedinTokenSecret = accessToken.getTokenSecret();

        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(linkedinToken) || TextUtils.isEmpty(linkedinTokenSecret)) {
            bundle.putString("LOGIN_FAIL", "token is null...");
        } else {
            // Runs outside any try block, so a client exception from this profile request reaches
            // the caller rather than a LOGIN_FAIL Bundle.
            Person profile = mLinkedinClient.getProfileForCurrentUser(EnumSet.allOf(ProfileField.class));
            // An empty first name is treated as a failed sign-in, even when the token itself came
            // back.
            if (profile == null || TextUtils.isEmpty(profile.getFirstName())) {
                bundle.putString("LOGIN_FAIL", "token/secret is null.");
            } else {
                // Display name is first and last name joined by one space, for example "Ada" and
                // "Lee" give "Ada Lee".
                String name = profile.getFirstName() + " " + profile.getLastName();
                bundle.putString("com.teltario.socialnetwork.data.USER_ID", profile.getId());
                bundle.putString("com.teltario.socialnetwork.data.USER_NAME", name);
                bundle.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", linkedinTokenSecret);
                bundle.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", linkedinToken);
            }
        }
        return bundle;
    }

    /**
     * Drops all OAuth state and the client, wipes cookies and removes the stored account. Signing
     * in again needs the full getAuthUrl then getTokenAndVerifier sequence.
     */
    public void logout() {
        mLinkedinOauthService = null;
        mLinkedinFactory = null;
        mRequestToken = null;
        mLinkedinClient = null;
        clearCookies();
        AccountUtils.removeAccount(mContext, "com.teltario.zenui.account.linkedin");
    }

    @Override
    public void clearCookies() {
        clearLinkedinCookies();
    }

    /**
     * Checks only the stored account data; it makes no network request and does not look at
     * mLinkedinClient.
     */
    public boolean isLogin() {
        return AccountUtils.isAccountDataVaild(mContext, "com.teltario.zenui.account.linkedin");
    }

    /**
     * Starts from a user built from the stored id and name, so a failed fetch still returns
     * something. That user is replaced by the full profile when the request succeeds.
     */
    public SNSUser getMyProfile() throws SNSException {
        SNSUser u = new LinkedinUser();
        u.setUserId(AccountUtils.getUserID(mContext, "com.teltario.zenui.account.linkedin"));
        u.setUserName(AccountUtils.getName(mContext, "com.teltario.zenui.account.linkedin"));
        try {
            Person profile = mLinkedinClient.getProfileForCurrentUser(EnumSet.allOf(ProfileField.class));
            if (profile != null) {
                u = new LinkedinUser(profile, "");
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            // May throw SNSException for expired or missing authorization. Any other client error
            // falls through and the stored-data user is returned.
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after both paths, so the fallback user and the fetched profile both carry relation
        // 2.
        u.setMyRelation(2);
        return u;
    }

    /**
     * Fetches one page of a member's updates, starting at offset 0. Negative limit fields mean
     * defaults, for example since=-1, until=-1, quantity=-1 asks for 20 updates between the epoch
     * and now. On error it returns whatever was collected, or null if nothing was.
     */
    public List<SNSPost> getUserPublishUpdates(String userId, ArticleQueryLimit limit) throws SNSException {
        List<SNSPost> posts = new ArrayList<SNSPost>();
        try {
            long startTime = 0;
            if (limit.since < 0) {
                startTime = 0L;
            } else {
                startTime = limit.since;
            }

            long endTime = 0;
            if (limit.until < 0) {
                endTime = getCurrentTime();
            } else {
                endTime = limit.until;
            }

            int i;
            if (limit.quantity < 0) {
                i = 20;
            } else {
                i = limit.quantity;
            }

            Network networks
                    = mLinkedinClient.getUserUpdates(userId, getTimeLineType, 0, i
                    , new Date(startTime), new Date(endTime));

            if (networks != null && networks.getUpdates() != null) {
                // Each library Update is wrapped in a LinkedinPost that also receives the Context.
                for (Update update : networks.getUpdates().getUpdateList()) {
                    SNSPost u = new LinkedinPost(mContext, update);
                    posts.add(u);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            // An empty list would look like a real result with no updates, so an error with
            // nothing collected returns null instead.
            if (posts.size() == 0) posts = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (posts.size() == 0) posts = null;
        }

        return posts;
    }

    /**
     * Fetches one page of a group's discussion posts, newest first; a negative quantity means 20.
     * No further pages are requested.
     */
    public List<SNSPost> getGroupPosts(String groupId, int quantity) throws SNSException {
        List<SNSPost> posts = new ArrayList<SNSPost>();

        try {

            int count = 0;
            if (quantity < 0) {
                count = 20;
            } else {
                count = quantity;
            }

            Posts ps = mLinkedinClient.getPostsByGroup(groupId, EnumSet.allOf(PostField.class)
                    , 0, count, PostSortOrder.RECENCY, PostCategoryCode.DISCUSSION);
            if (ps != null && ps.getPostList() != null) {
                for (Post post : ps.getPostList()) {
                    SNSPost u = new LinkedinPost(post);
                    posts.add(u);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (posts.size() == 0) posts = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (posts.size() == 0) posts = null;
        }

        return posts;
    }

    /**
     * Builds a feed from connections' current shares, paging 500 at a time, then appends the
     * signed-in user's own profile as a post. Only connections with a current share add a post. An
     * error while paging returns at once and skips the profile step.
     */
    public List<SNSPost> getFriendsAndMyLatestUpdates() throws SNSException {
        List<SNSPost> posts = new ArrayList<SNSPost>();
        long total = 0;
        int batchIndex = 0;
        // Page through the connections 500 at a time
        do {
            int offset = 500 * batchIndex;
            try {
                boolean hasMore = false;
                Connections cs = mLinkedinClient.getConnectionsForCurrentUser(EnumSet.allOf(ProfileField.class), offset, 500);
                if (cs != null && cs.getPersonList() != null) {
                    // Refreshed on each page from the response's reported total; the loop's exit
                    // test compares against it.
                    total = cs.getTotal();
                    for (Person person : cs.getPersonList()) {
                        if (person.getCurrentShare() != null) {
                            SNSPost u = new LinkedinPost(person);
                            posts.add(u);
                        }
                    }

                    long connectionTotal = cs.getTotal();

                    // More pages exist while the next offset is below the total. For 1200
                    // connections, requests run at offsets 0, 500 and 1000; then 1000 + 500 is not
                    // below 1200, so paging stops.
                    if (offset + 500 < connectionTotal) {
                        hasMore = true;
                    }
                }

                batchIndex++;
                // A response without a person list leaves hasMore false, which ends the loop
                // instead of repeating the same offset.
                if ((posts.size() >= total || !hasMore)) {
                    break;
                }
            } catch (LinkedInApiClientException e) {
                e.printStackTrace();
                handleErrorMessage(e);
                if (posts.size() == 0) posts = null;
                return posts;
            } catch (Exception e) {
                e.printStackTrace();
                if (posts.size() == 0) posts = null;
                return posts;
            }
        } while (true);
        // The user's own share is appended last, after all connection pages. An error here keeps
        // the connection posts, or returns null when there are none.
        try {
            Person profile = mLinkedinClient.getProfileForCurrentUser(EnumSet.allOf(ProfileField.class));
            if (profile != null) {
                SNSPost u = new LinkedinPost(profile);
                posts.add(u);
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (posts.size() == 0) posts = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (posts.size() == 0) posts = null;
        }
        return posts;
    }

    /**
     * Returns the string "true" or "false" rather than a boolean; a caught error that
     * handleErrorMessage does not rethrow yields "false".
     */
    public String postStatus(String message) throws SNSException {
        boolean isSuccess = false;
        try {
            mLinkedinClient.updateCurrentStatus(message);
            isSuccess = true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess ? "true" : "false";
    }

    /**
     * Shares a link with an optional message and returns the new update's key. The three results
     * differ: an empty URL gives "", a failure gives null, and success gives the key.
     */
    public String postWithLink(String url, String message, VisibilityFlag type) throws SNSException {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            // Mapped before the try block, so the visibility conversion itself is not covered by
            // these catches.
            VisibilityType visitype = getVisibilityType(type);
            try {
                Update update = mLinkedinClient.postShare(message, null, url, null, visitype);
                if (update != null) {
                    return update.getUpdateKey();
                }
            } catch (LinkedInApiClientException e) {
                e.printStackTrace();
                handleErrorMessage(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reshares an existing share with a new message; returns the new update key, or null when the
     * call fails or returns nothing.
     */
    public String reShare(String shareId, String message, VisibilityFlag type) throws SNSException {
        VisibilityType visitype = getVisibilityType(type);
        try {
            Update update = mLinkedinClient.reShare(shareId, message, visitype);
            if (update != null) {
                return update.getUpdateKey();
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like and unlike come in two pairs: the update methods act on network updates by key, and the
     * post methods act on group posts by id. Each returns true only when the client call did not
     * throw.
     */
    public boolean addLikeUpdate(String updateKey) throws SNSException {
        try {
            mLinkedinClient.likePost(updateKey);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeLikeUpdate(String updateKey) throws SNSException {
        try {
            mLinkedinClient.unlikePost(updateKey);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean addLikePost(String postId) throws SNSException {
        try {
            mLinkedinClient.likeGroupPost(postId);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeLikePost(String postId) throws SNSException {
        try {
            mLinkedinClient.unlikeGroupPost(postId);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges the network timeline with the signed-in user's own updates. Negative limit fields
     * fall back to defaults, as in getUserPublishUpdates, but network pages are capped at 250
     * updates and repeated until the requested quantity is reached or the total runs out.
     */
    public List<SNSPost> getHomeTimeline(ArticleQueryLimit limit) throws SNSException {
        List<SNSPost> posts = new ArrayList<SNSPost>();
        try {
            long startTime;
            if (limit.since < 0) {
                startTime = 0L;
            } else {
                startTime = limit.since;
            }

            long endTime;
            if (limit.until < 0) {
                endTime = getCurrentTime();
            } else {
                endTime = limit.until;
            }

            // Per-request page size. For quantity 600 this is 250, while queryCount below stays
            // 600.
            int count;
            if (limit.quantity < 0) {
                count = 20;
            } else if (limit.quantity < 250) {
                count = limit.quantity;
            } else {
                count = 250;// at most 250 updates per request
            }

            int queryCount;
            if (limit.quantity < 0) {
                queryCount = 20;
            } else {
                queryCount = limit.quantity;
            }

            int batchIndex = 0;
            do {
                boolean hasMore = false;
                // With count 250 and quantity 600, pages start at 0, 250 and 500; the loop can
                // therefore collect up to 750 network updates before the size check stops it.
                int offset = count * batchIndex;

                Network networks = mLinkedinClient.getNetworkUpdates(getTimeLineType, offset, count
                        , new Date(startTime), new Date(endTime));
                if (networks != null && networks.getUpdates() != null) {
                    for (Update update : networks.getUpdates().getUpdateList()) {
                        SNSPost u = new LinkedinPost(mContext, update);
                        posts.add(u);
                    }

                    // The total comes from the updates wrapper; when no updates come back hasMore
                    // stays false and paging ends.
                    long networkTotal = networks.getUpdates().getTotal();
                    if (count + offset < networkTotal) {
                        hasMore = true;
                    }
                }

                batchIndex++;
                if (posts.size() >= queryCount || !hasMore) {
                    break;
                }
            } while (true);

            // The user's own updates are fetched with the same limit and appended after the
            // network updates, so the list is not re-sorted or trimmed to the quantity.
            final String currentUserId = AccountUtils.getUserID(mContext, "com.teltario.zenui.account.linkedin");
            List<SNSPost> currentUserPosts = getUserPublishUpdates(currentUserId, limit);
            // getUserPublishUpdates returns null when it collected nothing before an error, so the
            // null check keeps the network updates intact.
            if (currentUserPosts != null) {
                posts.addAll(currentUserPosts);
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (posts.size() == 0) posts = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (posts.size() == 0) posts = null;
        }
        return posts;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns every connection as a user with relation 1, paging 500 at a time in the same way as
     * getFriendsAndMyLatestUpdates. Here every person counts, so the list size can reach the
     * reported total.
     */
    public List<SNSUser> getFriendsList() throws SNSException {
        List<SNSUser> users = new ArrayList<SNSUser>();
        long total = 0;
        int batchIndex = 0;
        // Page through the connections 500 at a time
        do {
            int offset = 500 * batchIndex;
            try {
                boolean hasMore = false;
                Connections connections = mLinkedinClient.getConnectionsForCurrentUser(EnumSet.allOf(ProfileField.class), offset, 500);
                if (connections != null && connections.getPersonList() != null) {
                    total = connections.getTotal();
                    for (Person person : connections.getPersonList()) {
                        SNSUser u = new LinkedinUser(person, "");
                        u.setMyRelation(1);
                        users.add(u);
                    }

                    long connectionTotal = connections.getTotal();
                    if (offset + 500 < connectionTotal) {
                        hasMore = true;
                    }
                }

                batchIndex++;
                // Stops once all reported connections are collected or no further page exists. An
                // empty response leaves total at 0 and hasMore false, so the loop ends after one
                // request.
                if ((users.size() >= total || !hasMore)) {
                    break;
                }
            } catch (LinkedInApiClientException e) {
                e.printStackTrace();
                handleErrorMessage(e);
                if (users.size() == 0) users = null;
                return users;
            } catch (Exception e) {
                e.printStackTrace();
                if (users.size() == 0) users = null;
                return users;
            }
        } while (true);

        return users;
    }

    /**
     * Lists the groups the user belongs to as users with relation 4, paging memberships 500 at a
     * time. Memberships without a group object are skipped.
     */
    public List<SNSUser> getGroups() throws SNSException {
        List<SNSUser> groupList = new ArrayList<SNSUser>();
        long total = 0;
        int batchIndex = 0;

        do {
            int offset = 500 * batchIndex;

            boolean hasMore = false;
            try {
                GroupMemberships groupMemberShips = mLinkedinClient.getGroupMemberships(getGroupMemberShips, offset, 500);
                if (groupMemberShips != null && groupMemberShips.getGroupMembershipList() != null) {
                    total = groupMemberShips.getTotal();
                    for (GroupMembership s : groupMemberShips.getGroupMembershipList()) {
                        if (s.getGroup() != null) {
                            SNSUser u = new LinkedinUser(s.getGroup());
                            u.setMyRelation(4);
                            groupList.add(u);
                            // Any page with at least one group also sets hasMore, so the loop's
                            // exit then depends on the size-versus-total test or on a page with no
                            // groups.
                            hasMore = true;
                        }
                    }

                    long groupMemberShipTotal = groupMemberShips.getTotal();
                    if (offset + 500 < groupMemberShipTotal) {
                        hasMore = true;
                    }
                }

                batchIndex++;
                if (groupList.size() >= total || !hasMore) {
                    break;
                }
            } catch (LinkedInApiClientException e) {
                e.printStackTrace();
                handleErrorMessage(e);
                if (groupList.size() == 0) groupList = null;
                return groupList;
            } catch (Exception e) {
                e.printStackTrace();
                if (groupList.size() == 0) groupList = null;
                return groupList;
            }
        } while (true);
        return groupList;
    }

    /**
     * Lists the people who liked an update. Each gets a synthetic id from the update key, the
     * "like" tag and its position, for example key "K1" gives "K1like0", "K1like1" and so on.
     */
    public List<SNSUser> getLikeUpdateUserList(String updateKey) throws SNSException {
        List<SNSUser> users = new ArrayList<SNSUser>();
        try {
            Likes likes = mLinkedinClient.getNetworkUpdateLikes(updateKey);
            if (likes.getLikeList() != null) {
                for (Like l : likes.getLikeList()) {
                    if (l.getPerson() != null) {
                        // users.size() is read before the add, so indexes run 0, 1, 2 over kept
                        // likes only; likes with no person skip no index.
                        SNSUser u = new LinkedinUser(l.getPerson(), getPrivateUserId(updateKey, LIKE, users.size()));
                        users.add(u);
                    }
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (users.size() == 0) users = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (users.size() == 0) users = null;
        }
        return users;
    }

    /**
     * Single request, no paging: every followed company becomes a user with relation 6.
     */
    public List<SNSUser> getCompanies() throws SNSException {
        List<SNSUser> users = new ArrayList<SNSUser>();
        try {
            Companies companies = mLinkedinClient.getFollowedCompanies(EnumSet.allOf(CompanyField.class));
            if (companies != null && companies.getCompanyList() != null) {
                for (Company c : companies.getCompanyList()) {
                    SNSUser u = new LinkedinUser(c);
                    u.setMyRelation(6);
                    users.add(u);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (users.size() == 0) users = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (users.size() == 0) users = null;
        }
        return users;
    }

    /**
     * Comments on a network update, each given a synthetic id such as "K1comment0" built from the
     * key and its position, plus the update key it belongs to.
     */
    public List<SNSComment> getUpdateComments(String updateKey) throws SNSException {
        List<SNSComment> comments = new ArrayList<SNSComment>();
        try {
            UpdateComments updateComments = mLinkedinClient.getNetworkUpdateComments(updateKey);
            if (updateComments != null) {
                for (UpdateComment c : updateComments.getUpdateCommentList()) {
                    SNSComment comment = new LinkedinComment(c, getPrivateUserId(updateKey, COMMENT, comments.size()), updateKey);
                    comments.add(comment);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (comments.size() == 0) comments = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (comments.size() == 0) comments = null;
        }
        return comments;
    }


    /**
     * Same shape as getUpdateComments but for group posts: ids are built from the post id, and the
     * post id is passed to each comment.
     */
    public List<SNSComment> getGroupPostComments(String postId) throws SNSException {
        List<SNSComment> comments = new ArrayList<SNSComment>();
        try {
            Comments postComments = mLinkedinClient.getPostComments(postId);
            if (postComments != null) {
                for (Comment c : postComments.getCommentList()) {
                    SNSComment comment = new LinkedinComment(c, getPrivateUserId(postId, COMMENT, comments.size()), postId);
                    comments.add(comment);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (comments.size() == 0) comments = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (comments.size() == 0) comments = null;
        }
        return comments;
    }


    /**
     * Comment posting also comes in two forms: network updates use postComment by update key,
     * group posts use addPostComment by post id.
     */
    public boolean postUpdateComment(String updateKey, String message) throws SNSException {
        try {
            mLinkedinClient.postComment(updateKey, message);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean postGroupPostComment(String postId, String message) throws SNSException {
        try {
            mLinkedinClient.addPostComment(postId, message);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Single request for suggested jobs, each wrapped in a LinkedinJob; partial or null results
     * follow the same error rule as the other list methods.
     */
    public List<SNSJob> getMemberSuggestedJobs() throws SNSException {
        List<SNSJob> tempjobs = new ArrayList<SNSJob>();
        try {
            Jobs jobs = mLinkedinClient.getJobSuggestions(EnumSet.allOf(JobField.class));
            if (jobs != null) {
                for (Job job : jobs.getJobList()) {
                    SNSJob j = new LinkedinJob(job);
                    tempjobs.add(j);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (tempjobs.size() == 0) tempjobs = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (tempjobs.size() == 0) tempjobs = null;
        }
        return tempjobs;
    }

    /**
     * Each bookmark is unwrapped to its Job before wrapping, so the result holds jobs, not
     * bookmark records.
     */
    public List<SNSJob> getJobBookmarks() throws SNSException {
        List<SNSJob> jobs = new ArrayList<SNSJob>();
        try {
            JobBookmarks jobBookmarks = mLinkedinClient.getJobBookmarks(EnumSet.allOf(JobField.class));
            if (jobBookmarks != null) {
                for (JobBookmark jobBookmark : jobBookmarks.getJobBookmarkList()) {
                    SNSJob job = new LinkedinJob(jobBookmark.getJob());
                    jobs.add(job);
                }
            }
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
            if (jobs.size() == 0) jobs = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (jobs.size() == 0) jobs = null;
        }
        return jobs;
    }

    public boolean addJobBookmark(String jobId) throws SNSException {
        try {
            mLinkedinClient.bookmarkJob(jobId);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeJobBookmark(String jobId) throws SNSException {
        try {
            mLinkedinClient.unbookmarkJob(jobId);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean followPostOfGroup(String postId) throws SNSException {
        try {
            mLinkedinClient.followPost(postId);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean unfollowPostOfGroup(String postId) throws SNSException {
        try {
            mLinkedinClient.unfollowPost(postId);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any category other than JOB, including ones added to PostCategoryFlag later, is flagged as
     * PROMOTION.
     */
    public boolean flagPostOfGroup(String postId, PostCategoryFlag p) throws SNSException {
        try {
            PostCategoryCode type;
            switch (p) {
                case JOB:
                    type = PostCategoryCode.JOB;
                    break;
                case PROMOTION:
                    type = PostCategoryCode.PROMOTION;
                    break;
                default:
                    type = PostCategoryCode.PROMOTION;
                    break;
            }
            mLinkedinClient.flagPost(postId, type);
            return true;
        } catch (LinkedInApiClientException e) {
            e.printStackTrace();
            handleErrorMessage(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Concatenates with no separator, so key "K1", type "like" and sequence 12 give "K1like12".
     * Uniqueness relies on the type tag and the position within one list.
     */
    private String getPrivateUserId(String key, String type, int sequence) {
        return key + type + sequence;
    }

    /**
     * Maps the app's visibility flag to the library's; any value other than the three named ones
     * becomes CONNECTIONS_ONLY.
     */
    private VisibilityType getVisibilityType(VisibilityFlag type) {
        VisibilityType visibility = null;
        switch (type) {
            case ALL_MEMBERS:
                visibility = VisibilityType.ALL_MEMBERS;
                break;
            case ANYONE:
                visibility = VisibilityType.ANYONE;
                break;
            case CONNECTIONS_ONLY:
                visibility = VisibilityType.CONNECTIONS_ONLY;
                break;
            default:
                visibility = VisibilityType.CONNECTIONS_ONLY;
                break;
        }
        return visibility;
    }

    /**
     * Clears every cookie through CookieUtils, not only ones set during LinkedIn sign-in.
     */
    private void clearLinkedinCookies() {
        CookieUtils.clearAllCookies(this.mContext);
    }

    /**
     * Turns two known failure messages into SNSException with TOKEN_EXPIRED or UNAUTHORIZATION,
     * and returns normally for any other message. Callers then continue to their own fallback
     * result. Matching is by substring of the exception message.
     */
    private void handleErrorMessage(LinkedInApiClientException e) throws SNSException {
        if (e.getMessage().contains("[unauthorized]. safety zone - expired at")) {
            throw new SNSException(ERROR_CODE.TOKEN_EXPIRED, e.getMessage());
        } else if (e.getMessage().contains("No authentication challenges found")) {
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, e.getMessage());
        }
    }
}

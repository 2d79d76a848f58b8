/*
 * Checks the AIDL round trip between SocialNetworkManager and a service implementation under
 * Robolectric. FakeService extends the generated Stub, records logins and answers a few calls at
 * once through the callback it received from social00000060; every other call throws. remote()
 * hides it behind a Binder with no local interface, so the manager's calls travel as parcels and
 * the answers come back through the callback. The first test checks the same-process shortcut, and
 * the others follow login and update answers to the listeners and check that unregistering stops
 * delivery.
 */
package com.teltario.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.model.SocialNetworkListener;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.PhotoTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.UserListTimeLimitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A client's calls go through ISocialNetworkManager to the service's implementation, and the
 * service's answers come back through ISocialNetworkManagerCallback to the client's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkManagerTest {

    /** The service end: answers login for Facebook (1) only, and reports a friend-list update. */
    static class FakeService extends ISocialNetworkManager.Stub {
        /**
         * Set only by social00000060, and the latest registration replaces any earlier one. The
         * answering methods use it without a null check, so a call arriving before registration
         * throws NullPointerException.
         */
        ISocialNetworkManagerCallback callback;
        /**
         * Account names in arrival order, so a test can count how many login requests crossed the
         * binder, whichever source they were for.
         */
        final List<String> logins = new ArrayList<String>();

        /**
         * Every method that no test uses throws UnsupportedOperationException. An unexpected
         * transaction therefore fails loudly instead of passing silently.
         */
        @Override
        public void social00000000(int source, String accountName) {
            throw new UnsupportedOperationException("social00000000");
        }

        /**
         * Answers on the calling thread before returning, so the listener has already heard the
         * result when the client's login call returns.
         */
        @Override
        public void social00000001(int source, String accountName) throws RemoteException {
            logins.add(accountName);
            // The third argument is 1 for source 1 and 57603 for any other source. The login test
            // expects source 16 to reach onLoginFailure with 57603 as its error code, which shows
            // how the manager splits success from failure.
            callback.onSocialCB00000001(source, accountName, source == 1 ? 1 : 57603);
        }

        @Override
        public void social00000002(int source, String accountName) {
            throw new UnsupportedOperationException("social00000002");
        }

        /**
         * True only for the pair source 1 and ACCOUNT_SINGLE. For isLogin(1) to be true, the
         * manager must send that account name on its own.
         */
        @Override
        public boolean social00000003(int source, String accountName) {
            return source == 1 && "ACCOUNT_SINGLE".equals(accountName);
        }

        @Override
        public CurrentLoginResponse social00000004() {
            throw new UnsupportedOperationException("social00000004");
        }

        @Override
        public void social00000005(int source, UserListTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000005");
        }

        /**
         * Sends two callbacks in order, both with index 262 and the same response. The first is
         * for the requested source with third argument 1, and the second is for source 503 with
         * third argument 2.
         */
        @Override
        public void social00000006(int source) throws RemoteException {
            ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
            // The response holds a single entry pairing the requested source with 1.
            responses.add(new ResponseBoolean(source, 1));
            UpdateResponse updateResponse = new UpdateResponse();
            updateResponse.setAllToList(responses);
            callback.onSocialCB00000003(source, 262, 1, updateResponse);
            callback.onSocialCB00000003(503, 262, 2, updateResponse);
        }

        @Override
        public void social00000007(int source, StreamTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000007");
        }

        @Override
        public void social00000008(int source, String userId, StreamTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000008");
        }

        @Override
        public void social00000009(int source, UserListTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000009");
        }

        @Override
        public void social00000010(int source, StreamTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000010");
        }

        @Override
        public void social00000011(int source, String accountName) {
            throw new UnsupportedOperationException("social00000011");
        }

        @Override
        public void social00000012(int source, StreamTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000012");
        }

        @Override
        public void social00000013(int source, StreamTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000013");
        }

        @Override
        public void social00000014(int source) {
            throw new UnsupportedOperationException("social00000014");
        }

        @Override
        public void social00000015(int source, String message) {
            throw new UnsupportedOperationException("social00000015");
        }

        @Override
        public void social00000016(int source, String localURI, String message) {
            throw new UnsupportedOperationException("social00000016");
        }

        @Override
        public void social00000017(int source, String message) {
            throw new UnsupportedOperationException("social00000017");
        }

        @Override
        public void social00000018(int source, String postId, String message) {
            throw new UnsupportedOperationException("social00000018");
        }

        @Override
        public void social00000019(int source, String commentId, String message) {
            throw new UnsupportedOperationException("social00000019");
        }

        @Override
        public void social00000020(int source, String accountName, String photoId, String message) {
            throw new UnsupportedOperationException("social00000020");
        }

        @Override
        public void social00000021(int source, String message, String placeId, String[] userIds) {
            throw new UnsupportedOperationException("social00000021");
        }

        @Override
        public void social00000022(int source, String commentId, boolean isLike) {
            throw new UnsupportedOperationException("social00000022");
        }

        @Override
        public void social00000023(int source, String photoId, boolean isLike) {
            throw new UnsupportedOperationException("social00000023");
        }

        @Override
        public void social00000024(int source, String id, int idType, boolean isLike) {
            throw new UnsupportedOperationException("social00000024");
        }

        @Override
        public void social00000025(int source, String postId, boolean isLike) {
            throw new UnsupportedOperationException("social00000025");
        }

        @Override
        public void social00000026(int source, String notificationId) {
            throw new UnsupportedOperationException("social00000026");
        }

        @Override
        public void social00000027(int source, String keyword, double longitude, double latitude, int range, int limit) {
            throw new UnsupportedOperationException("social00000027");
        }

        @Override
        public void social00000028(int source, String postId, UserListTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000028");
        }

        @Override
        public void social00000029(int source, String photoId, UserListTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000029");
        }

        @Override
        public void social00000030(int source, String postId, CommentTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000030");
        }

        @Override
        public void social00000031(int source, String accountName, String photoId, CommentTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000031");
        }

        @Override
        public void social00000032(int source, String photoId) {
            throw new UnsupportedOperationException("social00000032");
        }

        @Override
        public void social00000033(int source, String accountName, String userId) {
            throw new UnsupportedOperationException("social00000033");
        }

        @Override
        public void social00000034(int source, String accountName, String albumId) {
            throw new UnsupportedOperationException("social00000034");
        }

        @Override
        public void social00000035(int source, String accountName, String albumId, PhotoTimeLimitation limitation) {
            throw new UnsupportedOperationException("social00000035");
        }

        @Override
        public void social00000036(int source, int downloadType, String id, String accountName, int idType, String albumId) {
            throw new UnsupportedOperationException("social00000036");
        }

        @Override
        public void social00000037(int source) {
            throw new UnsupportedOperationException("social00000037");
        }

        @Override
        public void social00000038(int source) {
            throw new UnsupportedOperationException("social00000038");
        }

        @Override
        public void social00000039(int source, String postId, boolean undo) {
            throw new UnsupportedOperationException("social00000039");
        }

        @Override
        public void social00000040(int source, String postId, boolean isMute) {
            throw new UnsupportedOperationException("social00000040");
        }

        @Override
        public void social00000041(int source, String postId, String message) {
            throw new UnsupportedOperationException("social00000041");
        }

        @Override
        public void social00000042(int source, String postId, boolean isRePlurk) {
            throw new UnsupportedOperationException("social00000042");
        }

        @Override
        public void social00000043(int source, String title, String message, String dataPath) {
            throw new UnsupportedOperationException("social00000043");
        }

        @Override
        public void social00000044(int source, String albumName, String message) {
            throw new UnsupportedOperationException("social00000044");
        }

        @Override
        public void social00000045(int source) {
            throw new UnsupportedOperationException("social00000045");
        }

        @Override
        public void social00000046(int source, String[] userIds) {
            throw new UnsupportedOperationException("social00000046");
        }

        @Override
        public void social00000047(int source) {
            throw new UnsupportedOperationException("social00000047");
        }

        @Override
        public void social00000048(int source, String shareId, String message, String visibilityFlag) {
            throw new UnsupportedOperationException("social00000048");
        }

        @Override
        public void social00000049(int source) {
            throw new UnsupportedOperationException("social00000049");
        }

        @Override
        public void social00000050(int source) {
            throw new UnsupportedOperationException("social00000050");
        }

        @Override
        public void social00000051(int source, String jobId, boolean isBookmark) {
            throw new UnsupportedOperationException("social00000051");
        }

        @Override
        public void social00000052(int source, String postId, boolean isFollow) {
            throw new UnsupportedOperationException("social00000052");
        }

        @Override
        public void social00000053(int source, String postId, String postCategoryFlag) {
            throw new UnsupportedOperationException("social00000053");
        }

        @Override
        public void social00000054(int source, String id, int idType) {
            throw new UnsupportedOperationException("social00000054");
        }

        @Override
        public void social00000055(int source, String albumId, String message) {
            throw new UnsupportedOperationException("social00000055");
        }

        @Override
        public void social00000056(int source, String postId, String message) {
            throw new UnsupportedOperationException("social00000056");
        }

        @Override
        public void social00000057(int source, String userId) {
            throw new UnsupportedOperationException("social00000057");
        }

        @Override
        public void social00000058(int source) {
            throw new UnsupportedOperationException("social00000058");
        }

        @Override
        public void social00000059(int source, List<String> userIds) {
            throw new UnsupportedOperationException("social00000059");
        }

        /**
         * The only method that stores state. The answering methods above depend on it having run
         * first.
         */
        @Override
        public void social00000060(ISocialNetworkManagerCallback callback) {
            this.callback = callback;
        }

        @Override
        public void social00000061(ISocialNetworkManagerCallback callback) {
            throw new UnsupportedOperationException("social00000061");
        }

        @Override
        public Version social00000062(String packageName, Version clientVersion) {
            throw new UnsupportedOperationException("social00000062");
        }

        @Override
        public int social00000063(String packageName, int majorVersion, int minorVersion, String releaseDate) {
            throw new UnsupportedOperationException("social00000063");
        }

        @Override
        public void social00000064(int source, int downloadType, String id, String accountName, int idType, String albumId, int mask) {
            throw new UnsupportedOperationException("social00000064");
        }
    }

    /** A binder of another process: it knows no local interface, so calls travel as parcels. */
    static IBinder remote(final FakeService service) {
        // The anonymous Binder never calls attachInterface, so queryLocalInterface returns null. A
        // Stub.asInterface over it therefore builds a proxy, and every argument, return value and
        // callback binder is marshalled.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the raw transaction to the generated Stub, which reads the parcel,
                // calls the matching method and writes the reply.
                return service.onTransact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void localBinderIsTheImplementation() throws Exception {
        FakeService service = new FakeService();
        // In one process, asInterface returns the stub object itself, because the generated Stub
        // attaches itself as the local interface. No parcel is involved.
        assertSame(service, ISocialNetworkManager.Stub.asInterface(service));
        // The call goes straight to the Java method: source 1 with ACCOUNT_SINGLE is the one pair
        // that answers true.
        assertTrue(ISocialNetworkManager.Stub.asInterface(service).social00000003(1, "ACCOUNT_SINGLE"));
    }

    @Test
    public void loginReachesTheServiceAndItsAnswerTheListener() throws Exception {
        FakeService service = new FakeService();
        // Passing the plain binder forces the manager onto the parcel path, which tests
        // marshalling rather than direct calls.
        SocialNetworkManager manager = new SocialNetworkManager(remote(service));
        final List<String> heard = new ArrayList<String>();
        SocialNetworkListener.OnLoginListener listener = new SocialNetworkListener.OnLoginListener() {
            @Override
            public void onLoginSuccess(int snsSource, String accountName) {
                heard.add("ok " + snsSource + " " + accountName);
            }

            @Override
            public void onLoginFailure(int snsSource, String accountName, int errorCode) {
                heard.add("fail " + snsSource + " " + errorCode);
            }
        };

        // isLogin sends only the source; the true result for 1 and false for 16 come from the
        // fake's fixed answer, received through a reply parcel.
        assertTrue(manager.isLogin(1));
        assertFalse(manager.isLogin(16));
        // Both calls return after the service's callback has already run, so the assertions below
        // need no waiting.
        manager.login(1, listener);
        manager.login(16, listener);

        // The request for source 16 still reaches the service even though isLogin(16) was false.
        // The manager does not block login for a source that is logged out.
        assertEquals(2, service.logins.size());
        // The entries follow call order. Success carries the account name echoed by the service,
        // and failure carries the service's error code.
        assertEquals("[ok 1 ACCOUNT_SINGLE, fail 16 57603]", heard.toString());
    }

    @Test
    public void updateReportsEachSourceThenTheSummaryUntilUnregistered() throws Exception {
        FakeService service = new FakeService();
        SocialNetworkManager manager = new SocialNetworkManager(remote(service));
        final List<String> heard = new ArrayList<String>();
        SocialNetworkListener.OnUpdateListener listener = new SocialNetworkListener.OnUpdateListener() {
            @Override
            public void onUpdateSuccess(int snsSource, int index) {
                heard.add("ok " + snsSource + " " + index);
            }

            @Override
            public void onUpdateFailure(int snsSource, int index, int errorCode) {
                heard.add("fail " + snsSource);
            }

            @Override
            public void onFinishUpdate(int snsSource, UpdateResponse response) {
                heard.add("finish " + snsSource);
            }
        };

        // One request yields two entries: onUpdateSuccess for source 4 at index 262, then
        // onFinishUpdate for the callback whose source is 503. The second callback does not become
        // another success entry.
        manager.updateFriendList(4, listener);
        assertEquals("[ok 4 262, finish 503]", heard.toString());

        // The listener is now registered through two update requests before it is unregistered.
        manager.updateFriendList(4, listener);
        manager.unregisterListener(listener);
        // Clearing after the second update throws away that update's own two entries, so the list
        // shows only what arrives after unregistering.
        heard.clear();
        // Pushes an update through the stored callback, as the service could at any later time,
        // with no new client request.
        service.callback.onSocialCB00000003(4, 262, 1, new UpdateResponse());
        // Nothing is heard even though the listener was passed to two update requests, so
        // unregisterListener removes it for both.
        assertTrue(heard.isEmpty());
    }
}

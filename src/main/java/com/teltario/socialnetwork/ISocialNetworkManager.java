/*
 * Carries the social network manager's calls across processes over Binder. A client gets an
 * ISocialNetworkManager from Stub.asInterface. Each call on the Proxy writes the interface token
 * and its arguments into a Parcel, sends it under that method's transaction code, and reads back
 * the status and any result. On the service side, Stub.onTransact checks the token, reads the
 * arguments in the same order, calls the method the service's Stub subclass implements, and writes
 * the reply. The declaration order, the TRANSACTION constants, the onTransact cases and the Proxy
 * writes must all agree, since only position ties them together.
 */
package com.teltario.socialnetwork;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.PhotoTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.UserListTimeLimitation;

import java.util.List;

/**
 * Binder interface of the social network manager service, in plain Java: one transaction code per
 * method, numbered in method order from FIRST_CALL_TRANSACTION.
 */
public interface ISocialNetworkManager extends IInterface {

    /**
     * Sent as code FIRST_CALL_TRANSACTION + 0, which is 1. Each later method's code is one higher,
     * up to 65 for social00000064.
     */
    void social00000000(int source, String accountName) throws RemoteException;

    void social00000001(int source, String accountName) throws RemoteException;

    void social00000002(int source, String accountName) throws RemoteException;

    /**
     * The only one of the (source, accountName) methods that returns something: a boolean carried
     * as an int, 1 or 0.
     */
    boolean social00000003(int source, String accountName) throws RemoteException;

    /**
     * Takes no arguments. The reply carries a presence int and then the CurrentLoginResponse, or
     * just 0 for null.
     */
    CurrentLoginResponse social00000004() throws RemoteException;

    /**
     * A null limitation is allowed; it is sent as a single 0 and arrives as null.
     */
    void social00000005(int source, UserListTimeLimitation limitation) throws RemoteException;

    void social00000006(int source) throws RemoteException;

    void social00000007(int source, StreamTimeLimitation limitation) throws RemoteException;

    void social00000008(int source, String userId, StreamTimeLimitation limitation) throws RemoteException;

    void social00000009(int source, UserListTimeLimitation limitation) throws RemoteException;

    void social00000010(int source, StreamTimeLimitation limitation) throws RemoteException;

    void social00000011(int source, String accountName) throws RemoteException;

    void social00000012(int source, StreamTimeLimitation limitation) throws RemoteException;

    void social00000013(int source, StreamTimeLimitation limitation) throws RemoteException;

    void social00000014(int source) throws RemoteException;

    void social00000015(int source, String message) throws RemoteException;

    void social00000016(int source, String localURI, String message) throws RemoteException;

    void social00000017(int source, String message) throws RemoteException;

    void social00000018(int source, String postId, String message) throws RemoteException;

    void social00000019(int source, String commentId, String message) throws RemoteException;

    void social00000020(int source, String accountName, String photoId, String message) throws RemoteException;

    /**
     * userIds may be null; a null array arrives as null on the service side.
     */
    void social00000021(int source, String message, String placeId, String[] userIds) throws RemoteException;

    void social00000022(int source, String commentId, boolean isLike) throws RemoteException;

    void social00000023(int source, String photoId, boolean isLike) throws RemoteException;

    void social00000024(int source, String id, int idType, boolean isLike) throws RemoteException;

    void social00000025(int source, String postId, boolean isLike) throws RemoteException;

    void social00000026(int source, String notificationId) throws RemoteException;

    /**
     * longitude comes before latitude here and in both the Proxy and the Stub. Passing them
     * swapped still compiles and silently swaps the search point.
     */
    void social00000027(int source, String keyword, double longitude, double latitude, int range, int limit) throws RemoteException;

    void social00000028(int source, String postId, UserListTimeLimitation limitation) throws RemoteException;

    void social00000029(int source, String photoId, UserListTimeLimitation limitation) throws RemoteException;

    void social00000030(int source, String postId, CommentTimeLimitation limitation) throws RemoteException;

    void social00000031(int source, String accountName, String photoId, CommentTimeLimitation limitation) throws RemoteException;

    void social00000032(int source, String photoId) throws RemoteException;

    void social00000033(int source, String accountName, String userId) throws RemoteException;

    void social00000034(int source, String accountName, String albumId) throws RemoteException;

    void social00000035(int source, String accountName, String albumId, PhotoTimeLimitation limitation) throws RemoteException;

    /**
     * Takes the same arguments as social00000064, without the trailing mask.
     */
    void social00000036(int source, int downloadType, String id, String accountName, int idType, String albumId) throws RemoteException;

    void social00000037(int source) throws RemoteException;

    void social00000038(int source) throws RemoteException;

    void social00000039(int source, String postId, boolean undo) throws RemoteException;

    void social00000040(int source, String postId, boolean isMute) throws RemoteException;

    void social00000041(int source, String postId, String message) throws RemoteException;

    void social00000042(int source, String postId, boolean isRePlurk) throws RemoteException;

    void social00000043(int source, String title, String message, String dataPath) throws RemoteException;

    void social00000044(int source, String albumName, String message) throws RemoteException;

    void social00000045(int source) throws RemoteException;

    void social00000046(int source, String[] userIds) throws RemoteException;

    void social00000047(int source) throws RemoteException;

    void social00000048(int source, String shareId, String message, String visibilityFlag) throws RemoteException;

    void social00000049(int source) throws RemoteException;

    void social00000050(int source) throws RemoteException;

    void social00000051(int source, String jobId, boolean isBookmark) throws RemoteException;

    void social00000052(int source, String postId, boolean isFollow) throws RemoteException;

    void social00000053(int source, String postId, String postCategoryFlag) throws RemoteException;

    void social00000054(int source, String id, int idType) throws RemoteException;

    void social00000055(int source, String albumId, String message) throws RemoteException;

    void social00000056(int source, String postId, String message) throws RemoteException;

    void social00000057(int source, String userId) throws RemoteException;

    void social00000058(int source) throws RemoteException;

    /**
     * Unlike social00000021 and social00000046, the ids travel as a string list rather than an
     * array.
     */
    void social00000059(int source, List<String> userIds) throws RemoteException;

    /**
     * The callback is sent as a binder. Across processes the service therefore gets a proxy to the
     * client's object, not a copy of it.
     */
    void social00000060(ISocialNetworkManagerCallback callback) throws RemoteException;

    void social00000061(ISocialNetworkManagerCallback callback) throws RemoteException;

    /**
     * Version travels in both directions as a nullable Parcelable with a presence flag.
     */
    Version social00000062(String packageName, Version clientVersion) throws RemoteException;

    /**
     * Returns a plain int, written straight after the status header.
     */
    int social00000063(String packageName, int majorVersion, int minorVersion, String releaseDate) throws RemoteException;

    /**
     * The highest code, FIRST_CALL_TRANSACTION + 64 = 65. Its arguments match social00000036 with
     * mask appended.
     */
    void social00000064(int source, int downloadType, String id, String accountName, int idType, String albumId, int mask) throws RemoteException;

    /**
     * The service side: onTransact reads the arguments in the order the Proxy writes them, calls
     * the method and writes the reply.
     */
    abstract class Stub extends Binder implements ISocialNetworkManager {
        /**
         * The Proxy writes this first into every request, and enforceInterface checks it in each
         * case. It also keys the local-interface lookup in asInterface, so both sides must use the
         * same string.
         */
        public static final String DESCRIPTOR = "com.teltario.socialnetwork.ISocialNetworkManager";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a Proxy that sends each
         * call as a transaction.
         */
        public static ISocialNetworkManager asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process, calls go straight to the Stub subclass, so the arguments are the
            // caller's own objects, not parcel copies.
            if (iin instanceof ISocialNetworkManager) {
                return (ISocialNetworkManager) iin;
            }
            // Reached when the binder is in another process or holds a different interface under
            // this descriptor; every call then becomes a transaction on obj.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, while the Proxy returns the remote binder it wraps.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Replies to the binder framework's interface-descriptor query. That request carries
            // no token, so nothing is enforced here.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Every case follows one pattern: enforce the token, read the arguments in the exact
            // order the matching Proxy method wrote them, call the method, write the no-exception
            // header and then any result, and return true to mark the code as handled. A read out
            // of order does not fail; it silently assigns the wrong values.
            switch (code) {
                // Reads the int source and then the string accountName, and the reply holds only
                // the status header.
                case TRANSACTION_social00000000: {
                    // Throws a SecurityException when the token is missing or names another
                    // interface, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000000(_arg0, _arg1);
                    // Must come before any result, because the Proxy's readException consumes this
                    // header first.
                    reply.writeNoException();
                    return true;
                }
                // Same layout as social00000000, a source int and an accountName string; only the
                // code decides which method runs.
                case TRANSACTION_social00000001: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000001(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads the source int and the accountName string; nothing but the status goes
                // back.
                case TRANSACTION_social00000002: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000002(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Same two arguments. The boolean result follows the status header as 1 or 0, and
                // the Proxy treats any non-zero int as true.
                case TRANSACTION_social00000003: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _result = social00000003(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Takes no arguments after the token. A null result is written as a single 0;
                // otherwise 1 is written, then the parcelled object, the layout that the Proxy's
                // CREATOR read expects.
                case TRANSACTION_social00000004: {
                    data.enforceInterface(DESCRIPTOR);
                    CurrentLoginResponse _result = social00000004();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // After source, an int flag says whether a UserListTimeLimitation follows. 0
                // yields null; any other value runs CREATOR over the bytes that follow.
                case TRANSACTION_social00000005: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    UserListTimeLimitation _arg1 = data.readInt() != 0 ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000005(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int; a value the Proxy wrote after it would go unread.
                case TRANSACTION_social00000006: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000006(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, then a flagged StreamTimeLimitation, using that type's CREATOR.
                case TRANSACTION_social00000007: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = data.readInt() != 0 ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000007(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, the userId string, and then the flagged StreamTimeLimitation. The
                // string must be read before the flag, as the Proxy writes it.
                case TRANSACTION_social00000008: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    StreamTimeLimitation _arg2 = data.readInt() != 0 ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000008(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Same layout as social00000005: source and a flagged UserListTimeLimitation.
                case TRANSACTION_social00000009: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    UserListTimeLimitation _arg1 = data.readInt() != 0 ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000009(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and a flagged StreamTimeLimitation, as in social00000007.
                case TRANSACTION_social00000010: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = data.readInt() != 0 ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000010(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and accountName, like the first three codes.
                case TRANSACTION_social00000011: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000011(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and a flagged StreamTimeLimitation. Four codes share this layout,
                // so a wrong code would still parse and run the wrong method.
                case TRANSACTION_social00000012: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = data.readInt() != 0 ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000012(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and a flagged StreamTimeLimitation, the layout of social00000012,
                // under the next code.
                case TRANSACTION_social00000013: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = data.readInt() != 0 ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000013(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000014: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000014(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and a message string; a null string written by the Proxy arrives as
                // null.
                case TRANSACTION_social00000015: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000015(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, then localURI, then message. Both strings are read in that order,
                // so swapping the Proxy's writes would swap them here without any error.
                case TRANSACTION_social00000016: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000016(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and message, the same layout as social00000015.
                case TRANSACTION_social00000017: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000017(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and message, two strings told apart only by order.
                case TRANSACTION_social00000018: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000018(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, commentId and message.
                case TRANSACTION_social00000019: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000019(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and three strings, accountName, photoId and message, matched to
                // parameters purely by position.
                case TRANSACTION_social00000020: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    social00000020(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, message and placeId, then the userIds array built with
                // createStringArray; a null array from the Proxy comes out as null.
                case TRANSACTION_social00000021: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String[] _arg3 = data.createStringArray();
                    social00000021(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, commentId and an isLike flag. Booleans travel as ints, and any
                // non-zero value reads as true.
                case TRANSACTION_social00000022: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000022(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, photoId and isLike, the flag carried as an int.
                case TRANSACTION_social00000023: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000023(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, id, an int idType and then isLike. The two trailing ints are told
                // apart only by order.
                case TRANSACTION_social00000024: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    social00000024(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and isLike as an int.
                case TRANSACTION_social00000025: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000025(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and notificationId.
                case TRANSACTION_social00000026: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000026(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, keyword, two doubles taken as longitude then latitude, and then
                // the range and limit ints: six reads to match the Proxy's six writes.
                case TRANSACTION_social00000027: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    double _arg2 = data.readDouble();
                    double _arg3 = data.readDouble();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    social00000027(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and a flagged UserListTimeLimitation.
                case TRANSACTION_social00000028: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    UserListTimeLimitation _arg2 = data.readInt() != 0 ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000028(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, photoId and a flagged UserListTimeLimitation, the same layout as
                // social00000028.
                case TRANSACTION_social00000029: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    UserListTimeLimitation _arg2 = data.readInt() != 0 ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000029(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and a flagged CommentTimeLimitation, built with that type's
                // own CREATOR.
                case TRANSACTION_social00000030: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    CommentTimeLimitation _arg2 = data.readInt() != 0 ? CommentTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000030(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, accountName and photoId, then a flagged CommentTimeLimitation.
                case TRANSACTION_social00000031: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    CommentTimeLimitation _arg3 = data.readInt() != 0 ? CommentTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000031(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and photoId.
                case TRANSACTION_social00000032: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000032(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, accountName and userId.
                case TRANSACTION_social00000033: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000033(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, accountName and albumId.
                case TRANSACTION_social00000034: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000034(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, accountName and albumId, then a flagged PhotoTimeLimitation.
                case TRANSACTION_social00000035: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    PhotoTimeLimitation _arg3 = data.readInt() != 0 ? PhotoTimeLimitation.CREATOR.createFromParcel(data) : null;
                    social00000035(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads six values in mixed order: the source and downloadType ints, the id and
                // accountName strings, the idType int, and the albumId string. The order of int
                // and string reads must match the Proxy exactly, since Parcel does not tag value
                // types.
                case TRANSACTION_social00000036: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    String _arg5 = data.readString();
                    social00000036(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int, as social00000006 and social00000014 do.
                case TRANSACTION_social00000037: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000037(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000038: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000038(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and the undo flag, carried as an int.
                case TRANSACTION_social00000039: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000039(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and isMute as an int.
                case TRANSACTION_social00000040: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000040(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and message.
                case TRANSACTION_social00000041: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000041(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and isRePlurk as an int.
                case TRANSACTION_social00000042: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000042(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and then three strings: title, message and dataPath.
                case TRANSACTION_social00000043: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    social00000043(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, albumName and message.
                case TRANSACTION_social00000044: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000044(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000045: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000045(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and a string array of userIds; null survives the trip as null.
                case TRANSACTION_social00000046: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String[] _arg1 = data.createStringArray();
                    social00000046(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000047: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000047(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and three strings: shareId, message and visibilityFlag.
                case TRANSACTION_social00000048: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    social00000048(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000049: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000049(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000050: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000050(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, jobId and isBookmark as an int.
                case TRANSACTION_social00000051: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000051(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and isFollow as an int.
                case TRANSACTION_social00000052: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    social00000052(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and postCategoryFlag, which travels as a string, not an
                // int.
                case TRANSACTION_social00000053: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000053(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, id and the int idType: the first three values of social00000024,
                // without isLike.
                case TRANSACTION_social00000054: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    social00000054(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, albumId and message.
                case TRANSACTION_social00000055: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000055(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source, postId and message.
                case TRANSACTION_social00000056: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    social00000056(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and userId.
                case TRANSACTION_social00000057: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    social00000057(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the source int.
                case TRANSACTION_social00000058: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    social00000058(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads source and the userIds list from createStringArrayList, the reader that
                // matches the Proxy's writeStringList.
                case TRANSACTION_social00000059: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    List<String> _arg1 = data.createStringArrayList();
                    social00000059(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // The only argument is a binder. It is read with readStrongBinder and wrapped by
                // the callback Stub's asInterface, so the service can call back into the client.
                case TRANSACTION_social00000060: {
                    data.enforceInterface(DESCRIPTOR);
                    ISocialNetworkManagerCallback _arg0 = ISocialNetworkManagerCallback.Stub.asInterface(data.readStrongBinder());
                    social00000060(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Same layout as social00000060: a single callback binder and no source int.
                case TRANSACTION_social00000061: {
                    data.enforceInterface(DESCRIPTOR);
                    ISocialNetworkManagerCallback _arg0 = ISocialNetworkManagerCallback.Stub.asInterface(data.readStrongBinder());
                    social00000061(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // There is no source here. Reads the packageName string, then a flagged Version.
                // The result Version is written back the same flagged way after the status header.
                case TRANSACTION_social00000062: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Version _arg1 = data.readInt() != 0 ? Version.CREATOR.createFromParcel(data) : null;
                    Version _result = social00000062(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Reads packageName, the majorVersion and minorVersion ints, and releaseDate; the
                // int result follows the status header.
                case TRANSACTION_social00000063: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    int _result = social00000063(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Makes the same six reads as social00000036, plus a final mask int. The codes are
                // distinct, so the two methods never mix their layouts.
                case TRANSACTION_social00000064: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    String _arg5 = data.readString();
                    int _arg6 = data.readInt();
                    social00000064(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }
                // Codes without a case, including out-of-range ones, go to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISocialNetworkManager {
            /**
             * The service's binder; every transaction goes through it, and asBinder hands it out.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of ISocialNetworkManager; it reports DESCRIPTOR locally, without a
             * transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the token, source and accountName. Both parcels are recycled in finally, even
             * when transact or readException throws.
             */
            @Override
            public void social00000000(int source, String accountName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Must be written first, because the Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    // Flags 0 makes a two-way call: this thread waits until the service's
                    // onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_social00000000, _data, _reply, 0);
                    // Rethrows a failure that the service side recorded in the reply, instead of
                    // returning as if the call had worked.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same wire form as social00000000, under the next code. The reply carries no value,
             * so readException is the only read.
             */
            @Override
            public void social00000001(int source, String accountName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000001, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and accountName under code 3. A failure the service writes into the
             * reply is rethrown by readException.
             */
            @Override
            public void social00000002(int source, String accountName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000002, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The boolean is read inside the try, before the reply parcel is recycled; reading it
             * afterwards would touch a parcel that may already be reused.
             */
            @Override
            public boolean social00000003(int source, String accountName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000003, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true, matching the Stub's 1 or 0.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends only the token. A leading 0 in the reply means the service returned null, and
             * the method then returns null without calling CREATOR.
             */
            @Override
            public CurrentLoginResponse social00000004() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                CurrentLoginResponse _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_social00000004, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0 ? CurrentLoginResponse.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * A null limitation goes out as a single 0; otherwise 1 is written, followed by the
             * object's own writeToParcel output, which the Stub reads back with the same type's
             * CREATOR.
             */
            @Override
            public void social00000005(int source, UserListTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000005, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source. Like every call here it blocks the calling thread
             * until the service answers.
             */
            @Override
            public void social00000006(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000006, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source, then the StreamTimeLimitation with its presence flag. The flag is
             * what lets null cross the boundary, since writeToParcel needs an object.
             */
            @Override
            public void social00000007(int source, StreamTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000007, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * userId is written between source and the flagged limitation, the order in which the
             * Stub reads them.
             */
            @Override
            public void social00000008(int source, String userId, StreamTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(userId);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000008, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes a flagged UserListTimeLimitation after source, as social00000005 does, but
             * under its own code.
             */
            @Override
            public void social00000009(int source, UserListTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000009, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and a flagged StreamTimeLimitation. The writeToParcel flags are 0, so
             * the object is written as an argument, not as a return value.
             */
            @Override
            public void social00000010(int source, StreamTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000010, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and accountName. A null string is carried by Parcel and read back as
             * null by the Stub.
             */
            @Override
            public void social00000011(int source, String accountName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000011, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and a flagged StreamTimeLimitation. The parcels come from
             * Parcel.obtain's pool, which is why both are handed back in finally.
             */
            @Override
            public void social00000012(int source, StreamTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000012, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same shape as social00000012, under the next code; only the transaction code tells
             * the Stub which method to run.
             */
            @Override
            public void social00000013(int source, StreamTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000013, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the token and source, and reads nothing from the reply beyond the status.
             */
            @Override
            public void social00000014(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000014, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and message. No length check happens here, so a message too large for
             * one Binder transaction makes transact throw.
             */
            @Override
            public void social00000015(int source, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000015, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * localURI is written before message, the order in which the Stub reads them.
             */
            @Override
            public void social00000016(int source, String localURI, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(localURI);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000016, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and message, laid out as in social00000015.
             */
            @Override
            public void social00000017(int source, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000017, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and then message after source; neither string is checked or altered on
             * either side of the boundary in this class.
             */
            @Override
            public void social00000018(int source, String postId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000018, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes commentId and then message after source.
             */
            @Override
            public void social00000019(int source, String commentId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(commentId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000019, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes accountName, photoId and message, in that order, after source: three strings
             * the Stub can tell apart only by position.
             */
            @Override
            public void social00000020(int source, String accountName, String photoId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(photoId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000020, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The userIds array follows message and placeId. A null array is written so that the
             * Stub's createStringArray returns null for it.
             */
            @Override
            public void social00000021(int source, String message, String placeId, String[] userIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(message);
                    _data.writeString(placeId);
                    _data.writeStringArray(userIds);
                    mRemote.transact(Stub.TRANSACTION_social00000021, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * isLike is written as 1 or 0, and the Stub reads any non-zero value as true.
             */
            @Override
            public void social00000022(int source, String commentId, boolean isLike) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(commentId);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000022, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes photoId and then isLike as an int.
             */
            @Override
            public void social00000023(int source, String photoId, boolean isLike) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(photoId);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000023, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * idType and the isLike flag are both ints on the wire, written in that order after
             * id.
             */
            @Override
            public void social00000024(int source, String id, int idType, boolean isLike) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(id);
                    _data.writeInt(idType);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000024, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and then isLike as an int.
             */
            @Override
            public void social00000025(int source, String postId, boolean isLike) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000025, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and notificationId.
             */
            @Override
            public void social00000026(int source, String notificationId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(notificationId);
                    mRemote.transact(Stub.TRANSACTION_social00000026, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * longitude is written before latitude, and the range and limit ints follow. Each
             * double takes 8 bytes in the parcel and each int 4, so an order slip would shift
             * every later read.
             */
            @Override
            public void social00000027(int source, String keyword, double longitude, double latitude, int range, int limit) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(keyword);
                    _data.writeDouble(longitude);
                    _data.writeDouble(latitude);
                    _data.writeInt(range);
                    _data.writeInt(limit);
                    mRemote.transact(Stub.TRANSACTION_social00000027, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and a flagged UserListTimeLimitation after source.
             */
            @Override
            public void social00000028(int source, String postId, UserListTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000028, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes photoId and a flagged UserListTimeLimitation after source.
             */
            @Override
            public void social00000029(int source, String photoId, UserListTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(photoId);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000029, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and a flagged CommentTimeLimitation after source.
             */
            @Override
            public void social00000030(int source, String postId, CommentTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000030, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes accountName and photoId, then the flagged CommentTimeLimitation.
             */
            @Override
            public void social00000031(int source, String accountName, String photoId, CommentTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(photoId);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000031, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and photoId.
             */
            @Override
            public void social00000032(int source, String photoId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(photoId);
                    mRemote.transact(Stub.TRANSACTION_social00000032, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes accountName and then userId after source.
             */
            @Override
            public void social00000033(int source, String accountName, String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(userId);
                    mRemote.transact(Stub.TRANSACTION_social00000033, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes accountName and then albumId after source.
             */
            @Override
            public void social00000034(int source, String accountName, String albumId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(albumId);
                    mRemote.transact(Stub.TRANSACTION_social00000034, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes accountName, albumId and the flagged PhotoTimeLimitation after source.
             */
            @Override
            public void social00000035(int source, String accountName, String albumId, PhotoTimeLimitation limitation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(albumId);
                    if (limitation != null) {
                        _data.writeInt(1);
                        limitation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000035, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source, downloadType, id, accountName, idType and albumId. Ints and strings
             * are interleaved in the signature's order, which onTransact mirrors read for read.
             */
            @Override
            public void social00000036(int source, int downloadType, String id, String accountName, int idType, String albumId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(downloadType);
                    _data.writeString(id);
                    _data.writeString(accountName);
                    _data.writeInt(idType);
                    _data.writeString(albumId);
                    mRemote.transact(Stub.TRANSACTION_social00000036, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source.
             */
            @Override
            public void social00000037(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000037, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source, under the code after social00000037.
             */
            @Override
            public void social00000038(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000038, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and the undo flag as 1 or 0.
             */
            @Override
            public void social00000039(int source, String postId, boolean undo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(undo ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000039, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and isMute as 1 or 0.
             */
            @Override
            public void social00000040(int source, String postId, boolean isMute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isMute ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000040, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and then message.
             */
            @Override
            public void social00000041(int source, String postId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000041, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and isRePlurk as 1 or 0.
             */
            @Override
            public void social00000042(int source, String postId, boolean isRePlurk) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isRePlurk ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000042, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes title, message and dataPath after source. dataPath is sent as a string, not
             * as file content.
             */
            @Override
            public void social00000043(int source, String title, String message, String dataPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(title);
                    _data.writeString(message);
                    _data.writeString(dataPath);
                    mRemote.transact(Stub.TRANSACTION_social00000043, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes albumName and then message.
             */
            @Override
            public void social00000044(int source, String albumName, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(albumName);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000044, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source.
             */
            @Override
            public void social00000045(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000045, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes userIds as a string array; null is allowed and arrives as null.
             */
            @Override
            public void social00000046(int source, String[] userIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeStringArray(userIds);
                    mRemote.transact(Stub.TRANSACTION_social00000046, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source.
             */
            @Override
            public void social00000047(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000047, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes shareId, message and visibilityFlag, three strings after source.
             */
            @Override
            public void social00000048(int source, String shareId, String message, String visibilityFlag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(shareId);
                    _data.writeString(message);
                    _data.writeString(visibilityFlag);
                    mRemote.transact(Stub.TRANSACTION_social00000048, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source.
             */
            @Override
            public void social00000049(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000049, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source.
             */
            @Override
            public void social00000050(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000050, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes jobId and isBookmark as 1 or 0.
             */
            @Override
            public void social00000051(int source, String jobId, boolean isBookmark) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(jobId);
                    _data.writeInt(isBookmark ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000051, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and isFollow as 1 or 0.
             */
            @Override
            public void social00000052(int source, String postId, boolean isFollow) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isFollow ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000052, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and postCategoryFlag, both as strings.
             */
            @Override
            public void social00000053(int source, String postId, String postCategoryFlag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(postCategoryFlag);
                    mRemote.transact(Stub.TRANSACTION_social00000053, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes id and idType after source. Unlike social00000024, no boolean follows.
             */
            @Override
            public void social00000054(int source, String id, int idType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(id);
                    _data.writeInt(idType);
                    mRemote.transact(Stub.TRANSACTION_social00000054, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes albumId and then message.
             */
            @Override
            public void social00000055(int source, String albumId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(albumId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000055, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes postId and then message.
             */
            @Override
            public void social00000056(int source, String postId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000056, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes source and userId.
             */
            @Override
            public void social00000057(int source, String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(userId);
                    mRemote.transact(Stub.TRANSACTION_social00000057, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and source.
             */
            @Override
            public void social00000058(int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000058, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * writeStringList sends a count and then each id. A null list is written so that the
             * Stub's createStringArrayList returns null.
             */
            @Override
            public void social00000059(int source, List<String> userIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeStringList(userIds);
                    mRemote.transact(Stub.TRANSACTION_social00000059, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the callback as its binder, or a null binder when callback is null, so that
             * the service can later call back into it. No source int precedes it.
             */
            @Override
            public void social00000060(ISocialNetworkManagerCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_social00000060, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same binder-only request as social00000060, under the next code.
             */
            @Override
            public void social00000061(ISocialNetworkManagerCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_social00000061, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes packageName and a flagged clientVersion. The reply's flag decides whether a
             * Version is built from the reply or null is returned.
             */
            @Override
            public Version social00000062(String packageName, Version clientVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Version _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    if (clientVersion != null) {
                        _data.writeInt(1);
                        clientVersion.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000062, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0 ? Version.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Writes four values: packageName, the two version ints and releaseDate. The int
             * result is read before the reply is recycled.
             */
            @Override
            public int social00000063(String packageName, int majorVersion, int minorVersion, String releaseDate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(majorVersion);
                    _data.writeInt(minorVersion);
                    _data.writeString(releaseDate);
                    mRemote.transact(Stub.TRANSACTION_social00000063, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Writes the same six values as social00000036, then mask; with seven arguments, this
             * is the longest request in the interface.
             */
            @Override
            public void social00000064(int source, int downloadType, String id, String accountName, int idType, String albumId, int mask) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(downloadType);
                    _data.writeString(id);
                    _data.writeString(accountName);
                    _data.writeInt(idType);
                    _data.writeString(albumId);
                    _data.writeInt(mask);
                    mRemote.transact(Stub.TRANSACTION_social00000064, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Code 1, since FIRST_CALL_TRANSACTION is 1; codes count up by position. Inserting a
         * method in the middle shifts every later code, so client and service must be built from
         * the same list.
         */
        static final int TRANSACTION_social00000000 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_social00000001 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_social00000002 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_social00000003 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_social00000004 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_social00000005 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_social00000006 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_social00000007 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_social00000008 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_social00000009 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_social00000010 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_social00000011 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_social00000012 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_social00000013 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_social00000014 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_social00000015 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_social00000016 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_social00000017 = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_social00000018 = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_social00000019 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_social00000020 = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_social00000021 = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_social00000022 = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_social00000023 = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_social00000024 = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_social00000025 = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_social00000026 = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_social00000027 = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_social00000028 = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_social00000029 = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_social00000030 = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_social00000031 = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_social00000032 = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_social00000033 = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_social00000034 = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_social00000035 = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_social00000036 = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_social00000037 = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_social00000038 = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_social00000039 = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_social00000040 = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_social00000041 = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_social00000042 = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_social00000043 = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_social00000044 = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_social00000045 = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_social00000046 = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_social00000047 = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_social00000048 = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_social00000049 = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_social00000050 = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_social00000051 = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_social00000052 = IBinder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_social00000053 = IBinder.FIRST_CALL_TRANSACTION + 53;
        static final int TRANSACTION_social00000054 = IBinder.FIRST_CALL_TRANSACTION + 54;
        static final int TRANSACTION_social00000055 = IBinder.FIRST_CALL_TRANSACTION + 55;
        static final int TRANSACTION_social00000056 = IBinder.FIRST_CALL_TRANSACTION + 56;
        static final int TRANSACTION_social00000057 = IBinder.FIRST_CALL_TRANSACTION + 57;
        static final int TRANSACTION_social00000058 = IBinder.FIRST_CALL_TRANSACTION + 58;
        static final int TRANSACTION_social00000059 = IBinder.FIRST_CALL_TRANSACTION + 59;
        static final int TRANSACTION_social00000060 = IBinder.FIRST_CALL_TRANSACTION + 60;
        static final int TRANSACTION_social00000061 = IBinder.FIRST_CALL_TRANSACTION + 61;
        static final int TRANSACTION_social00000062 = IBinder.FIRST_CALL_TRANSACTION + 62;
        static final int TRANSACTION_social00000063 = IBinder.FIRST_CALL_TRANSACTION + 63;
        /**
         * Code 65, the last one; any code above it reaches the default branch of onTransact.
         */
        static final int TRANSACTION_social00000064 = IBinder.FIRST_CALL_TRANSACTION + 64;
    }
}

/*
 * Carries result callbacks from the service to a client across processes over Binder. A caller
 * holding a binder from another process gets a Proxy from asInterface. Each Proxy method packs the
 * interface token and its arguments into a Parcel and sends them under that method's transaction
 * code. On the receiving side, Stub.onTransact checks the token, unpacks the same fields in the
 * same order and calls the client's implementation. Within one process, asInterface returns the
 * Stub itself and nothing is parcelled. Proxy and Stub must agree on field order and transaction
 * numbers, so both ends must be built from this same interface.
 */
package com.teltario.socialnetwork.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.parcelable.ParcelableSocialNetworkMessage;

import java.util.List;

/**
 * Binder callback through which the service reports results to a registered client, in plain
 * Java: one transaction code per method, numbered in method order from FIRST_CALL_TRANSACTION.
 */
public interface ISocialNetworkManagerCallback extends IInterface {

    /**
     * Goes on the wire as int, string, int. The 00000001 and 00000002 callbacks share this exact
     * layout and differ only by transaction code.
     */
    void onSocialCB00000001(int source, String accountName, int stateCode) throws RemoteException;

    void onSocialCB00000002(int source, String accountName, int stateCode) throws RemoteException;

    /**
     * updateResponse may be null. It travels as a 0 or 1 presence flag, and its contents follow
     * only when the flag is 1.
     */
    void onSocialCB00000003(int source, int updateListenerType, int stateCode, UpdateResponse updateResponse) throws RemoteException;

    /**
     * postId is a plain string and may be null. postResponse uses the same presence flag as
     * updateResponse in the 00000003 callback.
     */
    void onSocialCB00000004(int source, int postListenerType, String postId, int stateCode, PostResponse postResponse) throws RemoteException;

    /**
     * tfValue has no boolean slot on the wire, so it goes as the int 1 or 0.
     */
    void onSocialCB00000005(int source, int idType, String id, int likeListenerType, int stateCode, boolean tfValue) throws RemoteException;

    /**
     * The coordinates go as doubles. The location list goes as a typed list, so each element is
     * written by its own writeToParcel.
     */
    void onSocialCB00000006(int source, int stateCode, double sourceLatitude, double sourceLongitude, List<SocialNetworkLocation> locationList) throws RemoteException;

    /**
     * jobList follows stateCode here, the reverse of the 00000010 callback.
     */
    void onSocialCB00000007(int source, int stateCode, List<SocialNetworkJob> jobList) throws RemoteException;

    void onSocialCB00000008(int source, int stateCode, String id) throws RemoteException;

    void onSocialCB00000009(int source, int commentAddListenerType, int stateCode) throws RemoteException;

    /**
     * Unlike the 00000007 callback, the list comes before stateCode here, so the Stub must read it
     * in that position.
     */
    void onSocialCB00000010(int source, int updateListenerType, List<ParcelableSocialNetworkMessage> messageList, int stateCode) throws RemoteException;

    /**
     * This is the only callback without a source argument; its boolean goes first, as an int.
     */
    void onSocialCB00000011(boolean isSuccess, int imageType, String url) throws RemoteException;

    /**
     * The service side: onTransact reads the arguments in the order the Proxy writes them, calls
     * the method and writes the reply.
     */
    abstract class Stub extends Binder implements ISocialNetworkManagerCallback {
        /**
         * The Proxy writes this first into every outgoing Parcel, and onTransact checks it with
         * enforceInterface, so both sides must use this exact string.
         */
        public static final String DESCRIPTOR = "com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR. That lets queryLocalInterface find it, so
            // asInterface returns it directly within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a Proxy that sends each
         * call as a transaction.
         */
        public static ISocialNetworkManagerCallback asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface gives the object registered in this process, or null when the
            // binder belongs to another process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISocialNetworkManagerCallback) {
                return (ISocialNetworkManagerCallback) iin;
            }
            // A new Proxy is made on each call. It holds only the binder, so separate Proxies for
            // one binder behave the same.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Within its own process the Stub is its own binder.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and carries no interface token, so it
            // is answered before any enforceInterface check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSocialCB00000001: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so a call meant for another interface never reaches the
                    // method.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order exactly because a Parcel has no
                    // field names; here the order is int, string, int.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    onSocialCB00000001(_arg0, _arg1, _arg2);
                    // Writing "no exception" lets the Proxy's readException return normally. This
                    // line is reached only after the callback returns.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000002: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    onSocialCB00000002(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000003: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // A flag of 0 means the caller passed null and no object data follows.
                    // Otherwise the CREATOR reads the object from the bytes that follow.
                    UpdateResponse _arg3 = data.readInt() != 0 ? UpdateResponse.CREATOR.createFromParcel(data) : null;
                    onSocialCB00000003(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000004: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    // Uses the same 0 or 1 presence flag as UpdateResponse above, read after
                    // stateCode.
                    PostResponse _arg4 = data.readInt() != 0 ? PostResponse.CREATOR.createFromParcel(data) : null;
                    onSocialCB00000004(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000005: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    // Any non-zero int reads as true; the Proxy only ever writes 1 or 0.
                    boolean _arg5 = data.readInt() != 0;
                    onSocialCB00000005(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000006: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    double _arg2 = data.readDouble();
                    double _arg3 = data.readDouble();
                    // createTypedArrayList returns null when the sender wrote a null list, so the
                    // callback can receive null as well as an empty list.
                    List<SocialNetworkLocation> _arg4 = data.createTypedArrayList(SocialNetworkLocation.CREATOR);
                    onSocialCB00000006(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000007: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // This is the third field, after the two ints, and it is null when the Proxy
                    // was given a null list.
                    List<SocialNetworkJob> _arg2 = data.createTypedArrayList(SocialNetworkJob.CREATOR);
                    onSocialCB00000007(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000008: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // The id is read last, after stateCode, matching the Proxy's write order.
                    String _arg2 = data.readString();
                    onSocialCB00000008(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000009: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    onSocialCB00000009(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000010: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // Read before stateCode, matching the order in which the Proxy writes this
                    // call.
                    List<ParcelableSocialNetworkMessage> _arg2 = data.createTypedArrayList(ParcelableSocialNetworkMessage.CREATOR);
                    int _arg3 = data.readInt();
                    onSocialCB00000010(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000011: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean comes first because this callback has no source argument.
                    boolean _arg0 = data.readInt() != 0;
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    onSocialCB00000011(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calling side of a callback into another process. It keeps no state beyond the remote
         * binder.
         */
        private static class Proxy implements ISocialNetworkManagerCallback {
            private final IBinder mRemote;

            /**
             * The binder is kept as given; asInterface never passes null here because it returns
             * early on null.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this Proxy, so passing it on hands over the real
                // connection.
                return mRemote;
            }

            /**
             * This method is not declared by the interface. It returns the same descriptor the
             * Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSocialCB00000001(int source, String accountName, int stateCode) throws RemoteException {
                // Both Parcels come from the shared pool and are returned to it in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come before the arguments because enforceInterface reads it
                    // before any of them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeInt(stateCode);
                    // Flag 0 makes this a two-way call: the thread blocks until the receiving
                    // onTransact has run and filled _reply.
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000001, _data, _reply, 0);
                    // Rethrows any exception the receiving side wrote into the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000002(int source, String accountName, int stateCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeInt(stateCode);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000002, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000003(int source, int updateListenerType, int stateCode, UpdateResponse updateResponse) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(updateListenerType);
                    _data.writeInt(stateCode);
                    // The 1 or 0 flag lets the Stub tell null apart from an object, because the
                    // object's own fields carry no such marker.
                    if (updateResponse != null) {
                        _data.writeInt(1);
                        updateResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000003, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000004(int source, int postListenerType, String postId, int stateCode, PostResponse postResponse) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(postListenerType);
                    _data.writeString(postId);
                    _data.writeInt(stateCode);
                    if (postResponse != null) {
                        _data.writeInt(1);
                        // Same presence-flag scheme as in the 00000003 callback.
                        postResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000004, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000005(int source, int idType, String id, int likeListenerType, int stateCode, boolean tfValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(idType);
                    _data.writeString(id);
                    _data.writeInt(likeListenerType);
                    _data.writeInt(stateCode);
                    // Written as an int because the Stub reads it back with readInt() != 0.
                    _data.writeInt(tfValue ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000005, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000006(int source, int stateCode, double sourceLatitude, double sourceLongitude, List<SocialNetworkLocation> locationList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(stateCode);
                    _data.writeDouble(sourceLatitude);
                    _data.writeDouble(sourceLongitude);
                    // A null list is written as a length of -1, so it arrives as null, while an
                    // empty list arrives empty.
                    _data.writeTypedList(locationList);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000006, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000007(int source, int stateCode, List<SocialNetworkJob> jobList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(stateCode);
                    // The list is written after stateCode here, so the Stub reads it third.
                    _data.writeTypedList(jobList);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000007, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000008(int source, int stateCode, String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(stateCode);
                    // id is written after stateCode, unlike the 00000005 callback, where the id
                    // comes before the listener type and state code.
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000008, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000009(int source, int commentAddListenerType, int stateCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(commentAddListenerType);
                    _data.writeInt(stateCode);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000009, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000010(int source, int updateListenerType, List<ParcelableSocialNetworkMessage> messageList, int stateCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(updateListenerType);
                    // The list sits between updateListenerType and stateCode. Moving either write
                    // without the matching read in onTransact would shift every later field.
                    _data.writeTypedList(messageList);
                    _data.writeInt(stateCode);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000010, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000011(boolean isSuccess, int imageType, String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This call has no source, so the boolean is the first field after the token.
                    _data.writeInt(isSuccess ? 1 : 0);
                    _data.writeInt(imageType);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000011, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes follow the order of the methods, starting at FIRST_CALL_TRANSACTION, which is 1,
         * so the 00000005 callback is code 5. Inserting or reordering a method shifts every later
         * code, and a Proxy and Stub built from different orders would call the wrong method.
         */
        static final int TRANSACTION_onSocialCB00000001 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onSocialCB00000002 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onSocialCB00000003 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSocialCB00000004 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onSocialCB00000005 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onSocialCB00000006 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onSocialCB00000007 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onSocialCB00000008 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onSocialCB00000009 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onSocialCB00000010 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onSocialCB00000011 = IBinder.FIRST_CALL_TRANSACTION + 10;
    }
}

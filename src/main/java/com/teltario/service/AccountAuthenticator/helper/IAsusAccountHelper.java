/*
 * Defines the Binder protocol between the token helper service and its clients. A client wraps the
 * service's binder with asInterface and calls the Proxy, which writes the interface token and
 * arguments into a Parcel and transacts with the method's code. The service's Stub checks the
 * token, reads the arguments in the same order, calls its own implementation and writes the reply.
 * isLogin and getAvailableCloud return their results through the reply. The token methods return
 * nothing and instead pass an IAsusAccountCallback, whose binder travels in the Parcel for the
 * service to call.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the token helper service, in plain Java: one transaction code per method,
 * numbered in method order from FIRST_CALL_TRANSACTION. Clients bind it by the action that is this
 * interface's full name.
 */
public interface IAsusAccountHelper extends IInterface {

    /**
     * Returns a boolean sent as an int in the reply: 1 for true, 0 for false.
     */
    boolean isLogin(String accountType) throws RemoteException;

    /**
     * The call itself returns no value, so a result can come back to the caller only through
     * callback; the call returns once the service's login returns.
     */
    void login(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException;

    void getAuthToken(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException;

    /**
     * Same as getAuthToken with the account name added first; both sides put the name before the
     * type.
     */
    void getAuthTokenByName(String accountName, String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException;

    /**
     * The service gets a new Proxy from asInterface on every call, not the object it got earlier,
     * so matching callbacks has to compare asBinder() results.
     */
    void removeCallback(IAsusAccountCallback callback) throws RemoteException;

    /**
     * Takes no callback, so the caller learns only whether the call itself threw.
     */
    void invalidateAuthToken(String accountType, String tokenType) throws RemoteException;

    /**
     * Carries the same arguments as getAuthToken under its own code, so the service can tell a
     * refresh from a plain request.
     */
    void refreshAuthToken(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException;

    void refreshAuthTokenByName(String accountName, String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException;

    /**
     * A null list from the service arrives as null, and an empty one as an empty list.
     */
    List<String> getAvailableCloud() throws RemoteException;

    /**
     * The service side: onTransact reads the arguments in the order the Proxy writes them, calls
     * the method and writes the reply.
     */
    abstract class Stub extends Binder implements IAsusAccountHelper {
        /**
         * Written first by the Proxy in every call; enforceInterface throws SecurityException when
         * the string the other process sent differs.
         */
        public static final String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a Proxy that sends each
         * call as a transaction.
         */
        public static IAsusAccountHelper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls run directly on the
            // caller's thread with no Parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAsusAccountHelper) {
                return (IAsusAccountHelper) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query for this binder.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_isLogin: {
                    // Each case first checks the interface token, then reads arguments in exactly
                    // the order the matching Proxy method writes them; reading in another order
                    // would give one argument's value to another.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = isLogin(_arg0);
                    reply.writeNoException();
                    // The exception status goes before the result, because the Proxy calls
                    // readException before readInt.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // A null binder gives a null callback, since asInterface returns null for
                    // null; a binder from this process gives the local object, and any other gives
                    // a Proxy.
                    IAsusAccountCallback _arg2 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
                    login(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    IAsusAccountCallback _arg2 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
                    getAuthToken(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAuthTokenByName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Three strings are read before the binder, matching the Proxy's name, type
                    // and token-type order.
                    IAsusAccountCallback _arg3 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
                    getAuthTokenByName(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IAsusAccountCallback _arg0 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
                    removeCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invalidateAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    invalidateAuthToken(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    IAsusAccountCallback _arg2 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
                    refreshAuthToken(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshAuthTokenByName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    IAsusAccountCallback _arg3 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
                    refreshAuthTokenByName(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAvailableCloud: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getAvailableCloud();
                    reply.writeNoException();
                    // writeStringList accepts null, and createStringArrayList on the other side
                    // then returns null.
                    reply.writeStringList(_result);
                    return true;
                }
                default:
                    // Unknown codes go to Binder, which handles the framework's own codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation; every method writes the token and arguments, transacts,
         * calls readException, then reads any result.
         */
        private static class Proxy implements IAsusAccountHelper {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; returns the same descriptor the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isLogin(String accountType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    // A synchronous call (flags 0): it blocks until the service's isLogin returns.
                    mRemote.transact(Stub.TRANSACTION_isLogin, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException, before
                    // any result is read.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(tokenType);
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAuthToken(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(tokenType);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getAuthToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAuthTokenByName(String accountName, String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes name, type, token type and callback, the order the Stub reads for
                    // getAuthTokenByName.
                    _data.writeString(accountName);
                    _data.writeString(accountType);
                    _data.writeString(tokenType);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getAuthTokenByName, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeCallback(IAsusAccountCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invalidateAuthToken(String accountType, String tokenType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(tokenType);
                    // There is no callback here; the reply carries only the exception status.
                    mRemote.transact(Stub.TRANSACTION_invalidateAuthToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshAuthToken(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(tokenType);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_refreshAuthToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshAuthTokenByName(String accountName, String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountName);
                    _data.writeString(accountType);
                    _data.writeString(tokenType);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_refreshAuthTokenByName, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getAvailableCloud() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAvailableCloud, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList reads what writeStringList wrote, null included.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION, and both processes must use the
         * same numbering; inserting or reordering a method shifts every code after it and makes a
         * peer built with the old numbering call the wrong method.
         */
        static final int TRANSACTION_isLogin = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAuthToken = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAuthTokenByName = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removeCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_invalidateAuthToken = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_refreshAuthToken = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_refreshAuthTokenByName = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getAvailableCloud = IBinder.FIRST_CALL_TRANSACTION + 8;
    }
}

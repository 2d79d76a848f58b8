/*
 * Defines a one-method Binder interface for delivering a token result map across processes. The
 * client implements Stub and passes it as a binder. The service side turns that binder into a
 * Proxy through asInterface and calls onTokenResult. The Proxy writes the call into a Parcel, and
 * the client's Stub reads it back in onTransact. Both ends must agree on DESCRIPTOR and the
 * transaction code.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder callback through which the token helper service hands one result to a client, in plain
 * Java: one transaction code per method, numbered in method order from FIRST_CALL_TRANSACTION.
 */
public interface IAsusAccountCallback extends IInterface {

    /**
     * A raw Map because Parcel.writeMap and readHashMap work on untyped maps; its keys and values
     * must be types a Parcel can write.
     */
    @SuppressWarnings("rawtypes")
    void onTokenResult(Map data) throws RemoteException;

    /**
     * The client side: onTransact reads the map that the Proxy writes and calls onTokenResult.
     */
    abstract class Stub extends Binder implements IAsusAccountCallback {
        /**
         * Written at the start of each call and checked by enforceInterface, which throws
         * SecurityException when the two ends use different strings.
         */
        public static final String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a Proxy that sends each
         * call as a transaction.
         */
        public static IAsusAccountCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAsusAccountCallback) {
                return (IAsusAccountCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onTokenResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the map in the format writeMap wrote, using this class's loader for
                    // any value classes.
                    Map _arg0 = data.readHashMap(getClass().getClassLoader());
                    onTokenResult(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAsusAccountCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            @SuppressWarnings("rawtypes")
            public void onTokenResult(Map data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(data);
                    // Flags 0 make the call synchronous: the caller blocks until the client's
                    // onTokenResult returns, and readException then rethrows any exception the
                    // other side reported.
                    mRemote.transact(Stub.TRANSACTION_onTokenResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a pool and go back in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Code of the only method; the Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_onTokenResult = IBinder.FIRST_CALL_TRANSACTION + 0;
    }
}

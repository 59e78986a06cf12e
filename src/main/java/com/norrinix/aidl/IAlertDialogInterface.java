/*
 * Defines a Binder contract for a dialog: three text getters and an OK-click callback. The
 * implementing side extends Stub, whose onTransact matches each incoming code, checks the
 * interface token, calls the method and writes a reply. Callers obtain an object from
 * Stub.asInterface, which is the implementation itself inside one process and a Proxy otherwise.
 * Each Proxy method writes the token, makes a blocking transact with the matching code, rethrows
 * any remote exception, then reads the result. The write order on one side must therefore match
 * the read order on the other.
 */
package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAlertDialogInterface extends IInterface {

    String getMessage() throws RemoteException;

    String getCancelBtnText() throws RemoteException;

    String getOkBtnText() throws RemoteException;

    void onClickOk() throws RemoteException;

    public static abstract class Stub extends Binder implements IAlertDialogInterface {
        private static final String DESCRIPTOR = "com.norrinix.aidl.IAlertDialogInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface find this object, which is how
            // asInterface skips the proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norrinix.aidl.IAlertDialogInterface
         * interface, generating a proxy if needed.
         */
        public static IAlertDialogInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is a local Binder attached under this descriptor; a binder
            // from another process yields null, which leads to a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAlertDialogInterface))) {
                return ((IAlertDialogInterface) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, with no token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getMessage: {
                    // Throws SecurityException when the token that Proxy wrote with
                    // writeInterfaceToken names a different interface.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getMessage();
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCancelBtnText: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCancelBtnText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getOkBtnText: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getOkBtnText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_onClickOk: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onClickOk();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a position; for example, getOkBtnText is offset
         * 2. Stub and Proxy must use the same value for every method.
         */
        static final int TRANSACTION_getMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getCancelBtnText = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getOkBtnText = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onClickOk = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * A proxy that can interact with a remote implementation.
         */
        private static class Proxy implements IAlertDialogInterface {

            /**
             * Construct a proxy around a remote object.
             */
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the underlying remote binder, not this proxy.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getMessage() throws RemoteException {
                // Parcels come from a pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call wait for the reply; transact throws RemoteException if
                    // the remote process has died.
                    mRemote.transact(Stub.TRANSACTION_getMessage, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote getMessage reported in
                    // the reply header.
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCancelBtnText() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCancelBtnText, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getOkBtnText() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getOkBtnText, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onClickOk() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No result is read, but readException still surfaces any exception thrown by
                    // the remote onClickOk.
                    mRemote.transact(Stub.TRANSACTION_onClickOk, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The binder of the remote Stub that every proxy call transacts on.
             */
            private android.os.IBinder mRemote;
        }
    }
}

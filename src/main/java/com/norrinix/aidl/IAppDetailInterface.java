/*
 * Defines the Binder contract through which one process drives ad actions, recommendation loading
 * and download-listener registration in another, keyed by ad id. Stub is the receiving half:
 * onTransact reads arguments in the exact order the matching Proxy method wrote them, calls the
 * implementation and writes an empty reply, since every method returns void. Proxy is the sending
 * half, returned by asInterface only when the binder is not a local object carrying this
 * descriptor. An optional RemoteViews travels behind a presence flag. Callbacks and listeners
 * travel as binders, so the receiver can call back into the sender's process.
 */
package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

public interface IAppDetailInterface extends IInterface {
    /**
     * The ad id is sent as a Parcel string, which can also carry null.
     */
    void removeAdInfoFromCache(String adId) throws RemoteException;

    void removeLoaderAdInfo(String adId) throws RemoteException;

    void clearAdInfoView(String adId) throws RemoteException;

    void requestDownloadApp(String adId) throws RemoteException;

    void requestPause(String adId) throws RemoteException;

    /**
     * remoteViews may be null; it is then sent as a 0 flag with no body.
     */
    void onAdShow(String adId, RemoteViews remoteViews) throws RemoteException;

    /**
     * The four ints are sent after remoteViews in parameter order, and Stub reads them back in
     * that same order.
     */
    void onAdClicked(String adId, RemoteViews remoteViews, int location, int x, int y, int actionArea) throws RemoteException;

    void onComponentClicked(String adId, RemoteViews remoteViews, int location, int x, int y, int actionArea) throws RemoteException;

    /**
     * The callback crosses as a binder, and a null callback arrives as null on the other side;
     * results come only through it, never in the reply.
     */
    void loadRecommendApps(String pkgName, String content, ILoadAppCallback callback) throws RemoteException;

    /**
     * The listener crosses as a binder, so calls the receiving process makes on it reach the
     * registering process.
     */
    void addDownloadAppListener(String adId, IDownloadAppListener downloadAppListener) throws RemoteException;

    void removeDownloadAppListener(String adId) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppDetailInterface {
        private static final String DESCRIPTOR = "com.norrinix.aidl.IAppDetailInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object directly within its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norrinix.aidl.IAppDetailInterface
         * interface, generating a proxy if needed.
         */
        public static IAppDetailInterface asInterface(IBinder obj) {
            // A null binder gives a null interface, not a proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same process: the implementation is returned as is, so calls skip parceling
            // entirely.
            if (((iin != null) && (iin instanceof IAppDetailInterface))) {
                return ((IAppDetailInterface) iin);
            }
            // Any other binder, typically one from another process, is wrapped so that each call
            // becomes a transact.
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
                case TRANSACTION_removeAdInfoFromCache: {
                    // Throws SecurityException when the leading token does not match DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Reads the single ad id string that Proxy wrote right after the token.
                    _arg0 = data.readString();
                    this.removeAdInfoFromCache(_arg0);
                    // Void methods reply only with the no-exception header, which the proxy's
                    // readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeLoaderAdInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.removeLoaderAdInfo(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearAdInfoView: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.clearAdInfoView(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestDownloadApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.requestDownloadApp(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestPause: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.requestPause(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAdShow: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    RemoteViews _arg1;
                    // A nonzero flag means a RemoteViews body follows. For example, a proxy given
                    // null writes 0, so no body is read here and the implementation receives null.
                    if ((0 != data.readInt())) {
                        _arg1 = RemoteViews.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onAdShow(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAdClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    RemoteViews _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = RemoteViews.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // The four ints follow the optional RemoteViews body; reading them before that
                    // body would mix view bytes into location, x, y and actionArea.
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    int _arg5;
                    _arg5 = data.readInt();
                    this.onAdClicked(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComponentClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Same layout as onAdClicked: ad id, RemoteViews flag and body, then four
                    // ints; only the transaction code differs.
                    _arg0 = data.readString();
                    RemoteViews _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = RemoteViews.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    int _arg5;
                    _arg5 = data.readInt();
                    this.onComponentClicked(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadRecommendApps: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    // The second string is content, read after pkgName because the proxy writes
                    // them in that order.
                    _arg1 = data.readString();
                    ILoadAppCallback _arg2;
                    // readStrongBinder returns the caller's callback binder. asInterface wraps it
                    // as a proxy, returns it directly if it lives in this process, or gives null
                    // for a null binder.
                    _arg2 = ILoadAppCallback.Stub.asInterface(data.readStrongBinder());
                    this.loadRecommendApps(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addDownloadAppListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    IDownloadAppListener _arg1;
                    // As with the callback above, the listener is rebuilt from the binder the
                    // proxy wrote, so it may be null.
                    _arg1 = IDownloadAppListener.Stub.asInterface(data.readStrongBinder());
                    this.addDownloadAppListener(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeDownloadAppListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Only the ad id is sent; no listener binder travels with a removal.
                    _arg0 = data.readString();
                    this.removeDownloadAppListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * There are eleven codes, offsets 0 to 10 from FIRST_CALL_TRANSACTION in declaration
         * order; for example, onAdShow is offset 5. Inserting a method in the middle shifts every
         * later code, so both processes must use the same numbering.
         */
        static final int TRANSACTION_removeAdInfoFromCache = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_removeLoaderAdInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_clearAdInfoView = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_requestDownloadApp = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_requestPause = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onAdShow = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onAdClicked = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onComponentClicked = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_loadRecommendApps = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_addDownloadAppListener = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_removeDownloadAppListener = (IBinder.FIRST_CALL_TRANSACTION + 10);

        /**
         * A proxy that can interact with a remote implementation.
         */
        private static class Proxy implements IAppDetailInterface {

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
            public void removeAdInfoFromCache(String adId) throws RemoteException {
                // Parcels come from a pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // Flag 0 blocks until the remote side has run removeAdInfoFromCache and
                    // replied; transact throws RemoteException if that process has died.
                    mRemote.transact(Stub.TRANSACTION_removeAdInfoFromCache, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote implementation reported
                    // in the reply header.
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeLoaderAdInfo(String adId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single ad id is the only argument, matching the one readString in Stub.
                    _data.writeString(adId);
                    mRemote.transact(Stub.TRANSACTION_removeLoaderAdInfo, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearAdInfoView(String adId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // clearAdInfoView uses offset 2, the value the Stub switch matches on the
                    // other side.
                    mRemote.transact(Stub.TRANSACTION_clearAdInfoView, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestDownloadApp(String adId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // Like every method here, this call waits for the remote requestDownloadApp to
                    // return before continuing.
                    mRemote.transact(Stub.TRANSACTION_requestDownloadApp, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestPause(String adId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // A remote failure comes back through _reply and is rethrown by readException
                    // below.
                    mRemote.transact(Stub.TRANSACTION_requestPause, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAdShow(String adId, RemoteViews remoteViews) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // Writes 1 followed by the view, or only 0 for null; Stub reads this flag to
                    // decide whether to unparcel a RemoteViews.
                    if ((remoteViews != null)) {
                        _data.writeInt(1);
                        remoteViews.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onAdShow, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAdClicked(String adId, RemoteViews remoteViews, int location, int x, int y, int actionArea) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    if ((remoteViews != null)) {
                        _data.writeInt(1);
                        remoteViews.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written after the RemoteViews body to match Stub's read order. For example,
                    // location 2, x 100, y 40 and actionArea 1 arrive as the same four values only
                    // if both sides keep this order.
                    _data.writeInt(location);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(actionArea);
                    mRemote.transact(Stub.TRANSACTION_onAdClicked, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onComponentClicked(String adId, RemoteViews remoteViews, int location, int x, int y, int actionArea) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    if ((remoteViews != null)) {
                        _data.writeInt(1);
                        remoteViews.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same order as onAdClicked: location, x, y, then actionArea.
                    _data.writeInt(location);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(actionArea);
                    mRemote.transact(Stub.TRANSACTION_onComponentClicked, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void loadRecommendApps(String pkgName, String content, ILoadAppCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeString(content);
                    // Sends the callback's binder, or a null binder when callback is null; the
                    // receiver rebuilds an ILoadAppCallback from it.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_loadRecommendApps, _data, _reply, 0);
                    // The reply holds no result; anything the receiver reports comes back only
                    // through the callback binder.
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addDownloadAppListener(String adId, IDownloadAppListener downloadAppListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // Sends the listener's binder, or null, for the receiver to rebuild with
                    // IDownloadAppListener.Stub.asInterface.
                    _data.writeStrongBinder((((downloadAppListener != null)) ? (downloadAppListener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_addDownloadAppListener, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeDownloadAppListener(String adId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(adId);
                    // Sends only the ad id; the token and the id are the whole payload.
                    mRemote.transact(Stub.TRANSACTION_removeDownloadAppListener, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    // Both parcels go back to the pool on every path, normal or exceptional.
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

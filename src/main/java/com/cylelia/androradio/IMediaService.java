/*
 * Carries the media service's calls across processes. A client wraps the service's binder with
 * Stub.asInterface, and the Proxy it gets back packs each call's arguments into a Parcel with a
 * transaction code. The service's Stub subclass unpacks them in onTransact and runs its own
 * method. Both sides must agree on the descriptor token, the codes and the order in which each
 * argument is written and read. Callbacks travel as binders and are turned back into
 * IMediaServiceCallback objects on the receiving side, while a caller in the same process skips
 * the Parcels and calls the service object directly.
 */
package com.cylelia.androradio;

/**
 * The media service's binder interface; clients bind with an Intent whose action is this class's
 * name. Unlike the callback interface, every call waits for the service's reply.
 */
public interface IMediaService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.cylelia.androradio.IMediaService
    {
        /**
         * Written first into every request and checked by enforceInterface, so a Parcel meant for
         * another interface is refused; it is also the key under which attachInterface registers
         * the local object.
         */
        private static final java.lang.String DESCRIPTOR = "com.cylelia.androradio.IMediaService";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.cylelia.androradio.IMediaService interface,
         * generating a proxy if needed.
         */
        public static com.cylelia.androradio.IMediaService asInterface(android.os.IBinder obj)
        {
            // A null binder, for example when the service is not connected, gives a null interface
            // rather than a Proxy over nothing.
            if ((obj == null)) {
                return null;
            }
            // Returns the object registered by the constructor only when the binder lives in this
            // process; for a remote binder it is null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cylelia.androradio.IMediaService))) {
                return ((com.cylelia.androradio.IMediaService)iin);
            }
            // Remote case: every method of the returned Proxy becomes a blocking transact on obj.
            return new com.cylelia.androradio.IMediaService.Stub.Proxy(obj);
        }
        @Override
        public android.os.IBinder asBinder()
        {
            // The Stub is itself the binder handed out to clients.
            return this;
        }
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Each code dispatches to the matching method after checking the token; the reply
            // always starts with writeNoException so the Proxy's readException finds no error
            // before it reads any result.
            switch (code)
            {
                // Answers the system's request for the interface name without a token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_play:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // The three strings are read in the order name, url, imgPath, the same order
                    // the Proxy writes them; reordering either side alone would hand the url over
                    // as the name.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.play(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPlaying:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false; the Proxy turns any
                    // non-zero value back into true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_snooze:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.snooze();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closingUI:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.closingUI();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.cylelia.androradio.IMediaServiceCallback _arg0;
                    // The caller's callback binder comes back as a proxy, or as the local callback
                    // object when both share a process; a null binder gives a null callback.
                    _arg0 = com.cylelia.androradio.IMediaServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.cylelia.androradio.IMediaServiceCallback _arg0;
                    _arg0 = com.cylelia.androradio.IMediaServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTimer:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    // Reads the long written by Proxy.setTimer, passed on unchanged.
                    _arg0 = data.readLong();
                    this.setTimer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRadioName:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getRadioName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Unknown codes go to Binder, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.cylelia.androradio.IMediaService
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override
            public void play(java.lang.String name, java.lang.String url, java.lang.String imgPath) throws android.os.RemoteException
            {
                // Each call takes two pooled Parcels and gives both back in finally, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must come first because the Stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(url);
                    _data.writeString(imgPath);
                    // Flag 0 makes this a two-way call: the thread waits until the service's play
                    // has returned.
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply in place
                    // of writeNoException.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void stop() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public boolean isPlaying() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, since the result follows the no-exception
                    // marker in the reply.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override
            public void snooze() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_snooze, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void closingUI() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_closingUI, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void registerCallback(com.cylelia.androradio.IMediaServiceCallback cb) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or null for a null callback; unregisterCallback
                    // sends the same binder for the same callback, which is what the service side
                    // receives.
                    _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void unregisterCallback(com.cylelia.androradio.IMediaServiceCallback cb) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void setTimer(long value) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The value is sent as a long, unchanged.
                    _data.writeLong(value);
                    mRemote.transact(Stub.TRANSACTION_setTimer, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public java.lang.String getRadioName() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRadioName, _data, _reply, 0);
                    _reply.readException();
                    // Can be null when the service's getRadioName returned null, since writeString
                    // and readString carry null.
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow the method order; Proxy and Stub must
         * share these values, so inserting a method in the middle renumbers every later call.
         */
        static final int TRANSACTION_play = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isPlaying = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_snooze = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_closingUI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setTimer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getRadioName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    }
    /**
     * name, url and imgPath are passed on as they are, nulls included.
     */
    public void play(java.lang.String name, java.lang.String url, java.lang.String imgPath) throws android.os.RemoteException;
    public void stop() throws android.os.RemoteException;
    public boolean isPlaying() throws android.os.RemoteException;
    public void snooze() throws android.os.RemoteException;
    public void closingUI() throws android.os.RemoteException;
    public void registerCallback(com.cylelia.androradio.IMediaServiceCallback cb) throws android.os.RemoteException;
    public void unregisterCallback(com.cylelia.androradio.IMediaServiceCallback cb) throws android.os.RemoteException;
    public void setTimer(long value) throws android.os.RemoteException;
    public java.lang.String getRadioName() throws android.os.RemoteException;
}

/*
 * Defines the binder interface through which the media service pushes play-state ints and timer
 * longs to the UI. Stub is the receiving side: onTransact checks the interface token, reads the
 * argument and dispatches by transaction code to playStatus or timerStatus. Proxy is the sending
 * side: it writes the token and argument into a Parcel and sends a one-way transaction to the
 * remote binder. asInterface chooses between them, returning the local object within the same
 * process and a new Proxy otherwise.
 */
package com.cylelia.androradio;

public interface IMediaServiceCallback extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.cylelia.androradio.IMediaServiceCallback
    {
        /**
         * The Proxy writes this token and onTransact enforces it, so both sides must use the same
         * string or the call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.cylelia.androradio.IMediaServiceCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.cylelia.androradio.IMediaServiceCallback interface,
         * generating a proxy if needed.
         */
        public static com.cylelia.androradio.IMediaServiceCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached Stub only when the binder lives in this
            // process, so local calls skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cylelia.androradio.IMediaServiceCallback))) {
                return ((com.cylelia.androradio.IMediaServiceCallback)iin);
            }
            return new com.cylelia.androradio.IMediaServiceCallback.Stub.Proxy(obj);
        }
        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // INTERFACE_TRANSACTION answers a framework query for the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_playStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Reads must mirror the Proxy's writes: one int for playStatus and one long
                    // for timerStatus, each after the token.
                    _arg0 = data.readInt();
                    this.playStatus(_arg0);
                    // No reply is written, which matches the one-way send.
                    return true;
                }
                case TRANSACTION_timerStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.timerStatus(_arg0);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.cylelia.androradio.IMediaServiceCallback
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
            public void playStatus(int value) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    // FLAG_ONEWAY with a null reply means the caller returns without waiting for
                    // the receiver to run the method.
                    mRemote.transact(Stub.TRANSACTION_playStatus, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
            @Override
            public void timerStatus(long value) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(value);
                    mRemote.transact(Stub.TRANSACTION_timerStatus, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; the sending and receiving sides must
         * agree on this numbering.
         */
        static final int TRANSACTION_playStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_timerStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
    public void playStatus(int value) throws android.os.RemoteException;
    public void timerStatus(long value) throws android.os.RemoteException;
}

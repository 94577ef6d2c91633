/*
 * Defines a Binder interface of seven calls, with a Stub that unpacks them on the service side and
 * a Proxy that packs them on the caller side. For each call the Proxy writes the interface token
 * and arguments in a fixed order, sends a synchronous transaction with the call's code, then reads
 * an exception marker and the result. onTransact reads the same values in the same order, calls
 * the implementation and writes the reply. Changing an argument's order or type means changing
 * both sides, and both processes must agree on the codes.
 */
package com.pelsavio.trendvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVpnService extends IInterface {
    /**
     * Base for the service side: an implementation extends it, supplies the seven methods and is
     * handed out as the IBinder, and onTransact turns incoming codes into calls on those methods.
     */
    abstract class Stub extends Binder implements IVpnService {

        /**
         * One code per call, counting up from FIRST_CALL_TRANSACTION; Proxy sends and onTransact
         * switches on these same constants, so both sides must hold identical values.
         */
        static final int TRANSACTION_getLogLevel = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBlockServerIp = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_checkDNSQuery = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_clientHelloParsed = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_checkConnection = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_checkHttpRequest = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_checkHttpResponse = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Written as the token by every Proxy call and checked by enforceInterface; it also keys
         * attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.pelsavio.trendvpn.IVpnService";

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface in the same process finds
         * it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is local and
         * implements IVpnService so calls skip Parcels entirely, and otherwise a Proxy that sends
         * each call through transact.
         */
        public static IVpnService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVpnService) {
                return (IVpnService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for each code it handles; each case checks the token, reads the arguments,
         * calls the method and writes writeNoException before any result, the marker that Proxy's
         * readException consumes.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the descriptor query without reading data or checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getLogLevel:
                {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so such a call never reaches getLogLevel.
                    data.enforceInterface(DESCRIPTOR);
                    int value = getLogLevel();
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_getBlockServerIp:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String value = getBlockServerIp();
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                }
                case TRANSACTION_checkDNSQuery:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the int and the string are read
                    // in the order Proxy.checkDNSQuery wrote them.
                    boolean value = checkDNSQuery(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(value ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clientHelloParsed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // A void call still gets a reply carrying the exception marker, because the
                    // Proxy waits for it and reads it.
                    clientHelloParsed(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkConnection:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Five values read in the Proxy's order: int, string, int, string, int.
                    boolean value = checkConnection(data.readInt(),
                            data.readString(),
                            data.readInt(),
                            data.readString(),
                            data.readInt());
                    reply.writeNoException();
                    reply.writeInt(value ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkHttpRequest:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBlockRecord value = checkHttpRequest(data.readInt(),
                            data.readInt(),
                            data.readString(),
                            data.readString(),
                            data.readInt());
                    reply.writeNoException();

                    // A leading 1 or 0 tells the Proxy whether a record follows; a null result
                    // sends only 0.
                    if (value != null) {
                        reply.writeInt(1);
                        value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_checkHttpResponse:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Same reply layout as checkHttpRequest, with one string fewer in the request.
                    IBlockRecord value = checkHttpResponse(data.readInt(),
                            data.readInt(),
                            data.readString(),
                            data.readInt());

                    reply.writeNoException();
                    if (value != null) {
                        reply.writeInt(1);
                        value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }

            // Codes not listed fall to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller side: holds the remote binder and turns each interface call into one transact
         * with the matching code and argument order.
         */
        private static class Proxy implements IVpnService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IVpnService; gives the token this proxy writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getLogLevel() throws RemoteException {
                // Each call takes two Parcels from the pool and recycles both in finally, so they
                // go back even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int value = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: transact returns once the service has
                    // filled reply.
                    mRemote.transact(TRANSACTION_getLogLevel, data, reply, 0);
                    // readException rethrows an exception the service side wrote; otherwise it
                    // consumes the marker so the next read gets the result.
                    reply.readException();
                    value = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return value;
            }

            @Override
            public String getBlockServerIp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String value = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBlockServerIp, data, reply, 0);
                    reply.readException();
                    value = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return value;
            }

            @Override
            public boolean checkDNSQuery(int uid, String hostname) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean value = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeString(hostname);
                    mRemote.transact(TRANSACTION_checkDNSQuery, data, reply, 0);
                    reply.readException();
                    // Any nonzero int is true, matching the 1 or 0 that onTransact writes.
                    value = reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return value;
            }

            @Override
            public void clientHelloParsed(int uid, String host, String ip) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeString(host);
                    data.writeString(ip);
                    mRemote.transact(TRANSACTION_clientHelloParsed, data, reply, 0);
                    // Read even with no result, so an exception from the service still reaches the
                    // caller.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkConnection(int uid, String ip, int port, String hostname, int type)
                    throws RemoteException {
                // Writes uid, ip, port, hostname, type, the exact sequence onTransact reads back.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean value = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeString(ip);
                    data.writeInt(port);
                    data.writeString(hostname);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_checkConnection, data, reply, 0);
                    reply.readException();
                    value = reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return value;
            }

            @Override
            public IBlockRecord checkHttpRequest(int uid,
                                                 int localPort,
                                                 String localIp,
                                                 String hostname,
                                                 int type) throws RemoteException {
                // Writes uid, localPort, localIp, hostname, type in onTransact's read order;
                // hostname fills the interface's httpRequest slot and type its size slot, since
                // only position matters across the call.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBlockRecord value = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeInt(localPort);
                    data.writeString(localIp);
                    data.writeString(hostname);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_checkHttpRequest, data, reply, 0);
                    reply.readException();
                    // A 0 flag means the service returned null; otherwise IBlockRecord's creator
                    // reads exactly what writeToParcel wrote.
                    if (reply.readInt() != 0) {
                        value = IBlockRecord.CREATOR.createFromParcel(reply);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return value;
            }

            @Override
            public IBlockRecord checkHttpResponse(int uid,
                                                  int localPort,
                                                  String localIp,
                                                  int type) throws RemoteException {
                // Like checkHttpRequest without the string slot: uid, localPort, localIp, then
                // type in the interface's size position.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBlockRecord value = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeInt(localPort);
                    data.writeString(localIp);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_checkHttpResponse, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        value = IBlockRecord.CREATOR.createFromParcel(reply);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return value;
            }

        }
    }

    /**
     * The seven calls behind the transaction codes; through a Proxy each can throw RemoteException
     * when the Binder call fails.
     */
    public int getLogLevel() throws RemoteException;
    public String getBlockServerIp() throws RemoteException;
    /**
     * Proxy and Stub write and read this first parameter as the caller's uid.
     */
    public boolean checkDNSQuery(int type, String hostname) throws RemoteException;
    public void clientHelloParsed(int uid, String host, String ip) throws RemoteException;
    public boolean checkConnection(int uid, String ip, int port, String hostname, int type) throws RemoteException;
    public IBlockRecord checkHttpRequest(int uid,
                                         int localPort,
                                         String localIp,
                                         String httpRequest,
                                         int size) throws RemoteException;
    public IBlockRecord checkHttpResponse(int uid,
                                          int localPort,
                                          String localIp,
                                          int size) throws RemoteException;
}

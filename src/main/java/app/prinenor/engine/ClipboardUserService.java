/*
 * Defines a binder interface for reading and setting the primary clip. A proxy packs each call
 * into a Parcel, and a stub unpacks it on the service side. Both ends must agree on the DESCRIPTOR
 * token, each method's transaction number and the order of written values, because arguments and
 * results are read by position. Nullable parcelables travel with a leading presence int through
 * ClipboardParcelHelper. In the proxy, readException rethrows any exception recorded in the reply
 * before the result is read.
 */
package app.prinenor.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ClipboardUserService extends IInterface {
    String copyPrimaryClipToFile(ParcelFileDescriptor parcelFileDescriptor, String str) throws RemoteException;

    void destroy();

    String getPrimaryClipJson() throws RemoteException;

    String getPrimaryClipStamp() throws RemoteException;

    String getPrimaryClipVersion() throws RemoteException;

    void init(IBinder iBinder) throws RemoteException;

    boolean resolveBackgroundClipboardRestriction() throws RemoteException;

    String setPrimaryClipText(String str, String str2) throws RemoteException;

    public static abstract class ClipboardUserServiceStub extends Binder implements ClipboardUserService {
        /**
         * Used by the proxy's interface token and by the stub's attachInterface; a mismatch makes
         * enforceInterface reject the call.
         */
        private static final String DESCRIPTOR = "app.prinenor.engine.IClipboardUserService";
        /**
         * These numbers are shared by proxy and stub. Changing one side alone routes calls to the
         * wrong method.
         */
        static final int TRANSACTION_copyPrimaryClipToFile = 5;
        static final int TRANSACTION_destroy = 8;
        static final int TRANSACTION_getPrimaryClipJson = 3;
        static final int TRANSACTION_getPrimaryClipStamp = 2;
        static final int TRANSACTION_getPrimaryClipVersion = 4;
        static final int TRANSACTION_init = 1;
        static final int TRANSACTION_resolveBackgroundClipboardRestriction = 7;
        static final int TRANSACTION_setPrimaryClipText = 6;

        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and a proxy otherwise, so in-process callers skip parceling.
         */
        public static ClipboardUserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ClipboardUserService)) {
                return (ClipboardUserService) iin;
            }
            return new ClipboardUserServiceProxy(obj);
        }

        public ClipboardUserServiceStub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface finds it for
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side. Each method obtains request and reply parcels, writes the token and
         * arguments, transacts synchronously, checks for a remote exception and reads the result.
         * Both parcels are recycled in finally, even when transact or readException throws.
         */
        private static class ClipboardUserServiceProxy implements ClipboardUserService {
            private IBinder remote;

            ClipboardUserServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void init(IBinder engineBridge) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a strong binder, which the stub reads back with readStrongBinder.
                    _data.writeStrongBinder(engineBridge);
                    this.remote.transact(TRANSACTION_init, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPrimaryClipStamp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getPrimaryClipStamp, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPrimaryClipJson() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getPrimaryClipJson, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPrimaryClipVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getPrimaryClipVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String copyPrimaryClipToFile(ParcelFileDescriptor destination, String hintMime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The descriptor goes first, behind a presence int, then the MIME hint; this
                    // matches the stub's read order.
                    ClipboardParcelHelper.writeParcelable(_data, destination, 0);
                    _data.writeString(hintMime);
                    this.remote.transact(TRANSACTION_copyPrimaryClipToFile, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String setPrimaryClipText(String label, String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(label);
                    _data.writeString(text);
                    this.remote.transact(TRANSACTION_setPrimaryClipText, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean resolveBackgroundClipboardRestriction() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_resolveBackgroundClipboardRestriction, _data, _reply, 0);
                    _reply.readException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destroy() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Codes from FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION must start with this
            // interface's token; enforceInterface throws when it does not match.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // This code lies outside the enforced range, so it gets no token check and is answered
            // with the descriptor alone.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_init /* 1 */:
                    IBinder engineBridge = data.readStrongBinder();
                    init(engineBridge);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPrimaryClipStamp /* 2 */:
                    String primaryClipStamp = getPrimaryClipStamp();
                    reply.writeNoException();
                    reply.writeString(primaryClipStamp);
                    return true;
                case TRANSACTION_getPrimaryClipJson /* 3 */:
                    String primaryClipJson = getPrimaryClipJson();
                    reply.writeNoException();
                    reply.writeString(primaryClipJson);
                    return true;
                case TRANSACTION_getPrimaryClipVersion /* 4 */:
                    String primaryClipVersion = getPrimaryClipVersion();
                    reply.writeNoException();
                    reply.writeString(primaryClipVersion);
                    return true;
                case TRANSACTION_copyPrimaryClipToFile /* 5 */:
                    // A zero presence int yields a null destination, which is passed on as it is.
                    ParcelFileDescriptor destination = (ParcelFileDescriptor) ClipboardParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
                    String hintMime = data.readString();
                    String _result = copyPrimaryClipToFile(destination, hintMime);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_setPrimaryClipText /* 6 */:
                    String label = data.readString();
                    String text = data.readString();
                    String setTextResult = setPrimaryClipText(label, text);
                    reply.writeNoException();
                    reply.writeString(setTextResult);
                    return true;
                case TRANSACTION_resolveBackgroundClipboardRestriction /* 7 */:
                    boolean resolved = resolveBackgroundClipboardRestriction();
                    reply.writeNoException();
                    reply.writeInt(resolved ? 1 : 0);
                    return true;
                case TRANSACTION_destroy /* 8 */:
                    destroy();
                    reply.writeNoException();
                    return true;
                // Codes not listed here fall back to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }

    /**
     * Encodes a nullable parcelable as int 1 followed by the object's fields, or as a lone int 0
     * for null. The reader must use the creator for the same type.
     */
    public static abstract class ClipboardParcelHelper {
        private static void writeNullableParcelable(Parcel out, Parcelable value, int flags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        private static <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }

        static <T> void writeParcelable(Parcel out, Parcelable value, int flags) {
            writeNullableParcelable(out, value, flags);
        }

        static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            return (T) readNullableParcelable(in, creator);
        }
    }
}

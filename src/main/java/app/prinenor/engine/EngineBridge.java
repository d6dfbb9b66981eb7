/*
 * Defines the binder interface the engine client uses. It registers a UI callback together with a
 * share-session flag, withdraws that callback, and invokes a named method whose EngineMessage
 * payload returns another EngineMessage. Proxy and stub follow the same agreement on token,
 * transaction number and write order as ClipboardUserService. Here the codes 1, 2 and 3 are
 * written as literals on both sides. Each call sends the callback as a strong interface, and the
 * stub turns it back into an IEngineUi.
 */
package app.prinenor.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface EngineBridge extends IInterface {
    EngineMessage invokeMethod(IEngineUi iEngineUi, String str, EngineMessage engineMessage) throws RemoteException;

    void setShareSessionFlag(IEngineUi iEngineUi, boolean z) throws RemoteException;

    void unregisterCallback(IEngineUi iEngineUi) throws RemoteException;

    public static abstract class EngineBridgeStub extends Binder implements EngineBridge {
        /**
         * Must match on both ends; enforceInterface rejects calls that carry a different token.
         */
        private static final String DESCRIPTOR = "app.prinenor.engine.IEngineBridge";

        /**
         * Same resolution as in ClipboardUserService: null, then the local object, then a proxy.
         */
        public static EngineBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof EngineBridge)) {
                return (EngineBridge) iin;
            }
            return new EngineBridgeProxy(obj);
        }

        public EngineBridgeStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class EngineBridgeProxy implements EngineBridge {
            private IBinder remote;

            EngineBridgeProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setShareSessionFlag(IEngineUi callback, boolean active) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a binder, which the stub converts back through
                    // IEngineUi.Stub.asInterface.
                    _data.writeStrongInterface(callback);
                    _data.writeInt(active ? 1 : 0);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IEngineUi callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // No reply parcel is passed, so nothing is read back and no remote exception
                    // reaches the caller.
                    this.remote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public EngineMessage invokeMethod(IEngineUi callback, String name, EngineMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    _data.writeString(name);
                    // Written with a presence int, so a null message is allowed. The reply is read
                    // the same way and may also come back null.
                    EngineParcelHelper.writeParcelable(_data, message, 0);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return (EngineMessage) EngineParcelHelper.readParcelable(_reply, EngineMessage.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            if (code == 1) {
                IBinder binder = data.readStrongBinder();
                IEngineUi callback = IEngineUi.Stub.asInterface(binder);
                boolean active = data.readInt() != 0;
                setShareSessionFlag(callback, active);
                reply.writeNoException();
                return true;
            }
            if (code == 2) {
                IBinder binder = data.readStrongBinder();
                IEngineUi callback = IEngineUi.Stub.asInterface(binder);
                // Writes no reply, matching the proxy, which passes no reply parcel for this code.
                unregisterCallback(callback);
                return true;
            }
            if (code != 3) {
                return super.onTransact(code, data, reply, flags);
            }
            IBinder binder = data.readStrongBinder();
            IEngineUi callback = IEngineUi.Stub.asInterface(binder);
            String name = data.readString();
            EngineMessage message = (EngineMessage) EngineParcelHelper.readParcelable(data, EngineMessage.CREATOR);
            EngineMessage _result = invokeMethod(callback, name, message);
            reply.writeNoException();
            // The nullable result follows the no-exception marker, in the order the proxy reads
            // them: readException, then readParcelable.
            EngineParcelHelper.writeParcelable(reply, _result, 1);
            return true;
        }

    }

    /**
     * Same presence-int encoding as ClipboardParcelHelper, used for EngineMessage in both
     * directions.
     */
    public static abstract class EngineParcelHelper {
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

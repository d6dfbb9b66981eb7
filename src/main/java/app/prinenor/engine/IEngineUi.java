/*
 * Defines the binder interface through which the engine bridge service calls back into its UI
 * client: engine events, failures, completions, setup progress, and the question whether the
 * client's window has focus. Proxy and stub follow the same agreement on token, transaction number
 * and write order as EngineBridge and ClipboardUserService.
 */
package app.prinenor.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEngineUi extends IInterface {
    void onEvent(String eventJson) throws RemoteException;

    void onFailed(String reason) throws RemoteException;

    void onCompleted(String reason) throws RemoteException;

    void onSetupProgress(String status, long done, long total) throws RemoteException;

    boolean hasWindowFocus() throws RemoteException;

    /**
     * Server side of the callbacks. A subclass such as EngineEventRelay receives each transaction
     * in onTransact, which reads the arguments and calls the matching method on the subclass.
     */
    public static abstract class Stub extends Binder implements IEngineUi {
        private static final String DESCRIPTOR = "app.prinenor.engine.IEngineUi";
        static final int TRANSACTION_onEvent = 1;
        static final int TRANSACTION_onFailed = 2;
        static final int TRANSACTION_onCompleted = 3;
        static final int TRANSACTION_onSetupProgress = 4;
        static final int TRANSACTION_hasWindowFocus = 5;

        /**
         * Returns null for a null binder. If the binder lives in this process and was attached
         * under this descriptor, it returns that object itself, so calls skip marshalling;
         * otherwise it wraps the binder in a Proxy.
         */
        public static IEngineUi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IEngineUi)) {
                return (IEngineUi) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface in
         * asInterface find it for in-process callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IEngineUi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Makes a synchronous transaction (flags 0) and rethrows any exception the remote side
             * wrote into the reply. The request parcel is recycled in every case. The reply is
             * recycled here only on failure, so on success the caller owns it and must recycle it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Each request starts with the interface token. onTransact checks it with
             * enforceInterface before reading any argument.
             */
            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Shared marshalling for the three single-string callbacks. Their reply carries
             * nothing past the exception header, so it is recycled at once.
             */
            private void send(int code, String value) throws RemoteException {
                Parcel data = request();
                data.writeString(value);
                call(code, data).recycle();
            }

            @Override
            public void onEvent(String eventJson) throws RemoteException {
                send(TRANSACTION_onEvent, eventJson);
            }

            @Override
            public void onFailed(String reason) throws RemoteException {
                send(TRANSACTION_onFailed, reason);
            }

            @Override
            public void onCompleted(String reason) throws RemoteException {
                send(TRANSACTION_onCompleted, reason);
            }

            @Override
            public void onSetupProgress(String status, long done, long total) throws RemoteException {
                // Writes string, long, long. onTransact reads them back in that order, since Java
                // evaluates the call's arguments left to right, so reordering one side alone would
                // swap or misread done and total.
                Parcel data = request();
                data.writeString(status);
                data.writeLong(done);
                data.writeLong(total);
                call(TRANSACTION_onSetupProgress, data).recycle();
            }

            @Override
            public boolean hasWindowFocus() throws RemoteException {
                // The stub writes 1 for focus and 0 otherwise; any nonzero int reads as true.
                Parcel reply = call(TRANSACTION_hasWindowFocus, request());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 (0xFFFFFF) are the user call range and must carry the
            // token. System codes such as INTERFACE_TRANSACTION lie above it and are answered
            // without that check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onEvent:
                    onEvent(data.readString());
                    break;
                case TRANSACTION_onFailed:
                    onFailed(data.readString());
                    break;
                case TRANSACTION_onCompleted:
                    onCompleted(data.readString());
                    break;
                case TRANSACTION_onSetupProgress:
                    onSetupProgress(data.readString(), data.readLong(), data.readLong());
                    break;
                // Returns directly so the result int follows the no-exception marker, matching the
                // proxy's readException then readInt; falling through would write the marker a
                // second time.
                case TRANSACTION_hasWindowFocus:
                    boolean focused = hasWindowFocus();
                    reply.writeNoException();
                    reply.writeInt(focused ? 1 : 0);
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // Void callbacks end with a bare no-exception reply, which lets the proxy's
            // readException return normally.
            reply.writeNoException();
            return true;
        }
    }
}

/*
 * Gives worker threads a blocking way to call named engine methods, each with a JSON argument
 * array, over a lazily bound Android service. callEngine binds through an EngineConnection and
 * waits for its bridge future. It then runs a setup sequence once per binding and forwards the
 * call through invokeEngineMethod. The lock field guards the current connection and the closed
 * flag, which releaseConnection and close also use. Each EngineConnection's own monitor serializes
 * that connection's setup.
 */
package app.prinenor.engine;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Keeps a binding to the engine service and caches the bridge so later calls skip the bind;
 * a transport failure drops the binding for the next call. On a fresh binding it first pushes
 * the share-session and foreground state and replays the cached `initialize` arguments before
 * forwarding a method.
 */
public final class EngineClient {
    /**
     * Passed as the caller argument of every bridge call. setShareSessionFlag hands it to the
     * service, and unregisterCallback withdraws it.
     */
    private final IEngineUi uiCallback;
    /**
     * Like shareSessionSupplier, read outside the lock on every fresh binding, so the service gets
     * the values current at that moment.
     */
    private final Function0 foregroundSupplier;
    private final Function0 shareSessionSupplier;
    /**
     * Invoked only after releaseConnection has unbound a connection that was still current; close
     * never invokes it.
     */
    private final Function0 disconnectedSupplier;
    /**
     * Guards connection and closed. It is never held during the bridge wait or a remote call, only
     * for short checks, some nested inside a connection's monitor.
     */
    private final Object lock;
    private final Context appContext;
    /**
     * Null before the first call and after a release or close; only callEngine creates a new one.
     */
    private EngineConnection connection;
    /**
     * JSON text of the last successful initialize arguments, replayed on each new binding. It is
     * volatile because it is read and written outside the lock.
     */
    private volatile String lastInitArgs;
    /**
     * Once close sets it, it stays set and every later callEngine fails.
     */
    private boolean closed;

    public EngineClient(
            Context context,
            IEngineUi ui,
            Function0 foreground,
            Function0 shareSessionActive,
            Function0 disconnected) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(ui, "ui");
        Intrinsics.checkNotNullParameter(foreground, "foreground");
        Intrinsics.checkNotNullParameter(shareSessionActive, "shareSessionActive");
        Intrinsics.checkNotNullParameter(disconnected, "disconnected");
        this.uiCallback = ui;
        this.foregroundSupplier = foreground;
        this.shareSessionSupplier = shareSessionActive;
        this.disconnectedSupplier = disconnected;
        // The same context is used for bindService and for every unbindService, which must match
        // it.
        this.appContext = context.getApplicationContext();
        this.lock = new Object();
    }

    /**
     * Lets EngineConnection's callbacks release their own connection.
     */
    public static final void dropConnection(EngineClient client, EngineConnection conn) {
        client.releaseConnection(conn);
    }

    private final void releaseConnection(EngineConnection conn) {
        synchronized (lock) {
            // A stale connection, already replaced or released, is ignored. So repeated callbacks,
            // or a failure racing with close, unbind only once.
            if (connection == conn) {
                connection = null;
            } else {
                return;
            }
        }
        // Done outside the lock so that a thread blocked in callEngine's get wakes with an
        // exception rather than waiting out the timeout. It has no effect if the bridge was
        // already delivered.
        conn.getBridgeFuture().completeExceptionally(new IllegalStateException("engine service is unavailable"));
        try {
            // Any throwable from unbindService is caught and dropped, so the disconnected callback
            // still runs.
            this.appContext.unbindService(conn);
        } catch (Throwable th) {
        }
        disconnectedSupplier.invoke();
    }

    /**
     * Serializes args to JSON text, sends one call and returns the reply text. The outgoing and
     * reply messages are both closed on every path, and a close failure is attached as suppressed
     * to any error already in flight. A RemoteException propagates to callEngine, which treats it
     * as a dead binding.
     */
    private final String invokeEngineMethod(
            EngineBridge bridge,
            String method,
            JSONArray args) throws RemoteException {
        EngineMessage.Factory factory = EngineMessage.Factory;
        Context context = this.appContext;
        Intrinsics.checkNotNullExpressionValue(context, "app");
        String string = args.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        EngineMessage message = factory.create(context, string, false);
        Throwable messageError = null;
        try {
            EngineMessage reply = bridge.invokeMethod(uiCallback, method, message);
            Throwable replyError = null;
            try {
                String text = reply.readText();
                // When isError is true, the reply text becomes the message of an
                // IllegalStateException instead of the return value. The binding is kept.
                if (reply.isError()) {
                    throw new IllegalStateException(text);
                }
                return text;
            } catch (Throwable th) {
                replyError = th;
                throw th;
            } finally {
                CloseableKt.closeFinally(reply, replyError);
            }
        } catch (Throwable th) {
            messageError = th;
            throw th;
        } finally {
            CloseableKt.closeFinally(message, messageError);
        }
    }

    /**
     * Blocks until the reply text arrives, so it must run off the main looper: it may wait up to
     * ten seconds for the binding and then make synchronous binder calls. Checked exceptions such
     * as a timeout, an interruption or a RemoteException are rethrown unchanged.
     */
    public final String callEngine(String method, JSONArray args) {
        try {
            Intrinsics.checkNotNullParameter(method, "method");
            Intrinsics.checkNotNullParameter(args, "args");
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                throw new IllegalStateException("engine calls require a worker");
            }
            EngineConnection conn;
            synchronized (lock) {
                if (closed) {
                    throw new IllegalStateException("engine client is closed");
                }
                conn = connection;
                // Binding happens under the lock, so two concurrent first calls share one
                // connection instead of binding twice.
                if (conn == null) {
                    conn = new EngineConnection();
                    // On a false return nothing is stored, so the next call tries to bind again.
                    if (!appContext.bindService(new Intent(appContext, EngineBridgeService.class), conn, 1)) {
                        throw new IllegalStateException("could not bind engine service");
                    }
                    connection = conn;
                }
            }
            EngineBridge bridge;
            try {
                // Waits outside the lock. A timeout, an interruption, or a future already failed
                // by release or close drops this connection before the exception is rethrown.
                bridge = (EngineBridge) conn.getBridgeFuture().get(10L, TimeUnit.SECONDS);
            } catch (Exception e2) {
                releaseConnection(conn);
                throw e2;
            }
            try {
                // Holding the connection's monitor lets exactly one thread run setup. Others wait
                // here and then find initialized set.
                synchronized (conn) {
                    boolean current;
                    synchronized (lock) {
                        // Rechecked because close or a release may have run while this thread
                        // waited for the bridge.
                        current = !closed && connection == conn;
                    }
                    if (!current) {
                        throw new IllegalStateException("engine client is closed");
                    }
                    // initialized is set only after every step succeeds. A failure midway makes
                    // the next call repeat the whole sequence, on this binding or on a new one.
                    if (!conn.isInitialized()) {
                        bridge.setShareSessionFlag(uiCallback, ((Boolean) shareSessionSupplier.invoke()).booleanValue());
                        boolean dropped;
                        synchronized (lock) {
                            // Checked again because close may have run during setShareSessionFlag.
                            // Unregistering here stops the callback staying registered with a
                            // binding this client has left.
                            dropped = closed || connection != conn;
                        }
                        if (dropped) {
                            bridge.unregisterCallback(uiCallback);
                            throw new IllegalStateException("engine client is closed");
                        }
                        // Each value is sent as a single-element JSON array.
                        invokeEngineMethod(bridge, "setShareSessionActive", JsonArrays.toJsonArray(shareSessionSupplier.invoke()));
                        invokeEngineMethod(bridge, "foreground", JsonArrays.toJsonArray(foregroundSupplier.invoke()));
                        String initArgs = lastInitArgs;
                        // Skipped when the caller is itself sending initialize, which would
                        // otherwise run twice. Example: after initialize with ["x"] and a
                        // rebinding, a call to ping sends setShareSessionFlag,
                        // setShareSessionActive, foreground, initialize ["x"], then ping.
                        if (initArgs != null && !Intrinsics.areEqual(method, "initialize")) {
                            invokeEngineMethod(bridge, "initialize", new JSONArray(initArgs));
                        }
                        conn.setInitialized(true);
                    }
                }
                // The requested call runs outside the connection's monitor, so calls after setup
                // can proceed in parallel.
                String result = invokeEngineMethod(bridge, method, args);
                // The cache changes only after the call succeeds; an exception skips this step.
                if (Intrinsics.areEqual(method, "initialize")) {
                    lastInitArgs = args.toString();
                } else {
                    switch (method) {
                        // These methods clear the cache, so later bindings no longer replay
                        // initialize.
                        case "beginLaterMigration":
                        case "runSetupMigration":
                        case "shutdown":
                            lastInitArgs = null;
                            break;
                    }
                }
                return result;
            } catch (RemoteException e) {
                releaseConnection(conn);
                throw e;
            }
        } catch (Throwable th) {
            // rethrowUnchecked never returns; the throw statement only marks this path as ending.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Marks the client closed and tears down the current binding. Later service callbacks for that
     * connection find it no longer current and do nothing. A second close finds no connection and
     * returns.
     */
    public final void close() {
        EngineConnection conn;
        synchronized (lock) {
            closed = true;
            conn = connection;
            connection = null;
        }
        if (conn != null) {
            // A pending or failed future is failed so that any waiter in callEngine wakes. When a
            // bridge was delivered, the callback is unregistered first and any error from that is
            // ignored.
            if (!conn.getBridgeFuture().isDone() || conn.getBridgeFuture().isCompletedExceptionally()) {
                conn.getBridgeFuture().completeExceptionally(new IllegalStateException("engine client is closed"));
            } else {
                try {
                    EngineBridge bridge = (EngineBridge) conn.getBridgeFuture().getNow(null);
                    if (bridge != null) {
                        bridge.unregisterCallback(uiCallback);
                    }
                } catch (Throwable th) {
                }
                conn.getBridgeFuture().completeExceptionally(new IllegalStateException("engine client is closed"));
            }
            try {
                // Unbind errors are caught and dropped.
                this.appContext.unbindService(conn);
            } catch (Throwable th2) {
            }
        }
    }

    // Lets checked exceptions pass through a method that declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one binding attempt. Its future receives the bridge when the service connects, and
     * every loss callback hands this instance to releaseConnection. initialized is only touched
     * while callEngine holds this object's monitor.
     */
    private final class EngineConnection implements ServiceConnection {
        private final CompletableFuture bridgeFuture;
        private boolean initialized;

        public EngineConnection() {
            super();
            this.bridgeFuture = new CompletableFuture();
        }

        public final boolean isInitialized() {
            return this.initialized;
        }

        public final CompletableFuture getBridgeFuture() {
            return this.bridgeFuture;
        }

        public final void setInitialized(boolean z) {
            this.initialized = z;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Intrinsics.checkNotNullParameter(name, "name");
            dropConnection(EngineClient.this, this);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Intrinsics.checkNotNullParameter(name, "name");
            dropConnection(EngineClient.this, this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(binder, "binder");
            // asInterface returns the local object when the service runs in this process, and a
            // proxy otherwise.
            this.bridgeFuture.complete(EngineBridge.EngineBridgeStub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Intrinsics.checkNotNullParameter(name, "name");
            dropConnection(EngineClient.this, this);
        }
    }
}

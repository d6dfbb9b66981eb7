/*
 * Runs app startup initializers. It reads the meta-data of this package's InitializationProvider
 * entry and keeps every class whose value equals the startup string resource and that implements
 * Initializer. It then builds each of those classes depth-first, so every dependency is created
 * before the class that lists it. Each result is cached in mInitialized, keyed by class, and the
 * discovered classes are kept in mDiscovered; initializeComponent and isEagerlyInitialized read
 * these. One instance per process is created lazily under sLock, which doInitialize also holds
 * while it looks up or builds a component.
 */
package androidx.startup;

import androidx.tracing.Trace;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages many {@link Initializer} instances and uses {@link InitializationProvider} to discover
 * components from an {@code AndroidManifest.xml}.
 */
public final class AppInitializer {

    /**
     * Lock shared by singleton creation in getInstance and by lookups in doInitialize.
     */
    private static final Object sLock = new Object();
    /**
     * Volatile, so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile AppInitializer sInstance;
    /**
     * Stored as the application context, so a passed Activity is not kept alive by the
     * process-wide singleton.
     */
    final Context mContext;
    /**
     * Initializer classes found in the manifest meta-data; being a HashSet, its iteration order
     * and so the order of unrelated roots is not fixed.
     */
    final Set mDiscovered;
    /**
     * Maps each Initializer class to the object its create returned; a present key means that
     * component is finished.
     */
    final Map mInitialized;

    AppInitializer(Context context) {
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mInitialized = new HashMap();
    }

    /**
     * Gets a singleton instance of {@code AppInitializer} which manages many components
     * declared in an {@code AndroidManifest.xml}.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    // Only the first caller's context is used; later calls return the existing
                    // instance and ignore their argument.
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Discovers and initializes all {@code Components} declared in an {@code AndroidManifest.xml}
     */
    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            // Discover all components and initialize them.
            ComponentName provider = new ComponentName(
                    mContext.getPackageName(), InitializationProvider.class.getName());
            try {
                Bundle metadata = mContext.getPackageManager()
                        .getProviderInfo(provider, PackageManager.GET_META_DATA).metaData;
                // Metadata is null when the provider entry has no meta-data, and
                // discoverAndInitialize then does nothing.
                discoverAndInitialize(metadata);
            } catch (PackageManager.NameNotFoundException exception) {
                throw new StartupException(exception);
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Method to discover all {@code Components} from a {@link InitializationProvider}'s
     * meta-data.
     */
    void discoverAndInitialize(Bundle metadata) {
        String startup = mContext.getString(R.string.androidx_startup);
        if (metadata != null) {
            Set initializing = new HashSet();
            // Retrieve the metadata
            Set<String> keys = metadata.keySet();
            try {
                Class componentClass = Initializer.class;
                for (String key : keys) {
                    // Entries whose value is missing or not a string yield the null default and
                    // are skipped.
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        // An unknown class name throws ClassNotFoundException and becomes a
                        // StartupException, while a found class that does not implement
                        // Initializer is silently ignored.
                        Class clazz = Class.forName(key);
                        if (componentClass.isAssignableFrom(clazz)) {
                            mDiscovered.add(clazz);
                        }
                    }
                }
                // One initializing set serves all roots; each successful component is removed from
                // it, so it is empty again between roots.
                for (Class component : (Set<Class>) mDiscovered) {
                    doInitialize(component, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    // Get or create an instance of the provided class.
    Object doInitialize(Class component) {
        Object instance;
        synchronized (sLock) {
            instance = mInitialized.get(component);
            if (instance == null) {
                Set initializing = new HashSet();
                // A fresh set per request, because cycle tracking only concerns the current chain
                // of dependencies.
                instance = doInitialize(component, initializing);
            }
            return instance;
        }
    }

    // Internal method to initialize given component and its dependencies.
    private Object doInitialize(Class component, Set initializing) {
        Object result;
        boolean traceEnabled = Trace.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // Example: A lists B and B lists A; the set grows to {A, B}, and the nested call for A
            // throws here. B's catch then wraps that, and A's catch wraps it again, so the caller
            // gets a StartupException around a StartupException around this IllegalStateException.
            if (initializing.contains(component)) {
                String message = String.format(
                        "Cannot initialize %s. Cycle detected.", component.getName()
                );
                throw new IllegalStateException(message);
            }
            Object initialized;
            if (!mInitialized.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor; any reflection failure, or a failure from
                    // dependencies or create, is wrapped in StartupException.
                    Initializer instance = (Initializer) component.getDeclaredConstructor().newInstance();
                    List dependencies = instance.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!mInitialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    // Reached only once every listed dependency has an entry in mInitialized.
                    initialized = instance.create(mContext);
                    initializing.remove(component);
                    // If create throws, the component stays in initializing and gets no entry in
                    // mInitialized, so a later request tries again.
                    mInitialized.put(component, initialized);

                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                // Repeated requests return the same cached object rather than calling create
                // again.
                initialized = mInitialized.get(component);
            }
            result = initialized;
        } finally {
            Trace.endSection();
        }
        return result;
    }
    
    /**
     * Retrieves the initialized instance of the provided {@code Initializer}.
     * <p>
     * The instance is initialized, if the {@code Initializer} wasn't previously initialized.
     */
    public Object initializeComponent(Class component) {
        return doInitialize(component);
    }

    /**
     * Checks whether the {@code Initializer} by the provided {@code component} was added to the
     * {@code AndroidManifest.xml}
     *
     * @param component The {@code Initializer} class to check.
     */
    public boolean isEagerlyInitialized(Class component) {
        // True only for classes discovered from meta-data, not for ones built only as dependencies
        // or through initializeComponent.
        return mDiscovered.contains(component);
    }
}

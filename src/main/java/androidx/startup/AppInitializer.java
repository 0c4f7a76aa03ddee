package androidx.startup;

import android.content.Context;
import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the components of {@link Initializer} implementations, initializing
 * their dependencies first, and caches the created components.
 */
public final class AppInitializer {

    public static final Object sLock = new Object();
    /**
     * Volatile so the unlocked check in getInstance never sees a partly built instance.
     */
    public static volatile AppInitializer sInstance;

    public final Context mContext;
    public final Set<Class<? extends Initializer<?>>> mDiscovered;
    public final Map<Class<?>, Object> mInitialized;

    public AppInitializer(Context context) {
        // Holds the application context, so the singleton never keeps the Activity or other
        // short-lived context it was first called with.
        mContext = context.getApplicationContext();
        mDiscovered = new HashSet<>();
        mInitialized = new HashMap<>();
    }

    /**
     * Returns an application singleton instance for
     * {@link AppInitializer}.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                // Checked again under the lock: two threads can both pass the first check, but
                // only the first one creates the instance.
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * Returns the cached component or creates it after its dependencies, depth first.
     * `initializing` holds the classes on the current call chain. The recursive call takes sLock
     * again, which is allowed because Java monitors are reentrant.
     */
    public <T> T doInitialize(
            Class<? extends Initializer<?>> component,
            Set<Class<?>> initializing) {
        synchronized (sLock) {
            boolean tracingEnabled = Trace.isEnabled();
            try {
                if (tracingEnabled) {
                    Trace.beginSection(component.getSimpleName());
                }

                // A component that is still being initialized further up the chain means a cycle.
                if (initializing.contains(component)) {
                    throw new IllegalStateException(String.format(
                            "Cannot initialize %s. Cycle detected.", component.getName()
                    ));
                }

                Object result;
                if (!mInitialized.containsKey(component)) {
                    initializing.add(component);
                    try {
                        Initializer<?> initializer = component
                                .getDeclaredConstructor()
                                .newInstance();
                        List<Class<? extends Initializer<?>>> dependencies =
                                initializer.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<? extends Initializer<?>> clazz : dependencies) {
                                // Dependencies that already exist are skipped. Their results are
                                // not passed on, so create() receives only the context.
                                if (!mInitialized.containsKey(clazz)) {
                                    doInitialize(clazz, initializing);
                                }
                            }
                        }
                        result = initializer.create(mContext);
                        initializing.remove(component);
                        mInitialized.put(component, result);
                    } catch (Throwable throwable) {
                        throw new StartupException(throwable);
                    }
                } else {
                    result = mInitialized.get(component);
                }

                return (T) result;
            } finally {
                Trace.endSection();
            }
        }
    }
}

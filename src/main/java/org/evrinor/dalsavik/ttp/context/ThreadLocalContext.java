package org.evrinor.dalsavik.ttp.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one value per class for the current thread, so a service can read what was published for
 * the request that its thread handles.
 */
public class ThreadLocalContext {
    public static final ThreadLocalContext DEFAULT_INSTANCE = new ThreadLocalContext();

    final private ThreadLocal<Map<Class<?>, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public <T> void put(Class<T> key, T value) {
        values.get().put(key, value);
    }

    public <T> T get(Class<T> key) {
        return key.cast(values.get().get(key));
    }

    public void remove(Class<?> key) {
        values.get().remove(key);
    }
}

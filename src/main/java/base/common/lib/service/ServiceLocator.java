/*
 * Lazily creates and caches one instance per requested class, shared by the whole process.
 */
package base.common.lib.service;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per class, made on first use with its no-argument constructor.
 */
public class ServiceLocator {
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    /**
     * Synchronized so that two first calls can't build two instances. A class whose constructor
     * throws, or that has no usable no-argument constructor, gives IllegalStateException, and
     * nothing is cached.
     */
    public static synchronized <T> T get(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            try {
                instance = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            INSTANCES.put(type, instance);
        }
        return type.cast(instance);
    }
}

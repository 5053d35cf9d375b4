package com.zenvirel.nxauctionhouse.core;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of the plugin's services, keyed by the class or interface they were
 * registered under.
 */
public final class ServiceRegistry {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** Registers (or replaces) the service stored under the given type. */
    public <T> void register(Class<T> type, T instance) {
        services.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(instance, "instance"));
    }

    /**
     * Returns a required service.
     *
     * @throws IllegalStateException if nothing is registered under the type
     */
    public <T> T get(Class<T> type) {
        return getOptional(type).orElseThrow(() ->
                new IllegalStateException("Service not registered: " + type.getName()));
    }

    /** Returns the service registered under the type, or empty if there is none. */
    public <T> Optional<T> getOptional(Class<T> type) {
        return Optional.ofNullable(type.cast(services.get(type)));
    }

    /** Removes every registered service. */
    public void clear() {
        services.clear();
    }
}

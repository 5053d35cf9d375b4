// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit;

import java.util.regex.Pattern;

/** A key of the form {@code namespace:key}. */
public final class NamespacedKey {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** Parses {@code ns:key} (or {@code key}, in the minecraft namespace); null when invalid. */
    public static NamespacedKey fromString(String text) {
        // Unlike Bukkit, where an empty namespace as in ":stone" gives minecraft:stone, this stub
        // returns null for it.
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? new NamespacedKey("minecraft", text)
                    : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}

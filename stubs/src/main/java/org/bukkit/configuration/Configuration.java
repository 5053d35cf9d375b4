// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.configuration;

import java.util.List;

/**
 * Values addressed by dotted paths ({@code a.b.c} is key c of map b of map a). The getters with a
 * default argument look only at this configuration and return that default when the path is
 * absent or holds another type; the other getters fall back to the defaults configuration.
 */
public interface Configuration {
    /** The value here, else the default's, else null. */
    Object get(String path);

    /** True when the path is set here or in the defaults. */
    boolean contains(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** Numbers (and numeric strings) of the list at the path; empty when absent. */
    List<Long> getLongList(String path);

    /** Sets the value, creating the maps on the path; null removes it. */
    void set(String path, Object value);

    void setDefaults(Configuration defaults);
}

// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

/** A configuration kept as nested maps that can be read from and written to text. */
public abstract class FileConfiguration implements Configuration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private Configuration defaults;

    public abstract String saveToString();

    /** Replaces the contents with those parsed from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** The live top-level map. */
    protected Map<String, Object> values() {
        return root;
    }

    /** A deep copy of a map with string keys, the form kept for nested maps. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
        return copy;
    }

    /** The value at the path in this configuration only. */
    private Object find(String path) {
        Object node = root;
        for (String part : path.split("\\.", -1)) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    private Object def(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    private static String text(Object value) {
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    @Override
    public Object get(String path) {
        Object value = find(path);
        return value != null ? value : def(path);
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getString(String path) {
        return getString(path, text(def(path)));
    }

    @Override
    public String getString(String path, String def) {
        // A map or list at the path gives the default in this stub, unlike Bukkit, whose getString
        // returns the value's toString.
        String value = text(find(path));
        return value != null ? value : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, def(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return find(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return find(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return find(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<Long> getLongList(String path) {
        List<Long> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Bukkit also turns Character items into their char code; this stub skips them.
                if (item instanceof Number n) {
                    result.add(n.longValue());
                } else if (item instanceof String s) {
                    try {
                        result.add(Long.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped, as Bukkit does
                    }
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = map.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                map.put(parts[i], child);
            }
            map = (Map<String, Object>) child;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            map.remove(last);
        } else {
            map.put(last, value instanceof Map<?, ?> m ? section(m) : value);
        }
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }
}

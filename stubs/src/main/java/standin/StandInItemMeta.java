// Stand-in server (host side), not part of the plug-in.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Item meta kept as MiniMessage text (so equal-looking names compare equal and survive
 * serialization) plus a container of String values.
 */
public final class StandInItemMeta implements ItemMeta {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private String name;
    private List<String> lore;
    private Container data = new Container();

    @Override
    public void displayName(Component displayName) {
        name = displayName == null ? null : MINI.serialize(displayName);
    }

    @Override
    public Component displayName() {
        return name == null ? null : MINI.deserialize(name);
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : lines.stream().map(MINI::serialize).toList();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore.stream().map(MINI::deserialize).toList());
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return name == null && lore == null && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.data = new Container();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && data.values.equals(m.data.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, data.values);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + name + ", lore=" + lore + ", data=" + data.values + "}";
    }

    /** Writes name, lore and data (see {@link #read}). */
    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(name != null);
        if (name != null) {
            out.writeUTF(name);
        }
        out.writeInt(lore == null ? 0 : lore.size());
        for (String line : lore == null ? List.<String>of() : lore) {
            out.writeUTF(line);
        }
        // Unlike Paper's item meta, whose container keeps every primitive type, only String values
        // are written and read back here: each entry carries an 'S' marker, and read rejects any
        // other marker.
        out.writeInt(data.values.size());
        for (Map.Entry<NamespacedKey, Object> e : data.values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            out.writeByte('S');
            out.writeUTF((String) e.getValue());
        }
    }

    public static StandInItemMeta read(DataInputStream in) throws IOException {
        StandInItemMeta meta = new StandInItemMeta();
        meta.name = in.readBoolean() ? in.readUTF() : null;
        List<String> lines = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            lines.add(in.readUTF());
        }
        meta.lore = lines.isEmpty() ? null : List.copyOf(lines);
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            if (key == null) {
                throw new IllegalArgumentException("Bad key in item data");
            }
            if (in.readByte() != 'S') {
                throw new IllegalArgumentException("Bad value type in item data");
            }
            meta.data.values.put(key, in.readUTF());
        }
        return meta;
    }

    private static final class Container implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            // Bukkit's container converts through the type's toPrimitive and fromPrimitive; here
            // set only casts to the primitive class and get only casts to the complex class, so a
            // type whose two classes differ is not converted.
            values.put(key, type.getPrimitiveType().cast(value));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value != null && !type.getPrimitiveType().isInstance(value)) {
                throw new IllegalArgumentException("The value under " + key + " is a "
                        + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
            }
            return type.getComplexType().cast(value);
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }
    }
}

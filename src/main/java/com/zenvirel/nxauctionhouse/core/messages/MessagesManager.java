package com.zenvirel.nxauctionhouse.core.messages;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Resolves player-facing messages: the active language file first, then the bundled
 * {@code lang/en.yml}, then the caller's default. Templates are MiniMessage markup with
 * {@code {name}} placeholders.
 */
public final class MessagesManager {

    private static final String BASE_RESOURCE = "lang/en.yml";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_-]+)}");

    private final NxAuctionHouse plugin;
    private volatile FileConfiguration base = new YamlConfiguration();
    private volatile LanguageManager languageManager;

    public MessagesManager(NxAuctionHouse plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** Loads the bundled English messages as the base layer (empty when the resource is missing). */
    public void load() {
        InputStream in = plugin.getResource(BASE_RESOURCE);
        if (in == null) {
            base = new YamlConfiguration();
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            base = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException ex) {
            plugin.getLogger().warning("[NxAH] Could not read " + BASE_RESOURCE + ": " + ex.getMessage());
        }
    }

    /** Makes messages resolve through the given language first. */
    public MessagesManager withLanguageManager(LanguageManager languageManager) {
        this.languageManager = languageManager;
        return this;
    }

    /**
     * Returns the message as a component.
     *
     * @param placeholders key/value pairs; each {@code {key}} is replaced by its value, which is
     *                     shown literally (tags in it are escaped)
     */
    public Component get(String key, String defaultValue, String... placeholders) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            values.put(placeholders[i], placeholders[i + 1]);
        }
        Matcher m = PLACEHOLDER.matcher(resolve(key, defaultValue));
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            String replacement = value != null ? escape(value) : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return MiniMessage.miniMessage().deserialize(out.toString());
    }

    /** Returns the message as plain text, with MiniMessage tags stripped. */
    public String getRaw(String key, String defaultValue) {
        return PlainTextComponentSerializer.plainText()
                .serialize(MiniMessage.miniMessage().deserialize(resolve(key, defaultValue)));
    }

    /**
     * Escapes backslashes and tag openers so the value shows literally. escapeTags leaves a
     * trailing backslash as is, which would escape the template's next tag.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("<", "\\<");
    }

    private String resolve(String key, String defaultValue) {
        LanguageManager lang = languageManager;
        String text = lang != null ? lang.getRaw(key) : null;
        if (text == null) text = base.getString(key);
        return text != null ? text : defaultValue;
    }
}

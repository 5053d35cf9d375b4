/*
 * Loads the plugin's message strings from per-language YAML files. load() first copies each
 * bundled language file into the server's data folder under lang/ when no copy exists there. It
 * then reads the requested language, using the server copy with the bundled file as defaults, and
 * falls back to 'en' and finally to an empty configuration. getRaw() reads keys from whatever
 * load() produced, so it returns null for every key until load() has run.
 */
package com.zenvirel.nxauctionhouse.core.messages;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {

    private static final String LANG_DIR = "lang";
    private static final String DEFAULT_LANG = "en";

    private static final String[] BUNDLED_LANGS = {"en", "vi", "ja", "zh"};

    private final NxAuctionHouse plugin;
    private final String language;
    private FileConfiguration langConfig;

    public LanguageManager(NxAuctionHouse plugin, String language) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // Normalises the code so that " VI " becomes "vi"; a null or blank value selects "en".
        this.language = (language != null && !language.isBlank())
                ? language.trim().toLowerCase(Locale.ROOT)
                : DEFAULT_LANG;
    }

    public void load() {
        exportBundledFiles();

        langConfig = loadLang(language);
        // The fallback is skipped when the request already was "en", which avoids a second
        // identical lookup.
        if (langConfig == null && !language.equals(DEFAULT_LANG)) {
            plugin.getLogger().warning("[NxAH] Language '" + language + "' not found, falling back to 'en'.");
            langConfig = loadLang(DEFAULT_LANG);
        }
        // This guarantees langConfig is non-null after load(), so getRaw() then returns null only
        // for individual missing keys.
        if (langConfig == null) {
            langConfig = new YamlConfiguration();
        }
    }

    public String getRaw(String key) {
        if (langConfig == null) {
            return null;
        }
        return langConfig.getString(key);
    }

    public String getCurrentLanguage() {
        return language;
    }

    private void exportBundledFiles() {
        File dataFolder = plugin.getDataFolder();
        if (dataFolder == null) {
            return;
        }
        File langDir = new File(dataFolder, LANG_DIR);
        if (!langDir.exists()) {
            // If this fails, the copy below throws an IOException, which is logged per file.
            langDir.mkdirs();
        }

        for (String lang : BUNDLED_LANGS) {
            File target = new File(langDir, lang + ".yml");
            // Existing files are never overwritten, so edits made on the server survive restarts.
            if (!target.exists()) {
                String resourcePath = LANG_DIR + "/" + lang + ".yml";
                try (InputStream in = plugin.getResource(resourcePath)) {
                    // A language whose resource is absent from the jar is skipped without a
                    // warning.
                    if (in != null) {
                        Files.copy(in, target.toPath());
                    }
                } catch (IOException ex) {
                    plugin.getLogger().warning("[NxAH] Could not export " + resourcePath + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns null only when the language exists neither in the data folder nor as a bundled
     * resource.
     */
    private FileConfiguration loadLang(String lang) {
        // Try server data folder override first
        File dataFolder = plugin.getDataFolder();
        if (dataFolder != null) {
            File file = new File(dataFolder, LANG_DIR + "/" + lang + ".yml");
            if (file.exists()) {
                FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
                // Merge defaults from bundled resource so missing keys fall back
                mergeDefaults(cfg, lang);
                return cfg;
            }
        }
        // Fall back to bundled resource
        InputStream in = plugin.getResource(LANG_DIR + "/" + lang + ".yml");
        if (in != null) {
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return null;
    }

    private void mergeDefaults(FileConfiguration cfg, String lang) {
        InputStream in = plugin.getResource(LANG_DIR + "/" + lang + ".yml");
        if (in == null) {
            return;
        }
        FileConfiguration defaults =
                YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        // With these defaults, getString() returns the bundled value for any key the server's file
        // leaves out.
        cfg.setDefaults(defaults);
    }
}

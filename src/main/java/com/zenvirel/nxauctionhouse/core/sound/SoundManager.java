/*
 * Plays the sounds configured for GUI actions to a single player through Adventure. Each GuiSound
 * constant pairs a config section name with a fallback sound key. play() reads
 * sounds.<section>.key, .volume and .pitch, using the fallback key, 0.8 and 1.0 as defaults. It
 * then plays the sound on the MASTER source, and the global switch gui.sounds-enabled, which
 * defaults to true, can mute everything.
 */
package com.zenvirel.nxauctionhouse.core.sound;

import com.zenvirel.nxauctionhouse.core.config.ConfigManager;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

public final class SoundManager {

    private final ConfigManager config;

    public SoundManager(ConfigManager config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public void play(Player player, GuiSound guiSound) {
        // The toggle is checked first, so players who are null or offline are ignored before any
        // config lookup.
        if (!isEnabled() || player == null || !player.isOnline()) {
            return;
        }
        try {
            // A null guiSound fails here inside the try block and is absorbed by the catch below.
            String soundKey = config.getString("sounds." + guiSound.getConfigKey() + ".key", guiSound.getFallbackKey());
            float volume = (float) config.getDouble("sounds." + guiSound.getConfigKey() + ".volume", 0.8D);
            float pitch = (float) config.getDouble("sounds." + guiSound.getConfigKey() + ".pitch", 1.0D);

            // Key.key rejects malformed strings with an exception that the catch below absorbs;
            // keys without a namespace such as "entity.villager.no" resolve to the minecraft
            // namespace.
            Sound sound = Sound.sound(Key.key(soundKey),
                    Sound.Source.MASTER, volume, pitch);
            player.playSound(sound);
        } catch (Exception ignored) {
            // Invalid or unsupported sound keys are silently ignored
        }
    }

    public boolean isEnabled() {
        return config.getBoolean("gui.sounds-enabled", true);
    }

    /**
     * configKey names the section under sounds., and fallbackKey is the sound used when that
     * section has no key.
     */
    public enum GuiSound {
        GUI_OPEN("open-menu", "block.chest.open"),
        GUI_CLOSE("close-menu", "block.chest.close"),
        GUI_CLICK("gui-click", "ui.button.click"),
        GUI_BACK("gui-back", "item.book.page_turn"),
        PAGE_CHANGE("page-change", "item.book.page_turn"),
        PURCHASE_SUCCESS("purchase-success", "entity.experience_orb.pickup"),
        PURCHASE_FAIL("purchase-fail", "entity.villager.no"),
        LISTING_CREATED("listing-created", "entity.item.pickup"),
        LISTING_CANCELLED("listing-cancelled", "block.note_block.bass"),
        /**
         * The config section is "warehouse-claimed", not the constant's name, so server files must
         * use that spelling.
         */
        WAREHOUSE_CLAIM("warehouse-claimed", "entity.item.pickup"),
        CANCEL("cancel", "block.note_block.bass"),
        CONFIRM("confirm", "entity.player.levelup"),
        ERROR("error", "entity.villager.no");

        private final String configKey;
        private final String fallbackKey;

        GuiSound(final String configKey, final String fallbackKey) {
            this.configKey = configKey;
            this.fallbackKey = fallbackKey;
        }

        public String getConfigKey() {
            return configKey;
        }

        public String getFallbackKey() {
            return fallbackKey;
        }
    }

}

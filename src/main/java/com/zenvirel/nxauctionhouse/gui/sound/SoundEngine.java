package com.zenvirel.nxauctionhouse.gui.sound;

import com.zenvirel.nxauctionhouse.gui.GuiManager;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

/**
 * Plays configurable GUI sounds using Adventure Sound API.
 *
 * <p>Sound key, volume and pitch for each action are read from {@link GuiManager}.
 */
public final class SoundEngine {

    private final GuiManager guiManager;

    public SoundEngine(GuiManager guiManager) {
        this.guiManager = Objects.requireNonNull(guiManager, "guiManager");
    }

    /**
     * Plays the named GUI sound to the given player if sounds are enabled.
     *
     * <p>Silently ignores errors if the sound key is invalid.
     *
     * @param player The player to play the sound for.
     * @param action The sound action name.
     */
    public void play(Player player, String action) {
        // The enabled check runs before the null checks, so a null player or action is rejected
        // only while sounds are on.
        if (!guiManager.areSoundsEnabled()) return;

        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(action, "action");

        String key    = guiManager.getSoundKey(action);
        float  volume = guiManager.getSoundVolume(action);
        float  pitch  = guiManager.getSoundPitch(action);

        // Key.key throws on a malformed key string. Every exception from building or playing the
        // sound is swallowed, so a bad config entry never reaches the caller.
        try {
            Sound sound = Sound.sound(
                Key.key(key),
                Sound.Source.MASTER,
                volume,
                pitch
            );
            player.playSound(sound);
        } catch (Exception ignored) {
            // Invalid sound key — silently skip.
        }
    }

    /**
     * Stops all sounds for a player.
     *
     * @param player The player.
     */
    public void stopAll(Player player) {
        // A null or offline player is ignored rather than rejected.
        if (player == null || !player.isOnline()) return;
        player.stopAllSounds();
    }
}

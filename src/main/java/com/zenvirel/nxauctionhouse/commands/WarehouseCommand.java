/*
 * Handles the player-only warehouse command by routing its first argument to opening the warehouse
 * GUI, claiming every stored item, or printing help. The base class has already checked that the
 * sender is a player with the use permission before execute runs, so each branch gets a non-null
 * player. Opening builds a fresh GUI on each call and hands it to the GUI manager. Claiming
 * fetches the player's items from the warehouse service and then makes one claim call per item.
 * The sound manager is attached after construction through withSoundManager and is passed to every
 * GUI opened after that.
 */
package com.zenvirel.nxauctionhouse.commands;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;
import com.zenvirel.nxauctionhouse.commands.base.BaseCommand;
import com.zenvirel.nxauctionhouse.core.config.ConfigManager;
import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;
import com.zenvirel.nxauctionhouse.core.messages.MessagesManager;
import com.zenvirel.nxauctionhouse.core.scheduler.TaskScheduler;
import com.zenvirel.nxauctionhouse.core.sound.SoundManager;
import com.zenvirel.nxauctionhouse.gui.GuiManager;
import com.zenvirel.nxauctionhouse.gui.warehouse.WarehouseGui;
import com.zenvirel.nxauctionhouse.warehouse.model.WarehouseItem;
import com.zenvirel.nxauctionhouse.warehouse.service.WarehouseService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * /warehouse — opens the player's Warehouse GUI.
 *
 * <ul>
 *   <li>{@code /warehouse} or {@code /warehouse open} — Opens Warehouse GUI</li>
 *   <li>{@code /warehouse claim} — Claim all items instantly</li>
 *   <li>{@code /warehouse help} — Show help</li>
 * </ul>
 */
public final class WarehouseCommand extends BaseCommand {

    /**
     * Offered as completions for the first argument; "open" is accepted by execute but is not in
     * this list.
     */
    private static final List<String> SUB_COMMANDS = Arrays.asList("claim", "help");

    private final GuiManager guiManager;
    private final WarehouseService warehouseService;
    private final TaskScheduler scheduler;
    private final MessagesManager messages;
    private final ConfigManager config;
    private final PluginLogger logger;
    /**
     * Not final and not set by the constructor, so it stays null until withSoundManager is called;
     * openWarehouse passes whatever it holds at that moment to the GUI.
     */
    private SoundManager soundManager;

    public WarehouseCommand(NxAuctionHouse plugin, GuiManager guiManager,
                            WarehouseService warehouseService, TaskScheduler scheduler,
                            MessagesManager messages, ConfigManager config, PluginLogger logger) {
        // Requires the "nxah.warehouse.use" permission and marks the command player-only, so
        // console senders never reach execute.
        super(plugin, "nxah.warehouse.use", true);
        this.guiManager = Objects.requireNonNull(guiManager, "guiManager");
        this.warehouseService = Objects.requireNonNull(warehouseService, "warehouseService");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    protected void execute(Player player, String[] args) {
        // This test runs before the switch, so args[0] is read only when at least one argument
        // exists; "open" matches in any letter case.
        if (args.length == 0 || args[0].equalsIgnoreCase("open")) {
            openWarehouse(player);
            return;
        }

        // Lowercasing makes sub-commands case-insensitive; an unrecognised word such as
        // "/warehouse foo" falls to the default branch and opens the GUI instead of showing an
        // error.
        switch (args[0].toLowerCase()) {
            case "claim" -> claimAll(player);
            case "help" -> sendHelp(player);
            default -> openWarehouse(player);
        }
    }

    @Override
    protected List<String> tabComplete(Player player, String[] args) {
        // The whole list is returned whatever the player has typed so far; later argument
        // positions fall back to the base class, which returns an empty list.
        if (args.length == 1) return SUB_COMMANDS;
        return super.tabComplete(player, args);
    }

    // -------------------------------------------------------------------------
    // Sub-commands
    // -------------------------------------------------------------------------

    public WarehouseCommand withSoundManager(SoundManager sm) {
        // Returns this so the call can be chained after the constructor; a later call replaces the
        // sound manager only for GUIs opened afterwards.
        this.soundManager = sm;
        return this;
    }

    private void openWarehouse(Player player) {
        // The opening message is sent before the GUI is built; the second argument is the default
        // text handed to the messages manager for this key.
        player.sendMessage(messages.get("warehouse-opening", "<gray>Opening Warehouse...</gray>"));

        // A new GUI instance is built on each open, with null as its last constructor argument,
        // and gets the current sound manager, which may be null.
        WarehouseGui gui = new WarehouseGui(
                player, guiManager, warehouseService, scheduler, messages, logger, null)
                .withSoundManager(soundManager);
        guiManager.open(player, gui);
    }

    private void claimAll(Player player) {
        // This claim permission is checked in addition to the use permission enforced by the base
        // class, so a player may be able to open the GUI but still be refused bulk claiming.
        if (!player.hasPermission("nxah.warehouse.claim")) {
            sendError(player, "You don't have permission to claim items.");
            return;
        }

        // Each item gets its own claim call, started without waiting for the previous one;
        // successful claims are logged at debug level, and a failed one is told to the player.
        warehouseService.getItems(player.getUniqueId()).thenAccept(items -> {
            if (items.isEmpty()) {
                sendInfo(player, "Your warehouse is empty.");
                return;
            }
            // The announced count is the size of the fetched list; for example, 3 items give
            // "Claiming 3 item(s)..." followed by three independent claim calls, and each failed
            // one sends its own identical error message.
            sendInfo(player, "Claiming " + items.size() + " item(s) from your warehouse...");
            for (WarehouseItem wi : items) {
                warehouseService.claimItem(player, wi.getId()).thenAccept(result -> {
                    if (result.isSuccess()) {
                        logger.debug("Player {} claimed item {} from warehouse",
                                player.getName(), wi.getId());
                    } else {
                        player.sendMessage(messages.get("warehouse-claim-error",
                                "<red>Could not withdraw item. Please try again.</red>"));
                    }
                });
            }
        }).exceptionally(ex -> {
            // Catches a failure of getItems or anything thrown inside the outer callback; the
            // per-item claim futures are not chained into this stage, so their failures never
            // reach here. Returning null completes the resulting stage normally.
            logger.error("Warehouse claim error for {}: {}", player.getName(), ex.getMessage());
            player.sendMessage(messages.get("error-occurred", "<red>An error occurred. Please try again.</red>"));
            return null;
        });
    }

    private void sendHelp(Player player) {
        player.sendMessage(Component.text("=== Warehouse Help ===", NamedTextColor.GOLD));
        player.sendMessage(Component.text("/warehouse \u2014 Open your warehouse GUI", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("/warehouse claim \u2014 Claim all items directly", NamedTextColor.YELLOW));
    }
}

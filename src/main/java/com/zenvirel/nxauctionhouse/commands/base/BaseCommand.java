/*
 * Supplies the shared executor and tab completer that command classes extend. onCommand screens
 * the sender in a fixed order: it rejects non-players when the command is player-only, then checks
 * the required permission. Only after both checks does it dispatch to execute for players or
 * executeConsole for other senders. Both entry points are final, so subclasses change behaviour
 * only through the protected hooks and the three prefixed message helpers.
 */
package com.zenvirel.nxauctionhouse.commands.base;

import com.zenvirel.nxauctionhouse.NxAuctionHouse;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Base class for NxAuctionHouse commands.
 *
 * <p>Handles common concerns: permission checking, sender-type validation,
 * and safe delegation. All sub-classes receive a non-null, cast {@link Player}
 * in {@link #execute} — no manual casting needed.
 */
public abstract class BaseCommand implements CommandExecutor, TabCompleter {

    protected final NxAuctionHouse plugin;
    /**
     * May be null, in which case onCommand skips the permission check entirely.
     */
    private final String requiredPermission;
    private final boolean playerOnly;

    protected BaseCommand(NxAuctionHouse plugin,
                          String requiredPermission,
                          boolean playerOnly) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.requiredPermission = requiredPermission;
        this.playerOnly = playerOnly;
    }

    @Override
    public final boolean onCommand(CommandSender sender, Command command,
                                   String label, String[] args) {
        // The player-only test comes before the permission test, so a console sender of a
        // player-only command sees only the players message.
        if (playerOnly && !(sender instanceof Player)) {
            sender.sendMessage(Component.text("This command can only be run by players.", NamedTextColor.RED));
            return true;
        }
        if (requiredPermission != null && !sender.hasPermission(requiredPermission)) {
            sender.sendMessage(Component.text("You don't have permission to do that.", NamedTextColor.RED));
            return true;
        }
        if (sender instanceof Player player) {
            execute(player, args);
        } else {
            executeConsole(sender, args);
        }
        // Returning true in every branch means the server never prints the command's usage text,
        // even after a rejection.
        return true;
    }

    @Override
    public final List<String> onTabComplete(CommandSender sender, Command command,
                                             String alias, String[] args) {
        // Non-players get no suggestions, and this path does not check the required permission, so
        // a player without it still receives suggestions.
        if (!(sender instanceof Player player)) return Collections.emptyList();
        return tabComplete(player, args);
    }

    /**
     * Execute the command with a non-null, cast player.
     * Only called when the sender is a {@link Player}.
     */
    protected abstract void execute(Player player, String[] args);

    /**
     * Handle console (non-player) execution.
     * Default implementation sends "player only" message. Override for console-capable commands.
     */
    protected void executeConsole(CommandSender sender, String[] args) {
        // Reached only when playerOnly is false and the sender is not a player, because onCommand
        // has already turned away such senders for player-only commands.
        sender.sendMessage(Component.text("This command can only be run by players.", NamedTextColor.RED));
    }

    protected List<String> tabComplete(Player player, String[] args) {
        return Collections.emptyList();
    }

    // --- Convenience messaging ---

    protected void sendError(Player player, String message) {
        // All three helpers share the dark purple "[NxAH] " prefix and differ only in the message
        // colour: red here, green for success and yellow for info.
        player.sendMessage(
            Component.text("[NxAH] ", NamedTextColor.DARK_PURPLE)
                .append(Component.text(message, NamedTextColor.RED)));
    }

    protected void sendSuccess(Player player, String message) {
        player.sendMessage(
            Component.text("[NxAH] ", NamedTextColor.DARK_PURPLE)
                .append(Component.text(message, NamedTextColor.GREEN)));
    }

    protected void sendInfo(Player player, String message) {
        player.sendMessage(
            Component.text("[NxAH] ", NamedTextColor.DARK_PURPLE)
                .append(Component.text(message, NamedTextColor.YELLOW)));
    }
}

// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;
    private final String permission;
    private final String permissionMessage;

    protected Command(String name, String description, String usage, List<String> aliases,
                      String permission, String permissionMessage) {
        this.name = name;
        this.description = description;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.permissionMessage = permissionMessage;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Usage text; {@code <command>} stands for the label typed. */
    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Permission needed to run the command, or null. */
    public String getPermission() {
        return permission;
    }

    /** Text shown to a sender lacking the permission, or null for the default text. */
    public String getPermissionMessage() {
        return permissionMessage;
    }
}

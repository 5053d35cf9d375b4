// Stand-in for the Paper API: only the members NxAuctionHouse calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String description;

    protected Command(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}

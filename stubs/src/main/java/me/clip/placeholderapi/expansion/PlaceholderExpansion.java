// Stand-in for the PlaceholderAPI API: only the members NxAuctionHouse calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** Answers the placeholders {@code %<identifier>_<params>%}. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for the params, or null to leave the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** True when the identifier was free and this expansion now answers it. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}

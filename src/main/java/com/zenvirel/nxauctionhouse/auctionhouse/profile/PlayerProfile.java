package com.zenvirel.nxauctionhouse.auctionhouse.profile;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable data transfer object holding a player's marketplace statistics.
 *
 * <p>Produced by {@link PlayerProfileService#buildProfile(java.util.UUID, String)}.
 */
public final class PlayerProfile {

    /**
     * All listing-derived counts and totalEarned come from at most the 200 most recent history
     * rows loaded by PlayerProfileService. boughtItems and totalSpent come from the audit log
     * instead. So sold and bought figures can cover different spans.
     */
    private final UUID   playerUuid;
    private final String playerName;

    /** Count of currently ACTIVE listings. */
    private final int activeListings;
    /** Count of SOLD listings (items sold to other players). */
    private final int soldItems;
    /** Count of purchases (items bought from other players). */
    private final int boughtItems;
    /** Total gross earnings from sold items (sum of listing prices). */
    private final double totalEarned;
    /** Total amount spent on purchased items (summed from audit amounts). */
    private final double totalSpent;
    /** Count of CANCELLED listings. */
    private final int cancelledListings;
    /** Count of EXPIRED listings. */
    private final int expiredListings;
    /** Count of RETURNED listings. */
    private final int returnedItems;

    /**
     * Only playerUuid and playerName are null-checked. Counts and totals are stored as given, with
     * no range check. An all-zero instance is also what PlayerProfileService returns when building
     * a profile fails, so zeros do not always mean an empty history.
     */
    public PlayerProfile(
            UUID playerUuid, String playerName,
            int activeListings, int soldItems, int boughtItems,
            double totalEarned, double totalSpent,
            int cancelledListings, int expiredListings, int returnedItems) {
        this.playerUuid        = Objects.requireNonNull(playerUuid, "playerUuid");
        this.playerName        = Objects.requireNonNull(playerName, "playerName");
        this.activeListings    = activeListings;
        this.soldItems         = soldItems;
        this.boughtItems       = boughtItems;
        this.totalEarned       = totalEarned;
        this.totalSpent        = totalSpent;
        this.cancelledListings = cancelledListings;
        this.expiredListings   = expiredListings;
        this.returnedItems     = returnedItems;
    }

    public UUID   getPlayerUuid()        { return playerUuid; }
    public String getPlayerName()        { return playerName; }
    public int    getActiveListings()    { return activeListings; }
    public int    getSoldItems()         { return soldItems; }
    public int    getBoughtItems()       { return boughtItems; }
    public double getTotalEarned()       { return totalEarned; }
    public double getTotalSpent()        { return totalSpent; }
    public int    getCancelledListings() { return cancelledListings; }
    public int    getExpiredListings()   { return expiredListings; }
    public int    getReturnedItems()     { return returnedItems; }
}

package com.zenvirel.nxauctionhouse.integrations.economy;

import java.util.UUID;

/**
 * Money operations used by the auction house. Called off the main thread.
 */
public interface EconomyProvider {

    /** Whether an economy is present behind this provider. */
    boolean isAvailable();

    /** Whether the player's balance is at least the amount. */
    boolean has(UUID player, double amount);

    /** Takes the amount from the player; true only when it was taken. */
    boolean withdraw(UUID player, double amount);

    /** Credits the amount to the player; true only when it was credited. */
    boolean deposit(UUID player, double amount);
}

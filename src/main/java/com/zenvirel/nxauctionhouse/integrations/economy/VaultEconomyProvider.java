/*
 * Wraps the Vault economy found when the provider is built, so that balance checks, withdrawals
 * and deposits each return a plain boolean. Every operation first passes usable, so a missing
 * economy or a negative amount gives false without calling Vault. Withdraw and deposit hand the
 * EconomyResponse to succeeded, and any exception thrown by Vault is logged as a warning and also
 * becomes false. The economy is looked up only once, so an economy registered later is not seen by
 * this instance.
 */
package com.zenvirel.nxauctionhouse.integrations.economy;

import com.zenvirel.nxauctionhouse.core.logging.PluginLogger;

import java.util.Objects;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * {@link EconomyProvider} backed by the Vault {@link Economy} registered with the services
 * manager when this provider is created.
 */
public final class VaultEconomyProvider implements EconomyProvider {

    private final PluginLogger logger;
    /**
     * Null when no Economy registration existed at construction; isAvailable reports exactly this.
     */
    private final Economy economy;

    public VaultEconomyProvider(PluginLogger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        this.economy = rsp != null ? rsp.getProvider() : null;
    }

    @Override
    public boolean isAvailable() {
        return economy != null;
    }

    @Override
    public boolean has(UUID player, double amount) {
        // Zero passes, so has(player, 0) still asks Vault, while a negative amount such as -5
        // returns false unchecked.
        if (!usable(amount)) return false;
        try {
            return economy.has(Bukkit.getOfflinePlayer(player), amount);
        } catch (Exception ex) {
            logger.warn("[Economy] Balance check failed for {}: {}", player, ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean withdraw(UUID player, double amount) {
        if (!usable(amount)) return false;
        try {
            return succeeded("Withdraw", player, amount,
                    economy.withdrawPlayer(Bukkit.getOfflinePlayer(player), amount));
        } catch (Exception ex) {
            logger.warn("[Economy] Withdraw of {} from {} failed: {}", amount, player, ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean deposit(UUID player, double amount) {
        if (!usable(amount)) return false;
        try {
            return succeeded("Deposit", player, amount,
                    economy.depositPlayer(Bukkit.getOfflinePlayer(player), amount));
        } catch (Exception ex) {
            logger.warn("[Economy] Deposit of {} to {} failed: {}", amount, player, ex.getMessage());
            return false;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean usable(double amount) {
        return economy != null && amount >= 0;
    }

    private boolean succeeded(String op, UUID player, double amount, EconomyResponse response) {
        // A null response counts as a failure and is logged as "no response"; otherwise the
        // response's errorMessage is logged.
        if (response != null && response.transactionSuccess()) return true;
        logger.warn("[Economy] {} of {} for {} failed: {}", op, amount, player,
                response != null ? response.errorMessage : "no response");
        return false;
    }
}

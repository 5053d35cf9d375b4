// Stand-in server (host side), not part of the plug-in.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances by UUID in memory, starting at 0; no balance may pass {@link #MAX_BALANCE}. */
final class StandInEconomy implements Economy {
    static final double MAX_BALANCE = 1_000_000_000;

    private final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (balance < amount) {
            return new EconomyResponse(ResponseType.FAILURE, "Insufficient funds");
        }
        setBalance(player.getUniqueId(), balance - amount);
        return new EconomyResponse(ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (balance + amount > MAX_BALANCE) {
            return new EconomyResponse(ResponseType.FAILURE, "The balance would pass the maximum");
        }
        setBalance(player.getUniqueId(), balance + amount);
        return new EconomyResponse(ResponseType.SUCCESS, null);
    }

    synchronized double balance(UUID id) {
        return balances.getOrDefault(id, 0.0);
    }

    synchronized void setBalance(UUID id, double balance) {
        balances.put(id, balance);
    }
}

package com.zenvirel.nxauctionhouse.ratelimit;

import com.zenvirel.nxauctionhouse.core.config.ConfigManager;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player sell and buy cooldowns. The lengths are read from {@code limits.sell-cooldown-seconds}
 * and {@code limits.buy-cooldown-seconds} on every call (0 = no cooldown), so a reload applies at
 * once.
 */
public final class RateLimitService {

    private static final String SELL_KEY = "limits.sell-cooldown-seconds";
    private static final String BUY_KEY  = "limits.buy-cooldown-seconds";

    private final ConfigManager config;
    private final Map<UUID, Long> lastSell = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBuy  = new ConcurrentHashMap<>();

    public RateLimitService(ConfigManager config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    // ── Selling ───────────────────────────────────────────────────────────────

    public boolean canSell(UUID player) {
        return sellCooldownRemainingMs(player) == 0;
    }

    /** Milliseconds left before the player may sell again; 0 when none. */
    public long sellCooldownRemainingMs(UUID player) {
        return remaining(lastSell, player, SELL_KEY);
    }

    /** Starts the sell cooldown now. */
    public void recordSell(UUID player) {
        lastSell.put(player, System.currentTimeMillis());
    }

    // ── Buying ────────────────────────────────────────────────────────────────

    public boolean canBuy(UUID player) {
        return buyCooldownRemainingMs(player) == 0;
    }

    /** Milliseconds left before the player may buy again; 0 when none. */
    public long buyCooldownRemainingMs(UUID player) {
        return remaining(lastBuy, player, BUY_KEY);
    }

    /** Starts the buy cooldown now. */
    public void recordBuy(UUID player) {
        lastBuy.put(player, System.currentTimeMillis());
    }

    private long remaining(Map<UUID, Long> last, UUID player, String key) {
        long cooldownMs = config.getLong(key, 0L) * 1000L;
        Long at = last.get(player);
        if (cooldownMs <= 0 || at == null) return 0;
        return Math.max(0, at + cooldownMs - System.currentTimeMillis());
    }
}

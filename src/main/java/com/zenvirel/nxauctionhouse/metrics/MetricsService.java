package com.zenvirel.nxauctionhouse.metrics;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe runtime metrics since the last restart: counters per {@link MetricKey}, database
 * operation timings and listing cache hits.
 */
public final class MetricsService {

    private final Map<MetricKey, LongAdder> counters = new ConcurrentHashMap<>();
    private final AtomicLong dbOpTotalMs = new AtomicLong();
    private final AtomicLong cacheHits   = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();

    // ── Counters ──────────────────────────────────────────────────────────────

    public void increment(MetricKey key) {
        counters.computeIfAbsent(Objects.requireNonNull(key, "key"), k -> new LongAdder()).increment();
    }

    /** Returns an immutable copy of the counters; keys never incremented are absent. */
    public Map<MetricKey, Long> getSnapshot() {
        Map<MetricKey, Long> snap = new EnumMap<>(MetricKey.class);
        counters.forEach((k, v) -> snap.put(k, v.sum()));
        return Map.copyOf(snap);
    }

    // ── Database timings ──────────────────────────────────────────────────────

    /** Records one database operation that took the given time. */
    public void recordDbOp(long millis) {
        dbOpTotalMs.addAndGet(millis);
        increment(MetricKey.DB_OP_COUNT);
    }

    /** Average database operation time in ms, or -1 while nothing was recorded. */
    public long getAverageDbOpMs() {
        LongAdder count = counters.get(MetricKey.DB_OP_COUNT);
        long n = count == null ? 0 : count.sum();
        return n == 0 ? -1 : dbOpTotalMs.get() / n;
    }

    // ── Cache ─────────────────────────────────────────────────────────────────

    public void recordCacheHit() {
        cacheHits.incrementAndGet();
    }

    public void recordCacheMiss() {
        cacheMisses.incrementAndGet();
    }

    /** Returns e.g. "75.0% (3/4)", or "N/A" while nothing was recorded. */
    public String getCacheHitRateString() {
        long hits = cacheHits.get();
        long total = hits + cacheMisses.get();
        if (total == 0) return "N/A";
        return String.format(Locale.ROOT, "%.1f%% (%d/%d)", hits * 100.0 / total, hits, total);
    }
}

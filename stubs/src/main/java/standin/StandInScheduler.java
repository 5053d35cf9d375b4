// Stand-in server (host side), not part of the plug-in.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks by tick. {@link #tick()} (main thread) advances the tick counter, runs the sync tasks that
 * are due and hands the due async ones to a daemon pool. Due ticks saturate at Long.MAX_VALUE,
 * which never comes, so a huge delay or period never fires early.
 */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async Task Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int lastId;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable body, boolean sync, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.due = due;
            this.period = period;
        }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                server.loggerOf(plugin).warn("Task #" + id + " for " + plugin.getName() + " generated an exception", e);
            }
        }
    }

    private static long plus(long tick, long ticks) {
        long sum = tick + ticks;
        return sum < tick ? Long.MAX_VALUE : sum;
    }

    /** Like Bukkit: a negative delay is 0, a period of 0 is 1, a negative period means once. */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        Objects.requireNonNull(plugin, "Plugin cannot be null");
        Objects.requireNonNull(body, "Task cannot be null");
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException for a disabled plug-in; here it is an
            // IllegalStateException with the same text.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(++lastId, plugin, body, sync, plus(currentTick, Math.max(0, delay)), period == 0 ? 1 : period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
            return task.cancelled;
        });
    }

    /** One tick, on the main thread. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
            for (Task task : due) {
                if (task.period > 0) {
                    task.due = plus(currentTick, task.period);
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                pool.execute(task::run);
            }
        }
    }

    /** Takes no more async work and waits briefly for the running tasks. */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

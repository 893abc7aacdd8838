// Stand-in host: in-memory implementation of the Bukkit scheduler (sync tasks run on tick(), async ones on a thread pool).
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private int nextId = 1;
    private long currentTick = 0;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask, Runnable {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            } finally {
                if (period <= 0) {
                    synchronized (StandInScheduler.this) {
                        tasks.remove(id);
                    }
                }
            }
        }
    }

    /** Advances the clock by one tick: runs the due sync tasks here and hands due async ones to the pool. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks.values()) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
            // Bukkit runs sync tasks on the server's main thread as the server ticks by itself;
            // here they run on whichever thread calls tick(), and only when it does.
            if (task.sync) {
                task.run();
            } else {
                async.execute(task);
            }
        }
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        // Bukkit's scheduler also throws when the plug-in is not enabled; here a disabled plug-in
        // can still schedule tasks.
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        // period: -1 runs once; 0 counts as every tick. Delay 0 means the next tick.
        long every = period < -1 ? -1 : period == 0 ? 1 : period;
        Task task = new Task(nextId++, plugin, runnable, sync, currentTick + Math.max(1, delay), every);
        tasks.put(task.id, task);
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
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        BukkitTask[] self = new BukkitTask[1];
        synchronized (this) {
            self[0] = schedule(plugin, () -> task.accept(self[0]), true, delay, period);
        }
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Started at once rather than on the next tick, so async work does not wait for the clock.
        Task t;
        synchronized (this) {
            // Unlike schedule and unlike Bukkit, this makes no check for a null plug-in or task,
            // or for a disabled plug-in.
            t = new Task(nextId++, plugin, task, false, Long.MAX_VALUE, -1);
            tasks.put(t.id, t);
        }
        async.execute(t);
        return t;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Iterator<Task> it = tasks.values().iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.owner == plugin) {
                task.cancelled = true;
                it.remove();
            }
        }
    }
}

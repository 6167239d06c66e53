package plugin.siren.Utils.Update;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * The one background thread that every remote question of this package (update check, addon
 * compatibility, web store lists) runs on, so blocking HTTP never touches a world thread.
 * <p>
 * Started with the plugin and shut down with it; while it is not running, tasks handed to it are
 * dropped (a remote check that cannot run simply stays unknown).
 */
public final class RemoteScheduler {

    private static volatile ScheduledExecutorService executor;

    private RemoteScheduler() {
    }

    /** Starts the thread. Idempotent. */
    public static synchronized void start() {
        if (isRunning()) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Cultivation-Remote");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Stops the thread; queued and periodic tasks are dropped. */
    public static synchronized void shutdown() {
        ScheduledExecutorService current = executor;
        executor = null;
        if (current != null) {
            current.shutdownNow();
        }
    }

    public static boolean isRunning() {
        ScheduledExecutorService current = executor;
        return current != null && !current.isShutdown();
    }

    /** Runs {@code task} as soon as the thread is free. */
    public static void execute(@Nonnull Runnable task) {
        ScheduledExecutorService current = executor;
        if (current != null && !current.isShutdown()) {
            current.execute(guarded(task));
        }
    }

    /** Runs {@code task} once after {@code delay}. */
    public static void schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit) {
        ScheduledExecutorService current = executor;
        if (current != null && !current.isShutdown()) {
            current.schedule(guarded(task), delay, unit);
        }
    }

    /** Runs {@code task} after {@code initialDelay}, then every {@code period}. */
    public static void scheduleAtFixedRate(@Nonnull Runnable task, long initialDelay, long period,
            @Nonnull TimeUnit unit) {
        ScheduledExecutorService current = executor;
        if (current != null && !current.isShutdown()) {
            current.scheduleAtFixedRate(guarded(task), initialDelay, Math.max(1L, period), unit);
        }
    }

    /** A throwing task is logged; it must not cancel the periodic task it belongs to. */
    @Nonnull
    private static Runnable guarded(@Nonnull Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t).log("A remote check failed.");
            }
        };
    }
}

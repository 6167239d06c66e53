/*
 * Prints an admin status report for web store benefits. execute and the package-visible static
 * sendStatus produce the same output. When the store is disabled, one message is sent and nothing
 * else. Otherwise it sends a header with the check interval, then one line per tracked benefit.
 * Benefits switched off in the config get a grey line with no figures. Every other benefit shows
 * its cached holder count and the minutes since its last successful fetch. A closing line gives
 * the minutes until the next sweep.
 */
package plugin.siren.Commands.Cultivation.Store;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import plugin.siren.API.StoreBenefit;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Update.WebStoreBenefits;

/**
 * Prints the current state of every tracked benefit: cached holder count,
 * disabled toggle, and how recently it was refreshed, plus the time until
 * the next sweep. Shared between the bare {@code /store} call and
 * {@code /store status}.
 */
public class StoreStatusCmd extends AbstractCommand {

    public StoreStatusCmd() {
        super("status", "server.commands.cultivation.store.status.desc");
        requirePermission("cultivation.admin");
        setPermissionGroups(new String[0]);
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return sendStatus(context);
    }

    /**
     * The method is static and package-visible, so another command in this package can send the
     * same report without an instance.
     */
    @Nonnull
    static CompletableFuture<Void> sendStatus(@Nonnull CommandContext context) {
        WebStoreConfig cfg = Cultivation.getWebStoreConfig().get();

        if (!cfg.isWebStoreEnabled()) {
            context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.statusDisabled"));
            return CompletableFuture.completedFuture(null);
        }

        context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.statusHeader")
                .param("interval", cfg.getCheckIntervalHours()).color("#F6D77B"));

        List<StoreBenefit> benefits = WebStoreBenefits.getBenefits();
        // An empty list returns here, so the next-sweep line is not sent in that case.
        if (benefits.isEmpty()) {
            context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.statusEmpty"));
            return CompletableFuture.completedFuture(null);
        }

        for (StoreBenefit benefit : benefits) {
            boolean disabled = cfg.isBenefitDisabled(benefit.getProductSlug());
            if (disabled) {
                context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.statusLineDisabled")
                        .param("benefit", Text.of(benefit.getNameKey()))
                        .color("#8A8A8A"));
                continue;
            }
            long lastOkMs = WebStoreBenefits.lastFetchOkMillis(benefit.getProductSlug());
            // A last-success time of 0 picks the "never" message key.
            String lastFetchKey = lastOkMs == 0L
                    ? "server.commands.cultivation.store.playerMsg.statusLineNever"
                    : "server.commands.cultivation.store.playerMsg.statusLine";
            // minutesSince returns 0 for a stamp of 0, so the "never" line still gets a minutes
            // value.
            long minutesAgo = minutesSince(lastOkMs);
            context.sendMessage(Text.of(lastFetchKey)
                    .param("benefit", Text.of(benefit.getNameKey()))
                    .param("count", WebStoreBenefits.countFor(benefit.getProductSlug()))
                    .param("minutes", minutesAgo)
                    .color("#E4D6B0"));
        }

        long nextSweep = WebStoreBenefits.getNextSweepMillis();
        // A non-positive next-sweep time skips this line.
        if (nextSweep > 0L) {
            // An overdue sweep shows 0. For example, 90,000 ms past becomes -1 minute after
            // truncation, which the clamp raises to 0.
            long minutesUntil = Math.max(0L, TimeUnit.MILLISECONDS.toMinutes(nextSweep - System.currentTimeMillis()));
            context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.statusNext")
                    .param("minutes", minutesUntil));
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * toMinutes truncates, so 119,999 ms ago reports 1 minute. A stamp later than now is clamped
     * to 0.
     */
    private static long minutesSince(long millis) {
        if (millis == 0L) return 0L;
        return Math.max(0L, TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - millis));
    }
}

/*
 * Handles the celestial command: a player gets the celestial UI page opened on their world's
 * executor, while console gets a one-line status built from CelestialManager's active event or the
 * time until the next one. The start and stop subcommands require cultivation.admin and call
 * CelestialManager directly, reporting whether the start was accepted or whether anything was
 * stopped. The list subcommand prints every loaded event type with its id, localized name and
 * enabled flag. All output goes through Text localization keys, and every path except the UI open
 * returns an already-completed future.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CelestialUIPage;

/**
 * {@code /celestial} command group.
 *
 *   /celestial                       — opens the celestial UI for players; console gets
 *                                      the active event (if any) or time-until-next
 *   /celestial start <id>            — admin: start a specific event by id
 *   /celestial stop                  — admin: force-stop current event
 *   /celestial list                  — enumerates loaded events with enabled flags
 */
public class CelestialCmd extends AbstractCommand {

    public CelestialCmd() {
        super("celestial", "server.commands.celestial.desc");
        addSubCommand(new StartCmd());
        addSubCommand(new StopCmd());
        addSubCommand(new ListCmd());
        requirePermission("cultivation.celestial");
        setPermissionGroups(new String[] { "hytale:None" });
    }

    /** {@code /celestial} alone — opens the celestial UI for players,
     *  dumps a status line to console. */
    @Override
    @Nonnull
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        if (!ctx.isPlayer()) {
            // A null active event selects the idle branch, which reports minutes until the next
            // event instead of the remaining time.
            CelestialEventType active = CelestialManager.active();
            if (active == null) {
                // Milliseconds are floored to whole minutes, e.g. 150,000 ms gives 2, and any
                // negative result is clamped to 0 below.
                long toNextMin = CelestialManager.nextEventInMillis() / 60_000L;
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.statusIdle").param("minutes", String.valueOf(Math.max(0L, toNextMin))));
            } else {
                // The floor of 1 keeps a running event from reading as 0 minutes in its last
                // minute, e.g. 30,000 ms shows 1.
                long remainMin = Math.max(1L, CelestialManager.activeRemainingMillis() / 60_000L);
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.statusActive")
                        .param("event", Text.of(active.nameKey()))
                        .param("minutes", String.valueOf(remainMin)));
            }
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // As in the bounty command, the world acts as the Executor, so the component reads and
        // page opening run there and the entity is re-validated inside the task.
        return CompletableFuture.runAsync(() -> {
            PlayerRef pRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (pRef == null || !pRef.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                player.getPageManager().openCustomPage(ref, store, new CelestialUIPage(pRef));
            }
        }, world);
    }

    private static final class StartCmd extends AbstractCommand {
        private final RequiredArg<String> idArg =
                withRequiredArg("id", "server.commands.celestial.start.arg.id.desc", ArgTypes.STRING);

        private StartCmd() {
            super("start", "server.commands.celestial.start.desc");
            requirePermission("cultivation.admin");
            // Admin subcommands get an empty permission-group array, unlike the parent and list,
            // which use "hytale:None", and rely on the cultivation.admin permission above.
            setPermissionGroups(new String[] {});
        }

        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            String id = idArg.get(ctx);
            // An id with no loaded type is echoed back in the unknown-id message and nothing is
            // started.
            CelestialEventType type = CelestialManager.getType(id);
            if (type == null) {
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.unknownId").param("id", id));
                return CompletableFuture.completedFuture(null);
            }
            // A false return is reported as a veto and a true return as an admin start; both
            // messages name the event.
            boolean started = CelestialManager.startEvent(type, true);
            ctx.sendMessage(Text.of(started
                    ? "server.commands.celestial.playerMsg.startedByAdmin"
                    : "server.commands.celestial.playerMsg.startVetoed")
                    .param("event", Text.of(type.nameKey())));
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final class StopCmd extends AbstractCommand {
        private StopCmd() {
            super("stop", "server.commands.celestial.stop.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[] {});
        }

        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            CelestialEventType before = CelestialManager.active();
            // The short-circuit means endActiveEvent is only called when an event is active; with
            // none, it is skipped and the nothing-to-stop message is sent.
            boolean stopped = before != null && CelestialManager.endActiveEvent(true);
            ctx.sendMessage(Text.of(stopped
                    ? "server.commands.celestial.playerMsg.stoppedByAdmin"
                    : "server.commands.celestial.playerMsg.nothingToStop"));
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final class ListCmd extends AbstractCommand {
        private ListCmd() {
            super("list", "server.commands.celestial.list.desc");
            setPermissionGroups(new String[] { "hytale:None" });
        }

        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            Collection<CelestialEventType> types = CelestialManager.allTypes();
            // An empty collection of loaded types gets a single empty message with no header.
            if (types.isEmpty()) {
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.listEmpty"));
                return CompletableFuture.completedFuture(null);
            }
            ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.listHeader"));
            for (CelestialEventType t : types) {
                // The enabled flag picks a localized status message that fills the entry's status
                // parameter, alongside the raw id and the localized name.
                Message status = Text.of(t.enabled()
                        ? "server.commands.celestial.playerMsg.listEnabled"
                        : "server.commands.celestial.playerMsg.listDisabled");
                ctx.sendMessage(Text.of("server.commands.celestial.playerMsg.listEntry")
                        .param("id", t.id())
                        .param("event", Text.of(t.nameKey()))
                        .param("status", status));
            }
            return CompletableFuture.completedFuture(null);
        }
    }
}

package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * Runs an admin command's work on its target: the sender themselves ({@link #onSelf}) or a named
 * online player ({@link #onPlayer}). The work runs on the target's own world thread, where the
 * target's components may be read and written; the returned future completes when it has run.
 */
final class AdminTarget {

    /** An admin command's work on one player. */
    @FunctionalInterface
    interface Action {
        void apply(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                   @Nonnull PlayerRef target, boolean targetingSelf);
    }

    private AdminTarget() {
    }

    /** Runs {@code action} on the sending player; the console has no self and is told to name a player. */
    @Nonnull
    static CompletableFuture<Void> onSelf(@Nonnull CommandContext context, @Nonnull Action action) {
        if (!context.isPlayer()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.consoleNeedsPlayer"));
            return CompletableFuture.completedFuture(null);
        }
        return run(context, context.senderAs(PlayerRef.class), true, action);
    }

    /** Runs {@code action} on {@code target}, who must be online in a world. */
    @Nonnull
    static CompletableFuture<Void> onPlayer(@Nonnull CommandContext context, @Nonnull PlayerRef target,
                                            @Nonnull Action action) {
        boolean self = context.isPlayer() && context.senderAs(PlayerRef.class).getUuid().equals(target.getUuid());
        return run(context, target, self, action);
    }

    @Nonnull
    private static CompletableFuture<Void> run(@Nonnull CommandContext context, @Nonnull PlayerRef target,
                                               boolean targetingSelf, @Nonnull Action action) {
        Ref<EntityStore> ref = target.isValid() ? target.getReference() : null;
        if (ref == null || !ref.isValid()) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                if (ref.isValid()) {
                    action.apply(context, store, ref, target, targetingSelf);
                } else {
                    context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
                }
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
